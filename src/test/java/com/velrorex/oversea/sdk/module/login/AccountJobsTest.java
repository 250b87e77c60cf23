package com.velrorex.oversea.sdk.module.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ixsazo.tow.AppDriver;
import com.velrorex.oversea.sdk.base.Country;
import com.velrorex.oversea.sdk.base.CountryAdapter;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        driver.start("--code 246810");
        driver.script("examples/" + name + ".txt");
        String text = driver.printed();
        int at = 0;
        for (String s : seen) {
            int found = text.indexOf(s, at);
            assertTrue(name + ": no \"" + s + "\" after position " + at, found >= 0);
            at = found + s.length();
        }
    }

    @Test
    public void a4AccountLogin() throws Exception {
        run("a4_account_login", "OnLogoutSuccess", "OnLogoutSuccess",
                "[toast] Please fill in the account and the password.",
                "[toast] Please enter a valid e-mail address.",
                "[toast] Wrong account or password",
                "OnLoginSuccess(", "\"userName\":\"ann@example.com\",\"account\":\"10001\"",
                "OnLogoutSuccess", "OnLoginSuccess(", "\"userName\":\"bob@example.com\",\"account\":\"10002\"");
    }

    @Test
    public void a5GuestLogin() throws Exception {
        run("a5_guest_login", "OnLoginSuccess(", "\"type\":\"5\"", "\"account\":\"10001\"",
                "OnLoginSuccess(", "\"account\":\"10001\"", "OnLogoutSuccess", "OnLoginSuccess(", "\"account\":\"10001\"");
    }

    @Test
    public void a6PhoneLogin() throws Exception {
        run("a6_phone_login", "[toast] The code was sent by SMS",
                "[toast] Please enter the verification code.", "[toast] Wrong verification code",
                "OnLoginSuccess(", "\"type\":\"12\",\"userName\":\"4915123456789\"",
                "OnLogoutSuccess", "OnLoginSuccess(", "\"userName\":\"15550123\"");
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
        run("a9_upgrade", "OnLoginSuccess(", "\"type\":\"5\"",
                "[toast] Please enter your e-mail address.", "[toast] Please enter the verification code.",
                "OnUpgradeFail({\"code\":102,\"error\":\"Wrong verification code\"})", "OnUpgradeSuccess()",
                "OnLoginSuccess(", "\"type\":\"0\",\"userName\":\"bob@example.com\",\"account\":\"10001\"");
    }

    @Test
    public void a10LogoutAndSwitch() throws Exception {
        run("a10_logout_switch", "OnLoginSuccess(", "\"type\":\"5\"", "OnLogoutSuccess", "[front] EMALoginLayoutActivity",
                "OnLoginSuccess(", "\"type\":\"17\"", "OnLogoutSuccess", "[front] EMALoginLayoutActivity",
                "OnLoginSuccess(", "\"type\":\"5\"");
    }

    @Test
    public void aRecycledCountryRowShowsNoOtherCountrysFlag() throws Exception {
        driver.startGame("--code 246810", false);
        driver.act("call Login");
        driver.act("tap to_phone");
        driver.act("tap phone_code");
        Activity screen = driver.front();
        ListView list = screen.findViewById(ResourceUtil.getInstance(screen).getViewId("countryListView"));
        CountryAdapter countries = (CountryAdapter) list.getAdapter();
        countries.add(new Gson().fromJson("{\"name\":\"Iceland\",\"code\":\"354\",\"countryCode\":\"IS\"}", Country.class)); // no flag
        View row = countries.getView(0, null, list);
        ImageView flag = row.findViewById(ResourceUtil.getInstance(screen).getViewId("flagImageView"));
        assertNotNull(flag.getDrawable());
        countries.getView(countries.getCount() - 1, row, list);
        assertNull(flag.getDrawable());
    }

    @Test
    public void theLoadingDialogClosesAndFollowsTheGamesActivity() throws Exception {
        driver.startGame("--code 246810", false);
        Activity game = driver.front();
        ProgressUtil.getInstance().openProgressDialog(game);
        ProgressUtil.getInstance().openProgressDialog(game); // while the first one shows
        ProgressUtil.getInstance().closeProgressDialog(game);
        assertNull(driver.dialog());

        // the game's activity finishes and a new one initializes the SDK again
        game.finish();
        AppDriver again = new AppDriver();
        try {
            again.startGame("--code 246810", false);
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
        run("a11_third_party", "OnLoginSuccess(", "\"type\":\"17\"",
                "[toast] Tw Authorization failed:Authorization failed, request was canceled.",
                "OnLoginSuccess(", "\"type\":\"3\"",
                "[toast] Authorization failed, please reauthorize!", "[toast] Cancelled authorization");
    }
}
