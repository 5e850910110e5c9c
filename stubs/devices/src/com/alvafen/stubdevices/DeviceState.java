// Mesh devices stand-in: what one device keeps across runs (the state file holds one of these per MAC).
package com.alvafen.stubdevices;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

final class DeviceState {

    // the mesh
    boolean associated;
    int meshId;
    /** The network key, hex; null while unassociated. */
    String networkKey;

    // the light
    boolean power;
    /** The level it shines at when on (1-255); kept while off. */
    int dim = 255;
    /** Fade time, tenths of a second. */
    int fadeTime;
    /** The colour mode last set (0 RGB, 1 white, 2 HSL, 3 RGBW, 4 HSL+CCT); -1 for a light without colour. */
    int colorMode = -1;
    int red, green, blue, white, hue, saturation;
    /** Colour temperature, kelvin. */
    int cct;
    Countdown countdown;

    // tables: rows by key; an entry's parts are rows id, id+32, id+64, each of 4 values
    List<Integer> groups = new ArrayList<>();
    TreeMap<Integer, int[]> scenes = new TreeMap<>();
    TreeMap<Integer, int[]> schedules = new TreeMap<>();
    /** Version-1 schedule rows: days, hour, minute, flags. */
    List<int[]> schedulesV1 = new ArrayList<>();
    /** Controller associations (version 2): cause -> destination(2), action, value 1; cause+32 -> values 2-5. */
    TreeMap<Integer, int[]> associations = new TreeMap<>();
    /** Controller associations (version 1): slot -> destination(2), type. */
    TreeMap<Integer, int[]> associationsV1 = new TreeMap<>();
    /** Sun table by month: sunrise hour, minute, sunset hour, minute. */
    TreeMap<Integer, int[]> sunTable = new TreeMap<>();
    TreeMap<Integer, int[]> rtcSunTable = new TreeMap<>();
    /** Daylight-saving table: index -> year, month, day, hour; index+32 -> minute, hour and minute after, flag. */
    TreeMap<Integer, int[]> dstTable = new TreeMap<>();
    /** The dimming table: row index -> dim level, the output it gives (the last row's output is the high-end trim). */
    TreeMap<Integer, int[]> dimmingTable = new TreeMap<>();

    /** Configuration values by key. */
    TreeMap<Integer, int[]> config = new TreeMap<>();
    Clock clock = new Clock();
    /** Firmware version of each microcontroller, "major.minor.patch". */
    List<String> firmware = new ArrayList<>();
    boolean otaMode;
    /** Off the mesh while it runs its update side (OtaPeripheral); not kept across runs. */
    transient boolean away;
    Wifi wifi = new Wifi();

    static final class Countdown {
        int hours;
        int minutes;
        /** FF on, 00 off, 05 flash. */
        int action;
        long startedAt;
    }

    /** The device's clock: the local date-time it was set to, and when (this machine's time). */
    static final class Clock {
        long setTo = 946684800L; // 2000-01-01 00:00:00, where a device's clock starts
        long setAt = System.currentTimeMillis();
        boolean dateSet;
        boolean timeSet;
        int timeZoneSign;
        int timeZone;
    }

    /** The bridge's Wi-Fi link as configured by the phone. */
    static final class Wifi {
        String ssid;
        int security;
        String passphrase;
        int channel;
        String environment;
    }
}
