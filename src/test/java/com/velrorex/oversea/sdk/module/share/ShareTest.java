package com.velrorex.oversea.sdk.module.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.torbenix.m1.EmaEntry;
import com.torbenix.m1.Engine;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.SdkBackend;

/** A20: sharing to Twitter, Facebook and other apps, through EmaEntry. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    SdkBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new SdkBackend(SdkBackend.PORT);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharesToTwitterFacebookAndOtherApps() throws Exception {
        EmaEntry entry = Engine.start();
        File shot = new File(entry.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // no Twitter session yet: sign in first, then the composer
        entry.ShareForThirdParty(2, shot.getPath(), "My base", "tow");
        Robolectric.buildActivity(TwitterLoginActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(login.getContext().getResources().getIdentifier("ema_twwitter_login_button", "id", entry.getPackageName())).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("player1");
        positive();
        int mark = Engine.mark();
        entry.ShareForThirdParty(2, shot.getPath(), "My base", "tow");
        Intent tweet = shadowOf(entry).getNextStartedActivity();
        assertEquals("My base #tow", tweet.getStringExtra("text"));
        Robolectric.buildActivity(ComposerActivity.class, tweet).setup();
        positive();
        assertEquals("", Engine.await(mark, "OnShareSuccess"));

        entry.ShareForThirdParty(1, shot.getPath(), "", "#tow"); // no Facebook app for a photo
        assertEquals("{\"error\":\"facebook share not can show!\"}", Engine.await(mark, "OnShareFail"));

        mark = Engine.mark();
        entry.ShareForThirdParty(3, shot.getPath(), "", "");
        Intent send = shadowOf(entry).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ixsazo.tow.fileProvider/cache/shot.png", image.toString());
        assertNotNull(entry.getContentResolver().openInputStream(image));
        assertEquals("", Engine.await(mark, "OnShareSuccess"));
    }
}
