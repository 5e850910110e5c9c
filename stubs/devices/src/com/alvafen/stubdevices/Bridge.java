// Mesh devices stand-in: the bridge's Wi-Fi side: scanning the networks its settings list, joining one, its status, address and environment.
package com.alvafen.stubdevices;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

final class Bridge {

    /** Wi-Fi link status codes. */
    static final int OFFLINE = 0, ONLINE = 1;

    private Bridge() {
    }

    static boolean answer(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        if (!"bridge".equals(d.spec.kind)) {
            return false;
        }
        DeviceState.Wifi wifi = d.state.wifi;
        if (r.verb == Request.SCAN_WIFI) {
            // an acknowledgement, then the networks as one data stream of records
            // [ssid length, ssid, number, signal, auth mode]
            r.ack(d, Request.OK, out);
            out.add(d.streams(scan(d, r)));
            return true;
        }
        if (r.verb == Request.CANCEL_DATASTREAM) {
            r.ack(d, Request.OK, out);
            return true;
        }
        switch (r.noun) {
            case Request.ASSOCIATED_WIFI_NETWORK:
                if (r.verb == Request.WRITE) {
                    // [ssid length, ssid, security, passphrase length, passphrase, channel]; the
                    // status is pushed once it joined or failed to
                    join(wifi, r.value);
                    out.add(d.says(r.payload(Request.PUSH, Request.ASSOCIATED_WIFI_NETWORK_STATUS, status(d))));
                    goOnline(d);
                }
                return true;
            case Request.ASSOCIATED_WIFI_NETWORK_STATUS:
                if (r.verb == Request.READ) {
                    out.add(d.says(r.reply(status(d))));
                }
                return true;
            case Request.RAB_IP:
                if (r.verb == Request.READ) {
                    int[] ip = new int[4];
                    if (status(d) != OFFLINE && d.spec.ip != null) {
                        String[] parts = d.spec.ip.split("\\.");
                        for (int i = 0; i < 4; i++) {
                            ip[i] = Integer.parseInt(parts[i]);
                        }
                    }
                    out.add(d.says(r.reply(ip)));
                }
                return true;
            case Request.RAB_ENV:
                if (r.verb == Request.WRITE) {
                    // [prefix...] (ASCII, zero-padded)
                    wifi.environment = text(r.value, 0, r.value.length);
                    r.ack(d, Request.OK, out);
                }
                return true;
            default:
                return false;
        }
    }

    private static byte[] scan(MeshDevices.Device d, Request r) {
        byte[] stream = r.payload(Request.PUSH, Request.WIFI_NETWORKS);
        int number = 1;
        for (Settings.WifiNetwork n : d.spec.wifi) {
            byte[] ssid = n.ssid.getBytes(StandardCharsets.UTF_8);
            byte[] record = new byte[ssid.length + 4];
            record[0] = (byte) ssid.length;
            System.arraycopy(ssid, 0, record, 1, ssid.length);
            record[ssid.length + 1] = (byte) number++;
            record[ssid.length + 2] = (byte) n.signal;
            record[ssid.length + 3] = (byte) n.auth;
            stream = concat(stream, record);
        }
        return stream;
    }

    private static void join(DeviceState.Wifi wifi, byte[] v) {
        int i = 0;
        int ssidLength = v[i++] & 0xFF;
        wifi.ssid = text(v, i, ssidLength);
        i += ssidLength;
        wifi.security = at(v, i++);
        int passLength = at(v, i++);
        wifi.passphrase = text(v, i, passLength);
        i += passLength;
        wifi.channel = at(v, i);
    }

    /** A claimed bridge on line reaches the cloud (BridgeCloud). */
    static void goOnline(MeshDevices.Device d) {
        if ("bridge".equals(d.spec.kind) && d.state.associated && status(d) == ONLINE) {
            BridgeCloud.connect(d);
        }
    }

    /** Online when the configured network is one it finds, with that network's security mode and
     *  passphrase. */
    static int status(MeshDevices.Device d) {
        DeviceState.Wifi wifi = d.state.wifi;
        for (Settings.WifiNetwork n : d.spec.wifi) {
            if (n.ssid.equals(wifi.ssid) && n.auth == wifi.security
                && (n.passphrase == null ? "" : n.passphrase).equals(wifi.passphrase == null ? "" : wifi.passphrase)) {
                return ONLINE;
            }
        }
        return OFFLINE;
    }

    private static int at(byte[] v, int i) {
        return i < v.length ? v[i] & 0xFF : 0;
    }

    /** UTF-8 text of v[from, from+length), cut at the end of v and at a zero byte. */
    private static String text(byte[] v, int from, int length) {
        int end = Math.min(v.length, from + length);
        int zero = from;
        while (zero < end && v[zero] != 0) {
            zero++;
        }
        return new String(v, Math.min(from, end), Math.max(0, zero - from), StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
