// Mesh devices stand-in: one data-model message as a device reads it, and the verb, noun and answer codes it knows.
package com.alvafen.stubdevices;

import java.util.Arrays;
import java.util.List;

/**
 * body = [verb, noun, target(2, big-endian), msgId, value...]; a plain message's value is 5 bytes
 * (zero-padded), a data stream's is longer. Answers are [verb, noun, msgId, data...].
 */
final class Request {

    // verbs
    static final int WRITE = 0x00, READ = 0x01, INSERT = 0x02, TRUNCATE = 0x03, COUNT = 0x04,
        DELETE = 0x05, PING = 0x06, SYNC = 0x07, OTA = 0x08, PUSH = 0x0B, SCAN_WIFI = 0x0C,
        CANCEL_DATASTREAM = 0x0D, UPDATE = 0x10, DISCONNECT_OTA = 0x12;

    // nouns
    static final int SCHEDULE = 0x07, GROUPS = 0x03, SUNRISE_SUNSET = 0x06, COUNTDOWN = 0x09,
        DIMMING = 0x0A, DIMMING_TABLE = 0x11, DATE = 0x15, TIME = 0x16, FADE_TIME = 0x19,
        ASSOCIATION = 0x1B, COLOR = 0x1D, CONFIG = 0x1E, WIFI_NETWORKS = 0x1F,
        ASSOCIATED_WIFI_NETWORK = 0x20, ASSOCIATED_WIFI_NETWORK_STATUS = 0x21, SCENES = 0x22,
        SCHEDULE_2 = 0x23, RAB_IP = 0x24, RAB_ENV = 0x25, FIRMWARE_VERSION = 0x28, LUX_VALUE = 0x29,
        ASSOCIATION_2 = 0x30, RTC_SUN_RISE_SET_TABLE = 0x47, RTC_DATE = 0x48, RTC_TIME = 0x49,
        RTC_DAYLIGHT_SAVING_TIME_TABLE = 0x4A, AVION_SENSOR = 0x5B, NONE = 0xFF;

    // answer codes of acknowledgements
    static final int FAIL = 0x00, OK = 0x01, FULL = 0x02, DUPLICATE = 0x03, NOT_FOUND = 0x04,
        RECEIVED = 0x05;

    final int verb;
    final int noun;
    /** A group or scene id, or 0 when the message goes to the destination device (or everyone). */
    final int target;
    /** 0 for a message the phone expects no answer to. */
    final int msgId;
    final byte[] value;

    Request(byte[] body) {
        verb = body[0] & 0xFF;
        noun = body[1] & 0xFF;
        target = ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
        msgId = body[4] & 0xFF;
        value = Arrays.copyOfRange(body, 5, Math.max(5, body.length));
    }

    /** Value byte i, unsigned; 0 past the end. */
    int u(int i) {
        return i < value.length ? value[i] & 0xFF : 0;
    }

    /** Two value bytes from i, big-endian. */
    int u16(int i) {
        return (u(i) << 8) | u(i + 1);
    }

    /** Value bytes from..from+count, unsigned. */
    int[] ints(int from, int count) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = u(from + i);
        }
        return v;
    }

    /** [verb, noun, msgId, data...] with this message's verb and noun. */
    byte[] reply(int... data) {
        return payload(verb, noun, data);
    }

    byte[] payload(int verb, int noun, int... data) {
        byte[] p = new byte[3 + data.length];
        p[0] = (byte) verb;
        p[1] = (byte) noun;
        p[2] = (byte) msgId;
        for (int i = 0; i < data.length; i++) {
            p[3 + i] = (byte) data[i];
        }
        return p;
    }

    /** The acknowledgement `verb noun msgId code`; a message sent without an id gets none. */
    void ack(MeshDevices.Device d, int code, List<MeshDevices.Answer> out) {
        if (msgId != 0) {
            out.add(d.says(reply(code)));
        }
    }

    static int[] concat(int[] a, int... b) {
        int[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
