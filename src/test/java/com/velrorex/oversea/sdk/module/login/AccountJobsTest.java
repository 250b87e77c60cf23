/*
 * Runs the account scripts and focused account tests through AppDriver, started with a fixed
 * verification code. run() plays a script from examples/ and checks that the printed output holds
 * the expected strings in order. signUp() registers e-mail accounts on the sign-up screen and
 * leaves the e-mail login screen open for a test to continue. Other tests cover the country list
 * before and after it loads, the loading dialog across a restarted game activity, saved passwords
 * and accounts, and the resend lockout.
 */
package com.velrorex.oversea.sdk.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixsazo.tow.AppDriver;
import com.ixsazo.tow.R;
import com.velrorex.oversea.sdk.base.Country;
import com.velrorex.oversea.sdk.base.CountryAdapter;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.module.view.CodeListActivity;
import com.velrorex.oversea.sdk.module.view.NeoImgCodeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The account jobs A4-A11 as a tester runs them: the start (AppDriver) runs each job's script of
 * examples/ against the backend stand-in, and what it printed (engine messages, toasts) must hold
 * the job's results in order, its refusals (empty field, wrong password or code) among them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    final AppDriver driver = new AppDriver();

    @Before
    public void freshProgressDialog() throws Exception {
        // each job starts the app anew, as a new process would: no progress-dialog holder (nor
        // its dialog) from an earlier test
        Field progress = ProgressUtil.class.getDeclaredField("instance");
        progress.setAccessible(true);
        progress.set(null, null);
    }

    @After
    public void stop() {
        driver.stop();
    }

    /** Runs examples/NAME.txt with the start; the printed lines must hold each of seen, in order. */
    void run(String name, String... seen) throws Exception {
        // Every script starts a new app with the code the backend will accept.
        driver.start("--code 246810");
        driver.script("examples/" + name + ".txt");
        String text = driver.printed();
        // Each string is searched from just past the previous match, so order matters and a string
        // listed twice must appear twice. For example, seen "A", "A" over "xAyA" finds index 1,
        // then 3.
        int at = 0;
        for (String s : seen) {
            int found = text.indexOf(s, at);
            assertTrue(name + ": no \"" + s + "\" after position " + at, found >= 0);
            at = found + s.length();
        }
    }

    @Test
    public void a4AccountLogin() throws Exception {
        // The two leading logouts need two separate occurrences before the first refusal toast.
        run("a4_account_login", "OnLogoutSuccess", "OnLogoutSuccess",
                "[toast] Please fill in the account and the password.",
                "[toast] Please enter a valid e-mail address.",
                "[toast] Wrong account or password",
                "OnLoginSuccess(", "\"userName\":\"ann@example.com\",\"account\":\"10001\"",
                "OnLogoutSuccess", "OnLoginSuccess(", "\"userName\":\"bob@example.com\",\"account\":\"10002\"");
    }

    @Test
    public void a5GuestLogin() throws Exception {
        // The guest logins all return the same account value, so the guest identity persists
        // across logouts.
        run("a5_guest_login", "OnLoginSuccess(", "\"type\":\"5\"", "\"account\":\"10001\"",
                "OnLoginSuccess(", "\"account\":\"10001\"", "OnLogoutSuccess", "OnLoginSuccess(", "\"account\":\"10001\"");
    }

    @Test
    public void a6PhoneLogin() throws Exception {
        // Phone login reports type 12, with the number as user name.
        run("a6_phone_login", "[toast] The code was sent by SMS",
                "[toast] Please enter the verification code.", "[toast] Wrong verification code",
                "OnLoginSuccess(", "\"type\":\"12\",\"userName\":\"4915123456789\"",
                "OnLogoutSuccess", "OnLoginSuccess(", "\"userName\":\"15550123\"");
    }

    @Test
    public void theCountryListOpensBeforeItIsLoaded() {
        // Marks the country list as not yet fetched before its screen opens.
        PhoneCodeListManager.getInstance().setOk(false); // its fetch not answered yet
        // The test passes if the activity is set up without throwing.
        Robolectric.buildActivity(CodeListActivity.class).setup();
    }

    @Test
    public void a7SignUp() throws Exception {
        run("a7_sign_up", "[toast] Please fill in the account and the password.",
                "[toast] Please enter the code in the picture(127)", "[toast] Wrong verification code",
                "OnLoginSuccess(", "\"userName\":\"ann@example.com\"", "OnLogoutSuccess",
                "[toast] This e-mail is registered already(105)", "OnLoginSuccess(", "\"userName\":\"bob@example.com\"");
    }

    @Test
    public void a8ForgotPassword() throws Exception {
        run("a8_forgot_password", "OnLogoutSuccess", "[toast] The code was sent to ann@example.com(0)",
                "[toast] The two passwords differ.", "[toast] Your password is changed",
                "[toast] Wrong account or password", "OnLoginSuccess(", "\"userName\":\"ann@example.com\"",
                "OnLogoutSuccess", "[toast] The code was sent to 15550123(0)", "[toast] Your password is changed",
                "OnLoginSuccess(", "\"userName\":\"15550123\"");
    }

    @Test
    public void a9Upgrade() throws Exception {
        // After the upgrade the same account value comes back with type 0 instead of 5.
        run("a9_upgrade", "OnLoginSuccess(", "\"type\":\"5\"",
                "[toast] Please enter your e-mail address.", "[toast] Please enter the verification code.",
                "OnUpgradeFail({\"code\":102,\"error\":\"Wrong verification code\"})", "OnUpgradeSuccess()",
                "OnLoginSuccess(", "\"type\":\"0\",\"userName\":\"bob@example.com\",\"account\":\"10001\"");
    }

    @Test
    public void a10LogoutAndSwitch() throws Exception {
        // Each logout returns the login screen to the front before the next login.
        run("a10_logout_switch", "OnLoginSuccess(", "\"type\":\"5\"", "OnLogoutSuccess", "[front] EMALoginLayoutActivity",
                "OnLoginSuccess(", "\"type\":\"17\"", "OnLogoutSuccess", "[front] EMALoginLayoutActivity",
                "OnLoginSuccess(", "\"type\":\"5\"");
    }

    @Test
    public void aRecycledCountryRowShowsNoOtherCountrysFlag() throws Exception {
        driver.startGame("--code 246810", false);
        driver.act("wait 2100"); // one Login in 2 s: an earlier test's last taps count too
        driver.act("call Login");
        driver.act("tap to_phone");
        driver.act("tap phone_code");
        Activity screen = driver.front();
        ListView list = screen.findViewById(ResourceUtil.getInstance(screen).getViewId("countryListView"));
        CountryAdapter countries = (CountryAdapter) list.getAdapter();
        // A country with no flag is added as the last row.
        countries.add(new Gson().fromJson("{\"name\":\"Iceland\",\"code\":\"354\",\"countryCode\":\"IS\"}", Country.class)); // no flag
        // The first country's row has a flag image.
        View row = countries.getView(0, null, list);
        ImageView flag = row.findViewById(ResourceUtil.getInstance(screen).getViewId("flagImageView"));
        assertNotNull(flag.getDrawable());
        // Reusing that row for the flagless country must clear the image instead of keeping the
        // old flag.
        countries.getView(countries.getCount() - 1, row, list);
        assertNull(flag.getDrawable());
    }

    @Test
    public void theLoadingDialogClosesAndFollowsTheGamesActivity() throws Exception {
        driver.startGame("--code 246810", false);
        Activity game = driver.front();
        ProgressUtil.getInstance().openProgressDialog(game);
        // Opening a second time while the first dialog shows must not leave an extra dialog that
        // the single close misses.
        ProgressUtil.getInstance().openProgressDialog(game); // while the first one shows
        ProgressUtil.getInstance().closeProgressDialog(game);
        assertNull(driver.dialog());

        // the game's activity finishes and a new one initializes the SDK again
        game.finish();
        // A second driver stands for the new game activity that initializes the SDK again.
        AppDriver again = new AppDriver();
        try {
            again.startGame("--code 246810", false);
            // The overloads without an activity must use the new game's activity, not the finished
            // one.
            ProgressUtil.getInstance().openProgressDialog();
            assertNotNull(again.dialog());
            ProgressUtil.getInstance().closeProgressDialog();
            assertNull(again.dialog());
        } finally {
            again.stop();
        }
    }

    @Test
    public void a11ThirdParty() throws Exception {
        // A cancelled third-party authorization is reported as a toast rather than a login.
        run("a11_third_party", "OnLoginSuccess(", "\"type\":\"17\"",
                "[toast] Tw Authorization failed:Authorization failed, request was canceled.",
                "OnLoginSuccess(", "\"type\":\"3\"",
                "[toast] Authorization failed, please reauthorize!", "[toast] Cancelled authorization");
    }

    /** The start, then each e-mail account signed up (A7) in turn; then the e-mail login screen. */
    void signUp(String... emailsAndPasswords) throws Exception {
        driver.start("--code 246810");
        // The SDK must finish initializing before Login opens its screen.
        driver.act("call Initialize goName com.ixsazo.tow 0 1");
        driver.await("OnInitSuccess", 10000);
        driver.act("call Login");
        // The arguments are read as e-mail and password pairs; an odd count would index past the
        // end.
        for (int i = 0; i < emailsAndPasswords.length; i += 2) {
            driver.act("tap login_neo");
            driver.act("tap sign_up");
            driver.act("type sign_email " + emailsAndPasswords[i]);
            driver.act("type sign_password " + emailsAndPasswords[i + 1]);
            driver.act("tap checkBox");
            driver.act("tap signcode_textView");
            driver.act("type editText 246810");
            driver.act("tap right_button");
            driver.act("type signverify_code 246810");
            driver.act("tap confirm");
            driver.await("OnLoginSuccess", 10000);
            driver.act("wait 2100"); // one call in 2 s
            // Switching returns to the login screen for the next sign-up.
            driver.act("call SwitchAccout");
        }
        // Ends on the e-mail login screen that the calling test continues from.
        driver.act("tap login_neo");
    }

    @Test
    public void rememberedPasswordIsNotKeptInPlainText() throws Exception {
        signUp("ann@example.com", "Secret123");
        driver.act("type neo_email ann@example.com");
        driver.act("type neo_password Secret123");
        driver.act("tap checkBoxneo"); // remember the password
        driver.act("tap log_in_neo");
        driver.await("OnLoginSuccess", 10000);
        // the login's worker thread saves the account after the game is told
        SharedPreferences accounts = driver.front().getSharedPreferences("account_info", 0);
        // Polls until the account appears in the saved preferences.
        assertTrue(driver.until(() -> accounts.getAll().toString().contains("ann@example.com"), 5000));
        String saved = accounts.getAll().toString();
        // Nothing saved may contain the password as typed.
        assertFalse(saved, saved.contains("Secret123"));
    }

    @Test
    public void deletedAccountLeavesTheDropDown() throws Exception {
        signUp("ann@example.com", "Secret123", "bob@example.com", "Secret456");
        // the account field holds another name than the saved account deleted (bob, the newest)
        driver.act("type neo_email carol@example.com");
        driver.act("tap input_arrow");
        driver.act("tap input_selectitem_delete");
        driver.act("tap input_arrow");
        // Picking the one remaining entry must fill in the first account's address.
        driver.act("tap input_selectitem_item");
        assertEquals("ann@example.com", ((TextView) driver.front().findViewById(R.id.neo_email)).getText().toString());
    }

    @Test
    public void forgotPasswordCodeDialogReopenedKeepsItsLockout() throws Exception {
        signUp("ann@example.com", "Secret123");
        driver.act("tap forgot");
        driver.act("type forgot_email ann@example.com");
        driver.act("tap forgot_send");
        driver.act("type editText 246810");
        driver.act("tap right_button");
        driver.act("wait 2100"); // one send in 2 s
        // the code dialog closed and the code asked for again at once: a new 60 s lockout
        driver.act("tap ivBack");
        // The send is asked for again right after the dialog is closed.
        driver.act("tap forgot_send");
        driver.act("type editText 246810");
        driver.act("tap right_button");
        // The wait stays well inside the 60 s lockout.
        driver.act("wait 4000");
        // resend stays shut: no picture code is asked for
        driver.act("tap doajishi");
        // Tapping resend during the lockout must not open the picture-code dialog.
        assertFalse(driver.dialog() instanceof NeoImgCodeDialog);
    }
}
