package com.alvafen.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Register, log in, a bad token, refresh, and a restart on the same state, over HTTPS against the stand-in process. */
public class StandInServerTest {

    private final Path dir = Files.createTempDirectory("standin");
    private Process server;
    private String root;
    private SSLContext ssl;

    public StandInServerTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private void start() throws Exception {
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), StandInServer.class.getName(),
                "0", dir.resolve("state.json").toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("stand-in listening on ")) {
            System.out.println(line);
        }
        assertTrue("stand-in did not start", line != null);
        root = line.split(" ")[3];
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("truststore.p12"))) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
    }

    private JsonObject call(String method, String path, String auth, String body, int expectedStatus) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(root + path).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(method + " " + path, expectedStatus, c.getResponseCode());
        InputStream in = expectedStatus < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void registerLoginRefresh() throws Exception {
        start();
        String account = "{\"email\":\"ann@example.com\",\"password\":\"secret12\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"marketing_emails\":false}";
        call("POST", "/users", null, account, 200);
        call("POST", "/sessions", null, "{\"email\":\"ann@example.com\",\"password\":\"wrong-one\"}", 401);

        JsonObject login = call("POST", "/sessions", null, "{\"email\":\"ann@example.com\",\"password\":\"secret12\"}", 200);
        JsonObject credentials = login.getAsJsonObject("credentials");
        String token = "Token " + credentials.get("auth_token").getAsString();
        long pid = login.getAsJsonObject("active_location").get("pid").getAsLong();
        JsonObject error = call("GET", "/user", "Token not-a-token", null, 401);
        assertTrue(error.getAsJsonObject("error").has("token"));
        assertEquals("Ann", call("GET", "/user", token, null, 200).getAsJsonObject("user").get("first_name").getAsString());

        JsonObject refreshed = call("PUT", "/sessions", "RefreshToken " + credentials.get("refresh_token").getAsString(), null, 200);
        call("GET", "/user", token, null, 401);
        String newToken = "Token " + refreshed.getAsJsonObject("credentials").get("auth_token").getAsString();
        JsonObject changes = call("GET", "/locations/" + pid + "/changes?updated_at=0&page=0&more=0", newToken, null, 200);
        assertEquals("location", changes.getAsJsonArray("changes").get(0).getAsJsonObject().get("type_of_object").getAsString());

        stop();
        start();
        call("POST", "/sessions", null, "{\"email\":\"ann@example.com\",\"password\":\"secret12\"}", 200);
    }
}
