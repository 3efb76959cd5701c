/*
 * Robolectric tests of the update check against the version StubServer reports, where 30 and
 * "1.2.8" is the default. A higher code makes the check show a NewCommomDialog titled with the new
 * version name; its update button leads to an install intent and its cancel button only closes it.
 * A code that is equal or lower shows nothing, and granting the login screen's permissions starts
 * a single check. Each test puts the default back in finally, since the server state outlives the
 * test.
 */
package com.ixlafen.beian.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.ixlafen.beian.app.activity.MainActivity;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;
import com.ixlafen.beian.app.util.NewCommomDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;
import java.util.zip.ZipInputStream;

import stubs.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckTest extends AppTestBase {

    /**
     * The check ends asynchronously, so this waits until a NewCommomDialog is showing before
     * reading its title.
     */
    private static Dialog prompt(String title) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewCommomDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(R.id.title_text)).getText().toString());
        return d;
    }

    @Test
    public void newerVersionPromptsDownloadsInstalls() throws Exception {
        try {
            // Code 31 is above the default 30, so the check that runs when MainActivity is created
            // prompts.
            StubServer.setVersion(31, "1.2.9");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            prompt("发现新版本 1.2.9").findViewById(R.id.update_btn).performClick();
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent's data must read as a zip whose first entry is version.json.
            try (ZipInputStream apk = new ZipInputStream(app.getContentResolver().openInputStream(install.getData()))) {
                assertEquals("version.json", apk.getNextEntry().getName());
            }
            StubServer.setVersion(40, "2.0.0");
            // A check started by hand, after the server moved to 2.0.0.
            new CheckVersionInfoTask(main, false).execute();
            Dialog later = prompt("发现新版本 2.0.0");
            later.findViewById(R.id.cancel_btn).performClick();
            // Lets the dismissal run on the main looper before isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(later.isShowing());
            // Cancelling starts no install.
            assertNull(shadowOf(main).peekNextStartedActivity());
        } finally {
            StubServer.setVersion(30, "1.2.8");
        }
    }

    /** Waits for the checks already started: the tasks run one after another. */
    private static void checksDone() throws Exception {
        // AsyncTask.execute queues on SERIAL_EXECUTOR, so this empty task runs only after every
        // check queued before it; get() blocks until then, and idling the main looper runs their
        // onPostExecute.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Granting the three permissions the login screen asks for starts one check, not one per permission. */
    @Test
    public void grantingThePermissionsChecksOnce() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // Lets the check from creation finish at the default version, so it adds no dialog.
            checksDone();
            StubServer.setVersion(31, "1.2.9");
            // So that getShownDialogs counts only dialogs shown after the grant.
            ShadowDialog.reset();
            String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            checksDone();
            // Three granted permissions give one dialog, so one check.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            prompt("发现新版本 1.2.9");
        } finally {
            StubServer.setVersion(30, "1.2.8");
        }
    }

    @Test
    public void equalOrOlderVersionStaysSilent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // 30 equals the default and 29 is below it; neither may prompt.
            for (int code : new int[]{30, 29}) {
                StubServer.setVersion(code, "1.2.8");
                ShadowDialog.reset();
                // get() waits for the background part; idling then runs what the task posts to the
                // main thread.
                new CheckVersionInfoTask(main, false).execute().get();
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(ShadowDialog.getLatestDialog());
                // No toast either, so the check stays fully silent.
                assertNull(ShadowToast.getTextOfLatestToast());
            }
        } finally {
            StubServer.setVersion(30, "1.2.8");
        }
    }
}
