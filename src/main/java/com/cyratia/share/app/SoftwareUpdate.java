/*
 * Checks an update server for a newer build of the app, logs device details there, and downloads
 * and installs the new apk. The constructor gathers screen size, heap limit, free storage and
 * whether a pressure sensor exists; updateRemoteVersion sends those as one log line and reads the
 * remote version, revision and build time. check compares versions and posts update_dialog, which
 * builds the dialog in open_dialog. Its buttons drive update, whose worker thread downloads into
 * apk_file and launches the installer. Dialog views, the update_* flags and apk_name are shared
 * between the UI thread and that worker.
 */
package com.cyratia.share.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.network.XClient;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

//----------------------------------------
/**
 * 	apk update dialog.
 **/
//----------------------------------------
public class SoftwareUpdate
{
	/**
	 * Host and port for every XClient this class creates; set_host replaces the host.
	 */
	String update_host = "update-server.example";
	int update_port = 9668;

	/**
	 * Stays null until set_prefs_name is called, and update stores the release-notes choice only
	 * when prefs is set.
	 */
	String prefs_name = null;
	SharedPreferences prefs;

	MyDialog  update_dialog = null;
	TextView  tv1 = null;
	TextView  tv2 = null;
	ProgressBar progress = null;
	CheckBox  cb1 = null;

	/**
	 * A remote value of 0 or an empty string means it has not been fetched yet, so the getters
	 * fetch lazily.
	 */
	float   local_version = 0f;
	float   remote_version = 0f;

	String  local_revision = "";
	String  remote_revision = "";

	String  local_build_time = "";
	String  remote_build_time = "";

	/**
	 * Fields from here to optional_args make up the device line appended to the server's
	 * update.log.
	 */
	String  user_name = "unknown.user";
	float   max_memory;
	int     screen_width, screen_height;
	boolean baro = false;
	float   sd_free_gb;
	int     ant = 0;

	String  optional_args = "&ant=0";

	String  error_str = null;

	/**
	 * update_denied survives between dialogs and stops later ones until open_dialog is called with
	 * a negative version; update_canceled is polled by the download thread.
	 */
	boolean update_canceled = false;
	boolean update_denied = false;
	boolean update_started = false;
	boolean show_relnotes = false;

	Activity  activity = null;
	/**
	 * Created with no looper, so it posts to the thread that built this object, normally the
	 * activity's UI thread.
	 */
	Handler   handler = new Handler();
	String    package_name;

	File     download_folder;
	String   app_name, apk_name;
	File     apk_file;
	String   server_dir;
	String   server_path;


	//------------------------------------------------
	public SoftwareUpdate(
			Activity _activity,
			File     _download_folder,
			String   _server_dir,
			String   _app_name,
			float     _local_version )
	{
		// apk_name starts as app_name plus ".apk" but update rebuilds it from the chosen version,
		// while apk_file keeps this fixed name.
		activity = _activity;
		package_name = activity.getPackageName();
		download_folder = _download_folder;
		app_name = _app_name;
		apk_name  = app_name + ".apk";

		write_log( "" );
		write_log( "SoftwareUpdate" );

		local_version = _local_version;
		server_dir = _server_dir;
		server_path = "/local/www/android/" + server_dir;

		Display display = ((WindowManager)
				activity.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		Point p = new Point();
		display.getSize( p );
		screen_width = p.x;
		screen_height = p.y;

		// Heap limit in bytes divided by 1048576 gives the MB value shown in the log line.
		max_memory = Runtime.getRuntime().maxMemory()/1048576f;
		write_log( format( "Max Memory : %5.1f MB", max_memory ));

		SensorManager sensorManager = (SensorManager) activity.getSystemService( Context.SENSOR_SERVICE );
		baro = sensorManager.getDefaultSensor( Sensor.TYPE_PRESSURE ) != null;

		File file = activity.getFilesDir();
		StatFs stats = new StatFs( file.getPath() );
		// Available blocks times block size, in bytes, divided by 1.0737418e9 gives the GB value
		// the log prints.
		sd_free_gb = stats.getAvailableBlocksLong() * stats.getBlockSizeLong() / 1.0737418e9f;
		write_log( format( "Free Space : %5.1f GB", sd_free_gb ));

		apk_file = new File( download_folder, app_name + ".apk" );
		write_log( "apk_file: " + apk_file.getPath() );
	}


	//--------------------------------------------
	public void write_log( String s )
	//--------------------------------------------
	{
		if ( s != null )
			Log.v( app_name, s );
	}

	//--------------------------------------------
	String format( String fmt, Object... args )
	//--------------------------------------------
	{
		String s = "";
		// Any formatting exception yields an empty string, so callers never have to catch.
		try { s = String.format( Locale.US, fmt, args ); }
		catch ( Exception e )
		{
		}

		return s;
	}


	//--------------------------------------------
	String versionToString( float version )
	//--------------------------------------------
	{
		// Drops only one trailing zero: 1.25 gives "1.250" and then "1.25", but 2.0 gives "2.000"
		// and then "2.00".
		String  s = format( "%.3f", version );
		if ( s.endsWith( "0" ))
			s = s.substring( 0, s.length() - 1 );
		return s;
	}


	//--------------------------------------------
	void showToast( String txt )
	//--------------------------------------------
	{
		// Posting to handler lets worker threads such as the download thread show toasts.
		handler .post( new Runnable() {
			@Override
			public void run()
			{
				Toast.makeText( activity, txt, Toast.LENGTH_SHORT ).show();
			}
		} );
	}



	//--------------------------------------------
	void acknowledge( String message )
	//--------------------------------------------
	{
		final MyDialog dialog = new MyDialog( activity );

		dialog.setTitle( "Program Update" );
		dialog.setMessage( message );
		dialog.setPositiveButton( "ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
			}
		});

		// The dialog is built on the calling thread but shown through the handler, so the download
		// thread can report failures with it.
		handler .post( new Runnable() {
			@Override
			public void run()
			{
				dialog.show();
			}
		} );
	}


	//------------------------
	public String getError()
	//------------------------
	{
		return error_str;
	}

	//--------------------------------------
	int DipToPixels( float  dip )
	//--------------------------------------
	{
		Resources resources = activity.getResources();
		float dpi = resources.getDisplayMetrics().densityDpi / 160f;

		// Scales by densityDpi/160 and rounds: at 480 dpi the factor is 3, so 12 dip gives 36.5,
		// truncated to 36.
		return (int) (dip * dpi + .5);
	}


	//-----------------------------------------------
	String xget_string( String url_rest )
	//-----------------------------------------------
	{
		XClient xClient = new XClient( update_host, update_port );
		return xClient.getFile( url_rest );
	}


	//-----------------------------------------------
	boolean xget_file( File file, String url_rest )
	//-----------------------------------------------
	{
		progress.setProgress( 0 );

		// An anonymous subclass overrides the progress callbacks to feed the dialog's progress bar
		// and byte counter.
		XClient xClient = new XClient( update_host, update_port  )
		{
			public void progress_init( final int total )
			{
				handler.post( new Runnable() { public void run()
				{
					// The bar's maximum comes from the total reported at start, so progress values
					// are in the same units.
					progress.setMax( total );
					progress.setProgress( 0 );
				}});
			}

			public void progress( final int x, int total )
			{
				progress.setProgress( x );
				handler .post( new Runnable() { public void run()
				{ tv2.setText( format( "%d kb", x/1024 )); }} );
			}
		};

		return xClient.getFile( url_rest, file );
	}


	//-----------------------------------------------
	public void set_host( String host )
	//-----------------------------------------------
	{
		update_host = host;
		// Clearing the cached remote values makes the next getter fetch them from the new host.
		remote_revision = "";
		remote_version = 0f;
		remote_build_time = "";
	}


	//-----------------------------------------------
	public void set_update_dir( String dir )
	//-----------------------------------------------
	{
		server_dir = dir;
		server_path = "/local/www/android/" + server_dir;
	}


	//-----------------------------------------------
	public void set_args( String args )
	// client parameters eg ant=0&m=1024 ..
	//-----------------------------------------------
	{
		optional_args = args;
	}


	//-----------------------------------------------
	public void add_args( String args )
	// client parameters eg ant=0&m=1024 ..
	//-----------------------------------------------
	{
		// Appends with no separator, so args should start with "&": add_args("&m=1024") gives
		// "&ant=0&m=1024", logged as " ant=0 m=1024".
		optional_args = optional_args + args;
	}


	//---------------------------------------------
	public void set_prefs_name( String pref_name )
	//---------------------------------------------
	{
		prefs_name  = pref_name;
		prefs = activity.getSharedPreferences( prefs_name, Context.MODE_PRIVATE );
	}


	//-----------------------------------------------
	public void set_version( float version )
	//-----------------------------------------------
	{
		local_version = version;
	}


	//-----------------------------------------------
	public void set_svn_revision( String revision )
	//-----------------------------------------------
	{
		local_revision = revision;
	}


	//-----------------------------------------------
	public void set_build_time( String s )
	//-----------------------------------------------
	{
		local_build_time = s;
	}


	//-----------------------------------------------
	public void set_max_memory( float x )
	//-----------------------------------------------
	{
		max_memory = x;
	}


	//-----------------------------------------------
	public void set_user_name( String name )
	//-----------------------------------------------
	{
		user_name = name;
	}


	//-----------------------------------------------
	public String get_user_name( )
	//-----------------------------------------------
	{
		return user_name;
	}


	//-----------------------------------------------
	public float getRemoteVersion()
	//-----------------------------------------------
	{
		// If the server gives no parsable version this stays 0, so every call fetches again.
		if ( remote_version == 0 )
			updateRemoteVersion();
		return remote_version;
	}


	//-----------------------------------------------
	public String getRemoteRevision()
	//-----------------------------------------------
	{
		if ( remote_revision.equals("" ))
			updateRemoteVersion();
		return remote_revision;
	}


	//-----------------------------------------------
	/**
	 * @return build time string from remote buildtime.txt
	 */
	//-----------------------------------------------
	public String getRemoteBuildTime()
	//-----------------------------------------------
	{
		if ( remote_build_time.equals("" ))
			updateRemoteVersion();
		return remote_build_time;
	}


	//-------------------------------------------------------------------
	public void update_dialog( final boolean interactive, final float version )
	//-------------------------------------------------------------------
	{
		// open_dialog builds views, so it runs through the handler; this method may be called from
		// any thread.
		handler.post( new Runnable() {
			@Override
			public void run() { open_dialog( interactive, version ); }} );
	}


	//-------------------------------------------------------------------
	void open_dialog( final boolean interactive, final float version )
	//-------------------------------------------------------------------
	{
		// No dialog is built for an activity that is finishing or destroyed; the isDestroyed check
		// sits in a try, so an exception from it is ignored.
		if ( activity.isFinishing() )
			return;

		try
		{
			if ( activity.isDestroyed() )
				return;
		}
		catch ( Exception ex ) {}

		// A negative version is the explicit request that clears an earlier Cancel refusal; zero
		// and positive versions do not.
		if ( version < 0 )
			update_denied = false;

		update_canceled = false;
		update_started = false;

		if ( update_denied )
			return;

		MyDialog dialog = new MyDialog( activity, "Software Update" );
		dialog.setTitleTextSize( 23 );
		dialog.setMessageTextSize( 18 );

		// Positive versions get the new-version notice; zero or negative versions show the host
		// and the server path of the apk instead.
		if ( version > 0 )
			dialog.setMessage( "Neue Version verfügbar." );
		else
		{
			dialog.setTitle( update_host );
			dialog.setMessage( server_dir + "/" + apk_name );
		}

		dialog.setAutoDismiss( false );

		tv1 = dialog.newTextView();
		tv1.setTextSize( 17f );
		dialog.addView( tv1 );
		((LinearLayout.LayoutParams) tv1.getLayoutParams()).topMargin = DipToPixels( 3f );

		progress = dialog.newProgressBar();
		dialog.addView( progress );
		progress.getLayoutParams().height = DipToPixels( 12f );
		((LinearLayout.LayoutParams) progress.getLayoutParams()).rightMargin = DipToPixels( 12 );
		((LinearLayout.LayoutParams) progress.getLayoutParams()).topMargin = DipToPixels( 3f );

		tv2 = dialog.newTextView();
		tv2.setTextSize( 15f );
		tv2.setText( "0 kb" );
		dialog.addView( tv2 );
		((LinearLayout.LayoutParams) tv2.getLayoutParams()).topMargin = DipToPixels( 2f );
		((LinearLayout.LayoutParams) tv2.getLayoutParams()).bottomMargin = DipToPixels( 2f );

		cb1 = dialog.newCheckBox();
		cb1.setText( "   Release Notes" );
		// Release notes are pre-checked for a real or zero version and unchecked for the negative
		// case.
		cb1.setChecked( version >= 0 );
		dialog.addView( cb1 );

		dialog.setViewPadding ( 10, 0, 10, 0 );

		if ( interactive ) dialog.setPositiveButton( "Update", new DialogInterface.OnClickListener() {
			@Override public void onClick( DialogInterface dialog, int which )
			{
				// Stops a second Update tap from starting another download thread.
				if (update_started)
					return;

				show_relnotes = cb1.isChecked();
				update( show_relnotes, version );
			}
		});

		// cancel button
		dialog.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
			@Override public void onClick( DialogInterface dialog, int which )
			{
				// Cancel during a download only flags it, since the thread checks update_canceled;
				// before a download it sets update_denied, which blocks later dialogs.
				if ( update_started )
					update_canceled = true;
				else
					update_denied = true;
				update_dialog.dismiss();
			}
		});

		String title = app_name;
		if (version >= 0)
		{
			title += "  " + versionToString( version );
		}
		else
		{
			// For a negative version the title shows the cached remote version and build time, or
			// a developer label when no build time has been fetched.
			if ( remote_build_time.equals( "" ) )
				title += "  (Developer)";
			else
				title = format( "%.3f    %s", remote_version, remote_build_time );
		}
		tv1.setText( title );

		dialog.show();

		// Stored after show so the Cancel handler and update can dismiss this dialog.
		update_dialog = dialog;

		// Without interaction the release-notes box is hidden and the download starts at once with
		// notes off.
		if ( ! interactive )
		{
			cb1.setChecked( false );
			cb1.setVisibility( View.GONE );

			update( false, version );
		}
	}


	//-------------------------------------------------------------------
	public boolean updateRemoteVersion()
	//-------------------------------------------------------------------
	{
		String path = server_path;

		write_log( "" );
		write_log( "updateRemoteVersion" );
		write_log( "update_host = " + update_host );
		write_log( "path = " + path );

		long t = System.currentTimeMillis();
		// Date and time use the default locale and zone and only prefix the log line.
		String date = new SimpleDateFormat( "yyyy-MM-dd" ).format( t );
		String time = new SimpleDateFormat( "HH:mm:ss"   ).format( t );

		String version_string = versionToString( local_version );
		if ( local_revision != null )
			version_string += "-" + local_revision;

		String android_version = "Android-" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT;
		// Each field is padded to a fixed width so lines in update.log form columns; "&" in
		// optional_args becomes spaces.
		final String txt = "" + date + "  " + time + "  "
				+ format( "%-16s", user_name ) + " "
				+ app_name + " "
				+ format( "%-12s", version_string ) + " "
				+ format( "%-18s", android_version ) + " "
				+ format( "%-12s", Build.MODEL ) + " "
				+ format( "%dx%d", screen_width, screen_height ) + " "
				+ format( "%4.0f MB", max_memory ) + " "
				+ format( "%5.1f GB", sd_free_gb ) + " "
				+ (baro ? " baro" : "") + " "
				+ optional_args.replaceAll( "&", " " );

		// The log append runs on its own thread so its result cannot delay or fail the version
		// query below.
		new MyThread() { public void run() {
			XClient xClient = new XClient( update_host, update_port );
			xClient.appendString( txt, path + "/update.log" );  }}.start();

		// The three files come back as one string; this runs on the calling thread, so it should
		// not be the UI thread.
		String s = new XClient( update_host, update_port )
				.getFiles( new String[] { path+"/version.txt", path+"/revision.txt", path+"/buildtime.txt" } );
		if ( s == null )
		{
			write_log( "software_update: connect failed." );
			return false;
		}

		// Tokens map as version, revision, then build time from the third and fourth tokens joined
		// by a space, e.g. "1.25 412 D T" gives 1.25, "412", "D T".
		String[] tok = s.split( "\\s+" );

		remote_version = 0f;
		remote_revision = "";
		remote_build_time = "";

		// An unparsable or empty first token, as when the reply starts with whitespace, leaves
		// remote_version at 0.
		try { remote_version = Float.parseFloat( tok[0] ); }
		catch (Exception ex ) {}
		if ( tok.length > 1 )
			remote_revision = tok[1];
		if ( tok.length > 2 )
			remote_build_time = tok[2];
		if ( tok.length > 3 )
			remote_build_time += " " + tok[3];

		write_log( "remote_version = " + remote_version );
		write_log( "remote_revision = " + remote_revision );
		write_log( "remote_build_time = " + remote_build_time );

		return true;
	}

	//-------------------------------------------------------------------
	void update( boolean release_notes, final float version )
	//-------------------------------------------------------------------
	{
		write_log( "program update: version = " + version );

		// Set before the checks so Cancel on this dialog flags a cancel rather than a refusal.
		update_started = true;
		error_str = null;

		// A missing folder is reported through error_str and error_handler, and the dialog is
		// closed, with no download attempt.
		if ( ! download_folder.exists() )
		{
			error_str = "Cannot access download folder.";
			write_log( "Cannot access download folder." );
			error_handler( error_str );
			if ( update_dialog != null && update_dialog.isShowing() )
				update_dialog.dismiss();
			return;
		}

		// save prefs
		if ( prefs != null )
		{
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean( "release_notes", release_notes );
			ed.commit();
		}

		apk_name = app_name;
		// A positive version selects a versioned file, e.g. app "App" and 1.25 give
		// "App-1.25.apk"; otherwise the plain "App.apk" is used.
		if ( version > 0 )
			apk_name += "-" + versionToString( version );
		apk_name += ".apk";

		Thread thread = new MyThread() { public void run()
		{
			// Versioned files are read from a "versions" subfolder, e.g.
			// /local/www/android/dir/versions/App-1.25.apk; all downloads are saved to the same
			// apk_file.
			String  server_file_path = server_path;
			if ( version > 0 )
				server_file_path += "/versions";
			server_file_path += "/" + apk_name;
			if ( ! xget_file( apk_file, server_file_path ))
			{
				// Clearing the flag lets the still-open dialog's Update button try again.
				update_started = false;
				acknowledge( "Cannot download " + server_file_path );
				return;
			}

			// Checked both before and after the two-second pause so a late Cancel still stops the
			// install.
			if (update_canceled)
				return;

			sleep( 2000 );

			if (update_canceled)
				return;

			update_dialog.dismiss();

			// Readable by all users so the package installer can open the file.
			apk_file.setReadable( true, false );
			Uri  uri = null;
			try {
				// The FileProvider authority used is the package name, so the app's provider must
				// be declared under that authority.
				uri = FileProvider.getUriForFile( activity,
						package_name, apk_file );
			} catch (Exception e) {
				acknowledge( e.toString() );
			}
			if (uri == null)
				return;

			Intent install = new Intent( Intent.ACTION_INSTALL_PACKAGE );
			install.setDataAndType( uri, "application/vnd.android.package-archive" );
			// The read grant lets the installer use the content URI; the task flags start it as a
			// fresh task.
			install.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK );

			activity.startActivity( install );

		}};

		thread.start();
	}


	// debugging: test remote_version larger than local_version
	//-------------------------------------
	public boolean test_version()
	//-------------------------------------
	{
		updateRemoteVersion();
		// The 0.001 margin treats nearly equal floats as the same version, matching check.
		return remote_version > local_version + 0.001f;
	}


	// debugging: test local_revision <  remote_revision
	//-------------------------------------
	public boolean test_revision()
	//-------------------------------------
	{
		updateRemoteVersion();
		// numeric revisions: the longer one is the larger
		int n = remote_revision.length() - local_revision.length();
		if ( n == 0 )
			n = remote_revision.compareTo( local_revision );
		showToast( "cmp revisions: " + n );
		return n > 0;
	}


	//-------------------------------------------------------------------
	/***
	 * update apk if server version > local_version
	 */
	//-------------------------------------------------------------------
	public void check()
	//-------------------------------------------------------------------
	{
		write_log( "program_update: check" );
		error_str = null;

		// A failed query leaves remote_version unchanged, so a stale cached value can still
		// trigger the dialog.
		updateRemoteVersion();

		write_log( "update.check: " );
		write_log( format( "remote_version = %s", remote_version) );
		write_log( format( "local_version  = %s", local_version) );
		write_log( "" );

		// Only a version newer by more than 0.001 opens the dialog, e.g. remote 1.26 against local
		// 1.25; the remote number is then passed on, so the versioned apk is fetched.
		if ( remote_version > local_version + 0.001f )
		{
			write_log( "open update_dialog" );
			update_dialog( true, remote_version );
		}
	}

	/**
	 * Called by update when the download folder is missing; it does nothing here, so a subclass
	 * must override it to react.
	 */
	public void error_handler( String error_str )
	{
	}
}
