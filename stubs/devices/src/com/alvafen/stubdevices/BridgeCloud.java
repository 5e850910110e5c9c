// Mesh devices stand-in: a Wi-Fi bridge's link to the cloud (the server stand-in, its own process): on line, it polls its location's changes over HTTPS and plays the phones' remote ones on the mesh.
package com.alvafen.stubdevices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The cloud is the server stand-in at alvafen.devices.cloud (default: the app's alvafen.server.url).
 * Each poll is GET /bridges/{address}/changes[?updated_at=N]: the first one only learns where the
 * location's changes stand, later ones get the changes since. A phone's change on the remote
 * channel (the phone reached no mesh) to a device's or group's state becomes the mesh message the
 * phone would have sent; a group's device list becomes the members' group tables.
 */
final class BridgeCloud implements Runnable {

    static final long POLL_MS = 1000;

    /** The running links, by bridge MAC. */
    private static final Map<String, BridgeCloud> LINKS = new HashMap<>();

    private final MeshDevices.Device bridge;
    private final String cloud;
    private long stamp = -1;

    private BridgeCloud(MeshDevices.Device bridge, String cloud) {
        this.bridge = bridge;
        this.cloud = cloud;
    }

    /** Starts the bridge's link unless it runs, or no cloud is set (a test without a server). */
    static synchronized void connect(MeshDevices.Device bridge) {
        String cloud = System.getProperty("alvafen.devices.cloud", System.getProperty("alvafen.server.url"));
        if (cloud == null || LINKS.containsKey(bridge.mac())) {
            return;
        }
        BridgeCloud link = new BridgeCloud(bridge, cloud);
        LINKS.put(bridge.mac(), link);
        Thread t = new Thread(link, "bridge " + bridge.mac());
        t.setDaemon(true);
        t.start();
    }

    /** The address as the location records a bridge: the MAC's hex, its first and last four digits swapped. */
    static String address(MeshDevices.Device bridge) {
        String hex = bridge.mac().replace(":", "").toLowerCase();
        return hex.substring(8, 12) + hex.substring(4, 8) + hex.substring(0, 4);
    }

    @Override
    public void run() {
        while (online()) {
            try {
                poll();
            } catch (IOException | RuntimeException e) {
                // the cloud is out of reach or the bridge not in a location yet: try again later
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (BridgeCloud.class) {
            LINKS.remove(bridge.mac());
        }
    }

    private boolean online() {
        synchronized (bridge.owner()) {
            return bridge.state.associated && Bridge.status(bridge) == Bridge.ONLINE;
        }
    }

    private void poll() throws IOException {
        URL url = new URL(cloud + "/bridges/" + address(bridge) + "/changes" + (stamp < 0 ? "" : "?updated_at=" + stamp));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (c.getResponseCode() != 200) {
            c.disconnect();
            return;
        }
        JsonObject reply;
        try (InputStream in = c.getInputStream()) {
            reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (stamp >= 0) {
            for (JsonElement e : reply.getAsJsonArray("changes")) {
                play(e.getAsJsonObject());
            }
        }
        stamp = reply.get("updated_at").getAsLong();
    }

    /** One change, if a phone made it on the remote channel. */
    private void play(JsonObject change) {
        String source = text(change, "source");
        JsonObject data = change.getAsJsonObject("data");
        if (!"remote".equals(text(change, "channel")) || source == null || !source.startsWith("app:")
            || data == null || !data.has("avid")) {
            return;
        }
        String type = text(change, "type_of_object");
        int avid = data.get("avid").getAsInt();
        boolean group = "group".equals(type);
        if (!group && !"device".equals(type)) {
            return;
        }
        if (group && data.has("devices") && data.get("devices").isJsonArray()) {
            members(avid, data.getAsJsonArray("devices"));
        }
        if (data.has("state") && data.get("state").isJsonArray()) {
            for (JsonElement s : data.getAsJsonArray("state")) {
                JsonObject feature = s.getAsJsonObject();
                byte[] value = value(text(feature, "feature"), ints(feature.getAsJsonArray("payload")));
                if (value != null) {
                    send(group ? 0 : avid, Request.WRITE, value[0], group ? avid : 0, Arrays.copyOfRange(value, 1, value.length));
                }
            }
        }
    }

    /** A state feature as the mesh message's noun and value (null for a feature the bridge doesn't play). */
    private static byte[] value(String feature, int[] p) {
        if (feature == null || p.length == 0) {
            return null;
        }
        switch (feature) {
            case "on_off":
                return bytes(Request.DIMMING, p[0] != 0 ? 255 : 0);
            case "dim":
                return bytes(Request.DIMMING, p[0]);
            case "rgb":
                return p.length < 3 ? null : bytes(Request.COLOR, 0, p[0], p[1], p[2]);
            case "white":
                return p.length < 2 ? null : bytes(Request.COLOR, 1, p[0], p[1]);
            case "rgbw":
                return p.length < 4 ? null : bytes(Request.COLOR, 3, p[0], p[1], p[2], p[3]);
            case "hs_cct":
                return p.length < 4 ? null : bytes(Request.COLOR, 4, p[0], p[1], p[2], p[3]);
            default:
                return null;
        }
    }

    /** The group's members as the cloud lists them: each claimed device joins it or leaves it. */
    private void members(int group, JsonArray devices) {
        Set<Integer> listed = new HashSet<>();
        for (JsonElement e : devices) {
            listed.add(e.getAsInt());
        }
        for (MeshDevices.Device d : bridge.owner().devices()) {
            if (d.associated()) {
                int verb = listed.contains(d.meshId()) ? Request.INSERT : Request.DELETE;
                send(d.meshId(), verb, Request.GROUPS, 0, new byte[] {(byte) (group >> 8), (byte) group});
            }
        }
    }

    /** One unacknowledged message on the mesh, from the bridge. */
    private void send(int destination, int verb, int noun, int target, byte[] value) {
        byte[] body = new byte[5 + Math.max(5, value.length)];
        body[0] = (byte) verb;
        body[1] = (byte) noun;
        body[2] = (byte) (target >> 8);
        body[3] = (byte) target;
        System.arraycopy(value, 0, body, 5, value.length);
        bridge.owner().relay(destination, body);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private static int[] ints(JsonArray a) {
        int[] v = new int[a == null ? 0 : a.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = a.get(i).getAsInt();
        }
        return v;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
