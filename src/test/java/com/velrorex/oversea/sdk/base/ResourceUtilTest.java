/*
 * Checks the SDK's base helpers against the Robolectric application. It covers lookups of layouts,
 * views, strings, manifest settings and meta-data by name, and pixel scaling against the system
 * display. It also covers a preference note that keeps repeated writes under one key, and a
 * request signature built from sorted parameter values and the configured secret.
 */
package com.velrorex.oversea.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;

import com.velrorex.oversea.sdk.config.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK finds the app's resources and settings by name, signs what it sends, scales sizes to the
 * screen and keeps notes in its preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceUtilTest {

    @Test
    public void namesResolveToTheAppsResourcesAndSettings() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceUtil resourceUtil = ResourceUtil.getInstance(context);
        // A name that exists resolves to a nonzero id.
        assertNotEquals(0, resourceUtil.getLayoutId("ema_dialog_center"));
        assertNotEquals(0, resourceUtil.getViewId("initbutton"));
        // An unknown string name yields an empty string rather than an exception.
        assertEquals("", resourceUtil.getString("no_such_string"));
        // The game id, environment and meta-data value are read from the test app's manifest and
        // settings.
        assertEquals(170, ResourceUtil.getGameId(context));
        assertEquals("release", ResourceUtil.getEnvi(context));
        assertEquals("tow-twitter-key", ResourceUtil.getStringFromMetaData(context, "com.twitter.sdk.key"));
    }

    @Test
    public void sizesScaleWithTheScreen() {
        // The system display metrics are the screen that the scaling code measures against.
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        // 1080, the design width, is the screen's shorter side
        assertEquals(Math.min(screen.widthPixels, screen.heightPixels), EMAUtil.returnSizePx(null, 1080));
        // Only a nonzero result is required here, not a particular size.
        assertNotEquals(0, EMAUtil.dpSizeToPx2(34));
    }

    @Test
    public void writesInOneSecondKeepEachValue() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtils.writeToPreferences(context, "notes", "first");
        PreferencesUtils.writeToPreferences(context, "notes", "second");
        // Two writes to the same key in quick succession both remain, so getAll reports two
        // entries instead of the second replacing the first.
        assertEquals(2, PreferencesUtils.getAll(context, "notes").size());
    }

    @Test
    public void signHashesTheValuesInKeyOrderWithTheSecret() {
        // The secret lives in the SdkConfig singleton and is appended after the parameter values.
        SdkConfig.getInstance().setSecret("s3");
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "2");
        // Although HashMap iteration order is not fixed, "game_id" sorts before "timestamp", so
        // the values are hashed as 1 then 2.
        params.put("game_id", "1");
        // sha256 of "1" + "2" + "s3"
        assertEquals("628dd316c59d31a53d3e56c70779d8be758981610ed12f09002cccae538b658a", EMAUtil.getSign(params));
    }
}
