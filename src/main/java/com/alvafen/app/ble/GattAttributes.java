/*
 * Holds UUID strings and hex-string constants for the app's GATT service and characteristics, plus
 * a small table from UUID string to readable name. The static block fills that table once when the
 * class loads, and lookup reads it, falling back to a name the caller supplies.
 */
package com.alvafen.app.ble;

import java.util.HashMap;

public class GattAttributes{

    /**
     * Keys are compared as exact strings, so the same UUID in another letter case or format is not
     * found.
     */
    private static HashMap<String, String> attributes = new HashMap();
    public static String TESTING_DEVICE = "FFFFFF";
    public static String AVI_ON_CODE = "FFFFFF";
    public static String AVI_LED_SERVICE = "00000000-0000-0000-0000-000000000001";
    public static String AVI_CHARACTERISTIC_HEADER = "00000001-0000-0000-0000-000000000001";
    public static String AVI_CHARACTERISTIC_INPUT = "00000002-0000-0000-0000-000000000001";
    public static String AVI_CHARACTERISTIC_FAST_INPUT = "00000005-0000-0000-0000-000000000001";
    public static String HEADER_WRITE_LOCATION_ID = "00010000";
    public static String HEADER_WRITE_DEVICE_ID = "00020000";
    public static String HEADER_WRITE_COUNTDOWN = "00090000";
    public static String HEADER_WRITE_DIMMING = "000A0000";
    public static String HEADER_WRITE_FACTORY_RESET = "000D0000";
    public static String HEADER_WRITE_LOCATION_DEVICE_ID = "000E0000";
    public static String VALUE_ZERO = "00000000000000000000000000000000";
    public static String VALUE_ON = "FF000000000000000000000000000000";
    public static String VALUE_FAST_ZERO = "000000000000000000000000";
    public static String VALUE_FAST_ON = "FF0000000000000000000000";
    public static String VALUE_PASS = "33300000000000000000000000000000";
    public static String VALUE_18ZERO = "000000000000000000";
    public static String VALUE_20ZERO = "00000000000000000000";
    public static String VALUE_22ZERO = "0000000000000000000000";
    public static String VALUE_24ZERO = "000000000000000000000000";

    static {
        // Sample Services.
        attributes.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        // The block follows the field declarations, so AVI_LED_SERVICE and the characteristic
        // constants are already assigned when they are put.
        attributes.put(AVI_LED_SERVICE, "LED");
        // Sample Characteristics.
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        attributes.put(AVI_CHARACTERISTIC_HEADER, "Header");
        attributes.put(AVI_CHARACTERISTIC_INPUT, "Input");

    }

    /**
     * Returns the table's name for a key, else defaultName. For example,
     * lookup(AVI_CHARACTERISTIC_FAST_INPUT, "Unknown") returns "Unknown" because that UUID is
     * never put, and a null uuid also yields defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
