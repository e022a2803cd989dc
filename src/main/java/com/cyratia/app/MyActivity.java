/*
 * Sets up a single-screen activity with a title bar, a text view and a popup options menu.
 * onCreate builds everything in a fixed order: window flags, the handler, the views, the app
 * files, the log writer, the package version, the stored preferences, the menu and the update
 * helper. Menu actions lead to the about dialog, the file explorer, the app settings page, speech
 * recognition, a custom browser tab and an update check. Toasts and dialogs are shown by posting
 * to the shared handler, so they can be requested from worker threads. The version code is saved
 * to preferences again in onDestroy.
 */
package com.cyratia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MyActivity extends Activity
{
    static final int BLUE       = 0xFF244896;
    static final int BLUE_DARK  = 0xFF003060;
    static final int GREEN      = 0xFF409060;

    static final int DIALOG_STYLE = MyDialog.STYLE_HOLO_LIGHT;

    String  app_name;
    String  package_name;
    String  svn_revision;
    String  build_string;
    long    build_time;
    /**
     * Raw package versionCode; it is shown as version_code*0.01, so 123 appears as "1.23".
     */
    int     version_code;
    float   client_version;

    File    sd_root;
    File    program_folder;
    File    rnotes_file;
    File    sn_file;
    File    log_file;
    /**
     * Stays null when the log file could not be opened, which makes writeLog a no-op.
     */
    FileWriter  log_writer;

    /**
     * Holds this activity for the anonymous menu subclass, where this refers to the menu and not
     * to the activity.
     */
    Context context;
    Handler handler;
    Assets  assets;

    LinearLayout  title_bar;
    TextView      tv_title;
    TextView      tv;

    ImageButton   menu_button;
    MyPopupMenu   options_menu;

    PermissionHandler permission_handler;
    SoftwareUpdate    sw_update;

    /**
     * Scales by densityDpi/160 and rounds half up; at 480 dpi, 15 dip gives 15*3+0.5 = 45.5, which
     * truncates to 45 px.
     */
    int DipToPixels(float dip)
    {
      DisplayMetrics dm = getResources().getDisplayMetrics();
      return (int) (dip*(dm.densityDpi/160.0f)+0.5);
    }

    static final String UPDATE_HOST = "apps.example";

    /**
     * Flushes after every line so the file stays current if the process ends abruptly; write
     * errors are swallowed.
     */
    private void writeLog(String str)
    {
      if(log_writer==null) return;
      try
      {
        log_writer.write(str, 0, str.length());
        log_writer.write('\n');
        log_writer.flush();
      }
      catch(IOException e) { }
    }

    private void log(String msg)
    {
      Log.v(app_name, msg);
      writeLog(msg);
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale; on a bad pattern
     * it toasts the exception and returns "".
     */
    private String format(String format, Object... args)
    {
       String text = "";
       try {
         text = String.format(Locale.US, format, args);
       } catch(Exception ex) { showToast(ex.toString()); }
       return text;
    }

    /**
     * Builds the toast on the calling thread but shows it through handler, so handler must already
     * be set in onCreate; a finishing activity gets no toast.
     */
    void showToast(final String msg, final boolean show_long)
    {
      if(isFinishing())
        return;

      final MyToast t = new MyToast(this, msg);
      t.setBackgroundColor(0xFFFFFFEC);
      t.setTextColor(0xFF000000);
      t.setTextSize(17);
      t.setBorderColor(0xFF000000);
      t.setBorderWidth(2);
      t.setCornerRadius(14);
      t.setOffset(0.75f);

      handler.post(new Runnable()
      {
        public void run()
        {
          if(show_long)
            t.show_long();
          else
            t.show();
        }
      });
    }

    void showToast(final String msg)
    {
      showToast(msg, false);
    }

    void showToastLong(final String msg)
    {
      showToast(msg, true);
    }

    private void acknowledge(String title, String text)
    {
      acknowledge(title, text, false);
    }

    /**
     * Posts show() through handler so this can be called off the UI thread; with_exit adds an Exit
     * button that finishes the activity.
     */
    private void acknowledge(String title, String text, boolean with_exit)
    {
      final MyDialog diag = new MyDialog(this);
      diag.setTitle(title);
      diag.setMessage(text);
      diag.setPositiveButton("Continue", null);

      if(with_exit)
      {
        DialogInterface.OnClickListener exit_handler = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int i)
          {
            finish();
          }
        };

        diag.setNegativeButton("Exit", exit_handler);
      }

      handler.post(new Runnable() { public void run() { diag.show(); }} );
    }

    /**
     * Shared by the menu's Exit item and the back key.
     */
    void exit_dialog()
    {
      MyDialog dialog = new MyDialog(this, "Exit");

      dialog.setMessage(app_name + " beenden ?");

      DialogInterface.OnClickListener  handlerOK = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface di, int arg)
        {
          // Runs on a separate thread so the dialog can be dismissed and given 250 ms to close
          // before finish() is called.
          new MyThread() {
            public void run() {
              dialog.dismiss();
              sleep(250);
              finish();
            }
          }.start();
        }
      };

      dialog.setPositiveButton("OK", handlerOK);
      dialog.setNegativeButton("Abbrechen", null);
      dialog.show();
    }

    /**
     * Set by read_preferences and read by the thread that onCreate starts last, which opens the
     * release notes once.
     */
    boolean open_relnotes = false;

    /**
     * The release_notes flag is cleared as soon as it is read, so the notes open only on the next
     * start after something sets it. A stored version code that differs from the current one shows
     * a version toast; write_preferences, called from onDestroy, stores the new code. A stored
     * code of 0 means no code was ever saved, so defaults are reset and written at once.
     */
    void read_preferences()
    {
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
      open_relnotes = settings.getBoolean("release_notes",false);
      if(open_relnotes) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("release_notes", false);
        editor.commit();
      }

      int old_version_code = settings.getInt("version_code",0);
      if(old_version_code!=version_code) {
        String msg = app_name + format("  %.2f", version_code*0.01f);
        showToast(msg);
      }

      if(old_version_code==0) {
        reset_preferences();
        write_preferences();
      }
    }

    void reset_preferences()
    {
    }

    /**
     * Also handed to SoftwareUpdate, so both use the same preferences file.
     */
    static final String PREFS_NAME = "AppPrefsFile";

    /**
     * Subclass of the shared explorer that only supplies this app's icon resources; MENU_EXPLORE
     * starts it at program_folder.
     */
    public static class ExplorerActivity extends FileExplorerActivity
    {
      @Override protected int getMenuImageRes() { return R.drawable.action_menu_white48; }
      @Override protected int getFileImageRes() { return R.drawable.file48; }
      @Override protected int getFolderImageRes() { return R.drawable.folder48; }
    }

    /**
     * FileViewerActivity gets the path under "file_name" and email set to false.
     */
    void show_text_file(File fp)
    {
      Bundle bdl = new Bundle();
      bdl.putString("file_name", fp.getPath());
      bdl.putBoolean("email", false);
      Intent intent = new Intent(this, FileViewerActivity.class);
      intent.putExtras(bdl);
      startActivity(intent);
    }

    /**
     * Item ids passed to callMenuAction; the order of the add calls, not these values, sets the
     * order shown.
     */
    static final int MENU_ABOUT   = 0;
    static final int MENU_SETTINGS= 1;
    static final int MENU_INFO    = 2;
    static final int MENU_UPDATE  = 3;
    static final int MENU_EXPLORE = 4;
    static final int MENU_EXIT    = 5;
    static final int MENU_SPEECH  = 6;
    static final int MENU_URL     = 7;

    /**
     * build_time is in milliseconds, so it can be formatted directly; it is 0 when the asset was
     * missing.
     */
    void about_dialog()
    {
      SimpleDateFormat date_fmt = new SimpleDateFormat("yyyy/MM/dd");
      SimpleDateFormat time_fmt = new SimpleDateFormat("HH:mm:ss");
      String line1 = date_fmt.format(build_time);
      String line2 = time_fmt.format(build_time);
      String title = app_name + format(" %.2f", version_code*0.01f);
      String text = line1 + "  " + line2;

      MyDialog dialog = new MyDialog(this, title);
      dialog.setMessage(text);

      String aboutText = "contact@mail.example";
      TextView tv = dialog.newTextView();
      tv.setPadding(20,10,10,5);
      tv.setTextSize(17.0f);
      tv.setText(aboutText);

      dialog.setView(tv);
      dialog.setPositiveButton("OK", null);
      DialogInterface.OnClickListener rnotes_handler = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface di, int whichButton)
        {
          show_text_file(rnotes_file);
        }
      };

      // The negative button slot is used for a second action that opens the release notes file.
      dialog.setNegativeButton("Release Notes", rnotes_handler);
      dialog.show();
    }

    /**
     * Must run after read_preferences and before the menu button is pressed, because the click
     * listener calls options_menu.show() without a null check.
     */
    void init_options_menu(View anchor)
    {
      options_menu = new MyPopupMenu(this) {

        public void callMenuAction(View anchor, int group_id, int item_id)
        {
          switch(item_id)
          {
            case MENU_ABOUT:
              about_dialog();
              break;
            case MENU_EXPLORE:
              Intent intent = new Intent(context, ExplorerActivity.class);
              intent.putExtra("file_path", program_folder.getPath());
              startActivity(intent);
              break;
            case MENU_INFO:
              Uri uri = Uri.parse("package:" + getPackageName());
              startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri));
              break;
            case MENU_UPDATE:
              // Runs only when the marker file exists; set_host switches sw_update to the
              // alternative host, and it stays switched for later update calls.
              if(sn_file.exists())
              {
                // The update query and dialog run on a separate thread, not on the UI thread.
                new MyThread() {
                  public void run()
                  {
                    sw_update.set_host("mirror.example");
                    sw_update.updateRemoteVersion();
                    sw_update.update_dialog(false, -1.0f);
                  }
                 }.start();
              }
              break;
            case MENU_EXIT:
              exit_dialog();
              break;
            case MENU_SPEECH:
              displaySpeechRecognizer();
              break;
            case MENU_URL:
              String url = "https://www.strava.com/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=http://apps.example/android/stracks/strava_auth.cgi&state=mystate&approval_prompt=auto&scope=activity:write,activity:read";
              openChromeTab(url);
              break;
          }
        }
      };

      options_menu.setAnchorView(anchor);
      options_menu.add("About",0,MENU_ABOUT);
      options_menu.add("Update",0,MENU_UPDATE);
      options_menu.add("Chrome Tab",0,MENU_URL);
      options_menu.add("Spracherkennung",0,MENU_SPEECH);
      options_menu.add("Einstellungen",0,MENU_SETTINGS);
      options_menu.add("App Folder",0,MENU_EXPLORE);
      options_menu.add("App-Info",0,MENU_INFO);
      options_menu.add("Exit",0,MENU_EXIT);
    }

    void write_preferences()
    {
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor editor = settings.edit();
      editor.putInt("version_code", version_code);
      editor.commit();
    }

    /**
     * Matches the request code checked in onActivityResult.
     */
    static final int SPEECH_REQUEST_CODE = 9660;

    /**
     * The result comes back to onActivityResult as a list of candidate transcriptions.
     */
    void displaySpeechRecognizer()
    {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    /**
     * setPackage limits the view intent to a single browser package instead of letting the system
     * choose.
     */
    public void openChrome(String url)
    {
      Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      chromeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      chromeIntent.setPackage("com.android.chrome");

      // Open the URL in the Chrome browser.
      startActivity(chromeIntent);
    }

    public void openChromeTab(String url)
    {
      Uri uri = Uri.parse(url);
      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

      // set toolbar color before invoking build()
      builder.setToolbarColor(Color.LTGRAY);

      // once you've configured the CustomTabsIntent, you can use it to launch a custom tab.
      CustomTabsIntent customTabsIntent = builder.build();

      // Pins the custom tab to the same browser package that openChrome uses.
      customTabsIntent.intent.setPackage("com.android.chrome");
      customTabsIntent.launchUrl(this, uri);
    }

    /**
     * requestWindowFeature must run before any content view is set, so it comes before
     * super.onCreate and setContentView. handler is created before any call that may post a toast
     * or dialog.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      Window window = getWindow();

      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(BLUE_DARK);

      super.onCreate(savedInstanceState);

      context = this;
      handler = new Handler();

      MyDialog.setStyle(DIALOG_STYLE);
      setContentView(R.layout.main);

      // Applied only from API level 35 on; earlier levels keep the layout unchanged.
      if (Build.VERSION.SDK_INT >= 35) {
        adjustLayout(R.id.main_layout, BLUE_DARK);
      }

      app_name = getString(R.string.app_name);

      assets = new Assets(this);
      permission_handler = new PermissionHandler(this, app_name);

      menu_button = findViewById(R.id.button_menu);
      menu_button.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) { options_menu.show(); }
      });

      title_bar = findViewById(R.id.title_bar);
      title_bar.setBackgroundColor(BLUE);

      tv_title = findViewById(R.id.text_title);
      tv_title.setTextColor(0xFFFFFFFF);
      tv_title.setText("App Title");

      tv = findViewById(R.id.text_view);
      int s = DipToPixels(15);
      tv.setPadding(s,s,s,s);
      tv.setTextSize(20);
      tv.setText("Hello World !\n\n");

      tv.setClickable(true);
      tv.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View view, MotionEvent motionEvent)
         {
            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN)
              showToast("Touch");
            // Returning false leaves the event unconsumed, so the view's normal touch and click
            // handling still runs after the toast.
            return false;
         }
      });

      program_folder = getFilesDir();

      // marker file: enables the alternative update host and the update user name
      sn_file = new File(program_folder, "max.muster");

      // Creation failures are ignored; the exists() checks later decide whether the alternative
      // host and user name are used.
      try
      {
        if(!sn_file.exists())
          sn_file.createNewFile();
      } catch(Exception ex) {}

      rnotes_file = new File(program_folder, "Release-Notes.txt");
      // Copies the bundled notes into app storage so FileViewerActivity can open them by path.
      assets.copyFile("Release-Notes.txt", rnotes_file);

      log_file = new File(program_folder, "logfile.txt");
      log_writer = null;
      try
      {
         // Opening without append mode truncates the log on every start.
         log_writer = new FileWriter(log_file);
      } catch(IOException ex) {}

      String str_date =
          new SimpleDateFormat("yyy-MM-dd  HH:mm:ss").format(Calendar.getInstance().getTime());
      log(str_date);
      log("");

      PackageManager pm = getPackageManager();
      package_name = getPackageName();

      // version_code must be read before read_preferences compares it and before SoftwareUpdate
      // receives version_code*0.01; if the lookup fails it stays 0.
      try {
        PackageInfo pi = pm.getPackageInfo(package_name, 0);
        version_code = pi.versionCode;
        client_version = pi.versionCode*0.001f;
      } catch (Exception ex) {}

      read_preferences();
      init_options_menu(menu_button);

      // The asset holds seconds, and multiplying by 1000 gives the milliseconds SimpleDateFormat
      // expects.
      build_time = assets.getLong("buildtime.txt", 0)*1000L;
      svn_revision = assets.getString("revision.txt");

      SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      build_string = fmt.format(build_time);

      sw_update = new SoftwareUpdate(this, program_folder, "app", "app", version_code*0.01f)
      {
        // Routes the updater's log output into this activity's log file and its errors into
        // toasts.
        @Override public void write_log(String msg)    { log(msg); }
        @Override public void error_handler(String msg) { showToast("Update Error: "+msg); }
      };

      sw_update.set_svn_revision(svn_revision);
      sw_update.set_build_time(build_string);

      sw_update.set_host(UPDATE_HOST);
      sw_update.set_prefs_name(PREFS_NAME);

      if(sn_file.exists()) {
        sw_update.set_user_name("max.muster");
      }

      // Checked last, after the menu and updater exist, so the notes viewer opens on top of the
      // finished screen.
      new MyThread() {
        public void run()
        {
          if(open_relnotes) {
            show_text_file(rnotes_file);
          }
        }
      }.start();
    }

    /**
     * Only a successful speech result is handled; the first, best-ranked transcription is appended
     * to the text view.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
        List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        String spokenText    = results.get(0);
        tv.append(spokenText + "\n");
      }
      super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onResume()
    {
      super.onResume();
    }

    /**
     * Saving the version code here lets the next read_preferences treat this version as already
     * seen.
     */
    @Override protected void onDestroy()
    {
       write_preferences();
       try { if(log_writer!=null) log_writer.close(); } catch(IOException e) { }
       super.onDestroy();
    }

    /**
     * Replaces the default back behaviour with the exit confirmation.
     */
    @Override public void onBackPressed()
    {
       exit_dialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
      // Returns early when the handler reports that the permission was not granted; otherwise the
      // app folder is created if needed.
      if(!permission_handler.handle_results("benötigt zum Download und der Installation von Updates die Berechtigung zum Zugriff auf den Speicher. ", permissions, grantResults))
        return;
      if(!program_folder.exists())
        program_folder.mkdir();
    }

}
