/*
 * Holds a named geographic point with date and time strings. It stores the point as one
 * space-separated line of date, time, name, longitude, latitude and altitude. write produces the
 * line that read parses back, and both swallow every exception. A failed read therefore leaves the
 * fields unchanged or only partly updated.
 */
package com.cyratia.share.geo;

import android.location.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;

public class WayPoint
{
    String name, date, time;
    Location loc;

    public WayPoint()
    {
        // Empty strings keep write from failing on null before any read, since name.replaceAll is
        // called on it.
        name = date = time = "";
        loc = new Location("waypoint");
    }

    public WayPoint(String name, String date, String time, double lon, double lat, double alt)
    {
        this.name = name; this.date = date; this.time = time;
        loc = new Location("waypoint");
        loc.setLongitude(lon);
        loc.setLatitude(lat);
        loc.setAltitude(alt);
    }

    public String getName() { return name; }
    public Location getLocation() { return loc; }
    public double getAltitude() { return loc.getAltitude(); }
    public double getLongitude() { return loc.getLongitude(); }
    public double getLatitude() { return loc.getLatitude(); }

    public void read(File file)
    {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String inputLine = in.readLine();
            // The date and time must contain no spaces, or every later field shifts by one and
            // parsing fails.
            String[] csv = inputLine.split(" ");
            date = csv[0];
            time = csv[1];
            // This undoes the '~' substitution in write, so "Base~Camp" becomes "Base Camp".
            name = csv[2].replaceAll("~", " ");
            // Values are parsed at float precision, so a five-decimal coordinate may come back
            // slightly different from the written one.
            double lon = Float.parseFloat(csv[3]);
            double lat = Float.parseFloat(csv[4]);
            double alt = Float.parseFloat(csv[5]);
            loc = new Location("waypoint");
            loc.setLongitude(lon);
            loc.setLatitude(lat);
            loc.setAltitude(alt);
        }
        catch (Exception e) {
        }
    }

    public void write(File file)
    {
        // Spaces in the name are stored as '~' to keep the line space separated
        String letters = name.replaceAll(" ", "~");
        double lon = loc.getLongitude();
        double lat = loc.getLatitude();
        double alt = loc.getAltitude();

        // Locale.US forces '.' as the decimal separator, which Float.parseFloat in read requires.
        // Coordinates keep five decimals and altitude one.
        String data = String.format(Locale.US, "%s %s %s %.5f %.5f %.1f", date, time, letters, lon, lat, alt);

        // Each write replaces the file's contents, so a file holds exactly one waypoint.
        boolean append = false;
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file, append))) {
            out.write(data);
            out.newLine();
        }
        catch (Exception e) {
        }
    }
}
