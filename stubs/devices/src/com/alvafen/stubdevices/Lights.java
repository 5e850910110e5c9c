// Mesh devices stand-in: the light itself: power and dim level, colour modes and temperature, fade time, countdown.
package com.alvafen.stubdevices;

import java.util.List;

final class Lights {

    private Lights() {
    }

    static boolean isLight(MeshDevices.Device d) {
        return List.of("dimmable", "white", "color").contains(d.spec.kind);
    }

    static boolean answer(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        DeviceState s = d.state;
        boolean light = isLight(d);
        switch (light ? r.noun : -1) {
            case Request.DIMMING:
                if (r.verb == Request.WRITE) {
                    // [level] (a fan's speed carries a second byte, 04)
                    setLevel(s, r.u(0));
                    out.add(d.says(r.payload(Request.PUSH, Request.DIMMING, level(s))));
                } else if (r.verb == Request.READ) {
                    out.add(d.says(r.reply(level(s))));
                }
                return true;
            case Request.COLOR:
                // a light without colour ignores the colour model
                if (r.verb == Request.WRITE) {
                    if (setColor(d, r.u(0), r.ints(1, 4))) {
                        out.add(d.says(r.payload(Request.PUSH, Request.COLOR, color(s))));
                    }
                } else if (r.verb == Request.READ && s.colorMode >= 0) {
                    out.add(d.says(r.reply(color(s))));
                }
                return true;
            case Request.FADE_TIME:
                if (r.verb == Request.WRITE) {
                    s.fadeTime = r.u(0);
                    r.ack(d, Request.OK, out);
                } else if (r.verb == Request.READ) {
                    out.add(d.says(r.reply(s.fadeTime)));
                }
                return true;
            case Request.COUNTDOWN:
                if (r.verb == Request.WRITE) {
                    // [hours, minutes, action]; 0 h 0 min cancels it
                    if (r.u(0) == 0 && r.u(1) == 0) {
                        s.countdown = null;
                    } else {
                        s.countdown = new DeviceState.Countdown();
                        s.countdown.hours = r.u(0);
                        s.countdown.minutes = r.u(1);
                        s.countdown.action = r.u(2);
                        s.countdown.startedAt = System.currentTimeMillis();
                    }
                    r.ack(d, Request.OK, out);
                }
                return true;
            default:
                // a device without a light takes no light messages
                return !light && (r.noun == Request.DIMMING || r.noun == Request.COLOR
                    || r.noun == Request.FADE_TIME || r.noun == Request.COUNTDOWN);
        }
    }

    /** A countdown whose time is up does its action (FF on, 00 off; 05 flashes, which leaves no trace). */
    static void tick(MeshDevices.Device d) {
        DeviceState.Countdown c = d.state.countdown;
        if (c != null && System.currentTimeMillis() >= c.startedAt + (c.hours * 3600L + c.minutes * 60L) * 1000L) {
            if (c.action == 0xFF) {
                d.state.power = true;
            } else if (c.action == 0x00) {
                d.state.power = false;
            }
            d.state.countdown = null;
        }
    }

    /** The level it shines at now: 0 when off. */
    static int level(DeviceState s) {
        return s.power ? s.dim : 0;
    }

    static void setLevel(DeviceState s, int level) {
        s.power = level > 0;
        if (level > 0) {
            s.dim = level;
        }
    }

    /** Sets a colour mode and its values (as the write carries them after the mode byte); a white
     *  light takes only white, a light without colour none. Returns false for a mode this light
     *  can't make. */
    static boolean setColor(MeshDevices.Device d, int mode, int[] v) {
        DeviceState s = d.state;
        if (s.colorMode < 0) {
            return false;
        }
        boolean color = "color".equals(d.spec.kind);
        switch (mode) {
            case 0: // RGB: r, g, b
                if (!color) {
                    return false;
                }
                s.red = v[0];
                s.green = v[1];
                s.blue = v[2];
                break;
            case 1: // white: kelvin(2)
                s.cct = clampCct(d, (v[0] << 8) | v[1]);
                break;
            case 2: // HSL: hue, saturation
                if (!color) {
                    return false;
                }
                s.hue = v[0];
                s.saturation = v[1];
                break;
            case 3: // RGBW: r, g, b, w
                if (!color) {
                    return false;
                }
                s.red = v[0];
                s.green = v[1];
                s.blue = v[2];
                s.white = v[3];
                break;
            case 4: // HSL and CCT: hue, saturation, kelvin(2)
                if (!color) {
                    return false;
                }
                s.hue = v[0];
                s.saturation = v[1];
                s.cct = clampCct(d, (v[2] << 8) | v[3]);
                break;
            default:
                return false;
        }
        s.colorMode = mode;
        return true;
    }

    /** The colour as reads and pushes carry it: mode, then RGB r g b; white kelvin(2); HSL hue sat;
     *  RGBW r g b w; HSL+CCT hue sat kelvin(2). */
    static int[] color(DeviceState s) {
        switch (s.colorMode) {
            case 0:
                return new int[]{0, s.red, s.green, s.blue};
            case 2:
                return new int[]{2, s.hue, s.saturation};
            case 3:
                return new int[]{3, s.red, s.green, s.blue, s.white};
            case 4:
                return new int[]{4, s.hue, s.saturation, s.cct >> 8, s.cct & 0xFF};
            default:
                return new int[]{1, s.cct >> 8, s.cct & 0xFF};
        }
    }

    private static int clampCct(MeshDevices.Device d, int kelvin) {
        return Math.max(d.spec.cctRange[0], Math.min(d.spec.cctRange[1], kelvin));
    }
}
