/*
 * Walks the e-mail binding flow through the driver against the local backend, which was started
 * with a fixed verification code. A query first reports the account unbound. On the bind screen, a
 * wrong code and an unreachable account service each return an error code, and the right code
 * binds and closes the screen. The reward screen then shows the bound address, and confirming it
 * returns success with the session number given to the claim.
 */
package com.velrorex.oversea.sdk.module.bindemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ixsazo.tow.AppDriver;
import com.velrorex.oversea.sdk.base.CheckUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A19: query, bind an e-mail on its screen, claim the reward on its screen (EmaEntry, stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MailBindTest {
    final AppDriver driver = new AppDriver();

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void bindsTheEmailThenClaimsTheReward() throws Exception {
        // The code given at start is the one the backend accepts; the picture code below uses it
        // too.
        driver.startGame("--code 246810", true);
        driver.act("call MailBindQuery reward1 1");
        // Before binding, the query reports the account unbound.
        assertEquals(false, new JSONObject(driver.await("OnMailBindCb", 10000)).getBoolean("is_bind"));

        driver.act("call MailBindOpen 2");
        Activity bind = driver.front();
        driver.act("type bind_email ann@example.com");
        driver.act("tap textView2"); // the picture code, then the code is mailed
        driver.act("type editText 246810");
        driver.act("tap right_button");
        // Any code other than the one given at start should be refused.
        driver.act("type verify_code 135790");
        driver.act("tap bind_ok");
        // The wrong code returns this error code through the callback.
        assertEquals(102, new JSONObject(driver.await("OnMailBindCb", 10000)).getInt("errcode"));
        // the account service out of reach: a failure too
        CheckUrl.setCustomUrl("http://127.0.0.1:1");
        driver.act("tap bind_ok");
        String unreached = driver.await("OnMailBindCb", 10000);
        // The address is reset before the assertion, so a failed check does not leave it pointing
        // at the dead port for later steps.
        CheckUrl.setCustomUrl(null);
        assertEquals(100003, new JSONObject(unreached).getInt("errcode"));
        driver.act("type verify_code 246810");
        driver.act("tap bind_ok");
        // The reply echoes the session number passed to MailBindOpen.
        assertEquals("{\"errcode\":0,\"session\":2}", driver.await("OnMailBindCb", 10000));
        // A successful bind finishes the bind screen.
        assertTrue(bind.isFinishing());

        driver.act("call MailBindClaim 2 r7 reward1 3");
        // The reward screen shows the address bound above.
        assertEquals("ann@example.com", ((TextView) driver.front().findViewById(driver.front().getResources()
                .getIdentifier("reward_email", "id", driver.front().getPackageName()))).getText().toString());
        driver.act("tap reward_ok");
        // button1 is the confirmation dialog's positive button, whose tap sends the claim.
        driver.act("tap button1");
        // The claim replies with session 3, as passed to MailBindClaim.
        assertEquals("{\"errcode\":0,\"session\":3}", driver.await("OnMailBindCb", 10000));
    }
}
