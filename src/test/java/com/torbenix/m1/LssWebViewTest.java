/*
 * Opens the questionnaire page through LssWebViewMgr over a game activity and finds it as a
 * DialogFragment by its tag. The page's root holds the navbar as child 0 and the WebView as child
 * 1. The tests check that the title follows the page, that URL handling closes the page on the
 * finish URL and sends one message to the "Web" object, that navbar text sizes scale in sp, and
 * that the close control closes the page with no message.
 */
package com.torbenix.m1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LssWebViewTest {
    UnityPlayerActivity game;

    @Before
    public void setUp() {
        // The message list is static, so it is cleared before each test for the toString checks to
        // see only this test's messages.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        LssWebViewMgr.Initialize("Web");
        LssWebViewMgr.openWebView("https://survey.test/q?id=3");
        // Lets the posted work and the fragment transaction run so the page exists before the test
        // looks for it.
        ShadowLooper.idleMainLooper();
    }

    DialogFragment page() {
        // Returns null once the page has been dismissed, which the close checks rely on.
        return (DialogFragment) game.getFragmentManager().findFragmentByTag("LssWebViewFragment");
    }

    @Test
    public void questionnairePageClosesWhenFinished() {
        ViewGroup root = (ViewGroup) page().getView();
        LssWebViewNavbar navbar = (LssWebViewNavbar) root.getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);
        assertEquals("https://survey.test/q?id=3", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Survey");
        assertEquals("Survey", ((TextView) navbar.getChildAt(0)).getText().toString());

        // An ordinary URL returns false, so the WebView loads it itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://survey.test/q2"));
        // The finish URL returns true, so it is handled here, and its handling closes the page and
        // sends the message.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://survey.test/FinishQuestionnaire"));
        // The dismissal is posted, so the looper has to run before the page is checked.
        ShadowLooper.idleMainLooper();
        assertNull(page());
        assertEquals("[Web.OnFinishQuestionnaire(done)]", UnityPlayer.messages.toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void navbarTextSizesAreInSp() {
        LssWebViewNavbar navbar = (LssWebViewNavbar) ((ViewGroup) page().getView()).getChildAt(0);
        float sp = game.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(8 * sp, ((TextView) navbar.getChildAt(0)).getTextSize(), 0.5f);
        assertEquals(14 * sp, ((TextView) navbar.getChildAt(1)).getTextSize(), 0.5f);
    }

    @Test
    public void closeButtonClosesWithoutAnswer() {
        LssWebViewNavbar navbar = (LssWebViewNavbar) ((ViewGroup) page().getView()).getChildAt(0);
        // Child 1 of the navbar is the close control.
        navbar.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(page());
        assertEquals("[]", UnityPlayer.messages.toString());
    }
}
