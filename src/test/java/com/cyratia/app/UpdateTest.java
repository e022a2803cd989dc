/*
 * Tests MyActivity's update path against an XServer on port 9668. The server's root is a temporary
 * folder whose local/www/android/app holds the version files and two apk bodies. The checks follow
 * an update from the menu or from check() through dialogs, download and install intent, and the
 * release notes shown on the start after it. Results arrive some time after a click, so the tests
 * poll with waitFor while idling the looper, and the server is closed after each test.
 */
package com.cyratia.app;

import static com.cyratia.app.MyActivityTest.click;
import static com.cyratia.app.MyActivityTest.idle;
import static com.cyratia.app.MyActivityTest.menu;
import static com.cyratia.app.MyActivityTest.start;
import static com.cyratia.app.MyActivityTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyratia.share.activity.FileViewerActivity;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import xserver.XServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    XServer server;
    File app_dir;
    /**
     * Two distinct bodies, so assertInstalls can tell which of the two files was fetched.
     */
    byte[] apk = "the app's new apk".getBytes();
    byte[] apk_101 = "the app's apk of version 1.01".getBytes();

    /** Starts the file server over a root that holds the update files of version 1.01. */
    void startServer() throws Exception
    {
        app_dir = tmp.newFolder("local", "www", "android", "app");
        Files.write(new File(app_dir, "version.txt").toPath(), "1.01\n".getBytes());
        Files.write(new File(app_dir, "revision.txt").toPath(), "101\n".getBytes());
        Files.write(new File(app_dir, "buildtime.txt").toPath(), "2026/12/01 10:20\n".getBytes());
        Files.write(new File(app_dir, "app.apk").toPath(), apk);
        new File(app_dir, "versions").mkdir();
        Files.write(new File(app_dir, "versions/app-1.01.apk").toPath(), apk_101);
        // The temporary root is served as the server's root, so the request path
        // /local/www/android/app/... maps onto app_dir.
        server = new XServer(tmp.getRoot(), 9668);
        server.start();
    }

    /** FileProvider keeps the files folder of the first test that asked for it: each test has its own. */
    @Before public void clearFileProviderCache() throws Exception
    {
        // Reads FileProvider's private static map by reflection and clears it, so the next content
        // URI is built against this test's files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After public void stopServer() throws Exception
    {
        if (server != null) server.close();
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // Polls up to 500 rounds of 20 ms, ten seconds in all, idling the main looper each round
        // so that posted results run. The final assert fails if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Intent waitForActivity(android.app.Activity activity) throws Exception
    {
        // Peeks first, so the intent is taken out only once it exists.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    void assertInstalls(Intent install, byte[] content) throws Exception
    {
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed over as a content URI under the app's own authority, and the bytes
        // stored in files/app.apk must be the ones served.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.cyratia.app", install.getData().getAuthority());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertArrayEquals(content, Files.readAllBytes(new File(files, "app.apk").toPath()));
    }

    @Test public void updateMenuDownloadsAndInstallsTheApk() throws Exception
    {
        startServer();
        MyActivity activity = start();
        menu(activity, "Update");
        Intent install = waitForActivity(activity);
        assertInstalls(install, apk);

        // A tolerance of 0f means the parsed version must equal 1.01f exactly.
        assertEquals(1.01f, activity.sw_update.getRemoteVersion(), 0f);
        assertEquals("101", activity.sw_update.getRemoteRevision());
        assertEquals("2026/12/01 10:20", activity.sw_update.getRemoteBuildTime());
        String log = new String(Files.readAllBytes(new File(app_dir, "update.log").toPath()));
        // update.log on the server must hold one line: date, time, max.muster and the running
        // version 1.00-100.
        assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\d  [\\d:]{8}  max.muster\\s+app 1.00-100 .*\n"));
    }

    @Test public void updateMenuWithoutServerSaysCannotDownload() throws Exception
    {
        MyActivity activity = start();
        menu(activity, "Update");
        // With no server started the connection fails, and the error dialog names the apk's path.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && texts(ShadowAlertDialog.getLatestAlertDialog()
                .getWindow().getDecorView()).contains("Cannot download /local/www/android/app/app.apk"));
    }

    @Test public void checkOffersTheNewerVersion() throws Exception
    {
        startServer();
        MyActivity activity = start();
        activity.sw_update.check();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = texts(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("Neue Version verfügbar.") && text.contains("app  1.01"));

        // Cancel before the download denies further dialogs, until one is opened with a negative version
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        activity.sw_update.check();
        idle();
        // No new dialog was made; the latest is still the cancelled one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        activity.sw_update.update_dialog(true, -1f);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        activity.sw_update.check();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog sets the release_notes flag for the next start.
        assertTrue(activity.getSharedPreferences(MyActivity.PREFS_NAME, 0).getBoolean("release_notes", false));
        // After the accepted check, the body of versions/app-1.01.apk is installed rather than
        // app.apk.
        assertInstalls(waitForActivity(activity), apk_101);
        assertFalse(dialog.isShowing());

        // Cancel after the start stops the update before the install
        activity.sw_update.check();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Negative right after positive cancels the running download. The 2.5 s wait gives it time
        // to start an install if it were still going.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        Thread.sleep(2500);
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test public void releaseNotesOpenOnceAfterAnUpdate() throws Exception
    {
        MyActivity first = start();
        // Uses commit, not apply, so the flag is stored before the second start reads it.
        first.getSharedPreferences(MyActivity.PREFS_NAME, 0).edit().putBoolean("release_notes", true).commit();

        MyActivity activity = start();
        Intent intent = waitForActivity(activity);
        assertEquals(FileViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(activity.getFilesDir(), "Release-Notes.txt").getPath(), intent.getStringExtra("file_name"));
        // The flag is cleared once the notes open; a default of true makes a missing key fail too.
        assertFalse(activity.getSharedPreferences(MyActivity.PREFS_NAME, 0).getBoolean("release_notes", true));

        activity = start();
        // On the third start, no viewer may start even after a short wait.
        Thread.sleep(200);
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
