/*
 * Drives the game through the SDK's page commands. It opens the support page and checks its URL,
 * checks that the questionnaire stays off and answers with a toast, and reads the addresses of
 * pages opened outside the app from the driver. It then checks clipboard copying, the exit
 * dialog's cancel path, and a restart that kills the process and brings up a new engine activity.
 */
package com.velrorex.oversea.sdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.Process;
import android.webkit.WebView;

import com.ixsazo.tow.AppDriver;
import com.torbenix.m1.EmaEntry;
import com.velrorex.oversea.sdk.module.login.SupportActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** A21: support and questionnaire pages, outside pages, clipboard, restart and exit (EmaEntry). */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    final AppDriver driver = new AppDriver();

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void supportPageForTheRoleAndNoQuestionnaire() throws Exception {
        driver.startGame("", true);
        driver.act("call OpenSupport r7 Ann 2 'Server 2'");
        // The support screen opens asynchronously, so the test polls for it as the front activity.
        assertTrue(driver.until(() -> driver.front() instanceof SupportActivity, 10000));
        Activity support = driver.front();
        // The WebView id is looked up by name in the app's resources.
        WebView web = support.findViewById(support.getResources().getIdentifier("web_layout", "id", support.getPackageName()));
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The page is served by the local backend on port 18080, with the role's name and server
        // id in its query.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/support?") && url.contains("role_name=Ann") && url.contains("server_id=2"));

        assertEquals(false, driver.act("call IsQuestionnaire")); // the VIP level reply did not turn it on
        driver.act("call OpenQuestionnaire r7 Ann 2 'Server 2'");
        // With the questionnaire off, opening it shows only this toast.
        assertEquals("no questionnaire", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outsidePagesClipboardRestartAndExit() throws Exception {
        driver.startGame("", false);
        driver.act("call UserRating"); // no store app: its web page
        // driver.outside holds the last intent the app sent outside itself, here the store's web
        // page.
        assertEquals("https://play.google.com/store/apps/details?id=com.ixsazo.tow", driver.outside.getDataString());
        // Each opener returns true and sends the given address unchanged.
        assertEquals(true, driver.act("call OpenFBUrl https://www.facebook.com/tow"));
        assertEquals("https://www.facebook.com/tow", driver.outside.getDataString());
        assertEquals(true, driver.act("call OpenDiscordUrl https://discord.gg/tow"));
        assertEquals("https://discord.gg/tow", driver.outside.getDataString());

        driver.act("call CopyString 'invite 42'");
        // The copied text is the clipboard's first item.
        assertEquals("invite 42", driver.front().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        driver.act("call ExitGame");
        // In English the positive button is labeled Cancel, so tapping button1 closes the dialog
        // without exiting.
        assertEquals("Cancel", ((AlertDialog) driver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        driver.act("tap button1");
        assertNull(driver.dialog());

        // KillAppService launches the app again: its start screen, then a new engine activity
        Activity game = driver.front();
        driver.act("call RestartApp");
        // Robolectric records the kill of the app's own process instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // A different EmaEntry must reach the front within 5 s.
        assertTrue(driver.until(() -> driver.front() != game && driver.front() instanceof EmaEntry, 5000));
    }
}
