// Mesh devices stand-in: controller associations (both versions) and the sensors wired to a device (status, ambient light).
package com.alvafen.stubdevices;

import java.util.List;

final class Controllers {

    /** Sensor filters of WRITE AVION_SENSOR [filter]. */
    static final int ALL_DEVICES = 0, CONNECTED_ANY_STATE = 1, CONNECTED_UNCONFIGURED = 2;

    private Controllers() {
    }

    static boolean answer(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        DeviceState s = d.state;
        switch (r.noun) {
            case Request.ASSOCIATION:
                associationV1(d, r, out);
                return true;
            case Request.ASSOCIATION_2:
                // rows: cause = destination(2), action, value 1; cause+32 = values 2-5
                Rows.answer(d, r, s.associations, d.limits.associations, 2, 0xFF, out);
                return true;
            case Request.AVION_SENSOR:
                Settings.Sensor sensor = d.spec.sensor;
                if (sensor == null) {
                    return true;
                }
                if (r.verb == Request.WRITE) {
                    // [filter], to the whole mesh: the sensors that match push their status
                    int filter = r.u(0);
                    if (filter == ALL_DEVICES
                        || (filter == CONNECTED_ANY_STATE && (sensor.status & 1) != 0)
                        || (filter == CONNECTED_UNCONFIGURED && sensor.status == 1)) {
                        out.add(d.says(r.payload(Request.PUSH, Request.AVION_SENSOR, sensorStatus(sensor))));
                    }
                } else if (r.verb == Request.READ) {
                    out.add(d.says(r.reply(sensorStatus(sensor))));
                }
                return true;
            case Request.LUX_VALUE:
                if (r.verb == Request.READ && d.spec.sensor != null) {
                    out.add(d.says(r.reply(d.spec.sensor.lux)));
                }
                return true;
            default:
                return false;
        }
    }

    /** WRITE [destination(2), type, slot] (destination FFFF clears the slot), DELETE [slot]. */
    private static void associationV1(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        DeviceState s = d.state;
        if (r.verb == Request.WRITE) {
            int slot = r.u(3);
            if (r.u16(0) == 0xFFFF) {
                s.associationsV1.remove(slot);
                r.ack(d, Request.OK, out);
            } else if (!s.associationsV1.containsKey(slot) && s.associationsV1.size() >= d.limits.associations) {
                r.ack(d, Request.FULL, out);
            } else {
                s.associationsV1.put(slot, r.ints(0, 3));
                r.ack(d, Request.OK, out);
            }
        } else if (r.verb == Request.DELETE) {
            r.ack(d, s.associationsV1.remove(r.u(0)) != null ? Request.OK : Request.NOT_FOUND, out);
        }
    }

    /** status, model, hardware and firmware patch (nibbles), firmware major and minor (nibbles),
     *  features: the app shows the firmware as byte 6's nibbles, then byte 5's low nibble. */
    private static int[] sensorStatus(Settings.Sensor sensor) {
        int[] v = Config.version(sensor.firmware);
        return new int[]{sensor.status, sensor.model, (sensor.hardware & 0xF) << 4 | (v[2] & 0xF),
            (v[0] & 0xF) << 4 | (v[1] & 0xF), sensor.features};
    }
}
