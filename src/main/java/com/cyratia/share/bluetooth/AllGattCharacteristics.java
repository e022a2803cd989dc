package com.cyratia.share.bluetooth;

import java.util.HashMap;

/** The GATT characteristics that Bluetooth uses, by the first 8 characters of their uuid. */
public class AllGattCharacteristics
{
    static final HashMap<String, String> names = new HashMap<>();
    static {
        names.put("00002a37", "Heart Rate Measurement");
        names.put("00002a19", "Battery Level");
        names.put("00002a63", "Cycling Power Measurement");
        names.put("00002a66", "Cycling Power Control Point");
        names.put("00002a5b", "CSC Measurement");
        names.put("00002ad2", "Indoor Bike Data");
        names.put("0000fff6", "Temperature Measurement");
        names.put("0000fff2", "Real Time Data");
    }

    /** The characteristic's name, or "Unknown Characteristic". */
    public static String lookup(String uuid)
    {
        // Only the first 8 characters count, so a uuid shorter than 8 throws. The keys are lower
        // case, as UUID.toString gives them.
        String name = names.get(uuid.substring(0, 8));
        return name == null ? "Unknown Characteristic" : name;
    }
}
