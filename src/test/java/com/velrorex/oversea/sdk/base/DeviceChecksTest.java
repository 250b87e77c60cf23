/*
 * Tests the emulator and foldable checks. The first test runs its own HTTP server on the SDK
 * backend's port, which records the "common" header of each request and answers 503. It starts the
 * app on forced build values and reads isEmulator and isFoldableDevice from the first recorded
 * header, parsed as JSON. The second test writes a phone's Build fields and calls the private
 * checkBuildProperties by reflection, which must answer false for both a factory build and a
 * test-keys build.
 */
package com.velrorex.oversea.sdk.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.ixsazo.tow.AppDriver;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SdkBackend;

/** A29: the emulator and foldable checks reach the header of the SDK's requests. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    @Test
    public void emulatorAndFoldableGoInTheCommonHeader() throws Exception {
        // The server's handler thread adds entries while the test thread polls, so the list must
        // allow both at once.
        List<String> common = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", SdkBackend.PORT), 0);
        server.createContext("/", exchange -> {
            // A missing header becomes the string "null", which makes the JSON parse below throw
            // instead of passing silently.
            common.add(String.valueOf(exchange.getRequestHeaders().getFirst("common")));
            // A -1 length sends no body, since the test needs only the header.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            // a foldable emulator image; the checks run once a process, so the process starts again
            ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AE3A/1:userdebug/dev-keys");
            ShadowBuild.setModel("Pixel Fold");
            // Clearing the cached result and the stored context of each utility, then running
            // onCreate again, makes the checks read the Build values set above.
            for (String f : new String[]{"applicationContext", "isEmulatorCached"}) {
                ReflectionHelpers.setStaticField(EmulatorDetector.class, f, null);
            }
            for (String f : new String[]{"applicationContext", "isFoldableDeviceCached"}) {
                ReflectionHelpers.setStaticField(NeoFoldableUtil.class, f, null);
            }
            RuntimeEnvironment.getApplication().onCreate();

            AppDriver driver = new AppDriver();
            // The driver starts with "off", as in the retry-dialog test, while this test's own
            // server holds the backend port.
            driver.start("off");
            driver.act("call Initialize goName com.ixsazo.tow 0 1");
            // Waits up to 5 s for the first request, and only that request's header is checked.
            driver.until(() -> !common.isEmpty(), 5000);
            JSONObject header = new JSONObject(common.get(0));
            assertTrue(header.toString(), header.getBoolean("isEmulator"));
            assertTrue(header.toString(), header.getBoolean("isFoldableDevice"));
        } finally {
            // Stopping in finally frees the port for later tests even when an assertion fails.
            server.stop(0);
        }
    }

    /** Sets Build's fields of a phone's build; fingerprint, user and tags as given. */
    static void build(String fingerprint, String user, String tags) {
        // All other fields stay fixed across both calls, so only fingerprint, user and tags differ
        // between the cases.
        String[][] fields = {{"BRAND", "google"}, {"DEVICE", "oriole"}, {"PRODUCT", "oriole"}, {"BOARD", "oriole"},
                {"HARDWARE", "oriole"}, {"MODEL", "Pixel 6"}, {"MANUFACTURER", "Google"}, {"HOST", "abfarm-01"},
                {"DISPLAY", "AP4A.250105.002"}, {"FINGERPRINT", fingerprint}, {"USER", user}, {"TAGS", tags}};
        for (String[] f : fields) {
            ReflectionHelpers.setStaticField(Build.class, f[0], f[1]);
        }
    }

    @Test
    public void phoneBuildsAreNoEmulatorBuilds() {
        // a factory build: release keys, built by the build farm's user
        build("google/oriole/oriole:15/AP4A.250105.002/12701944:user/release-keys", "android-build", "release-keys");
        // checkBuildProperties is private and static, so it is called by reflection and unboxed as
        // a Boolean.
        assertFalse(ReflectionHelpers.<Boolean>callStaticMethod(EmulatorDetector.class, "checkBuildProperties"));
        // a custom ROM signed with test keys
        build("google/oriole/oriole:15/AP4A.250105.002/eng.jo:userdebug/test-keys", "jo", "test-keys");
        assertFalse(ReflectionHelpers.<Boolean>callStaticMethod(EmulatorDetector.class, "checkBuildProperties"));
    }
}
