/*
 * Looks up terrain height from SRTM3 tiles, which are zipped grids of 1201 by 1201 big-endian
 * 16-bit samples, one tile per whole degree. init centres a one-degree window on the position
 * rounded to half a degree and clears the shared table. It then has read_data copy the needed
 * parts of one, two or four tiles into the table through read_tile. A tile missing from the
 * directory is fetched by download_tile on a background thread, limited per day by a counter in
 * downloads.txt, and only a later init reads it. getAltitude interpolates the table bilinearly and
 * re-initialises outside the window, and updateAltitude averages its recent defined results.
 */
package com.cyratia.share.geo;

import android.location.Location;
import android.util.Log;

import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.HttpClient;
import com.cyratia.share.network.LedaSocket;
import com.cyratia.share.network.XClient;
import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class srtm3Matrix {

	// Latitude (Y) ------------------------------------------------------------
	//
	//    |  ...       ...       ...       ...   |
	//    |	 ...       ...       ...       ...   |
	//    |  C[k-2]    C[k-1]    C[k]      ...   |
	//    |  A         B         Q         ...   |
	//    |	 ...       ...       ...       ...   |
	//     ---------------------------------------  Longitude (X)
	//
	public final static double DISTANCE_UNDEFINED = -9999;

	// ---- parameters ----

	String srtm3_url = "https://dds.cr.usgs.gov/srtm/version2_1/SRTM3/";
	/**
	 * Port that download_tile gives to XClient; receive_file connects to port 9667 instead.
	 */
	int xserver_port = 9668;
	final String[] srtm3_regions = { "Eurasia", "North_America", "South_America", "Africa", "Australia", "Islands" };

	// ---- local variables ----

	final int width=1201, height=1201;
	/**
	 * Cap on successful download_tile calls per calendar day, counted in downloads.txt in
	 * srtm3_dir.
	 */
	final int MAX_DOWNLOADS_PER_DAY = 64;

	/**
	 * Directory holding the <name>.hgt.zip tiles, their .tmp markers and downloads.txt.
	 */
	File srtm3_dir;
	/**
	 * When false, read_tile only reports a missing tile and starts no download.
	 */
	boolean auto_download = true;
	/**
	 * Window samples, row-major with width columns: row 0 is lat_max, column 0 is lon_min, and
	 * Short.MIN_VALUE marks a cell that no tile filled. The table is null until init allocates it,
	 * and again after read_data fails, which makes the next getAltitude call init.
	 */
	short[] table = null;

	/**
	 * Bounds of the current one-degree window; all zero until the first init.
	 */
	double lon_min, lon_max, lat_min, lat_max;
	/**
	 * Ring buffer of the last eight defined altitudes used by updateAltitude; alt_sum is their
	 * running total and alt_count the number ever added.
	 */
	double[] alt_values = new double[8];
	double alt_sum = 0;
	double alt_avg = DISTANCE_UNDEFINED;
	int alt_count = 0;

	/**
	 * Set while init and read_data run, so a second init during that time returns at once.
	 */
	boolean initializing = false;
	/**
	 * True only when every tile read for the current window succeeded.
	 */
	boolean data_available = false;
	/**
	 * Names of tiles whose download thread is running. It is synchronized because those threads
	 * remove their names while read_tile adds names on the caller's thread.
	 */
	final Set<String> downloads = Collections.synchronizedSet(new HashSet<String>());

	// ---- constructor ----

	public srtm3Matrix(File dir, Location update, String url) {
		// Bounds start at zero and table at null; a given location runs init at once, which reads
		// tiles synchronously and may start downloads.
		srtm3_dir = dir;
		if (url != null) srtm3_url = url;
		// -- set default coordinates --  
        lon_min = 0;
        lon_max = 0;
        lat_min = 0;
        lat_max = 0;
		table = null;
        if (update != null) init(update.getLatitude(), update.getLongitude());
	}

	// ---- logging ----

    protected void write_log(String msg) {
        Log.v("SRTM3", msg);
    }
	
	/**
	 * Formats with Locale.US, so the digits in tile names and logs don't depend on the device
	 * locale.
	 */
	String format (String pattern, Object ...args) {
   	    return String.format(Locale.US, pattern, args);
   	}
	
	// -----------------------------------------------------------------------
	// orientation
	// -----------------------------------------------------------------------
	/**
	 * Computes the orientation of the plane spanned by A, B, and a
	 * given point Q.  This can be express as a vector product:
	 * (B-A) x (Q-A)  
	 */
	private double orientation(double aX, double aY,
							   double bX, double bY,
							   double cX, double cY) {

		// Returns only the sign: +1 when C lies left of the directed line from A to B with y
		// pointing up, -1 when it lies right, and 0 when the three points are collinear. For
		// A=(0,0), B=(1,0), C=(0,1) the value is (-1)(-1) - 0 = 1.
		double value = (aX - bX) * (aY - cY)  -  (aY - bY) * (aX - cX);
		return Math.signum(value);
	}

	// -----------------------------------------------------------------------
	// hgt_name
	// -----------------------------------------------------------------------

	private String hgt_name(double lat, double lon) {
		// Names the tile from the integer parts truncated toward zero, so callers pass
		// whole-degree south-west corners. For example, lat -48.0, lon 8.0 gives S48E008, and
		// 47.0, -8.0 gives N47W008.
		int X, Y;

		Y = (int) lat;
		X = (int) lon;

		if (Y >= 0) {
			if (X >= 0)
				return format("N%02dE%03d",  Y, X);
			else
				return format("N%02dW%03d",  Y, -X);
		} else {
			if (X >= 0)
				return format("S%02dE%03d", -Y, X);
			else
				return format("S%02dW%03d", -Y, -X);
		}
	}
	
	public void set_url(String url) {
		srtm3_url = url;
		write_log("set url = " + url);
	}
	
	public void set_auto_download(boolean n) {
		 auto_download = n; 
	}

	public double lat_min() { return lat_min; }
	public double lat_max() { return lat_max; }
	public double lon_min() { return lon_min; }
	public double lon_max() { return lon_max; }
	
	// -----------------------------------------------------------------------
	// get_http
	// -----------------------------------------------------------------------

    private boolean get_http(String host, final File file, final MyProgressDialog pdialog) {

        // Downloads host into file and reports byte counts to the optional dialog. On failure it
        // follows a redirect by recursing with the new URL, as long as that URL differs from the
        // one just tried.
        write_log("get_http: " + host);

        HttpClient client = new HttpClient(host) {
            @Override
            public void showProgress(int byte_count) {
                if (pdialog != null) pdialog.setProgress(byte_count);
            }
        };

        client.setReadTimeout(5 * 60 * 1000);  // 5 minutes

        if (client.getFile(file)) return true;

        // -- handle error --

        String error_msg = client.getError();

        write_log("HTTP Client Error");
        write_log(error_msg);

        // link redirection

        String redirect_url = client.getRedirectUrl();

        if (redirect_url != null && !redirect_url.equals(host)) {
            write_log("HTTP Redirect: " + redirect_url);
            return get_http(redirect_url, file, pdialog);
        }

        return false;
    }
	
	// -----------------------------------------------------------------------
	// receive_file
	// -----------------------------------------------------------------------	

	boolean receive_file(String host, File hgt_file, String name) {

		boolean result = false;
		LedaSocket socket;
		String reply, errmsg;
		File tmp_file;

		write_log("srtm3: receive " + name);
		
		tmp_file = new File(hgt_file.getPath() + ".tmp");
		if (tmp_file.exists()) {
			write_log("srtm3: in progress " + hgt_file.getName());
			return true;
		}
		try { tmp_file.createNewFile(); } catch (Exception e) { }

		socket = new LedaSocket();

		if (!socket.connect(host, 9667)) {
			errmsg = String.format("%s: %s ", host, socket.getError());
			write_log(errmsg);
			show_error(errmsg);
			tmp_file.delete();
			return false;
		}

		// Handshake order the server expects: an int greeting, a 0 reply and 'ok', then an
		// anonymous login, the send-file request and the tile name.
		socket.receiveInt();
		socket.sendInt(0);
		socket.wait("ok");

		socket.sendString("login:A0.00:anonymous:no_check");
		socket.receiveString();

		socket.sendString("send-file");
		socket.wait("ok");

		socket.sendString(name);

		reply = socket.receiveString();
		write_log("msg = " + reply);

		// An error reply turns the tile into an empty file, which read_tile treats as all-zero
		// heights, so such a tile is not requested again.
		if (reply.startsWith("error:")) {
			write_log("create empty srtm3 file");
			result = true;
			try { hgt_file.createNewFile(); } catch (Exception e) { }
		}
		else if (reply.equals("ok")) {
			socket.sendString("ok");
			result = socket.receiveFile(tmp_file);
		}
			
		socket.sendString("exit");
		write_log("disconnect");
		socket.disconnect();
		
		// The rename turns the finished transfer into the real tile and removes the .tmp marker
		// that read_tile checks for; a failed transfer only removes the marker.
		if (result) { 
			tmp_file.renameTo(hgt_file);
			onTileDownload(hgt_file);
		} else tmp_file.delete();

		return result;
	}
	
	// -----------------------------------------------------------------------
	// download_tile
	// -----------------------------------------------------------------------
	
	public boolean download_tile(File hgt_file, MyProgressDialog pdialog) {
						
	    // Downloads one tile with XClient unless the daily limit is reached. downloads.txt holds
	    // today's date on its first line and the count on its second. A different date or a
	    // missing file counts as zero, and only a successful download rewrites the file, so the
	    // first success of a new day writes 1.
	    String name;    
		int count=0, index;
		String result_msg;        
	    
        Date d = new GregorianCalendar().getTime();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(d);
        String download_date = null, download_count = null;
        File file;
        
	    file = new File(srtm3_dir, "downloads.txt");
	    if (file.exists()) try {
    	    FileReader f = new FileReader(file);
    	    BufferedReader br = new BufferedReader(f);
    		download_date = br.readLine();
    		download_count = br.readLine();
    		br.close();
    	} 
    	catch (Exception e) {
    		write_log("srtm3: " + e.toString());
    	}
	    
   	    if (download_date != null && download_count != null && download_date.equals(today))
	        count = Integer.parseInt(download_count);
	     
		write_log("srtm3: downloads today = " + count);
		
		if (count >= MAX_DOWNLOADS_PER_DAY) {
			write_log("srtm3: MAX_DOWNLOADS_PER_DAY = " + MAX_DOWNLOADS_PER_DAY);
			return false;
		}
			
		// ---- start downloading ----
	
		name = hgt_file.getName();
    	write_log("srtm3: download " + name + "  count = " + count);
		if (pdialog != null) { 
			pdialog.setMax(1024);
			pdialog.setProgress(0);
		}

		{
			boolean result;
			String error_msg = null;
			XClient client;
			
			// srtm3_url, less a scheme such as "https://", is split at its first '/' into host
			// and path.
			String url = srtm3_url.replaceFirst("^\\w+://", "");
			index = url.indexOf("/");
			String xhost = url.substring(0, index);
			String xpath = url.substring(index) + "/" + name;
	
			write_log("srtm3: xhost = " + xhost);
			write_log("srtm3: xpath = " + xpath);
			
			// get file start -----
			
			client = new XClient();
			
			client.setHost(xhost);
			client.setPort(xserver_port);
			
			result = client.getFile(xpath, hgt_file);
			error_msg = client.getError();
			
			client.disconnect();
			
			// Only success updates the counter; failed attempts don't count toward the limit.
			if (result) {
				try {
					FileWriter f = new FileWriter(file);
					BufferedWriter bw = new BufferedWriter(f);
					bw.write(today); bw.newLine();
					bw.write(format("%d",++count)); bw.newLine();
					bw.close();
				} catch (Exception e) {
					write_log("srtm3: " + e.toString());
				}
				return true;
			}	
			
			// -- download failed --
			
			result_msg = "srtm3: download failed.";
			show_error(result_msg);
			write_log("srtm3: download failed.");
			if (error_msg != null) write_log("srtm3: " + error_msg);
		}
		
		write_log("srtm3: delete " + hgt_file.getName());
		write_log("");
		
		// A partial file is removed so that read_tile sees the tile as missing and can request it
		// again.
		if (hgt_file.exists()) hgt_file.delete();
		return false;
	}

	// -----------------------------------------------------------------------
	// deleteFiles
	// -----------------------------------------------------------------------
	
	public void deleteFiles() {
		// Removes every entry listed in the directory, including downloads.txt, which also resets
		// today's download count.
		File[] files = srtm3_dir.listFiles();
		for (int i=0; i<files.length; i++)
			files[i].delete();
	}
   	
	// -----------------------------------------------------------------------
	// init
	// -----------------------------------------------------------------------	
	// Get tiles for given position.
	// Trigger download when hgt-files are not found.

	void init(double lat, double lon) {
		// Allocates the 1201x1201 table once, about 2.9 MB of shorts. On OutOfMemoryError the
		// table stays null and init returns without setting the bounds.
		int i;

		write_log(format("srtm3: init %.6f  %.6f", lat, lon));

		// ---- allocate table ----
		
		if (table == null) {
			write_log("srtm3: allocate table");
		    try {
		    	table = new short[width*height];
		    }
		    catch (OutOfMemoryError err) { }

		    if (table == null) {
		    	write_log("srtm3: out of memory");
		    	return;
		    }
		}

		// ---- check for init in progress ----

		if (initializing) {
			write_log("srtm3: init still in progress");
			return;
		}

		initializing = true;
		data_available = false;

		// ---- calculate region ----

		lat = Math.round(2 * lat) * 0.5;  // round to 0.5
		lon = Math.round(2 * lon) * 0.5;

		lon_min = lon - 0.5;
		lon_max = lon + 0.5;
		lat_min = lat - 0.5;
		lat_max = lat + 0.5;

		// ---- clear old table ----

		for (i=0; i<width*height; i++) table[i] = Short.MIN_VALUE;
		
		// ---- read data ----

		read_data();
	}

	// -----------------------------------------------------------------------
	// read_data
	// ----------------------------------------------------------------------- 
	// Called by init.
	void read_data() {
		// Fills the table for the current window. Because the bounds are half-degree multiples,
		// each fraction is 0 or 0.5, and the pair of fractions picks the case: both 0 means one
		// tile covers the window, one 0.5 means two tiles split it, and both 0.5 means four tiles
		// each give a quarter. Tile rows run north to south.
		write_log("srtm3: read_data download = " + auto_download);
		write_log(format("Bounds: %.2f %.2f %.2f %.2f",lat_min,lat_max,lon_min,lon_max));
	    
        int y = 1200;
	    int z = 0;
	    String t1,t2,t3,t4;
	    double lon_frac=0.5, lat_frac=0.5;
	
	    // Alle Teile: ------------------------------------------------
	
	    lat_frac = Math.abs(lat_min) % 1;
	    lon_frac = Math.abs(lon_min) % 1;
	
	    // Starts true, and any failed read_tile clears it.
	    data_available = true;
	    
	    if (lat_frac==0 && lon_frac==0) { 
	    	t1 = hgt_name(lat_min,lon_min); 
	    	write_log(""); write_log(format("srtm3: %s(%d,%d,%d,%d)",t1,z,z,y,y)); write_log(""); 
	    	if (!read_tile(t1,0,0,1200,1200, 0,0)) data_available = false;
	    }
	

	    // -- Teil 0: 1/2-0 --
	
		if (lat_frac==0.5 && lon_frac==0) { 
			// When the window straddles two tiles along latitude, each half comes from a different
			// tile. h moves a bound half a degree down to a tile's south edge, where hgt_name's
			// truncation names that tile. For example, lat_max=47.5 gives 47.0, which is tile N47,
			// and lat_max=-47.5 gives -48.0, which is tile S48 (-48 to -47).
			double h = -0.5;
			t1 = hgt_name(lat_max+h,lon_min); 
			t2 = hgt_name(lat_min+h,lon_min); write_log(""); 
			write_log(format("srtm3: %s(%d,%d,%d,%d)",t1,z,600,y,600));
			write_log(format("srtm3: %s(%d,%d,%d,%d)",t2,z,z,y,600)); write_log(""); 
			// Table rows 0 to 599 take the southern half (rows 600 to 1199) of the northern tile,
			// and rows 600 to 1199 take the northern half of the southern tile. For lat_min 46.5
			// these tiles are N47 and N46.
			if (!read_tile(t1,0,  600,1200,600,    0,  0)) data_available = false;
			if (!read_tile(t2,0,    0,1200,600,    0,600)) data_available = false;
		}

		// -- Teil 1: 0-1/2 --

		if (lat_frac==0 && lon_frac==0.5) {
			// This case is the same split along longitude: h moves lon_min and lon_max back to the
			// west edges of the two tiles. For lon_min 7.5 that gives tiles E007 and E008. The
			// eastern half of the western tile fills table columns 0 to 599, and the western half
			// of the eastern tile fills columns 600 to 1199.
			double h = -0.5;
			t1 = hgt_name(lat_min,lon_min+h); 
			t2 = hgt_name(lat_min,lon_max+h); write_log(""); 
			write_log(format("srtm3: %s(%d,%d,%d,%d)",t1,600,z,600,y)); 
			write_log(format("srtm3: %s(%d,%d,%d,%d)",t2,z,z,600,y)); write_log(""); 
			if (!read_tile(t1,600,  0,600,1200,    0,  0)) data_available = false;
			if (!read_tile(t2,  0,  0,600,1200,  600,  0)) data_available = false;
		}

		// -- Teil 2: 1/2-1/2 --

		if (lat_frac==0.5 && lon_frac==0.5) {
			// t1 and t2 are the northern tiles, t3 and t4 the southern ones, and t1 and t3 the
			// western ones. Each gives the 600x600 corner touching the window centre; t1, for
			// example, gives its south-east corner to the table's top-left. For a window of 46.5
			// to 47.5 and 7.5 to 8.5 these are N47E007, N47E008, N46E007 and N46E008.
			double h1 = -0.5,
	        h2 = -0.5;
			t1 = hgt_name(lat_max+h2,lon_min+h1); 
			t2 = hgt_name(lat_max+h2,lon_max+h1);
			t3 = hgt_name(lat_min+h2,lon_min+h1); 
			t4 = hgt_name(lat_min+h2,lon_max+h1); write_log("");
			write_log(format("srtm3: %s(%3d,%3d)",t1,600,600,600,600));
			write_log(format("srtm3: %s(%3d,%3d)",t2,z,600,600,600));
			write_log(format("srtm3: %s(%3d,%3d)",t3,600,z,600,600));
			write_log(format("srtm3: %s(%3d,%3d)",t4,z,z,600,600)); write_log(""); 
			if (!read_tile(t1,600,  600,600,600,  0,  0)) data_available = false;
			if (!read_tile(t2,  0,  600,600,600,600,  0)) data_available = false;
			if (!read_tile(t3,600,    0,600,600,  0,600)) data_available = false;
			if (!read_tile(t4,  0,    0,600,600,600,600)) data_available = false;
		}
	
		// Dropping the table makes the next getAltitude call init again, so the window is
		// reallocated and re-read on each lookup until all its tiles can be read.
		if (!data_available) { 
			write_log("srtm3: data not available (read errors)");
			table = null;
		}
		
		initializing = false;
	}

	// -----------------------------------------------------------------------
	// read_tile
	// ----------------------------------------------------------------------- 

	boolean read_tile(final String hgt_name, int bx1, int by1, int dx, int dy, int ax1, int ay1) {
		// Copies dx samples, starting at tile column bx1, from tile rows by1 to by1+dy-1 into the
		// table, starting at row ay1 and column ax1. Returns false when the tile is missing,
		// downloading, marked by .tmp, corrupt or short; an empty file counts as a tile of zeros.
		InputStream in = null;
		ZipFile zip = null;
		ZipEntry zipEntry;
		byte[] srtm3_line = new byte[2402]; // 2 Bytes per Pixel
		short value, sample;
		int i, bx, count, bad_points;
		int x, y, by0 = by1;

		// by0 keeps the first wanted row and by1 becomes the exclusive end row; for by1=600 and
		// dy=600, rows 0 to 1199 are read.
		by1 += dy;
		
		File hgt_file = new File(srtm3_dir, hgt_name + ".hgt.zip");
		
		// A missing tile starts a background download and reports failure now. The next init after
		// the download finishes can read the tile; until then neither a second download of it
		// starts nor is the file being written read.
		if (!hgt_file.exists() || downloads.contains(hgt_name)) {
			if (auto_download && downloads.add(hgt_name)) {
				new MyThread() {
	    			public void run() {
	    				download_tile(hgt_file, null);
	    				downloads.remove(hgt_name);
	    			}
	    		}.start();
			}
			return false;
		}
		
		// A .tmp marker from receive_file means the tile is still arriving.
		if (new File(hgt_file.getPath() + ".tmp").exists()) {
			write_log("tmp_file existing");
			return false;
		}

		// For an empty tile, in stays null and each row below becomes zeros.
		if (hgt_file.length() == 0) {
			write_log("srtm3: " + hgt_file.getName() + " is empty.");	
		}
		else {
			write_log("srtm3: open: " + hgt_file.getName());
			write_log("srtm3: size: " + hgt_file.length());
			try {
				// Only the archive's first entry is read, as the tile's raw samples.
				zip = new ZipFile(hgt_file.getPath());
				zipEntry = zip.entries().nextElement();
				in = zip.getInputStream(zipEntry);
			} catch (IOException e) {
				write_log(e.toString());
			}
			if (in == null) { 
				write_log("srtm3: delete corrupted zip file.");
				try { if (zip != null) zip.close(); } catch (IOException e) { }
				// Deleting the unreadable archive lets the next read see the tile as missing and
				// download it again.
				hgt_file.delete(); 
				return false; 
			}
		}
		
		// -- read data --
		
		count = bad_points = 0;

		// The zip stream can't seek, so rows before by0 are read and thrown away; each row is 2402
		// bytes, which is 1201 samples.
		for (bx=0; bx<by1; bx++) { 

			// -- read line --
			
			count = 0;
			if (in != null) { 
				// read may return fewer bytes than asked, so the loop runs until the row is full
				// or the stream ends.
				while (count < 2402) {
					int n, len;
			        len = 2402;
			        try {
			        	n = in.read(srtm3_line, count, len-count);
			        	if (n >= 0)
			        		count += n;
			        	else
			        		break;
			        } catch (IOException e) {
			        	write_log(e.toString());
			        	break;
			        }
				}
			} else {
				for (i = 0; i < 2402; i++)
					srtm3_line[i] = 0;
				count = 2402;
			}    
	    
			// A short row means a truncated tile; the call fails and leaves the table cells
			// already written.
			if (count != 2402) {
				write_log("srtm3: read_tile: count = " + count);
				try { in.close(); zip.close(); } catch (IOException e) { }
				return false;
			}

	        // -- write line --

			if (bx < by0) continue;

			// Tile row bx lands at table row ay1 + (bx - by0); for example, by0=600 and ay1=0 put
			// tile row 600 in table row 0.
			i = (ay1 + bx - by0) * width + ax1;
			// Voids before the row's first valid sample therefore become 0.
			value = 0;

			// undefined samples take the last valid value of the row
			for (x=0; x<dx; x++) {
				y = 2 * (bx1 + x);
				// Samples are big-endian signed 16-bit: bytes 0x01 0xF4 give 500 and 0xFF 0xFF
				// give -1, while 0x80 0x00 is Short.MIN_VALUE, the void marker.
				sample = (short) (((srtm3_line[y] & 0xff) << 8) + (srtm3_line[y+1] & 0xff));
				if (sample == Short.MIN_VALUE)
					bad_points++;
				else
					value = sample;
				table[i++] = value;
	        }
	    }

		write_log("srtm3: bad points = " + bad_points);
		
		try {
			if (in != null) in.close();
			if (zip != null) zip.close();
		} catch (IOException e) {
			write_log(e.toString());
		}

		return true;
	}

	// -----------------------------------------------------------------------
	// polar_dist 
	// -----------------------------------------------------------------------	
	// Returns distance in meters.

	private double polar_dist(double X1, double Y1, double X2, double Y2) {
		// Computes the great-circle distance by the spherical law of cosines, with X as longitude
		// and Y as latitude in degrees and a radius of 6371000. The clamp keeps rounding from
		// pushing the cosine past ±1, as can happen for two equal points, where acos would return
		// NaN.
		double arc;
		Y1 *= Math.PI / 180;  
		Y2 *= Math.PI / 180;  // Breitengrad
		arc = Math.sin(Y1) * Math.sin(Y2) + Math.cos(Y1) * Math.cos(Y2)
				* Math.cos(X1 * Math.PI / 180 - X2 * Math.PI / 180);
		if (arc > +1) arc = +1;
		if (arc < -1) arc = -1;
		arc = Math.acos(arc);
		return arc * 6371000;
	}
	

	// -----------------------------------------------------------------------
	// getAltitude
	// ----------------------------------------------------------------------- 

	public double getAltitude(Location update) {
		return getAltitude(update.getLatitude(), update.getLongitude());
	}

	/**
	 * Returns the interpolated height at latitude y and longitude x, rounded to two decimals. It
	 * returns DISTANCE_UNDEFINED when the point is outside the window, data is missing, or a
	 * neighbouring cell is void.
	 */
	public double getAltitude(double y, double x) {
		double x_ix, y_ix, res;
		int i, j;
		double[][] jx;

		// ---- check coordinates ----

		if (table == null || 
			x < lon_min || x >= lon_max ||
			             y <= lat_min || y > lat_max) {
			// The window is half-open: x runs from lon_min up to but not including lon_max, and y
			// from just above lat_min up to lat_max, so the indexes stay within 0 to 1199. This
			// call returns undefined, but because init reads tiles synchronously, a later call at
			// the same place can succeed.
			write_log("srtm3: getAltitude --> init");
			init(y, x);
			return DISTANCE_UNDEFINED;
		}

		if (!data_available) {
			write_log("srtm3: data not available");
			return DISTANCE_UNDEFINED;
		}

		// -- calculate bi-lin. interpolation --

		x_ix = (x - lon_min) * 1200d;
		y_ix = (lat_max - y) * 1200d;

		i = (int) x_ix;
		j = (int) y_ix;

		// The 2x2 neighbourhood is i..i+1, j..j+1. A point at lon_max or lat_min reads a new window
		// above, so i+1 and j+1 stay within the 1201 samples.
		double[][] jxArr = {{ table[width * j + i], table[width * (j + 1) + i] },
			              	{ table[width * j + i + 1], table[width * (j + 1) + i + 1] }};


		// Any void among the four cells, or a cell no tile filled, makes the result undefined
		// rather than blending in -32768.
		if (jxArr[0][0] == Short.MIN_VALUE ||  // 32768 darf nicht Vorkommen
		    jxArr[0][1] == Short.MIN_VALUE ||
		    jxArr[1][0] == Short.MIN_VALUE ||
		    jxArr[1][1] == Short.MIN_VALUE) {
			write_log("srtm3: result = undefined");
			return DISTANCE_UNDEFINED;
		}

		// -----------------------------------------------------------------------
		// Punkte verbinden
		// -----------------------------------------------------------------------

		jx = new double[4][2]; // Pixel-Basis
		x_ix -= i; // Länge im Bereich 0 bis 1
		y_ix -= j; // Breite im Bereich 0 bis 1
		// For example, an x fraction of 0.6 with 100 at column i and 110 at i+1 gives 106; the
		// same blend between the two row results, using the y fraction, gives the final height.
		jx[0][0] = jxArr[0][0] * (1 - x_ix) + jxArr[1][0] * x_ix; // Interpol. in Zeile j
		jx[2][0] = jxArr[0][1] * (1 - x_ix) + jxArr[1][1] * x_ix; // Interpol. in Zeile j+1
		jx[0][1] = y_ix;
		jx[2][1] = y_ix;

		res = jx[0][0] * (1 - y_ix) + jx[2][0] * y_ix; // Interpol. zwischen den Zeilen

		// Rounds to 0.01: 106.4449 becomes floor(10644.99) = 10644, that is 106.44.
		return Math.floor(100 * res + 0.5) * 0.01;
	}

	// -----------------------------------------------------------------------
	// clearBuffer
	// -----------------------------------------------------------------------	

	public void clearBuffer() {
		// Restarts the running average; updateAltitude then returns DISTANCE_UNDEFINED until a
		// defined altitude arrives.
		alt_count = 0;
		alt_sum = 0;
		alt_avg = DISTANCE_UNDEFINED;
		for (int i=0; i<alt_values.length; i++)
			alt_values[i] = 0;
	}
	
	// -----------------------------------------------------------------------
	// updateAltitude
	// -----------------------------------------------------------------------	

	public double updateAltitude(Location update) { 
		return updateAltitude(update.getLatitude(), update.getLongitude());
	}
	
	public double updateAltitude(double y, double x) {

		double n = getAltitude(y,x);

		// An undefined lookup leaves the average unchanged, so callers get the last average, or
		// DISTANCE_UNDEFINED if there is none yet.
		if (n != DISTANCE_UNDEFINED) {

			// C is the slot of the oldest value once the buffer has wrapped; before that the slot
			// holds 0. Subtracting it keeps alt_sum the total of the last eight values. Until
			// eight values have arrived, the average divides by alt_count: after 100, 102 and 104
			// it is 102.
			int C = alt_count % alt_values.length;
			alt_sum = alt_sum - alt_values[C] + n;
			alt_values[C] = n;
			alt_count++;

			if (alt_count < alt_values.length)
				alt_avg = alt_sum / alt_count;
			else
				alt_avg = alt_sum / alt_values.length;
		}
		
		// Logs while the average is below -1000, which includes the initial DISTANCE_UNDEFINED.
		if (alt_avg < -1000)
				write_log(String.format("SRTM3 UPDATE: alt_avg = %.2f",alt_avg));

		return alt_avg;
	}
	
	// -----------------------------------------------------------------------------

	public static double getDistance(Location item) {
		// Distance from the location to its nearest grid point at 1/1200 degree, measured with
		// Location.distanceTo.
		Location tile;
		tile = closestPoint(item);
		return item.distanceTo(tile); // [m]
	}

	// -----------------------------------------------------------------------------

	public static Location closestPoint(Location update) {
		// -- closest grid point --
		// P = 1200  --> Pixels per deg

		Location tile = new Location("gps");
		// Rounds each coordinate to the nearest 1/1200 degree: latitude 47.00042 gives 56400.504,
		// and floor(56401.004) = 56401, so the result is 47.000833.
		double P = 1200;
		double x = update.getLongitude();
		double y = update.getLatitude();
		y = Math.floor(P * y + 0.5) / P; // auf 1/P
		x = Math.floor(P * x + 0.5) / P;
		tile.setLatitude(y);
		tile.setLongitude(x);
		return tile;
	}

	// -----------------------------------------------------------------------------
	// interpolate_plane
	// -----------------------------------------------------------------------------
	// Determines the height of a point (Px,Py) in a 3D plane specified by three
	// boundary points (Ax, Ay, Az), (Bx, By, Bz), (Cx, Cy, Cz).

	private double interpolate_plane(double Ax, double Ay, double Az,
			double Bx, double By, double Bz, double Cx, double Cy, double Cz,
			double Px, double Py) {

		// Solves the plane through A, B and C for z at (Px,Py). n is a normal built from the edges
		// u=B-A and v=C-A; it is the negated cross product, which gives the same plane. The code
		// then solves n·(P-A)=0 for z. If A, B and C are collinear in x and y, nz is 0 and the
		// division yields infinity or NaN.
		double ux, uy, uz, vx, vy, vz, nx, ny, nz;

		ux = Bx - Ax;
		uy = By - Ay;
		uz = Bz - Az;

		vx = Cx - Ax;
		vy = Cy - Ay;
		vz = Cz - Az;

		// plane normal
		nx = uz * vy - uy * vz;
		ny = vz * ux - uz * vx;
		nz = uy * vx - ux * vy;

		return -(nx * Px + ny * Py + -(nx * Ax + ny * Ay + nz * Az)) / nz;
	}
	
    /**
     * Hook called by receive_file after a tile is renamed into place; it does nothing unless
     * overridden.
     */
    protected void onTileDownload(final File tile) {
    }

    /**
     * Hook for errors from receive_file and download_tile; it does nothing unless overridden. When
     * download_tile runs from read_tile's download thread, this hook runs on that thread.
     */
    protected void show_error(String message) {
    }

}
