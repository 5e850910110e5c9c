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
                switch (r.verb) {
                    case Request.INSERT:
                        r.ack(d, Rows.insert(s.associations, r, d.limits.associations, 2), out);
                        break;
                    case Request.READ:
                        out.add(d.says(Rows.read(s.associations, r, 0xFF)));
                        break;
                    case Request.COUNT:
                        out.add(d.says(Rows.count(Rows.entries(s.associations).size(), d.limits.associations, r)));
                        break;
                    case Request.DELETE:
                        r.ack(d, Rows.delete(s.associations, r.u(0)), out);
                        break;
                    case Request.TRUNCATE:
                        s.associations.clear();
                        r.ack(d, Request.OK, out);
                        break;
                    default:
                        break;
                }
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

    /** status, model, hardware and firmware minor (nibbles), firmware major and patch (nibbles), features. */
    private static int[] sensorStatus(Settings.Sensor sensor) {
        String[] v = sensor.firmware.split("\\.");
        int major = Integer.parseInt(v[0]), minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
        int patch = v.length > 2 ? Integer.parseInt(v[2]) : 0;
        return new int[]{sensor.status, sensor.model, (sensor.hardware & 0xF) << 4 | (minor & 0xF),
            (major & 0xF) << 4 | (patch & 0xF), sensor.features};
    }
}
