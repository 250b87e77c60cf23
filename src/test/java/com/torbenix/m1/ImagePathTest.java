/*
 * Tests the image-picking flows of saveActivity with PickImageActivity, and of
 * UnifiedPickImageActivity. Each test starts a flow through a static getImagePath call on the game
 * activity and then plays every other app with Robolectric. That means building the activity the
 * call started, answering its result requests, and writing files where a camera or crop app would
 * put them. The answer to the engine is read from the last UnityPlayer message,
 * "Img.onGetImagePath(<path>)", where an empty path means nothing was picked. The cases cover
 * gallery, camera with crop, the unified picker's camera, album and cancel, re-creation while
 * another app is open, a cancelled camera, a missing crop app and a missing camera.
 */
package com.torbenix.m1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImagePathTest {
    /**
     * The two contents differ, so a test can tell whether the answered file holds the original
     * picture or the cropped one.
     */
    static final byte[] PHOTO = {1, 2, 3, 4};
    static final byte[] SQUARE = {5, 6};
    UnityPlayerActivity game;

    @Before
    public void setUp() {
        // The message list is static, so it is cleared before each test for index and toString
        // checks to see only this test's messages.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Sets the receiver name that starts every message, which answered() expects as its "Img."
        // prefix.
        EmaEntry.m_goName = "Img";
        // a device's shared storage, with its DCIM folder (the stand-in host names two roots)
        File storage = new File(game.getFilesDir().getParentFile(), "sdcard");
        new File(storage, Environment.DIRECTORY_DCIM).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // FileProvider keeps the roots it read first; each test has its own folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** An app on the device that handles the action (for image data when mimeType is given). */
    void install(String action, String mimeType) throws Exception {
        // The package name is built from the action's length, so the two actions installed here
        // get separate handlers: com.example.34 for the capture action and com.example.30 for the
        // crop action.
        ComponentName app = new ComponentName("com.example." + action.length(), "Handler");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents only match filters that carry the default category, so without
        // it the handler would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a MIME type the filter also needs matching data, as a crop request on an image URI
        // has.
        if (mimeType != null) filter.addDataType(mimeType);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The activity that the last call started, created as the system would. */
    <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call returns a later
        // start. setup() then runs the new activity through create, start and resume.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Another app answers the request that the activity made last. */
    static void reply(Activity act, Intent data) {
        // Takes the request off the queue and delivers the answer with its request code. Null data
        // means RESULT_CANCELED, anything else RESULT_OK. Idling the looper lets posted work, such
        // as sending the answer, run before the test checks.
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(request.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    static void write(File file, byte[] bytes) throws Exception {
        // Creates missing folders, such as DCIM/Camera, first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    File answered() {
        // Only the latest message counts. The prefix and the closing parenthesis are cut off, so
        // "Img.onGetImagePath(/a/b.jpg)" gives /a/b.jpg.
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue(last, last.startsWith("Img.onGetImagePath("));
        return new File(last.substring("Img.onGetImagePath(".length(), last.length() - 1));
    }

    @Test
    public void galleryImage() throws Exception {
        // The photo lies in the app's external files folder, and its file URI serves as the
        // gallery's answer.
        File photo = new File(game.getExternalFilesDir(null), "photo.jpg");
        Files.write(photo.toPath(), PHOTO);

        saveActivity.getImagePath(0, 0);
        // The static call started the picker from the game activity, so the intent is taken from
        // there.
        PickImageActivity pick = started(game, PickImageActivity.class);
        reply(pick, new Intent().setData(Uri.fromFile(photo)));

        assertArrayEquals(PHOTO, Files.readAllBytes(answered().toPath()));
        // The picker must finish once it has sent its answer.
        assertTrue(pick.isFinishing());
    }

    @Test
    public void cameraShotCroppedToSquare() throws Exception {
        // The camera feature and a capture app must both be present, or the call answers an empty
        // path, as noCameraAnswersEmptyPath shows.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        install(MediaStore.ACTION_IMAGE_CAPTURE, null);

        saveActivity.getImagePath(1, 1);
        saveActivity save = started(game, saveActivity.class);
        // Peeking leaves the request queued for reply to consume, and it exposes the output URI
        // the activity chose for the shot.
        Uri shot = shadowOf(save).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app stores the photo behind the app's provider URI: DCIM/Camera/<name>
        write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + shot.getLastPathSegment()), PHOTO);
        // The capture app answers OK with an empty intent, so the activity has to rely on the
        // output URI it chose itself.
        reply(save, new Intent());
        // After the shot the activity must ask for a crop of that same URI.
        Intent crop = shadowOf(save).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(shot, crop.getData());
        // The crop's "output" extra is a file URI, and SQUARE is written there before the crop app
        // answers.
        write(new File(((Uri) crop.getParcelableExtra("output")).getPath()), SQUARE);
        reply(save, new Intent());

        // The answer must be the cropped file, not the shot.
        assertArrayEquals(SQUARE, Files.readAllBytes(answered().toPath()));
        assertTrue(save.isFinishing());
    }

    @Test
    public void unifiedPickerCameraAlbumCropAndCancel() throws Exception {
        // camera, no crop: the shot's own file
        UnifiedPickImageActivity.getImagePath(0, 1);
        UnifiedPickImageActivity camera = started(game, UnifiedPickImageActivity.class);
        Uri shot = shadowOf(camera).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The unified camera's shot lives in the external cache folder under the URI's last
        // segment.
        write(new File(game.getExternalCacheDir(), shot.getLastPathSegment()), PHOTO);
        reply(camera, new Intent());
        assertArrayEquals(PHOTO, Files.readAllBytes(answered().toPath()));

        // album, square crop by the crop app
        install("com.android.camera.action.CROP", "image/*");
        File photo = new File(game.getExternalFilesDir(null), "photo.jpg");
        write(photo, PHOTO);
        UnifiedPickImageActivity.getImagePath(1, 0);
        UnifiedPickImageActivity album = started(game, UnifiedPickImageActivity.class);
        reply(album, new Intent().setData(Uri.fromFile(photo)));
        // The crop output is the fixed file crop_out.jpg in the internal cache folder, and the
        // answer must name exactly that file.
        write(new File(game.getCacheDir(), "crop_out.jpg"), SQUARE);
        reply(album, new Intent());
        assertEquals(new File(game.getCacheDir(), "crop_out.jpg"), answered());
        assertTrue(album.isFinishing());

        // cancelled: an empty path
        UnifiedPickImageActivity.getImagePath(0, 0);
        reply(started(game, UnifiedPickImageActivity.class), null);
        // Index 2 is the third message, after the two answers above. The cancel still sends one
        // message, with an empty path.
        assertEquals("Img.onGetImagePath()", UnityPlayer.messages.get(2));
    }

    @Test
    public void recreatedPickersKeepTheirPendingPick() throws Exception {
        // the photo picker: re-created while it is open, no second picker; the pick still answers
        File photo = new File(game.getExternalFilesDir(null), "photo.jpg");
        write(photo, PHOTO);
        saveActivity.getImagePath(0, 0);
        // The controller is kept so the activity can be re-created as the system would.
        ActivityController<PickImageActivity> picker =
                Robolectric.buildActivity(PickImageActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // The pick request is taken before re-creation, so the next peek sees only what the new
        // instance started.
        ShadowActivity.IntentForResult pick = shadowOf(picker.get()).getNextStartedActivityForResult();
        picker.recreate();
        // The re-created picker must not open a second system photo picker.
        assertNotEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(picker.get()).peekNextStartedActivityForResult().intent.getAction());
        // The result goes to the new instance with the first instance's request code, so the
        // pending pick has to survive re-creation.
        shadowOf(picker.get()).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(PHOTO, Files.readAllBytes(answered().toPath()));

        // the unified picker's camera: re-created while the camera app is open, the shot still answers
        UnifiedPickImageActivity.getImagePath(0, 1);
        ActivityController<UnifiedPickImageActivity> camera =
                Robolectric.buildActivity(UnifiedPickImageActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult shot = shadowOf(camera.get()).getNextStartedActivityForResult();
        // The shot is written before re-creation, as the camera app would have saved it already.
        write(new File(game.getExternalCacheDir(), ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()), PHOTO);
        camera.recreate();
        shadowOf(camera.get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertArrayEquals(PHOTO, Files.readAllBytes(answered().toPath()));

        // the photo picker's crop: re-created while the crop app is open, the square still answers
        install("com.android.camera.action.CROP", "image/*");
        saveActivity.getImagePath(1, 0);
        ActivityController<PickImageActivity> cropping =
                Robolectric.buildActivity(PickImageActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        pick = shadowOf(cropping.get()).getNextStartedActivityForResult();
        // The picked photo arrives first, and since a crop app exists, a crop request follows.
        shadowOf(cropping.get()).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult crop = shadowOf(cropping.get()).getNextStartedActivityForResult();
        write(new File(game.getCacheDir(), "crop_out.jpg"), SQUARE);
        cropping.recreate();
        shadowOf(cropping.get()).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertArrayEquals(SQUARE, Files.readAllBytes(answered().toPath()));
    }

    @Test
    public void cancelledCameraStartsNoCrop() throws Exception {
        // The camera setup matches cameraShotCroppedToSquare, so only the cancel differs.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        install(MediaStore.ACTION_IMAGE_CAPTURE, null);
        saveActivity.getImagePath(1, 1);
        saveActivity save = started(game, saveActivity.class);
        reply(save, null);
        // A cancelled shot must not lead on to a crop request.
        assertNotEquals("com.android.camera.action.CROP", shadowOf(save).peekNextStartedActivityForResult().intent.getAction());
        assertTrue(save.isFinishing());
        // Unlike the unified picker's cancel, this flow sends no message at all.
        assertEquals("[]", UnityPlayer.messages.toString());
    }

    @Test
    public void albumCropWithNoCropAppAnswersTheWholePicture() throws Exception {
        File photo = new File(game.getExternalFilesDir(null), "photo.jpg");
        write(photo, PHOTO);
        UnifiedPickImageActivity.getImagePath(1, 0);
        UnifiedPickImageActivity album = started(game, UnifiedPickImageActivity.class);
        reply(album, new Intent().setData(Uri.fromFile(photo)));
        assertArrayEquals(PHOTO, Files.readAllBytes(answered().toPath()));
        assertTrue(album.isFinishing());
    }

    @Test
    public void noCameraAnswersEmptyPath() {
        // Without the camera feature the call answers at once with an empty path and starts no
        // activity.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        saveActivity.getImagePath(0, 1);
        assertEquals("[Img.onGetImagePath()]", UnityPlayer.messages.toString());
    }
}
