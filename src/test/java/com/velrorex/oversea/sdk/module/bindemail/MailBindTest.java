package com.velrorex.oversea.sdk.module.bindemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.torbenix.m1.EmaEntry;
import com.torbenix.m1.Engine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.SdkBackend;

/** A19: query, bind an e-mail on its screen, claim the reward on its screen (EmaEntry, stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MailBindTest {
    SdkBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new SdkBackend(SdkBackend.PORT);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static TextView view(Activity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    @Test
    public void bindsTheEmailThenClaimsTheReward() throws Exception {
        EmaEntry entry = Engine.start();
        Engine.guest("device-bind");
        int mark = Engine.mark();
        entry.MailBindQuery("reward1", 1);
        JSONObject before = new JSONObject(Engine.await(mark, "OnMailBindCb"));
        assertEquals(false, before.getBoolean("is_bind"));

        entry.MailBindOpen(2);
        Activity bind = Robolectric.buildActivity(EMABindEmailActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        Engine.<Map<String, String>>backendState(backend, "sentCodes").put("ann@example.com", "246810"); // as mailed
        view(bind, "bind_email").setText("ann@example.com");
        view(bind, "verify_code").setText("135790");
        mark = Engine.mark();
        view(bind, "bind_ok").performClick();
        assertEquals(102, new JSONObject(Engine.await(mark, "OnMailBindCb")).getInt("errcode"));
        view(bind, "verify_code").setText("246810");
        mark = Engine.mark();
        view(bind, "bind_ok").performClick();
        assertEquals("{\"errcode\":0,\"session\":2}", Engine.await(mark, "OnMailBindCb"));
        assertTrue(bind.isFinishing());

        entry.MailBindClaim("2", "r7", "reward1", 3);
        Activity reward = Robolectric.buildActivity(EMABindEmailActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        assertEquals("ann@example.com", view(reward, "reward_email").getText().toString());
        view(reward, "reward_ok").performClick();
        mark = Engine.mark();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("{\"errcode\":0,\"session\":3}", Engine.await(mark, "OnMailBindCb"));
    }
}
