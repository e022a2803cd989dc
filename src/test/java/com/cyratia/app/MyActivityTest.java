/*
 * Robolectric tests that drive MyActivity as a user would, through its menu button, dialogs,
 * touches and activity results. They then check the views, toasts, started intents, shared
 * preferences and files the activity leaves behind. UpdateTest shares the static helpers start,
 * menu, texts, dialog, click and idle. Each helper acts and then runs the main looper, so work the
 * activity posted has happened before the assertions. Tests that wait on later work poll in short
 * sleeps and idle the looper between them.
 */
package com.cyratia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.share.activity.FileViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest
{
    static void idle()
    {
        // Runs every task due on the paused main looper. Without it, posted work such as a toast
        // or a dialog would not be visible yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MyActivity start()
    {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Clicks the options menu item with the title, as a user would through the menu button. */
    static void menu(MyActivity activity, String title)
    {
        activity.findViewById(R.id.button_menu).performClick();
        // Takes the popup that the menu button just opened. The item is chosen by title, so a
        // renamed title makes the call do nothing and the later assertions fail.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(title))
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        idle();
    }

    /** The texts of all text views in the view. */
    static String texts(View view)
    {
        // A TextView ends the recursion with its text and a newline, so callers can search for a
        // name followed by "\n" to match it as a whole line.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        String text = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text += texts(((ViewGroup) view).getChildAt(i));
        return text;
    }

    static AlertDialog dialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing, so a dialog dismissed in an earlier step cannot
        // satisfy a later one.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        idle();
    }

    static String toast()
    {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static String asset(String name) throws Exception
    {
        // The path is relative to the working directory, so the tests expect to run from the
        // module folder that holds src/main/assets.
        return new String(Files.readAllBytes(new File("src/main/assets", name).toPath()), "UTF-8");
    }

    @Test public void startBuildsTheScreenAndTheFiles() throws Exception
    {
        // Kept as a controller, unlike in start, so the test can drive pause, stop and destroy
        // later on.
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity activity = controller.get();
        idle();
        assertEquals("App Title", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        assertEquals(MyActivity.BLUE, ((ColorDrawable) activity.findViewById(R.id.title_bar).getBackground()).getColor());
        assertTrue(((TextView) activity.findViewById(R.id.text_view)).getText().toString().startsWith("Hello World !"));
        assertEquals("App  1.00", toast());
        activity.findViewById(R.id.button_menu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        String titles = "";
        for (int i = 0; i < menu.size(); i++)
            titles += menu.getItem(i).getTitle() + ", ";
        assertEquals("About, Update, Chrome Tab, Spracherkennung, Einstellungen, App Folder, App-Info, Exit, ", titles);

        File files = activity.getFilesDir();
        assertEquals(asset("Release-Notes.txt"), read(new File(files, "Release-Notes.txt")));
        assertTrue(new File(files, "max.muster").exists());
        String log = read(new File(files, "logfile.txt"));
        int lines = log.split("\n").length;
        // With SimpleDateFormat, "yyy" still prints the year in full, so the log must begin with
        // today's date.
        assertTrue(log, log.startsWith(new SimpleDateFormat("yyy-MM-dd").format(System.currentTimeMillis())));

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough for the activity to show the "Touch" toast.
        activity.findViewById(R.id.text_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        assertEquals("Touch", toast());

        controller.pause().stop().destroy();
        // Once the lifecycle has ended, the preferences hold version code 100. The second start
        // below compares against that value.
        assertEquals(100, activity.getSharedPreferences(MyActivity.PREFS_NAME, 0).getInt("version_code", 0));

        // the second start finds the version stored: no version toast, and the log begins anew
        ShadowToast.reset();
        start();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(lines, read(new File(files, "logfile.txt")).split("\n").length);
    }

    @Test public void aboutShowsVersionBuildTimeAndOpensTheReleaseNotes() throws Exception
    {
        MyActivity activity = start();
        menu(activity, "About");
        AlertDialog dialog = dialog();
        String text = texts(dialog.getWindow().getDecorView());
        // buildtime.txt holds seconds; multiplying by 1000 gives the milliseconds that
        // SimpleDateFormat expects.
        long build_time = Long.parseLong(asset("buildtime.txt").trim()) * 1000L;
        assertTrue(text, text.contains("App 1.00"));
        assertTrue(text, text.contains(new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss").format(build_time)));
        assertTrue(text, text.contains("contact@mail.example"));

        // The negative button of the about dialog starts FileViewerActivity.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), intent.getComponent().getClassName());
        // Starting the viewer from the captured intent checks that its extras are enough to show
        // the asset's text.
        FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
        assertTrue(texts(viewer.getWindow().getDecorView()).contains(asset("Release-Notes.txt")));
    }

    @Test public void chromeTabAndAppInfoStartTheirIntents()
    {
        MyActivity activity = start();
        menu(activity, "Chrome Tab");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.chrome", intent.getPackage());
        assertTrue(intent.getDataString().startsWith("https://www.strava.com/oauth/authorize?"));
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));

        menu(activity, "App-Info");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.cyratia.app"), intent.getData());
    }

    @Test public void speechResultIsAppended()
    {
        MyActivity activity = start();
        menu(activity, "Spracherkennung");
        // Uses the for-result variant, so receiveResult below can answer this same request.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("guten Tag", "gute Nacht")));
        // Of the two results only the first is used, appended after a blank line to the text
        // already shown.
        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_OK, result);
        assertEquals("Hello World !\n\nguten Tag\n", ((TextView) activity.findViewById(R.id.text_view)).getText().toString());
    }

    @Test public void appFolderListsTheFilesAndOpensOne() throws Exception
    {
        MyActivity activity = start();
        File sub = new File(activity.getFilesDir(), "tracks");
        sub.mkdir();
        // Creates a subfolder holding one file, to check both that folders are listed and that
        // clicking one lists its contents.
        Files.write(new File(sub, "day1.txt").toPath(), "day one".getBytes());

        menu(activity, "App Folder");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getFilesDir().getPath(), intent.getStringExtra("file_path"));
        MyActivity.ExplorerActivity explorer = Robolectric.buildActivity(MyActivity.ExplorerActivity.class, intent).setup().get();
        String list = texts(explorer.getWindow().getDecorView());
        for (String name : new String[] { "tracks", "Release-Notes.txt", "logfile.txt", "max.muster" })
            assertTrue(list, list.contains(name + "\n"));

        // Clicks the parent row rather than the text view itself.
        row(explorer, "tracks").performClick();
        assertTrue(texts(explorer.getWindow().getDecorView()).contains("day1.txt\n"));
        row(explorer, "day1.txt").performClick();
        intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(sub, "day1.txt").getPath(), intent.getStringExtra("file_name"));
    }

    /** The explorer's row that shows name. */
    static View row(android.app.Activity explorer, String name)
    {
        ArrayList<View> found = new ArrayList<>();
        explorer.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // Requires exactly one match. FIND_VIEWS_WITH_TEXT matches substrings regardless of case,
        // so no listed name may contain another.
        assertEquals(1, found.size());
        assertTrue(found.get(0).getParent() instanceof LinearLayout);
        return (View) found.get(0).getParent();
    }

    @Test public void exitAsksFirst() throws Exception
    {
        MyActivity activity = start();
        menu(activity, "Exit");
        AlertDialog dialog = dialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("App beenden ?"));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Back opens a confirmation dialog as well; its positive button is expected to finish the
        // activity.
        activity.onBackPressed();
        dialog = dialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Waits up to 100 rounds of 20 ms, two seconds in all, idling the looper each round,
        // because finishing need not happen within the click.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test public void permissionResult()
    {
        MyActivity activity = start();
        String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
        File folder = activity.getFilesDir();
        // Empties and deletes the files folder so the effect of each permission result on it can
        // be seen.
        for (File file : folder.listFiles())
            file.delete();
        folder.delete();

        // A denial shows the explanation dialog and leaves the folder absent.
        activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        idle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("App benötigt zum Download"));
        assertFalse(folder.exists());

        // No idle follows, so the folder must be created within the call itself.
        activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(folder.exists());
    }
}
