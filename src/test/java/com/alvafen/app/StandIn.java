package com.alvafen.app;

import android.provider.Settings;

import com.alvafen.start.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test side: the REST stand-in process for one test class, the properties that point the app at
 * it, and the start's host that runs the app.
 */
final class StandIn {

    static String root;
    /** The stand-in's folder: its state, certificates and the app logs it was sent. */
    static Path dir;
    /** The body of the last answer that {@link #call} read. */
    static String body;
    private static Process server;

    private StandIn() {
    }

    /** Starts the stand-in (once per JVM); call from @BeforeClass, before the app's classes load. */
    static void start(String... options) throws Exception {
        if (server != null) {
            return;
        }
        // A device has an ANDROID_ID (the REST logging and the store's key read it); Robolectric's has none.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        dir = Files.createTempDirectory("standin");
        String[] all = new String[6 + options.length];
        all[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        all[1] = "-cp";
        all[2] = System.getProperty("java.class.path");
        all[3] = "com.alvafen.stubserver.StandInServer";
        all[4] = "0";
        all[5] = dir.resolve("state.json").toString();
        System.arraycopy(options, 0, all, 6, options.length);
        server = new ProcessBuilder(all).directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("stand-in listening on ")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("stand-in did not start");
        }
        root = line.split(" ")[3];
        Thread drain = new Thread(() -> out.lines().forEach(l -> System.out.println("[stand-in] " + l)));
        drain.setDaemon(true);
        drain.start();
        // the mesh devices' state beside the server's, unless the test chose its own file
        if (System.getProperty("alvafen.devices.state") == null) {
            System.setProperty("alvafen.devices.state", dir.resolve("devices-state.json").toString());
        }
        System.setProperty("alvafen.server.url", root);
        System.setProperty("alvafen.radar.url", root);
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** A host on the started app, on a phone with BLE whose user has granted the app's permissions. */
    static Host host() {
        return new Host(System.out);
    }

    /** The stand-in with the user Ann registered, for the classes that run the app on the dashboard. */
    static void startWithUser() throws Exception {
        start("--email-verification=no");
        register("ann@example.com", "secret12");
    }

    /** A host on the started app with Ann logged in and the dashboard up. */
    static Host dashboard() throws Exception {
        Host host = host();
        host.boot();
        LoginTest.logInToDashboard(host, "ann@example.com", "secret12");
        return host;
    }

    /** Ann's location's changes on the stand-in, without white space. */
    static String changes() throws Exception {
        call("POST", "/sessions", "{\"email\":\"ann@example.com\",\"password\":\"secret12\"}");
        JsonObject login = JsonParser.parseString(body).getAsJsonObject();
        String token = login.getAsJsonObject("credentials").get("auth_token").getAsString();
        call("GET", "/locations/" + login.getAsJsonObject("active_location").get("pid").getAsLong()
                + "/changes?updated_at=0&page=0&more=0", null, token);
        return body.replaceAll("\\s", "");
    }

    /** A mesh device's saved state in the devices stand-in's file (empty before it has one). */
    static JsonObject state(String mac) {
        Path file = Paths.get(System.getProperty("alvafen.devices.state"));
        try {
            JsonObject state = !Files.exists(file) ? null : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject(mac);
            return state == null ? new JsonObject() : state;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Calls the stand-in directly (account set-up and the email confirmation a user makes outside the app). */
    static int call(String method, String path, String json) throws Exception {
        return call(method, path, json, null);
    }

    static int call(String method, String path, String json, String authToken) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(root + path).openConnection();
        c.setRequestMethod(method);
        if (authToken != null) {
            c.setRequestProperty("Authorization", "Token " + authToken);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return status;
    }

    /** Stops the stand-in's process (a server that answers late, as over a slow network) or lets it go on. */
    static void pause(boolean paused) throws Exception {
        new ProcessBuilder("kill", paused ? "-STOP" : "-CONT", String.valueOf(server.pid())).start().waitFor();
    }

    static void register(String email, String password) throws Exception {
        call("POST", "/users", "{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"marketing_emails\":false}");
    }
}
