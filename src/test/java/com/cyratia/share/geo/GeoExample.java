/*
 * Shows the library in use, with no assertions, only printed output. It writes one synthetic tile
 * into a temporary folder, reads heights through srtm3Matrix with downloading off, and snaps a
 * location to the nearest grid point. It then writes a WayPoint to a file, reads it back into an
 * empty one, and removes the files.
 */
package com.cyratia.share.geo;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** An example of the library's use for a caller (not a test: see README): heights from a tile it makes, and a waypoint. */
@RunWith(RobolectricTestRunner.class)
public class GeoExample
{
    @Test public void example() throws Exception
    {
        File dir = Files.createTempDirectory("srtm3").toFile();
        // tile N47E011: 1 m a sample northwards, 2 m a sample eastwards
        GeoTest.tile(dir, 47, 11, 47, 11);

        srtm3Matrix srtm3 = new srtm3Matrix(dir, null, null);
        srtm3.set_auto_download(false);
        // As GeoTest's assertHeights checks, a first call outside the loaded window gives
        // DISTANCE_UNDEFINED while the window is read, so this line prints that value rather than
        // a height.
        System.out.printf("first call reads the tile: %.0f%n", srtm3.getAltitude(47.5, 11.5));
        // Expected output: 1800 m, 323.05 + 948.29 = 1271.34 m, and 840 + 720 = 1560 m.
        double[][] points = { { 47.5, 11.5 }, { 47.26921, 11.39512 }, { 47.7, 11.3 } };
        for (double[] p : points)
            System.out.printf("altitude at %.5f %.5f: %.2f m%n", p[0], p[1], srtm3.getAltitude(p[0], p[1]));

        Location here = new Location("gps");
        here.setLatitude(47.26921);
        here.setLongitude(11.39512);
        // closestPoint is computed twice, once for each coordinate; getDistance is the metres from
        // here to that grid point, which GeoTest checks against Location.distanceTo.
        System.out.printf("closest grid point %.6f %.6f, %.1f m away%n", srtm3Matrix.closestPoint(here).getLatitude(),
                srtm3Matrix.closestPoint(here).getLongitude(), srtm3Matrix.getDistance(here));

        File file = new File(dir, "waypoint.txt");
        // The constructor takes longitude before latitude. Here was already read in the loop
        // above, so its window is loaded and this call returns a height.
        new WayPoint("Hütte am See", "2026-12-12", "10:20:30", 11.39512, 47.26921, srtm3.getAltitude(here)).write(file);
        WayPoint point = new WayPoint();
        point.read(file);
        System.out.printf("waypoint '%s' %.5f %.5f %.1f m%n", point.getName(), point.getLatitude(), point.getLongitude(), point.getAltitude());
        srtm3.deleteFiles();
        // File.delete removes only an empty folder, so dir stays if any file is left in it.
        dir.delete();
    }
}
