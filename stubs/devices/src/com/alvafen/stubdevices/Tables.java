// Mesh devices stand-in: a light's tables: group membership, scenes (playing and stopping them), schedules (both versions), the dimming table.
package com.alvafen.stubdevices;

import java.util.List;

final class Tables {

    /** Scene actions of WRITE SCENES [scene, action]. */
    static final int SCENE_STOP = 0;

    private Tables() {
    }

    static boolean answer(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        switch (r.noun) {
            case Request.GROUPS:
                groups(d, r, out);
                return true;
            case Request.SCENES:
                scenes(d, r, out);
                return true;
            case Request.SCHEDULE_2:
                // rows: id = days, hour, minute, dim; id+32 = trigger, 0, end days, end hour;
                // id+64 = end minute, end dim, end trigger, 0
                Rows.answer(d, r, d.state.schedules, d.limits.schedules, 3, 0, out);
                return true;
            case Request.SCHEDULE:
                schedulesV1(d, r, out);
                return true;
            case Request.DIMMING_TABLE:
                if (r.verb == Request.INSERT) {
                    // [row, dim level, output]
                    d.state.dimmingTable.put(r.u(0), r.ints(1, 2));
                    r.ack(d, Request.OK, out);
                }
                return true;
            default:
                return false;
        }
    }

    /** INSERT/DELETE [group(2)], TRUNCATE, COUNT. */
    private static void groups(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        List<Integer> groups = d.state.groups;
        Integer group = r.u16(0);
        switch (r.verb) {
            case Request.INSERT:
                if (groups.contains(group)) {
                    r.ack(d, Request.DUPLICATE, out);
                } else if (groups.size() >= d.limits.groups) {
                    r.ack(d, Request.FULL, out);
                } else {
                    groups.add(group);
                    r.ack(d, Request.OK, out);
                }
                break;
            case Request.DELETE:
                r.ack(d, groups.remove(group) ? Request.OK : Request.NOT_FOUND, out);
                break;
            case Request.TRUNCATE:
                groups.clear();
                r.ack(d, Request.OK, out);
                break;
            case Request.COUNT:
                out.add(d.says(r.reply(groups.size(), d.limits.groups)));
                break;
            default:
                break;
        }
    }

    /** Rows: id = colour mode, a, b, c; id+32 = dim, transition(2), transition mode;
     *  id+64 = the white of RGBW or the low byte of HSL+CCT's kelvin. */
    private static void scenes(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        if (r.verb == Request.WRITE) {
            // [scene, action]: play it (start, background, resume), or stop it (the light turns off), if this device has it
            if (d.state.scenes.containsKey(r.u(0)) && r.u(1) != SCENE_STOP) {
                play(d, r, out);
            } else if (d.state.scenes.containsKey(r.u(0)) && Lights.isLight(d)) {
                Lights.setLevel(d.state, 0);
                out.add(d.says(r.payload(Request.PUSH, Request.DIMMING, Lights.level(d.state))));
            }
        } else {
            Rows.answer(d, r, d.state.scenes, d.limits.scenes, 3, 0xFF, out);
        }
    }

    /** Sets the scene's colour and level, and pushes them. */
    private static void play(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        DeviceState s = d.state;
        int id = r.u(0);
        int[] color = s.scenes.get(id);
        int[] level = s.scenes.get(id + Rows.PART);
        int[] extra = s.scenes.getOrDefault(id + 2 * Rows.PART, Rows.filled(0));
        boolean colored;
        switch (color[0]) {
            case 1: // RGB
                colored = Lights.setColor(d, 0, new int[]{color[1], color[2], color[3], 0});
                break;
            case 2: // white: kelvin(2)
                colored = Lights.setColor(d, 1, new int[]{color[1], color[2], 0, 0});
                break;
            case 4: // RGBW
                colored = Lights.setColor(d, 3, new int[]{color[1], color[2], color[3], extra[0]});
                break;
            case 5: // HSL and CCT
                colored = Lights.setColor(d, 4, new int[]{color[1], color[2], color[3], extra[0]});
                break;
            default:
                colored = false;
                break;
        }
        if (Lights.isLight(d) && level != null) {
            Lights.setLevel(s, level[0]);
            out.add(d.says(r.payload(Request.PUSH, Request.DIMMING, Lights.level(s))));
        }
        if (colored) {
            out.add(d.says(r.payload(Request.PUSH, Request.COLOR, Lights.color(s))));
        }
    }

    /** Version 1: rows [days, hour, minute, flags] inserted and deleted by their values. */
    private static void schedulesV1(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        List<int[]> rows = d.state.schedulesV1;
        int[] row = r.ints(0, 4);
        int index = Rows.indexOf(rows, row);
        switch (r.verb) {
            case Request.INSERT:
                if (index >= 0) {
                    r.ack(d, Request.DUPLICATE, out);
                } else if (rows.size() >= d.limits.schedules) {
                    r.ack(d, Request.FULL, out);
                } else {
                    rows.add(row);
                    r.ack(d, Request.OK, out);
                }
                break;
            case Request.DELETE:
                if (index >= 0) {
                    rows.remove(index);
                }
                r.ack(d, index >= 0 ? Request.OK : Request.NOT_FOUND, out);
                break;
            case Request.TRUNCATE:
                rows.clear();
                r.ack(d, Request.OK, out);
                break;
            case Request.COUNT:
                out.add(d.says(r.reply(rows.size(), d.limits.schedules)));
                break;
            default:
                break;
        }
    }
}
