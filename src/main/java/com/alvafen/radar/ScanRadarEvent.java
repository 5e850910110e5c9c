package com.alvafen.radar;

/**
 * Radar event logging how long a bridge scan took and how many devices it found.
 */
public class ScanRadarEvent extends RadarEvent {

    public static String SCAN_EVENT = "SCAN";
    public static String SCAN_TIME_KEY = "SCAN_TIME";
    public static String DEVICES_FOUND_KEY = "DEVICES_FOUND";

    public ScanRadarEvent(String scanTime, String devicesFound) {
        addValue(SCAN_TIME_KEY, scanTime);
        addValue(DEVICES_FOUND_KEY, devicesFound);
    }

    @Override
    public String getEventName() {
        return SCAN_EVENT;
    }
}
