// Mesh devices stand-in: the settings file (stubs/devices/devices.json): the devices, what each one is, and the table sizes.
package com.alvafen.stubdevices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Settings {

    /** Rows a device's tables hold at most; a full table answers 02. */
    Limits limits = new Limits();
    List<Spec> devices = new ArrayList<>();
    /** The over-the-air update's wire details, as the devices have them. */
    OtaPeripheral.Wire ota = new OtaPeripheral.Wire();

    static final class Limits {
        int groups = 16;
        int scenes = 16;
        int schedules = 20;
        int associations = 16;
    }

    /** One device as it leaves the factory. */
    static final class Spec {
        String name;
        int vendor;
        int product;
        /** The Bluetooth address, "AA:BB:CC:DD:EE:FF". */
        String mac;
        /** dimmable, white (tunable white), color (RGBW and the other colour modes), bridge or controller
         *  (a sensor, keypad or other controller: no light). */
        String kind;
        /** Colour temperatures a white or color light can make, in kelvin. */
        int[] cctRange = {2700, 6500};
        /** Firmware version of each microcontroller, by its index, "major.minor.patch". */
        List<String> firmware = new ArrayList<>();
        boolean mains = true;
        /** The bridge's Wi-Fi: the networks its scan finds, and the address it gets on one. */
        List<WifiNetwork> wifi = new ArrayList<>();
        String ip;
        /** A motion/light sensor wired to the device (or the sensor itself), if any. */
        Sensor sensor;
        /** Configuration values by key as it leaves the factory (a reset brings them back). */
        Map<Integer, int[]> config = new TreeMap<>();
    }

    static final class WifiNetwork {
        String ssid;
        /** Signal strength as the device reports it (a signed byte). */
        int signal;
        /** Authentication mode code. */
        int auth;
        /** The passphrase that joins it; absent for an open network. */
        String passphrase;
    }

    static final class Sensor {
        /** Bit 0 connected, bit 1 configured. */
        int status;
        int model;
        int hardware;
        String firmware = "1.0.0";
        /** Bit 0 bus motion, bit 1 bus ambient light, bit 2 CC-in motion. */
        int features;
        /** Ambient light the sensor reads, in lux (0-255). */
        int lux;
    }
}
