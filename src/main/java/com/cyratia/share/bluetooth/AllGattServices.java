/*
 * Holds the full uuids of five GATT services and names six services by the first 8 characters of
 * their uuid.
 */
package com.cyratia.share.bluetooth;

import java.util.HashMap;

/** The GATT services that the library looks for, by their 128-bit uuid. */
public class AllGattServices
{
    public static final String HEART_RATE                = "0000180d-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_POWER             = "00001818-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_SPEED_AND_CADENCE = "00001816-0000-1000-8000-00805f9b34fb";
    public static final String ENVIRONMENTAL_SENSING     = "0000181a-0000-1000-8000-00805f9b34fb";
    public static final String FITNESS_MACHINE           = "00001826-0000-1000-8000-00805f9b34fb";

    /**
     * Keys are lowercase 8-character prefixes, so lookup matches only lowercase uuids such as
     * those UUID.toString gives.
     */
    static final HashMap<String, String> names = new HashMap<>();
    static {
        names.put(HEART_RATE.substring(0, 8), "Heart Rate");
        names.put(CYCLING_POWER.substring(0, 8), "Cycling Power");
        names.put(CYCLING_SPEED_AND_CADENCE.substring(0, 8), "Cycling Speed and Cadence");
        names.put(ENVIRONMENTAL_SENSING.substring(0, 8), "Environmental Sensing");
        names.put(FITNESS_MACHINE.substring(0, 8), "Fitness Machine");
        names.put("0000180f", "Battery Service");
    }

    /** The service's name by the first 8 characters of its uuid, or "Unknown Service". */
    public static String lookup(String uuid)
    {
        // A uuid shorter than 8 characters makes substring throw. Example:
        // "0000180f-0000-1000-8000-00805f9b34fb" gives "Battery Service".
        String name = names.get(uuid.substring(0, 8));
        return name == null ? "Unknown Service" : name;
    }
}
