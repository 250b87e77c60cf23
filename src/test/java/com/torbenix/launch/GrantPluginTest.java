/*
 * Drives the permission plugin under Robolectric the way the game would: static calls take a JSON
 * request with a callbackid and permission names, and replies are queued in UnityPlayer.messages.
 * Each test initializes the plugin with the receiver name "Grant" and idles the main looper so
 * posted work runs. tap presses dialog buttons, and answer plays the system permission dialog's
 * result. A reply's ret is "0" for granted, "1" for denied and "2" for never-ask. Requests made
 * after the activity is re-created, and those from PermissionCheckUtils, start GrantActivity to
 * ask.
 */
package com.torbenix.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GrantPluginTest {
    static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    ActivityController<UnityPlayerActivity> controller;
    Activity game;

    @Before
    public void setUp() {
        // messages is static and outlives each test, so it is emptied before each one; the
        // assertions compare the whole list.
        UnityPlayer.messages.clear();
        // setup() takes the activity through create, start and resume, so it is running before the
        // plugin is initialized.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game = controller.get();
    }

    @Test
    public void recordAudioGrantedThroughTheDialogs() {
        // The name given here prefixes every reply, as in Grant.onCheckPermissionResult.
        GrantPlugin.Initialize("Grant");
        ShadowLooper.idleMainLooper();
        // -1 and 0 are the platform's denied and granted codes, read before the request and again
        // after the grant.
        assertEquals(-1, GrantPlugin.GetPermissionState(AUDIO));

        GrantPlugin.CheckPermission_RecordAudio("{\"callbackid\":7,\"permissions\":[\"" + AUDIO + "\"]}");
        ShadowLooper.idleMainLooper();
        // The first dialog explains the request, with text from the record-audio string resource.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.permission_record_audio_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the system request, which answer then completes.
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        answer(true);

        // ret "0" means granted, and callbackid echoes the request's id.
        assertEquals("Grant.onCheckPermissionResult({\"ret\":\"0\",\"callbackid\":7})", UnityPlayer.messages.get(0));
        assertEquals(0, GrantPlugin.GetPermissionState(AUDIO));
    }

    @Test
    public void refusalAnswersDeniedOrNeverAsk() {
        String camera = Manifest.permission.CAMERA;
        String request = "{\"callbackid\":8,\"permissions\":[\"" + camera + "\"]}";
        GrantPlugin.Initialize("Grant");
        ShadowLooper.idleMainLooper();

        // refused, and the system would explain it next time: the reject dialog, whose cancel denies
        GrantPlugin.CheckPermission_Camera(request);
        ShadowLooper.idleMainLooper();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // With the rationale flag true when the answer arrives, the refusal shows the reject
        // dialog; set to false below, it leads to the go-to-settings dialog.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        answer(false);
        AlertDialog reject = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.permission_camera_reject_msg),
                ((TextView) reject.findViewById(android.R.id.message)).getText().toString());
        // Cancelling the reject dialog sends denied.
        tap(reject, DialogInterface.BUTTON_NEGATIVE);

        // refused for good: the go-to-settings dialog, whose cancel answers never-ask
        GrantPlugin.CheckPermission_Camera(request);
        ShadowLooper.idleMainLooper();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        answer(false);
        AlertDialog goSet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.permission_camera_msg_go_set),
                ((TextView) goSet.findViewById(android.R.id.message)).getText().toString());
        tap(goSet, DialogInterface.BUTTON_NEGATIVE);

        // There is one reply per refusal, both for callbackid 8: denied "1" first, then never-ask
        // "2".
        assertEquals("[Grant.onCheckPermissionResult({\"ret\":\"1\",\"callbackid\":8}), "
                + "Grant.onCheckPermissionResult({\"ret\":\"2\",\"callbackid\":8})]", UnityPlayer.messages.toString());
    }

    @Test
    public void grantedInTheAppSettingsAnswersOnReturn() {
        GrantPlugin.Initialize("Grant");
        // There is no idle between Initialize and the request, and both still take effect in the
        // single idle that follows.
        GrantPlugin.CheckPermission("{\"callbackid\":5,\"permissions\":[\"" + AUDIO + "\"]}");
        ShadowLooper.idleMainLooper();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The rationale flag is left unset, so the refusal goes to the go-to-settings dialog,
        // whose positive button opens this app's details screen.
        answer(false);
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

        shadowOf(game.getApplication()).grantPermissions(AUDIO);
        // Leaving for settings and coming back is played as pause through resume; the grant made
        // meanwhile is answered on return.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        // There is just one reply, so nothing was sent when the user left for settings.
        assertEquals("[Grant.onCheckPermissionResult({\"ret\":\"0\",\"callbackid\":5})]", UnityPlayer.messages.toString());
    }

    @Test
    public void requestWithoutButtonTextsStillShowsItsButtons() {
        String camera = Manifest.permission.CAMERA;
        GrantPlugin.Initialize("Grant");
        // The generic CheckPermission gets no button texts, and every dialog must still show its
        // buttons.
        GrantPlugin.CheckPermission("{\"callbackid\":6,\"permissions\":[\"" + camera + "\"]}");
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, ask.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        tap(ask, DialogInterface.BUTTON_POSITIVE);
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        answer(false);
        AlertDialog reject = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, reject.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        tap(reject, DialogInterface.BUTTON_POSITIVE);
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        answer(false);
        AlertDialog goSet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, goSet.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, goSet.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        tap(goSet, DialogInterface.BUTTON_NEGATIVE);
        // Only never-ask is sent: the reject dialog's positive button led to a new request, not to
        // a reply.
        assertEquals("[Grant.onCheckPermissionResult({\"ret\":\"2\",\"callbackid\":6})]", UnityPlayer.messages.toString());
    }

    @Test
    public void requestAfterRecreationGoesThroughGrantActivity() {
        GrantPlugin.Initialize("Grant");
        ShadowLooper.idleMainLooper();
        // the game's activity is re-created: the plugin's fragment went with the old one
        controller.recreate();
        game = controller.get();
        GrantPlugin.CheckPermission_RecordAudio("{\"callbackid\":9,\"permissions\":[\"" + AUDIO + "\"]}");
        ShadowLooper.idleMainLooper();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // The request now comes as a started Intent for GrantActivity, and the test builds that
        // activity from the same Intent.
        GrantActivity grant = Robolectric.buildActivity(GrantActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(grant).getLastRequestedPermission().requestedPermissions;
        shadowOf(game.getApplication()).grantPermissions(asked);
        // new int[] is all zeros, which is PERMISSION_GRANTED for every name asked.
        grant.onRequestPermissionsResult(shadowOf(grant).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();
        assertEquals("[Grant.onCheckPermissionResult({\"ret\":\"0\",\"callbackid\":9})]", UnityPlayer.messages.toString());
    }

    @Test
    public void grantedPermissionAnswersAtOnce() {
        // The permission is held beforehand, so no dialog appears and the reply comes right away.
        shadowOf(game.getApplication()).grantPermissions(AUDIO);
        GrantPlugin.Initialize("Grant");
        GrantPlugin.CheckPermission("{\"callbackid\":3,\"permissions\":[\"" + AUDIO + "\"]}");
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[Grant.onCheckPermissionResult({\"ret\":\"0\",\"callbackid\":3})]", UnityPlayer.messages.toString());
    }

    @Test
    public void essentialPermissionsAskedThroughGrantActivity() {
        // A one-element array lets the anonymous callback set a flag the test can read afterwards.
        boolean[] granted = {false};
        // The singleton is initialized with the game activity before the essential check is made.
        PermissionCheckUtils.getInstance().Initialize(game);
        PermissionCheckUtils.getInstance().CheckEssentialPermission(new GrantDelegate.Callback() {
            public void onGranted() { granted[0] = true; }
            public void onDeny() { }
            public void onDenyNeverAsk() { }
        });
        ShadowLooper.idleMainLooper();
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent started = shadowOf(game).getNextStartedActivity();
        GrantActivity grant = Robolectric.buildActivity(GrantActivity.class, started).setup().get();
        String[] asked = shadowOf(grant).getLastRequestedPermission().requestedPermissions;
        // API 35 with target 32: the API 30 list
        assertEquals(java.util.Arrays.asList(game.getResources().getStringArray(R.array.permission_essential_30)),
                java.util.Arrays.asList(asked));
        shadowOf(game.getApplication()).grantPermissions(asked);
        grant.onRequestPermissionsResult(shadowOf(grant).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();
        // onGranted has fired, and GrantActivity finishes itself once answered.
        assertTrue(granted[0]);
        assertTrue(grant.isFinishing());
    }

    /**
     * Clicks, then idles, so work posted by the click handler, such as the next dialog or a
     * request, has run before the test looks.
     */
    static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user's answer in the system dialog that the last request opened. */
    void answer(boolean grant) {
        // Robolectric records a permission request as an activity started for result, with the
        // names in this extra; this takes the latest one.
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // A new int[] is all PERMISSION_GRANTED (0), and a refusal fills it with -1,
        // PERMISSION_DENIED.
        int[] results = new int[names.length];
        if (grant) {
            // The grant is also made in the shadow application, so later permission checks agree
            // with the delivered result.
            shadowOf(game.getApplication()).grantPermissions(names);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        // Delivers names and results to the activity as the system would after its dialog, and the
        // idle then runs the plugin's follow-up.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        ShadowLooper.idleMainLooper();
    }
}
