/*
 * Sets up AdHelper for the application and a game activity, then sends events through commitEvent
 * with an event name, a list of channel names and a JSON of per-event values. A channel counts as
 * reached when it logs "<Name> adEvent end:<event>", and reported() collects those lines from
 * Robolectric's log. A further test sends the install-referrer broadcast and checks that the
 * referrer lands in the shared preferences the Adjust channel uses.
 */
package com.velrorex.openadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.torbenix.m1.AdHelper;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdEventTest {
    Application app;
    Activity game;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // as EmaEntry.onCreate; this build's resources enable all three channels
        AdHelper.onApplicationCreate(app);
        AdHelper.onActivityCreate(game);
    }

    /** The ad platforms that took an event, by their log. */
    static List<String> reported() {
        // ShadowLog holds every log message of the current test. The pattern keeps only the
        // end-of-event lines, where \w+ is the channel name.
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.matches("\\w+ adEvent end:.*")) out.add(item.msg);
        }
        return out;
    }

    @Test
    public void commitAdEventReachesTheListedChannels() {
        // Adjust has no token for "install": it tracks nothing
        AdHelper.commitEvent(app, "install", "['facebook', 'firebase', 'adjust']", "{}", game);
        assertEquals("[Facebook adEvent end:install, Firebase adEvent end:install]", reported().toString());
    }

    @Test
    public void unknownAndUnlistedChannelsGetNothing() {
        // "appsflyer" is listed but not among the channels set up, so it reports nothing. Adjust
        // reports here because the last argument gives this event an entry, unlike the "{}" of the
        // install case.
        AdHelper.commitEvent(app, "dc_install", "['appsflyer','adjust']", "{\"dc_install\":\"sxmara\"}", game);
        assertEquals("[Adjust adEvent end:dc_install]", reported().toString());
    }

    @Test
    public void installReferrerReachesAdjust() {
        // The broadcast is addressed to the app's own package, and idling the looper delivers it
        // before the preferences are read.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=store"));
        ShadowLooper.idleMainLooper();
        String saved = app.getSharedPreferences("adjust_preferences", 0).getString("raw_referrers", "");
        assertTrue(saved, saved.contains("utm_source=store"));
    }
}
