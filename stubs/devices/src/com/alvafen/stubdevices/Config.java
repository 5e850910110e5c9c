// Mesh devices stand-in: what a device tells about itself and keeps as settings: ping, firmware versions, configuration values by key, OTA mode (the update itself: OtaPeripheral).
package com.alvafen.stubdevices;

import java.util.List;

final class Config {

    /** Configuration key of the MAC address (read only: the device's own). */
    static final int MAC_KEY = 46;
    /** Configuration key of the OTA service switch. */
    static final int OTA_KEY = 0x11;
    /** Configuration key of the candlelight switch (any value but 0 turns it on; kept and read as 1). */
    static final int CANDLELIGHT_KEY = 14;
    /** READ FIRMWARE_VERSION of this "microcontroller" asks for all of them. */
    static final int ALL_MICROCONTROLLERS = 0x08;

    private Config() {
    }

    static boolean answer(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        DeviceState s = d.state;
        switch (r.verb) {
            case Request.PING: {
                // major minor patch (microcontroller 0), clock flags, vendor(2), product
                int[] v = version(s, 0);
                out.add(d.says(r.reply(v[0], v[1], v[2], Clock.flags(s),
                    d.spec.vendor >> 8, d.spec.vendor & 0xFF, d.spec.product)));
                return true;
            }
            case Request.OTA:
                // restarts into its update side: off the mesh until the update ends
                s.otaMode = true;
                s.away = true;
                return true;
            case Request.DISCONNECT_OTA:
                // leaves the mesh for the phone's direct link to its update side
                r.ack(d, Request.OK, out);
                s.away = true;
                return true;
            case Request.SYNC:
                return true;
            default:
                break;
        }
        if (r.noun == Request.FIRMWARE_VERSION && r.verb == Request.READ) {
            // the read's own answer, then a push per microcontroller asked for
            int mcu = r.u(0);
            out.add(d.says(r.reply(mcu)));
            for (int i = 0; i < s.firmware.size(); i++) {
                if (mcu == i || mcu == ALL_MICROCONTROLLERS) {
                    int[] v = version(s, i);
                    out.add(d.says(r.payload(Request.PUSH, Request.FIRMWARE_VERSION, i, 0, v[0], v[1], v[2])));
                }
            }
            return true;
        }
        if (r.noun == Request.CONFIG) {
            int key = r.u(0);
            if (r.verb == Request.WRITE) {
                // [key, values...]
                int[] values = r.ints(1, Math.max(4, r.value.length - 1));
                s.config.put(key, values);
                if (key == OTA_KEY) {
                    s.otaMode = values[0] != 0;
                } else if (key == CANDLELIGHT_KEY) {
                    values[0] = values[0] != 0 ? 1 : 0;
                }
                r.ack(d, Request.OK, out);
            } else if (r.verb == Request.READ) {
                // key, values
                int[] values = key == MAC_KEY ? mac(d) : s.config.getOrDefault(key, new int[4]);
                out.add(d.says(r.reply(Request.concat(new int[]{key}, values))));
            }
            return true;
        }
        return false;
    }

    /** Microcontroller i's firmware version as major, minor, patch. */
    static int[] version(DeviceState s, int i) {
        return version(i < s.firmware.size() ? s.firmware.get(i) : "");
    }

    /** "major.minor.patch" as three numbers (0 for a missing part). */
    static int[] version(String text) {
        int[] v = new int[3];
        String[] parts = text.split("\\.");
        for (int k = 0; k < 3 && k < parts.length && !parts[k].isBlank(); k++) {
            v[k] = Integer.parseInt(parts[k].trim());
        }
        return v;
    }

    /** The Bluetooth address's six bytes, in order. */
    static int[] mac(MeshDevices.Device d) {
        String hex = d.spec.mac.replace(":", "");
        int[] b = new int[6];
        for (int i = 0; i < 6; i++) {
            b[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
