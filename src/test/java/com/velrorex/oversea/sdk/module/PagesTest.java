package com.velrorex.oversea.sdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.torbenix.launch.LaunchActivity;
import com.torbenix.m1.EmaEntry;
import com.torbenix.m1.Engine;
import com.velrorex.oversea.sdk.base.KillAppService;
import com.velrorex.oversea.sdk.module.login.SupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.SdkBackend;

/** A21: support and questionnaire pages, outside pages, clipboard, restart and exit (EmaEntry). */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    SdkBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new SdkBackend(SdkBackend.PORT);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void supportPageForTheRoleAndNoQuestionnaire() throws Exception {
        EmaEntry entry = Engine.start();
        Engine.guest("device-support");
        entry.OpenSupport("r7", "Ann", "2", "Server 2");
        Intent[] page = new Intent[1];
        Engine.until(() -> (page[0] = shadowOf(entry).getNextStartedActivity()) != null);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, page[0]).setup().get();
        WebView web = support.findViewById(support.getResources().getIdentifier("web_layout", "id", support.getPackageName()));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/support?") && url.contains("role_name=Ann") && url.contains("server_id=2"));

        assertFalse(entry.IsQuestionnaire()); // the VIP level reply did not turn it on
        entry.OpenQuestionnaire("r7", "Ann", "2", "Server 2");
        assertEquals("no questionnaire", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outsidePagesClipboardRestartAndExit() throws Exception {
        EmaEntry entry = Engine.start();
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        shadowOf(entry.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(entry.getPackageManager()).addIntentFilterForActivity(browser, web);

        entry.UserRating(); // no store app: its web page
        assertEquals("https://play.google.com/store/apps/details?id=com.ixsazo.tow", shadowOf(entry).getNextStartedActivity().getDataString());
        assertTrue(entry.OpenFBUrl("https://www.facebook.com/tow"));
        assertEquals("https://www.facebook.com/tow", shadowOf(entry).getNextStartedActivity().getDataString());
        assertTrue(entry.OpenDiscordUrl("https://discord.gg/tow"));
        assertEquals("https://discord.gg/tow", shadowOf(entry).getNextStartedActivity().getDataString());

        entry.CopyString("invite 42");
        assertEquals("invite 42", entry.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        entry.ExitGame();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());

        entry.RestartApp();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent restart;
        do { // after the services the app started before
            restart = shadowOf(entry).getNextStartedService();
        } while (!new ComponentName(entry, KillAppService.class).equals(restart.getComponent()));
        Robolectric.buildService(KillAppService.class, restart).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(LaunchActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }
}
