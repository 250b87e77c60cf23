/*
 * Runs the launch flow through AppDriver under Robolectric and checks which activity ends up in
 * front. EmaEntry is in front when the permissions end up granted, and LaunchActivity with its
 * reject dialog when they are refused.
 */
package com.torbenix.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.ixsazo.tow.AppDriver;
import com.torbenix.m1.EmaEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A1: the start-up screen asks for the essential permissions, then opens the engine activity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    final AppDriver driver = new AppDriver();

    @Test
    public void grantedAfterTheRequestOpensTheEngineActivity() throws Exception {
        driver.start("off");
        assertTrue(driver.front() instanceof EmaEntry);
    }

    @Test
    public void alreadyGrantedOpensTheEngineActivityWithoutAsking() throws Exception {
        // The permission is granted in the application before start, so the flow begins with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        driver.start("off");
        assertTrue(driver.front() instanceof EmaEntry);
    }

    @Test
    public void refusalAsksAgainThroughTheRejectDialog() throws Exception {
        // With grant false the run stays on LaunchActivity and shows the reject dialog.
        driver.grant = false;
        driver.start("off");
        assertTrue(driver.front() instanceof LaunchActivity);
        // alertTitle is looked up by name in the android package, since the public android.R does
        // not list it.
        TextView title = driver.dialog().findViewById(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("alertTitle", "id", "android"));
        assertEquals(driver.front().getString(R.string.permission_reject_title), title.getText().toString());
    }
}
