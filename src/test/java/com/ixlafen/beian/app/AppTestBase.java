/*
 * Shared base for the app tests. When the class loads, it starts the stub server on loopback and
 * stores its address in the beian.portal, beian.files and beian.face system properties. Before
 * each test it grants every permission the manifest requests, points external storage at a single
 * directory for the whole run, and clears FileProvider's root cache. waitFor, click and
 * takePicture drive the main looper, so replies from the server threads and UI follow-ups run on
 * the test thread.
 */
package com.ixlafen.beian.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.baidu.idl.face.platform.ui.utils.Constants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the app under Robolectric, pointed at the stub servers on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected static int port;

    static {
        try {
            // The stub is started once per JVM class load, and the port it returns is kept in
            // port.
            port = StubServer.start(0);
        } catch (Exception e) {
            // A failure here aborts the static initializer, so every subclass fails to load
            // instead of running against no server.
            throw new IllegalStateException(e);
        }
        for (String server : new String[]{"beian.portal", "beian.files", "beian.face"}) {
            System.setProperty(server, "http://127.0.0.1:" + port);
        }
    }

    protected Application app;

    @Before
    public void allowPermissions() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions listed in the package's requestedPermissions, read
        // through GET_PERMISSIONS.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The app's folders are fixed when first read: one external storage for the whole run.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constants.FILE_FOLDER).getParent().getParent());
        // FileProvider keeps the roots of an earlier test's storage directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is reached by reflection and cleared before each
        // test.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (replies arrive from the servers' threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // A 15 s deadline. Each round checks the condition, fails the test after the deadline,
        // runs the posted main-looper work, then sleeps 20 ms so server threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last idle after the condition holds runs whatever the satisfying event posted.
        // waitFor(() -> true) therefore works as a single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view fails the test here rather than throwing a NullPointerException on the
        // click.
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera as the device gives it: writes the picture where the capture asked, answers RESULT_OK. */
    protected void takePicture(Activity activity, Bitmap picture) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // This consumes the next started-for-result intent, so a second call looks at the next
        // one.
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertNotNull("no camera started", capture);
        assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction()));
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written as a JPEG at quality 90 to the EXTRA_OUTPUT uri the capture
        // intent carried. RESULT_OK is delivered only after the stream is closed.
        try (OutputStream stream = app.getContentResolver().openOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
