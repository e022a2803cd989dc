/*
 * Tests srtm3Matrix and WayPoint against synthetic SRTM3 tiles whose samples encode their own
 * position, so every height read can be checked with the closed formula in height. tile writes the
 * zipped tiles, and assertHeights walks groups of points where each group's first point forces a
 * new window to be read. The tests cover lookups spanning one, two and four tiles in both
 * hemispheres, a void sample, updateAltitude's running average, grid snapping and downloads from a
 * local XServer under a daily cap recorded in downloads.txt. They also cover a failed transfer and
 * a WayPoint round trip.
 */
package com.cyratia.share.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.cyratia.share.dialog.MyProgressDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import xserver.XServer;

@RunWith(RobolectricTestRunner.class)
public class GeoTest
{
    /**
     * The value the matrix gives while no height is available, for example while a window or tile
     * is still being read.
     */
    static final double UNDEFINED = srtm3Matrix.DISTANCE_UNDEFINED;

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so tiles from one test
     * never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the SRTM3 tile whose south-west corner is lat0, lon0. Its heights rise by 1 m a sample
     * northwards and by 2 m a sample eastwards from the corner lat_base, lon_base of the region,
     * so that a height tells where it was read.
     */
    static File tile(File dir, int lat0, int lon0, int lat_base, int lon_base) throws IOException
    {
        // Hemisphere letter plus zero-padded absolute degrees: 47, 11 gives "N47E011" and -49, -13
        // gives "S49W013".
        String name = String.format(Locale.US, "%s%02d%s%03d", lat0 < 0 ? "S" : "N", Math.abs(lat0), lon0 < 0 ? "W" : "E", Math.abs(lon0));
        // A 1201 × 1201 grid of 2-byte samples; ByteBuffer writes big-endian by default, the byte
        // order of .hgt files. Row 0 is the north edge.
        ByteBuffer samples = ByteBuffer.allocate(1201 * 1201 * 2);
        for (int row = 0; row < 1201; row++)
            for (int col = 0; col < 1201; col++)
                samples.putShort((short) (((lat0 + 1 - lat_base) * 1200 - row) + 2 * ((lon0 - lon_base) * 1200 + col)));
        File file = new File(dir, name + ".hgt.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(name + ".hgt"));
            zip.write(samples.array());
        }
        return file;
    }

    static double height(double lat, double lon, int lat_base, int lon_base)
    {
        // The same ramp in degrees, at 1200 samples per degree: height(47.3, 11.3, 47, 11) = 360 +
        // 720 = 1080.
        return (lat - lat_base) * 1200 + 2 * (lon - lon_base) * 1200;
    }

    /** Each first point lies outside the window before it, so a new window is read; the heights at the points after it come from it. */
    static void assertHeights(srtm3Matrix srtm3, int lat_base, int lon_base, double[][] windows)
    {
        for (double[] points : windows)
        {
            // The first point must give UNDEFINED, which proves it started a new read. The loop
            // then asks again for every point, the first included.
            assertEquals(UNDEFINED, srtm3.getAltitude(points[0], points[1]), 0);
            for (int i = 0; i < points.length; i += 2)
                assertEquals("at " + points[i] + " " + points[i + 1], height(points[i], points[i + 1], lat_base, lon_base),
                        srtm3.getAltitude(points[i], points[i + 1]), 0.011);
        }
    }

    /**
     * Pairs of latitude and longitude. Every coordinate is a multiple of 0.1° (120 samples), so
     * each point falls exactly on a sample.
     */
    static final double[][] WINDOWS = {
        { 47.4, 11.6,  47.3, 11.3 },                                    // one tile
        { 48.1, 11.6,  48.2, 11.6,  47.7, 11.3 },                       // two tiles, north and south
        { 47.4, 11.9,  47.4, 11.7,  47.3, 12.2 },                       // two tiles, west and east
        { 48.1, 11.9,  48.2, 11.7,  48.2, 12.2,  47.7, 11.7,  47.7, 12.2 }, // four tiles
    };

    @Test public void altitudeFromOneTwoAndFourTiles() throws Exception
    {
        File dir = tmp.newFolder("srtm3");
        for (int lat = 47; lat <= 48; lat++)
            for (int lon = 11; lon <= 12; lon++)
                tile(dir, lat, lon, 47, 11);
        srtm3Matrix srtm3 = new srtm3Matrix(dir, null, null);
        srtm3.set_auto_download(false);
        assertHeights(srtm3, 47, 11, WINDOWS);
        // on the south edge of the four tiles' window a new window is read
        assertHeights(srtm3, 47, 11, new double[][] { { 47.5, 12.0,  47.7, 12.2 } });
    }

    @Test public void altitudeSouthAndWest() throws Exception
    {
        File dir = tmp.newFolder("srtm3");
        for (int lat = -49; lat <= -48; lat++)
            for (int lon = -13; lon <= -12; lon++)
                tile(dir, lat, lon, -49, -13);
        srtm3Matrix srtm3 = new srtm3Matrix(dir, null, null);
        srtm3.set_auto_download(false);
        // Every coordinate of WINDOWS is negated, mirroring the layouts into the south-west. With
        // base −49, −13 the ramp stays positive: −47.4, −11.6 gives 1.6·1200 + 2·1.4·1200 = 5280.
        double[][] windows = new double[WINDOWS.length][];
        for (int w = 0; w < windows.length; w++) {
            windows[w] = WINDOWS[w].clone();
            for (int i = 0; i < windows[w].length; i++)
                windows[w][i] = -windows[w][i];
        }
        assertHeights(srtm3, -49, -13, windows);
    }

    @Test public void voidSamplesAndRunningAverage() throws Exception
    {
        File dir = tmp.newFolder("srtm3");
        // Only the path is kept; the file is overwritten below with the same ramp plus one void
        // sample.
        File file = tile(dir, 47, 11, 47, 11);
        // sample row 300, column 300 void
        byte[] samples = new byte[1201 * 1201 * 2];
        // −32768 is the SRTM void marker. Row 300, column 300 lies at latitude 47 + 900/1200 =
        // 47.75 and longitude 11 + 300/1200 = 11.25.
        ByteBuffer.wrap(samples).putShort((300 * 1201 + 300) * 2, Short.MIN_VALUE);
        // Each wrap is a new view over the same array, and the absolute puts skip the void sample
        // so it is not overwritten.
        for (int row = 0; row < 1201; row++)
            for (int col = 0; col < 1201; col++)
                if (row != 300 || col != 300)
                    ByteBuffer.wrap(samples).putShort((row * 1201 + col) * 2, (short) ((1200 - row) + 2 * col));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("N47E011.hgt"));
            zip.write(samples);
        }
        srtm3Matrix srtm3 = new srtm3Matrix(dir, null, null);
        // The first call reads the window and gives UNDEFINED, and this point is not counted in
        // the averages checked below.
        assertEquals(UNDEFINED, srtm3.updateAltitude(47.5, 11.5), 0);
        // The ramp would give 900 at the void point; the expected 898 equals the value of its
        // western neighbour in column 299.
        assertEquals(height(47.75, 11.25, 47, 11) - 2, srtm3.getAltitude(47.75, 11.25), 0.011);

        double sum = 0;
        // The expected value is the mean of the last up to 8 heights. Each step moves one sample
        // east, adding 2 m: i = 1 expects 1802, and i = 9 expects the mean of 1804…1818, which is
        // 1811.
        for (int i = 1; i <= 10; i++) {
            double avg = srtm3.updateAltitude(47.5, 11.5 + i / 1200.0);
            sum += height(47.5, 11.5 + i / 1200.0, 47, 11);
            // Once more than 8 points are in the sum, the oldest one, at i − 8, is dropped.
            if (i > 8) sum -= height(47.5, 11.5 + (i - 8) / 1200.0, 47, 11);
            assertEquals(sum / Math.min(i, 8), avg, 0.011);
        }
    }

    @Test public void closestGridPoint()
    {
        Location location = new Location("gps");
        location.setLatitude(47.00041);
        location.setLongitude(11.00043);
        Location point = srtm3Matrix.closestPoint(location);
        assertEquals(47.0, point.getLatitude(), 1e-9);
        // 47.00041·1200 = 56400.49 rounds to 56400, giving 47.0; 11.00043·1200 = 13200.52 rounds
        // to 13201.
        assertEquals(13201 / 1200.0, point.getLongitude(), 1e-9);
        assertEquals(location.distanceTo(point), srtm3Matrix.getDistance(location), 1e-6);
    }

    @Test public void missingTilesAreDownloadedUpToTheDailyCap() throws Exception
    {
        File served = tmp.newFolder("tiles");
        tile(served, 47, 11, 47, 11);
        tile(served, 48, 11, 47, 11);
        File dir = tmp.newFolder("srtm3");
        // The server's root is the temporary root, so the tiles folder above is served under
        // /tiles.
        XServer server = new XServer(tmp.getRoot(), 9668);
        server.start();
        try {
            CountDownLatch second_call = new CountDownLatch(1);
            AtomicInteger started = new AtomicInteger();
            // Counts download attempts and holds each one on the latch until it is released, so
            // the second lookup below runs while the first download is still open.
            srtm3Matrix srtm3 = new srtm3Matrix(dir, null, "http://localhost/tiles") {
                @Override public boolean download_tile(File hgt_file, MyProgressDialog pdialog) {
                    started.incrementAndGet();
                    try { second_call.await(); } catch (InterruptedException e) { }
                    return super.download_tile(hgt_file, pdialog);
                }
            };
            // Both calls give UNDEFINED, and started is later checked to be 1, so asking again
            // during a download does not start another one.
            assertEquals(UNDEFINED, srtm3.getAltitude(47.5, 11.5), 0);
            // asked again while the tile downloads
            assertEquals(UNDEFINED, srtm3.getAltitude(47.5, 11.5), 0);
            second_call.countDown();
            double altitude = UNDEFINED;
            // Polls for up to about 4 s (200 × 20 ms) until the tile has arrived and a window has
            // been read from it.
            for (int i = 0; i < 200 && altitude == UNDEFINED; i++) {
                Thread.sleep(20);
                altitude = srtm3.getAltitude(47.3, 11.3);
            }
            assertEquals(height(47.3, 11.3, 47, 11), altitude, 0.011);
            assertEquals(height(47.5, 11.5, 47, 11), srtm3.getAltitude(47.5, 11.5), 0.011);
            assertEquals(1, started.get());
            File file = new File(dir, "N47E011.hgt.zip");
            File downloads = new File(dir, "downloads.txt");
            // The stored tile must have the same size as the one served.
            assertEquals(Files.size(new File(served, "N47E011.hgt.zip").toPath()), Files.size(file.toPath()));

            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // downloads.txt holds today's date and the day's download count, one per line; one
            // download gives "date\n1\n".
            assertEquals(today + "\n1\n", new String(Files.readAllBytes(downloads.toPath())));
            // With today's count set to 64, download_tile must refuse N48E011 although the server
            // has it, and must create no file. The latch is already open, so the override does not
            // block here.
            Files.write(downloads.toPath(), (today + "\n64\n").getBytes());
            assertFalse(srtm3.download_tile(new File(dir, "N48E011.hgt.zip"), null));
            assertFalse(new File(dir, "N48E011.hgt.zip").exists());
        } finally {
            server.close();
        }
        // A fresh matrix on the same folder removes everything, the tile and downloads.txt
        // included.
        new srtm3Matrix(dir, null, null).deleteFiles();
        assertEquals(0, dir.listFiles().length);
    }

    @Test public void failedTileReceiveLeavesNoTile() throws Exception
    {
        File hgt_file = new File(tmp.newFolder("srtm3"), "N47E011.hgt.zip");
        srtm3Matrix srtm3 = new srtm3Matrix(hgt_file.getParentFile(), null, null);
        // No server socket has been opened yet, so this call must fail.
        assertFalse(srtm3.receive_file("localhost", hgt_file, "N47E011"));
        // a server that drops the connection sends no tile
        try (ServerSocket server = new ServerSocket(9667)) {
            // Accepts one connection and closes it at once; this runs on its own thread because
            // accept blocks.
            new Thread(() -> { try { server.accept().close(); } catch (IOException e) { } }).start();
            assertFalse(srtm3.receive_file("localhost", hgt_file, "N47E011"));
        }
        // Neither failure may leave a partial tile behind.
        assertFalse(hgt_file.exists());
    }

    @Test public void wayPointIsReadBack() throws Exception
    {
        File file = tmp.newFile("waypoint.txt");
        // The non-ASCII name with spaces checks that the name survives writing and reading intact;
        // longitude comes before latitude.
        new WayPoint("Hütte am See", "2026-12-12", "10:20:30", 11.39512, 47.26921, 574.5).write(file);
        WayPoint point = new WayPoint();
        point.read(file);
        assertEquals("Hütte am See", point.getName());
        assertEquals(11.39512, point.getLongitude(), 1e-5);
        assertEquals(47.26921, point.getLatitude(), 1e-5);
        assertEquals(574.5, point.getAltitude(), 1e-3);
    }
}
