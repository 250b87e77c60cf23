/*
 * Tests the voice plugin's static calls under Robolectric: permission checks, recording and
 * playback, with replies collected in UnityPlayer.messages under the receiver name "Voice". setUp
 * initializes the plugin on a fresh game activity and removes the microphone grant. answer plays
 * the system dialog's result, updating the package record before delivering it. Playback timing
 * runs on the paused main looper, which idleFor moves forward.
 */
package com.torbenix.lss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EJVoiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Activity game;

    @Before
    public void setUp() {
        // messages is static, so it is cleared before each test.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        EJVoice.Initialize("Voice");
        ShadowLooper.idleMainLooper();
        systemGrants(false);
    }

    /** The package manager's record of the microphone grant, which EJVoice reads. */
    void systemGrants(boolean granted) {
        // The mutable PackageInfo is edited in place, so later reads through the package manager
        // see the change.
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        List<String> perms = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        // RECORD_AUDIO is removed first so that it never appears twice, then added back only when
        // granted.
        perms.remove(Manifest.permission.RECORD_AUDIO);
        if (granted) perms.add(Manifest.permission.RECORD_AUDIO);
        info.requestedPermissions = perms.toArray(new String[0]);
        // The flags array is rebuilt at the list's new length so that both arrays stay the same
        // size.
        info.requestedPermissionsFlags = new int[perms.size()];
    }

    /** The user's answer in the system dialog that the last request opened. */
    void answer(int result) {
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // A result of 0 counts as granted, and any other value clears the grant.
        systemGrants(result == 0);
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void askRecordAndPlay() throws Exception {
        // While the permission is missing, CheckPermission(1) returns 1 and starts a request;
        // after the grant, CheckPermission(0) returns 0.
        assertEquals(1, EJVoice.CheckPermission(1));
        answer(0);
        assertEquals(0, EJVoice.CheckPermission(0));

        String path = tmp.newFile("voice.amr").getPath();
        EJVoice.StartRecording(path);
        assertEquals(0, EJVoice.GetRecordingAmplitude());
        EJVoice.StopRecording();

        // MediaInfo(1000, 0) gives a 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        EJVoice.StartPlaying(path, 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        EJVoice.PausePlaying();
        // After 400 ms of playing, the pause holds through 2000 ms and nothing finishes, since 400
        // ms is short of 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("[Voice.OnPermissionChange(0)]", UnityPlayer.messages.toString());
        EJVoice.ResumePlaying();
        // After the resume, 400 + 700 = 1100 ms of playing passes the 1000 ms length, so
        // onPlayFinish follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("[Voice.OnPermissionChange(0), Voice.onPlayFinish()]", UnityPlayer.messages.toString());
        EJVoice.StopPlaying();
    }

    @Test
    public void askRightAfterInitialize() {
        // A second Initialize, with no idle before CheckPermission; the request still goes out and
        // its answer is reported.
        EJVoice.Initialize("Voice");
        assertEquals(1, EJVoice.CheckPermission(1));
        answer(0);
        assertEquals("[Voice.OnPermissionChange(0)]", UnityPlayer.messages.toString());
    }

    @Test
    public void stopPlayingBeforePlayingOrTwice() throws Exception {
        // Stopping before any start, and stopping twice after one start, must neither throw nor
        // send any message.
        EJVoice.StopPlaying();
        String path = tmp.newFile("voice.amr").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        EJVoice.StartPlaying(path, 1f);
        EJVoice.StopPlaying();
        EJVoice.StopPlaying();
        assertEquals("[]", UnityPlayer.messages.toString());
    }

    @Test
    public void refusalAndBadFilesGoToErrorHandler() throws Exception {
        EJVoice.CheckPermission(1);
        answer(-1);
        EJVoice.StartRecording(tmp.getRoot() + "/voice.amr");

        String missing = tmp.getRoot() + "/missing.amr";
        // addException makes setting this data source throw the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no file"));
        EJVoice.StartPlaying(missing, 1f);
        // The messages follow the steps in order: the refusal's OnPermissionChange(1), then
        // ErrorHandler(2) from recording without the grant, then ErrorHandler(4) from the file
        // that fails to open.
        assertEquals("[Voice.OnPermissionChange(1), Voice.ErrorHandler(2), Voice.ErrorHandler(4)]",
                UnityPlayer.messages.toString());
    }
}
