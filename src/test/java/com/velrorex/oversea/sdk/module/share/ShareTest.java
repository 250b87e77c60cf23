/*
 * Writes a small PNG into the app's cache and shares it through the scripted ShareForThirdParty
 * call to three targets, checking the intent or message each one produces. Twitter needs two
 * calls: the first only signs the player in, and the second opens the composer.
 */
package com.velrorex.oversea.sdk.module.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixsazo.tow.AppDriver;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** A20: sharing to Twitter, Facebook and other apps, through EmaEntry. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    final AppDriver driver = new AppDriver();

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void sharesToTwitterFacebookAndOtherApps() throws Exception {
        driver.startGame("", false);
        // The cache directory is used because the expected content URI at the end maps
        // cache/shot.png through the app's file provider.
        File shot = new File(driver.front().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // An 8 by 8 ARGB bitmap written as PNG gives a real image file with little data.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // no Twitter session yet: sign in first, then the composer
        driver.act("call ShareForThirdParty 2 " + shot + " 'My base' tow");
        driver.act("tap ema_twwitter_login_button");
        driver.act("type edit player1");
        driver.act("tap button1");
        driver.act("call ShareForThirdParty 2 " + shot + " 'My base' tow");
        // The tag argument tow comes back as #tow, joined to 'My base' by a space.
        assertEquals("My base #tow", ((ComposerActivity) driver.front()).getIntent().getStringExtra("text"));
        driver.act("tap button1");
        assertEquals("", driver.await("OnShareSuccess", 5000));

        driver.act("call ShareForThirdParty 1 " + shot + " '' #tow"); // no Facebook app for a photo
        assertEquals("{\"error\":\"facebook share not can show!\"}", driver.await("OnShareFail", 5000));

        driver.act("call ShareForThirdParty 3 " + shot + " '' ''");
        // The outgoing intent wraps the send intent in EXTRA_INTENT, and that inner intent carries
        // the image URI in EXTRA_STREAM.
        Uri image = ((Intent) driver.outside.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ixsazo.tow.fileProvider/cache/shot.png", image.toString());
        // Opening the stream checks that the provider actually serves the file, not only that the
        // URI is well formed.
        assertNotNull(driver.front().getContentResolver().openInputStream(image));
        assertEquals("", driver.await("OnShareSuccess", 5000));
    }
}
