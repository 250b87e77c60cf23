/*
 * Checks local and remote pushes. A push saved through the game is found by a newly started
 * PollingService once its time has passed, posted as a notification and removed from the store. An
 * unparsable stored entry must not stop a valid one from being posted. A Firebase message handed
 * straight to EMAMessagingService is shown with a launcher intent on the helper's channel. setUp
 * clears the NotificationHelper singleton, and tearDown destroys any service a test started.
 */
package com.velrorex.oversea.sdk.base.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixsazo.tow.AppDriver;
import com.torbenix.launch.LaunchActivity;
import com.torbenix.m1.EmaEntry;
import com.velrorex.oversea.sdk.base.EMAUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

/** A23: a local push kept, posted by PollingService at its time, cleared; a Firebase message shown. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    final AppDriver driver = new AppDriver();
    /**
     * Set only by the tests that start the service; null otherwise, which tearDown checks.
     */
    ServiceController<PollingService> polling;

    @Before
    public void setUp() throws Exception {
        // Setting the static field to null drops a helper built against an earlier test's
        // application.
        Field helper = NotificationHelper.class.getDeclaredField("mNotificationHelper"); // as in a new process
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the driver stops, so it does not poll after the game is
        // gone.
        if (polling != null) polling.destroy();
        driver.stop();
    }

    @Test
    public void pushIsPostedAtItsTimeAndCleared() throws Exception {
        driver.startGame("", false);
        ShadowNotificationManager notifications = shadowOf(driver.front().getSystemService(NotificationManager.class));
        long now = System.currentTimeMillis() / 1000;
        // Picks the UTC offset at which the local hour is now 12. For example, at 15:xx UTC,
        // floorMod(12 - 15, 24) = 21, and 15 + 21 = 36 ≡ 12.
        int utc = (int) Math.floorMod(12 - now / 3600, 24L); // about noon there
        // Local seconds after midnight, less 60. Near noon this stays far from 0 and 86400, so "a
        // minute ago" never wraps into another day.
        long time = Math.floorMod(now + 3600L * utc, 86400L) - 60; // a minute ago, in seconds after midnight
        String page = EmaEntry.class.getName();
        // Saves a push with title, text, time of day, the offset above, 0 and the page to open.
        driver.act("call SavePushData 1 'Daily gift' 'Your gift is ready' " + time + " " + utc + " 0 " + page);
        // Saving is polled, so the test waits until the store holds data.
        assertTrue(driver.until(SPHelper::hasData, 10000));

        // the service polls once a minute: a new one (as after the system restarted it) polls at once
        polling = Robolectric.buildService(PollingService.class, new Intent(PollingService.ACTION)).create().startCommand(0, 1);
        // Exactly one notification is posted for the due entry.
        assertTrue(driver.until(() -> notifications.size() == 1, 10000));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Daily gift", shown.extras.getString(Notification.EXTRA_TITLE));
        // A tap opens the page class given when saving, and the PendingIntent is immutable.
        assertEquals(page, shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        // A posted entry is removed from the store afterwards.
        assertTrue(driver.until(() -> !SPHelper.hasData(), 10000));

        driver.act("call SavePushData 1 Tomorrow 'Come back' " + time + " " + utc + " 2 " + page);
        assertTrue(driver.until(() -> SPHelper.getAll().size() == 2, 10000)); // today and in a week, saved one after the other
        // DeletPushData removes every saved entry, so the store is empty at once.
        driver.act("call DeletPushData");
        assertFalse(SPHelper.hasData());
    }

    @Test
    public void anEntryThatDoesNotParseHoldsUpNoOther() throws Exception {
        driver.startGame("", false);
        ShadowNotificationManager notifications = shadowOf(driver.front().getSystemService(NotificationManager.class));
        long now = Long.parseLong(EMAUtil.getTimestamp());
        SPHelper.save("1", "{\"type\":\"1\"}"); // no title, text or time; key "1" is handled first
        // A complete entry under the field names the reader uses ("tiltle", "msg", "time", "data",
        // "packagename"), due a minute before the current timestamp.
        SPHelper.save("2", new JSONObject().put("type", "1").put("tiltle", "Daily gift").put("msg", "Your gift is ready")
                .put("time", now - 60).put("data", 0).put("packagename", EmaEntry.class.getName()).toString());

        polling = Robolectric.buildService(PollingService.class, new Intent(PollingService.ACTION)).create().startCommand(0, 1);
        // The valid entry is still posted although the entry handled before it fails to parse.
        assertTrue(driver.until(() -> notifications.size() == 1, 10000));
        assertEquals("Daily gift", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // The store ends empty, so the unparsable entry is removed too rather than left to block
        // later polls.
        assertTrue(driver.until(() -> !SPHelper.hasData(), 10000));
    }

    @Test
    public void firebaseMessageIsShown() {
        Bundle data = new Bundle();
        // These keys make the bundle a notification message with a title and a body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Event");
        data.putString("gcm.n.body", "Double rewards today");
        EMAMessagingService service = Robolectric.buildService(EMAMessagingService.class).create().get();
        // The handler is called directly, without a Firebase connection.
        service.onMessageReceived(new RemoteMessage(data));
        ShadowNotificationManager notifications = shadowOf(service.getSystemService(NotificationManager.class));
        assertEquals("Double rewards today", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        // a tap opens the app at its launcher activity
        assertEquals(LaunchActivity.class.getName(), shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // Showing the message also creates the helper's notification channel.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(NotificationHelper.CHANNEL_ID));
    }
}
