// REST server stand-in: serves the app's REST and radar endpoints over HTTPS on localhost, state kept in a JSON file.
package com.alvafen.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: StandInServer PORT STATE_FILE [--email-verification=no|optional|mandatory] [--token-ttl=SECONDS]
 *   [--time-zone=ZONE] (the time zone of the locations it creates, e.g. Europe/London; default UTC)
 * At first start it writes server.p12 (key), server.crt and truststore.p12 (password "changeit")
 * beside the state file. Both the REST root and the radar root are https://localhost:PORT.
 */
public class StandInServer {

    static final String STORE_PASSWORD = "changeit";
    static final int PAGE_SIZE = 100;
    static final int DEVICE_BLOCK = 100, DEVICE_MAX = 0xFF7F, GROUP_BLOCK = 50, GROUP_MAX = 0x5FFF;
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

    final Path stateFile;
    final State state;
    final JsonArray products;
    final List<String> capabilities;
    final String emailVerification;
    final long tokenTtlSeconds;
    final SecureRandom random = new SecureRandom();
    final List<Route> routes = new ArrayList<>();
    /** Firmware ids whose downloads arrive damaged (an admin call sets it). */
    final Set<Integer> damagedFirmwares = new HashSet<>();
    /** The time zone of the locations it creates. */
    ZoneId timeZone = ZoneId.of("UTC");
    int port;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer PORT STATE_FILE [--email-verification=no|optional|mandatory] [--token-ttl=SECONDS] [--time-zone=ZONE]");
            System.exit(2);
        }
        String verification = "optional";
        long ttl = 3600;
        ZoneId zone = ZoneId.of("UTC");
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("--email-verification=")) {
                verification = args[i].substring(args[i].indexOf('=') + 1);
            } else if (args[i].startsWith("--token-ttl=")) {
                ttl = Long.parseLong(args[i].substring(args[i].indexOf('=') + 1));
            } else if (args[i].startsWith("--time-zone=")) {
                zone = ZoneId.of(args[i].substring(args[i].indexOf('=') + 1));
            }
        }
        StandInServer server = new StandInServer(Paths.get(args[1]).toAbsolutePath(), verification, ttl);
        server.timeZone = zone;
        server.start(Integer.parseInt(args[0]));
    }

    StandInServer(Path stateFile, String emailVerification, long tokenTtlSeconds) throws IOException {
        this.stateFile = stateFile;
        this.emailVerification = emailVerification;
        this.tokenTtlSeconds = tokenTtlSeconds;
        Files.createDirectories(stateFile.getParent());
        state = Files.exists(stateFile) ? GSON.fromJson(Files.readString(stateFile), State.class) : new State();
        Path data = dataDir();
        products = JsonParser.parseString(Files.readString(data.resolve("products.json"))).getAsJsonArray();
        capabilities = Files.readAllLines(data.resolve("capabilities.txt"));
        capabilities.removeIf(String::isBlank);
        for (State.Location l : state.locations) {
            firmwareNotices(l);
        }
        defineRoutes();
    }

    /** stubs/server/data: the data files that ship with the stand-in (override with -Dstandin.data=DIR). */
    static Path dataDir() {
        String dir = System.getProperty("standin.data");
        if (dir != null) {
            return Paths.get(dir);
        }
        Path p = Paths.get("").toAbsolutePath();
        for (; p != null; p = p.getParent()) {
            if (Files.exists(p.resolve("stubs/server/data/products.json"))) {
                return p.resolve("stubs/server/data");
            }
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstandin.data");
    }

    void start(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        this.port = server.getAddress().getPort();
        System.out.println("stand-in listening on https://localhost:" + server.getAddress().getPort()
                + " (trustStore " + stateFile.getParent().resolve("truststore.p12") + ", password " + STORE_PASSWORD + ")");
        System.out.flush();
    }

    // ---- HTTPS: a self-signed certificate for localhost, made with the JDK's keytool ----

    SSLContext sslContext() throws Exception {
        Path dir = stateFile.getParent();
        Path keyStore = dir.resolve("server.p12"), cert = dir.resolve("server.crt"), trustStore = dir.resolve("truststore.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "server", "-file", cert.toString(),
                    "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    // ---- routing ----

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    record Route(String method, Pattern path, boolean auth, Handler handler) {
    }

    static class Call {
        HttpExchange exchange;
        Matcher match;
        Map<String, String> query = new HashMap<>();
        JsonElement body;
        State.Session session;
        State.Account account;
        Map<String, String> replyHeaders = new HashMap<>();
        byte[] rawReply;

        long pathLong(int group) {
            return Long.parseLong(match.group(group));
        }

        JsonObject json() {
            if (body == null || !body.isJsonObject()) {
                throw new HttpError(400, "body", "must be a JSON object");
            }
            return body.getAsJsonObject();
        }

        String string(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    static class HttpError extends RuntimeException {
        final int status;
        final String field;

        HttpError(int status, String field, String message) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), auth, handler));
    }

    void defineRoutes() {
        route("POST", "/users", false, this::createUser);
        route("POST", "/sessions", false, this::createSession);
        route("PUT", "/sessions", false, this::refreshSession);
        route("DELETE", "/sessions", true, this::deleteSession);
        route("GET", "/user", true, this::fetchUser);
        route("PUT", "/user", true, this::changeEmail);
        route("POST", "/user/resend", true, this::resendEmail);
        route("POST", "/phone", true, this::createPhone);
        route("POST", "/phone/confirmation", true, this::confirmPhone);
        route("GET", "/products", true, this::products);
        route("POST", "/locations/(\\d+)/products_cache", true, this::refreshProductsCache);
        route("GET", "/firmwares/(\\d+)/download", true, this::firmwareImage);
        route("GET", "/firmwares/(\\d+)/image\\.bin", false, this::firmwareFile);
        route("GET", "/locations/(\\d+)/changes", true, this::getChanges);
        route("POST", "/locations/(\\d+)/changes", true, this::pushChanges);
        route("POST", "/changes/regenerate", true, this::regenerate);
        route("GET", "/bridges/([0-9a-f]{12})/changes", false, this::bridgeChanges);
        route("GET", "/locations/(\\d+)/avids", true, this::getRanges);
        route("POST", "/locations/(\\d+)/avids", true, this::requestRanges);
        route("PUT", "/locations/(\\d+)/(devices|groups|scenes)/(\\d+)/upload", true, this::uploadImage);
        route("GET", "/images/([\\w.-]+)", false, this::image);
        route("POST", "/push_notifications/token", true, this::pushToken);
        route("POST", "/push_notifications/test", true, this::pushTest);
        route("GET", "/rating_info", true, this::getRating);
        route("POST", "/rating_info", true, this::setRating);
        route("POST", "/track", true, this::track);
        route("GET", "/track", true, this::lastTrackEvent);
        route("POST", "/logs", true, this::logs);
        route("POST", "/_admin/confirm_email", false, this::adminConfirmEmail);
        route("GET", "/_admin/phone_token", false, this::adminPhoneToken);
        route("POST", "/_admin/role", false, this::adminRole);
        route("POST", "/_admin/rating", false, this::adminRating);
        route("POST", "/_admin/firmware", false, this::adminFirmware);
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        Call call = new Call();
        call.exchange = exchange;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        call.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!text.isBlank() && (type == null || type.contains("json"))) {
                try {
                    call.body = JsonParser.parseString(text);
                } catch (RuntimeException e) {
                    throw new HttpError(400, "body", "is not valid JSON");
                }
            }
            Object result;
            synchronized (state) {
                result = dispatch(call, method, path);
                save();
            }
            System.out.println(method + " " + path + " -> " + (result == null && call.rawReply == null ? 204 : 200));
            if (call.rawReply != null) {
                reply = call.rawReply;
            } else if (result == null) {
                status = 204;
                reply = null;
            } else {
                reply = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (HttpError e) {
            status = e.status;
            reply = GSON.toJson(Map.of("error", Map.of(e.field, List.of(e.getMessage())))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status + " " + e.field + ": " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = GSON.toJson(Map.of("error", Map.of("server", List.of(String.valueOf(e))))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            e.printStackTrace();
        }
        call.replyHeaders.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    Object dispatch(Call call, String method, String path) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!r.method.equals(method)) {
                continue;
            }
            call.match = m;
            if (r.auth) {
                authenticate(call);
            }
            return r.handler.handle(call);
        }
        throw pathKnown ? new HttpError(405, "method", method + " not allowed") : new HttpError(404, "path", path + " not found");
    }

    void save() throws IOException {
        Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(state));
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- accounts and sessions ----

    /** "Authorization: Token AUTH" names the session; a missing, unknown or expired token is a 401. */
    void authenticate(Call call) {
        String token = authorization(call, "Token ");
        State.Session session = null;
        for (State.Session s : state.sessions) {
            if (s.authToken.equals(token)) {
                session = s;
            }
        }
        if (session == null) {
            throw new HttpError(401, "token", "is invalid");
        }
        if (session.expiresAt < System.currentTimeMillis()) {
            throw new HttpError(401, "token", "has expired");
        }
        call.session = session;
        call.account = state.account(session.accountId);
    }

    static String authorization(Call call, String scheme) {
        List<String> values = call.exchange.getRequestHeaders().get("Authorization");
        if (values != null) {
            for (String v : values) {
                if (v.startsWith(scheme)) {
                    return v.substring(scheme.length()).trim();
                }
            }
        }
        return "";
    }

    String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static String hash(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 20000, 256);
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    State.Session newSession(State.Account account) {
        State.Session s = new State.Session();
        s.accountId = account.id;
        s.uuid = token().substring(0, 32);
        s.authToken = token();
        s.refreshToken = token();
        s.expiresAt = System.currentTimeMillis() + tokenTtlSeconds * 1000;
        state.sessions.add(s);
        return s;
    }

    Map<String, Object> credentials(State.Session s) {
        State.Account a = state.account(s.accountId);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("auth_token", s.authToken);
        c.put("refresh_token", s.refreshToken);
        c.put("expiration_date", date(s.expiresAt));
        c.put("email_verification", a.emailVerification);
        c.put("email_verified", a.emailVerified);
        c.put("phone_verification", "NO");
        c.put("phone_verified", a.phoneVerified);
        c.put("role", a.role == null ? "USER" : a.role);
        c.put("capabilities", capabilities(a));
        return c;
    }

    /** The test role has every capability; a plain user all but the staff's DEVELOPER and DIAGNOSE. */
    List<String> capabilities(State.Account a) {
        return "test".equals(a.role) ? capabilities : capabilities.stream().filter(c -> !c.equals("DEVELOPER") && !c.equals("DIAGNOSE")).toList();
    }

    Map<String, Object> activeLocation(State.Session s) {
        State.Location l = state.location(state.account(s.accountId).pid);
        Map<String, Object> al = new LinkedHashMap<>();
        al.put("pid", l.pid);
        al.put("last_active_at", date(l.changes.isEmpty() ? 0 : l.changes.get(l.changes.size() - 1).updatedAt));
        al.put("capabilities", capabilities(state.account(s.accountId)));
        al.put("flags", List.of());
        al.put("range_avids", range(l, s.uuid));
        return al;
    }

    Map<String, Object> sessionReply(State.Session s) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("credentials", credentials(s));
        r.put("updated_at", lastStamp(state.location(state.account(s.accountId).pid)));
        r.put("active_location", activeLocation(s));
        return r;
    }

    Object createUser(Call call) throws Exception {
        String email = call.string("email"), password = call.string("password");
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new HttpError(422, "email", "is invalid");
        }
        if (state.accountByEmail(email) != null) {
            throw new HttpError(422, "email", "has already been taken");
        }
        if (password == null || password.length() < 6) {
            throw new HttpError(422, "password", "is too short (minimum is 6 characters)");
        }
        State.Account a = new State.Account();
        a.id = state.nextId();
        a.email = email;
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        a.salt = Base64.getEncoder().encodeToString(salt);
        a.passwordHash = hash(password, a.salt);
        a.firstName = call.string("first_name");
        a.lastName = call.string("last_name");
        JsonElement marketing = call.json().get("marketing_emails");
        a.marketingEmails = marketing != null && !marketing.isJsonNull() && marketing.getAsBoolean();
        a.emailVerification = emailVerification;
        a.ratingInfo = JsonParser.parseString("{\"rate_status\":\"NONE\",\"connection_average_time\":0,\"days_of_use\":0}").getAsJsonObject();
        state.accounts.add(a);
        State.Location l = newLocation(a);
        sendConfirmationMail(a);
        State.Session s = newSession(a);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("active_location", activeLocation(s));
        r.put("credentials", credentials(s));
        r.put("user", Map.of("id", a.id));
        r.put("locations", List.of(Map.of("action", "create", "location", l.changes.get(0).data)));
        return r;
    }

    Object createSession(Call call) throws Exception {
        String email = call.string("email"), password = call.string("password");
        State.Account a = email == null ? null : state.accountByEmail(email);
        if (a == null || password == null || !a.passwordHash.equals(hash(password, a.salt))) {
            throw new HttpError(401, "email", "Invalid email or password");
        }
        return sessionReply(newSession(a));
    }

    /** PUT /sessions with "Authorization: RefreshToken REFRESH": new tokens for the same session. */
    Object refreshSession(Call call) {
        String refresh = authorization(call, "RefreshToken ");
        for (State.Session s : state.sessions) {
            if (s.refreshToken.equals(refresh)) {
                s.authToken = token();
                s.refreshToken = token();
                s.expiresAt = System.currentTimeMillis() + tokenTtlSeconds * 1000;
                return sessionReply(s);
            }
        }
        throw new HttpError(401, "refresh_token", "is invalid");
    }

    Object deleteSession(Call call) {
        state.sessions.remove(call.session);
        return null;
    }

    Object fetchUser(Call call) {
        State.Account a = call.account;
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("first_name", a.firstName);
        user.put("last_name", a.lastName);
        user.put("marketing_emails", a.marketingEmails);
        user.put("credentials", credentials(call.session));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("credentials", credentials(call.session));
        r.put("user", user);
        return r;
    }

    Object changeEmail(Call call) throws Exception {
        String email = call.string("email"), password = call.string("password");
        State.Account a = call.account;
        if (password == null || !a.passwordHash.equals(hash(password, a.salt))) {
            throw new HttpError(422, "password", "is invalid");
        }
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new HttpError(422, "email", "is invalid");
        }
        State.Account other = state.accountByEmail(email);
        if (other != null && other != a) {
            throw new HttpError(422, "email", "has already been taken");
        }
        a.email = email;
        a.emailVerified = false;
        sendConfirmationMail(a);
        return null;
    }

    Object resendEmail(Call call) {
        if (call.account.emailVerified) {
            throw new HttpError(422, "email", "is already confirmed");
        }
        sendConfirmationMail(call.account);
        return null;
    }

    /** Stands in for the confirmation mail: prints the call that confirms the address. */
    void sendConfirmationMail(State.Account a) {
        a.confirmationMailsSent++;
        System.out.println("confirmation mail #" + a.confirmationMailsSent + " for " + a.email + ": confirm with "
                + "curl -k -X POST 'https://localhost:" + port + "/_admin/confirm_email?email=" + a.email + "'");
    }

    Object adminConfirmEmail(Call call) {
        State.Account a = state.accountByEmail(String.valueOf(call.query.get("email")));
        if (a == null) {
            throw new HttpError(404, "email", "not found");
        }
        a.emailVerified = true;
        return Map.of("email", a.email, "email_verified", true);
    }

    /** Gives an account a role (test, or USER again); the app reads it with its next credentials. */
    Object adminRole(Call call) {
        State.Account a = state.accountByEmail(String.valueOf(call.query.get("email")));
        if (a == null) {
            throw new HttpError(404, "email", "not found");
        }
        String role = call.query.get("role");
        if (!"test".equals(role) && !"USER".equals(role)) {
            throw new HttpError(422, "role", "must be test or USER");
        }
        a.role = role;
        return Map.of("email", a.email, "role", role);
    }

    /** Sets an account's rating status (e.g. under_review); the app reads it at its next sign-in. */
    Object adminRating(Call call) {
        State.Account a = state.accountByEmail(String.valueOf(call.query.get("email")));
        if (a == null) {
            throw new HttpError(404, "email", "not found");
        }
        String status = String.valueOf(call.query.get("status")).toUpperCase(Locale.ROOT);
        if (!List.of("NONE", "UNDER_REVIEW", "RATED", "ASKED_SUPPORT", "FILTER").contains(status)) {
            throw new HttpError(422, "status", "must be none, under_review, rated, asked_support or filter");
        }
        a.ratingInfo.addProperty("rate_status", status);
        return Map.of("email", a.email, "rating_info", a.ratingInfo);
    }

    Object createPhone(Call call) {
        String code = call.string("country_code"), number = call.string("phone_number");
        if (number == null || !number.replaceAll("[\\s-]", "").matches("\\d{4,15}")) {
            throw new HttpError(422, "phone_number", "is invalid");
        }
        boolean codeValid = code != null && code.matches("\\+?\\d{1,3}");
        if (codeValid) {
            State.Account a = call.account;
            a.countryCode = code;
            a.phoneNumber = number;
            a.phoneVerified = false;
            a.phoneToken = String.format("%06d", random.nextInt(1000000));
            System.out.println("phone token for " + a.email + " (" + code + " " + number + "): " + a.phoneToken);
        }
        return Map.of("country_code_valid", codeValid);
    }

    Object confirmPhone(Call call) {
        State.Account a = call.account;
        if (a.phoneToken == null || !a.phoneToken.equals(call.string("token"))) {
            throw new HttpError(422, "token", "is invalid");
        }
        a.phoneVerified = true;
        a.phoneToken = null;
        return null;
    }

    Object adminPhoneToken(Call call) {
        State.Account a = state.accountByEmail(String.valueOf(call.query.get("email")));
        if (a == null || a.phoneToken == null) {
            throw new HttpError(404, "token", "not found");
        }
        return Map.of("token", a.phoneToken);
    }

    // ---- products and firmware ----

    /** The products, with the account's verification state: a GET issues no tokens. */
    Object products(Call call) {
        State.Location l = state.location(call.account.pid);
        call.replyHeaders.put("x-product-cached-at", date(l.productsCachedAt));
        Map<String, Object> r = new LinkedHashMap<>();
        Map<String, Object> credentials = credentials(call.session);
        credentials.keySet().removeAll(List.of("auth_token", "refresh_token", "expiration_date"));
        r.put("credentials", credentials);
        r.put("products", products);
        return r;
    }

    Object refreshProductsCache(Call call) {
        ownLocation(call, call.pathLong(1)).productsCachedAt = System.currentTimeMillis();
        return null;
    }

    JsonObject firmware(int id) {
        for (JsonElement p : products) {
            for (JsonElement f : p.getAsJsonObject().getAsJsonArray("firmwares")) {
                if (f.getAsJsonObject().get("id").getAsInt() == id) {
                    return f.getAsJsonObject();
                }
            }
        }
        throw new HttpError(404, "firmware", "not found");
    }

    /** The image file of a firmware: data/firmwares/ID.* (one file per firmware id). */
    static Path firmwareFile(int id) throws IOException {
        try (var files = Files.list(dataDir().resolve("firmwares"))) {
            return files.filter(f -> f.getFileName().toString().startsWith(id + ".")).findFirst()
                .orElseThrow(() -> new HttpError(404, "firmware", "no image"));
        }
    }

    Object firmwareImage(Call call) throws Exception {
        int id = (int) call.pathLong(1);
        firmware(id);
        byte[] image = Files.readAllBytes(firmwareFile(id));
        String host = call.exchange.getRequestHeaders().getFirst("Host");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("url", "https://" + host + "/firmwares/" + id + "/image.bin");
        r.put("md5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(image)));
        return r;
    }

    /** The image's bytes; a firmware marked damaged arrives with its last byte changed, as a transfer fault would leave it. */
    Object firmwareFile(Call call) throws Exception {
        int id = (int) call.pathLong(1);
        byte[] image = Files.readAllBytes(firmwareFile(id));
        if (damagedFirmwares.contains(id)) {
            image[image.length - 1] ^= 0x5A;
        }
        call.rawReply = image;
        call.replyHeaders.put("Content-Type", "application/octet-stream");
        return null;
    }

    /** Marks a firmware's downloads damaged (or sound again). */
    Object adminFirmware(Call call) throws Exception {
        int id = Integer.parseInt(String.valueOf(call.query.get("id")));
        firmwareFile(id);
        if (Boolean.parseBoolean(call.query.get("damaged"))) {
            damagedFirmwares.add(id);
        } else {
            damagedFirmwares.remove(id);
        }
        return Map.of("id", id, "damaged", damagedFirmwares.contains(id));
    }

    // ---- locations, their changes and id ranges ----

    State.Location newLocation(State.Account owner) {
        State.Location l = new State.Location();
        l.pid = state.nextId();
        l.avid = l.pid;
        l.ownerId = owner.id;
        l.productsCachedAt = System.currentTimeMillis();
        owner.pid = l.pid;
        byte[] pass = new byte[8];
        random.nextBytes(pass);
        JsonObject data = new JsonObject();
        data.addProperty("avid", l.avid);
        data.addProperty("temp_avid", 0);
        data.addProperty("name", owner.firstName == null || owner.firstName.isBlank() ? "Home" : owner.firstName + "'s Home");
        data.addProperty("passphrase", HexFormat.of().formatHex(pass));
        data.addProperty("dst", 0);
        data.add("latitude", null);
        data.add("longitude", null);
        data.addProperty("timezone", timeZone.getRules().getOffset(Instant.now()).getTotalSeconds());
        data.addProperty("timezone_id", timeZone.getId());
        data.addProperty("timezone_name", TimeZone.getTimeZone(timeZone).getDisplayName(Locale.ENGLISH));
        data.addProperty("merged_up", 0);
        data.add("ttl_value", null);
        data.add("schedules_v2_migrated_with", null);
        data.addProperty("regenerated_at", 0);
        State.Change c = new State.Change();
        c.updatedAt = state.nextStamp();
        c.action = "create";
        c.type = "location";
        c.data = data;
        c.channel = "remote";
        c.source = "server";
        l.changes.add(c);
        state.locations.add(l);
        return l;
    }

    State.Location ownLocation(Call call, long pid) {
        State.Location l = state.location(pid);
        if (l == null || l.ownerId != call.account.id) {
            throw new HttpError(404, "location", "not found");
        }
        return l;
    }

    static long lastStamp(State.Location l) {
        return l.changes.isEmpty() ? 0 : l.changes.get(l.changes.size() - 1).updatedAt;
    }

    static Map<String, Object> changeJson(State.Location l, State.Change c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("action", c.action);
        m.put("type_of_object", c.type);
        m.put("data", c.data);
        m.put("channel", c.channel);
        m.put("source", c.source);
        m.put("location_id", l.pid);
        m.put("location_avid", String.valueOf(l.avid));
        return m;
    }

    static Map<String, Object> changesReply(State.Location l, List<State.Change> changes, String page, int more) {
        List<Object> list = new ArrayList<>();
        for (State.Change c : changes) {
            list.add(changeJson(l, c));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("delay", 0);
        r.put("more", more);
        r.put("changes", list);
        r.put("updated_at", lastStamp(l));
        r.put("page", page);
        return r;
    }

    /**
     * Changes after updated_at, PAGE_SIZE a page. The reply's page is the page it holds ("0" first);
     * its more is the next page's number, or 0 on the last page. The app sends both back.
     */
    Object getChanges(Call call) {
        State.Location l = ownLocation(call, call.pathLong(1));
        long since = Long.parseLong(call.query.getOrDefault("updated_at", "0"));
        int more = Integer.parseInt(call.query.getOrDefault("more", "0"));
        int page = more > 0 ? more : Integer.parseInt(call.query.getOrDefault("page", "0"));
        List<State.Change> after = new ArrayList<>();
        for (State.Change c : l.changes) {
            if (c.updatedAt > since) {
                after.add(c);
            }
        }
        int from = Math.min(page * PAGE_SIZE, after.size()), to = Math.min(from + PAGE_SIZE, after.size());
        return changesReply(l, after.subList(from, to), String.valueOf(page), to < after.size() ? page + 1 : 0);
    }

    /** Stores the pushed changes and answers with the changes made elsewhere since the pusher's updated_at. */
    Object pushChanges(Call call) {
        State.Location l = ownLocation(call, call.pathLong(1));
        JsonObject body = call.json();
        long since = body.has("updated_at") && !body.get("updated_at").isJsonNull() ? body.get("updated_at").getAsLong() : 0;
        JsonArray pushed = body.has("changes") && body.get("changes").isJsonArray() ? body.getAsJsonArray("changes") : new JsonArray();
        List<State.Change> others = new ArrayList<>();
        for (State.Change c : l.changes) {
            if (c.updatedAt > since) {
                others.add(c);
            }
        }
        List<State.Change> incoming = new ArrayList<>();
        for (JsonElement e : pushed) {
            JsonObject o = e.getAsJsonObject();
            State.Change c = new State.Change();
            c.action = o.has("action") && !o.get("action").isJsonNull() ? o.get("action").getAsString() : null;
            c.type = o.has("type_of_object") && !o.get("type_of_object").isJsonNull() ? o.get("type_of_object").getAsString() : null;
            if (!List.of("create", "update", "delete").contains(c.action) || c.type == null) {
                throw new HttpError(400, "changes", "each change needs an action (create, update, delete) and a type_of_object");
            }
            c.data = o.has("data") && o.get("data").isJsonObject() ? o.getAsJsonObject("data") : new JsonObject();
            c.channel = o.has("channel") && !o.get("channel").isJsonNull() ? o.get("channel").getAsString() : "remote";
            c.source = "app:" + call.session.uuid;
            incoming.add(c);
        }
        for (State.Change c : incoming) {
            c.updatedAt = state.nextStamp();
            l.changes.add(c);
        }
        others.addAll(firmwareNotices(l));
        return changesReply(l, others, "0", 0);
    }

    /**
     * The server's firmware notifications (code 5, FIRMWARE_UPDATE; the app opens the update from it
     * and sends it back resolved): one for each claimed device, controller or bridge whose known
     * version of a microcontroller ("0.0.0": none read yet) is older than its product's firmware,
     * unless one is open for it. Added to the location's changes and returned.
     */
    List<State.Change> firmwareNotices(State.Location l) {
        Map<String, State.Change> current = State.fold(l.changes);
        Set<Long> open = new HashSet<>();
        for (State.Change n : current.values()) {
            if ("notification".equals(n.type) && n.data.has("code") && n.data.get("code").getAsInt() == 5
                    && !"resolved".equals(n.data.has("status") ? n.data.get("status").getAsString() : null) && n.data.has("target")) {
                open.add(n.data.getAsJsonObject("target").get("avid").getAsLong());
            }
        }
        List<State.Change> made = new ArrayList<>();
        for (State.Change item : current.values()) {
            if (!List.of("device", "controller", "rab").contains(item.type) || !item.data.has("versions")
                    || !item.data.has("product_code") || open.contains(item.data.get("avid").getAsLong())) {
                continue;
            }
            JsonArray versions = item.data.getAsJsonArray("versions");
            boolean older = false;
            for (JsonElement p : products) {
                JsonObject product = p.getAsJsonObject();
                if (product.get("vendor_code").equals(item.data.get("vendor_code")) && product.get("product_code").equals(item.data.get("product_code"))) {
                    for (JsonElement f : product.getAsJsonArray("firmwares")) {
                        int micro = f.getAsJsonObject().get("micro_controller_identifier").getAsInt();
                        older |= micro < versions.size() && newer(f.getAsJsonObject().get("version").getAsString(), versions.get(micro).getAsString());
                    }
                }
            }
            if (older) {
                State.Change c = new State.Change();
                c.action = "create";
                c.type = "notification";
                c.data = new JsonObject();
                c.updatedAt = state.nextStamp();
                c.data.addProperty("avid", c.updatedAt);
                c.data.addProperty("code", 5);
                c.data.addProperty("level", "warning");
                c.data.addProperty("status", "created");
                JsonObject action = new JsonObject(), target = new JsonObject();
                action.addProperty("type", "open_ota");
                c.data.add("action", action);
                target.add("avid", item.data.get("avid"));
                target.addProperty("type", item.type);
                c.data.add("target", target);
                c.data.add("targets", new JsonArray());
                c.channel = "remote";
                c.source = "server";
                l.changes.add(c);
                made.add(c);
            }
        }
        return made;
    }

    /** Whether a firmware version (major.minor.patch) is newer than a known one; "0.0.0" is not known. */
    static boolean newer(String candidate, String known) {
        String[] a = candidate.split("\\."), b = known.split("\\.");
        if (a.length != 3 || b.length != 3 || known.equals("0.0.0")) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (Integer.parseInt(a[i]) != Integer.parseInt(b[i])) {
                return Integer.parseInt(a[i]) > Integer.parseInt(b[i]);
            }
        }
        return false;
    }

    /**
     * A Wi-Fi bridge's poll: the changes of the location that holds a bridge (rab) with this
     * address, after updated_at (none without it: a bridge's first poll learns where the changes
     * stand). A bridge that polls is on line: its remote_status turns online.
     */
    Object bridgeChanges(Call call) {
        String address = call.match.group(1);
        for (State.Location l : state.locations) {
            for (State.Change rab : State.fold(l.changes).values()) {
                if (!"rab".equals(rab.type) || !rab.data.has("mac_address")
                        || !address.equalsIgnoreCase(rab.data.get("mac_address").getAsString())) {
                    continue;
                }
                if (!rab.data.has("remote_status") || !"online".equals(rab.data.get("remote_status").getAsString())) {
                    State.Change c = new State.Change();
                    c.action = "update";
                    c.type = "rab";
                    c.data = new JsonObject();
                    c.data.add("avid", rab.data.get("avid"));
                    c.data.addProperty("remote_status", "online");
                    c.channel = "remote";
                    c.source = "bridge:" + address;
                    c.updatedAt = state.nextStamp();
                    l.changes.add(c);
                }
                List<State.Change> after = new ArrayList<>();
                String since = call.query.get("updated_at");
                for (State.Change c : l.changes) {
                    if (since != null && c.updatedAt > Long.parseLong(since)) {
                        after.add(c);
                    }
                }
                return changesReply(l, after, "0", 0);
            }
        }
        throw new HttpError(404, "bridge", "in no location");
    }

    /** Replaces the location's log by one create per live object, all stamped now. */
    Object regenerate(Call call) {
        State.Location l = state.location(call.account.pid);
        long stamp = state.nextStamp();
        List<State.Change> current = new ArrayList<>(State.fold(l.changes).values());
        for (State.Change c : current) {
            c.updatedAt = stamp;
            if ("location".equals(c.type)) {
                c.data.addProperty("regenerated_at", stamp);
            }
        }
        l.changes = current;
        return changesReply(l, current, "0", 0);
    }

    Map<String, Object> range(State.Location l, String uuid) {
        State.Range range = null;
        for (State.Range r : l.ranges) {
            if (r.uuid.equals(uuid)) {
                range = r;
            }
        }
        if (range == null) {
            range = new State.Range();
            range.uuid = uuid;
            range.device = allocate(l, "device");
            range.group = allocate(l, "group");
            l.ranges.add(range);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", range.uuid);
        m.put("device", range.device);
        m.put("group", range.group);
        return m;
    }

    /** The next free block of mesh ids of a type; [-1, -1] once the type's id space is used up. */
    static int[] allocate(State.Location l, String type) {
        boolean device = "device".equals(type);
        int next = device ? l.nextDeviceAvid : l.nextGroupAvid, max = device ? DEVICE_MAX : GROUP_MAX;
        if (next > max) {
            return new int[]{-1, -1};
        }
        int end = Math.min(next + (device ? DEVICE_BLOCK : GROUP_BLOCK) - 1, max);
        if (device) {
            l.nextDeviceAvid = end + 1;
        } else {
            l.nextGroupAvid = end + 1;
        }
        return new int[]{next, end};
    }

    Object getRanges(Call call) {
        return Map.of("avids", List.of(range(ownLocation(call, call.pathLong(1)), call.session.uuid)));
    }

    Object requestRanges(Call call) {
        State.Location l = ownLocation(call, call.pathLong(1));
        String type = call.string("type");
        if (!"device".equals(type) && !"group".equals(type)) {
            throw new HttpError(422, "type", "must be device or group");
        }
        range(l, call.session.uuid);
        for (State.Range r : l.ranges) {
            if (r.uuid.equals(call.session.uuid)) {
                if ("device".equals(type)) {
                    r.device = allocate(l, type);
                } else {
                    r.group = allocate(l, type);
                }
            }
        }
        return Map.of("avids", List.of(range(l, call.session.uuid)));
    }

    /** Saves the picture beside the state file and records an update of the item's thumbnail. */
    Object uploadImage(Call call) throws IOException {
        State.Location l = null;
        for (State.Location x : state.locations) {
            if (x.avid == call.pathLong(1) && x.ownerId == call.account.id) {
                l = x;
            }
        }
        if (l == null) {
            throw new HttpError(404, "location", "not found");
        }
        String type = Map.of("devices", "device", "groups", "group", "scenes", "scene").get(call.match.group(2));
        long avid = call.pathLong(3);
        State.Change item = null;
        for (State.Change c : State.fold(l.changes).values()) {
            if ((type.equals(c.type) || ("device".equals(type) && List.of("controller", "rab").contains(c.type)))
                    && c.data.has("avid") && c.data.get("avid").getAsLong() == avid) {
                item = c;
            }
        }
        if (item == null) {
            throw new HttpError(404, call.match.group(2), "not found");
        }
        String image = call.string("image");
        if (image == null) {
            throw new HttpError(422, "image", "is missing");
        }
        String name = l.avid + "-" + type + "-" + avid + ".jpg";
        Path dir = stateFile.getParent().resolve("images");
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), Base64.getMimeDecoder().decode(image));
        State.Change c = new State.Change();
        c.action = "update";
        c.type = item.type;
        c.data = item.data.deepCopy();
        c.data.addProperty("thumbnail", "https://" + call.exchange.getRequestHeaders().getFirst("Host") + "/images/" + name);
        c.channel = "remote";
        c.source = "app:" + call.session.uuid;
        c.updatedAt = state.nextStamp();
        l.changes.add(c);
        return changesReply(l, List.of(c), "0", 0);
    }

    Object image(Call call) throws IOException {
        Path file = stateFile.getParent().resolve("images").resolve(call.match.group(1));
        if (!Files.exists(file)) {
            throw new HttpError(404, "image", "not found");
        }
        call.rawReply = Files.readAllBytes(file);
        call.replyHeaders.put("Content-Type", "image/jpeg");
        return null;
    }

    // ---- push tokens, rating, radar ----

    Object pushToken(Call call) {
        String token = call.string("token");
        if (token == null || token.isBlank()) {
            throw new HttpError(422, "token", "can't be blank");
        }
        if (!call.account.pushTokens.contains(token)) {
            call.account.pushTokens.add(token);
        }
        return null;
    }

    /**
     * Sends a test message to each of the account's tokens. The stand-in can't reach a phone: it
     * records the message and prints the start action that hands it to the app, as Firebase would.
     */
    Object pushTest(Call call) {
        if (call.account.pushTokens.isEmpty()) {
            throw new HttpError(422, "token", "no push token registered");
        }
        for (String t : call.account.pushTokens) {
            JsonObject message = new JsonObject();
            message.addProperty("token", t);
            message.addProperty("gcm.notification.title", "Test notification");
            message.addProperty("gcm.notification.body", "Push notifications reach " + call.account.email);
            message.addProperty("sent_at", date(System.currentTimeMillis()));
            call.account.pushesSent.add(message);
            System.out.println("test push for " + call.account.email + " to token " + t + "; hand it in with the start action: push"
                    + " gcm.notification.title=" + message.get("gcm.notification.title").getAsString()
                    + " gcm.notification.body=" + message.get("gcm.notification.body").getAsString());
        }
        return null;
    }

    Object getRating(Call call) {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("min_success_connections", 10);
        config.put("max_avg_time", 3000);
        config.put("min_days_app_use", 10);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("rating_info", call.account.ratingInfo);
        r.put("rating_config", config);
        return r;
    }

    Object setRating(Call call) {
        JsonObject info = call.json();
        for (String key : List.of("rate_status", "connection_average_time", "days_of_use")) {
            if (!info.has(key) || info.get(key).isJsonNull()) {
                throw new HttpError(422, key, "can't be blank");
            }
        }
        call.account.ratingInfo = info;
        return null;
    }

    Object track(Call call) {
        if (call.body == null || !call.body.isJsonArray()) {
            throw new HttpError(400, "body", "must be a JSON array of events");
        }
        for (JsonElement e : call.body.getAsJsonArray()) {
            JsonObject event = new JsonObject();
            event.addProperty("timestamp", date(System.currentTimeMillis()));
            event.addProperty("level", "info");
            event.addProperty("uuid", call.query.get("uuid"));
            event.add("event", e.getAsJsonObject().get("event"));
            event.addProperty("message", new Gson().toJson(e.getAsJsonObject().get("data")));
            state.trackEvents.add(event);
        }
        Map<String, Object> r = new HashMap<>();
        r.put("credentials", null);
        return r;
    }

    Object lastTrackEvent(Call call) {
        if (state.trackEvents.isEmpty()) {
            throw new HttpError(404, "track", "no events");
        }
        return state.trackEvents.get(state.trackEvents.size() - 1);
    }

    Object logs(Call call) throws IOException {
        if (call.body == null || !call.body.isJsonArray()) {
            throw new HttpError(400, "body", "must be a JSON array of logs");
        }
        StringBuilder text = new StringBuilder();
        for (JsonElement e : call.body.getAsJsonArray()) {
            JsonElement logs = e.getAsJsonObject().get("logs");
            text.append("--- ").append(date(System.currentTimeMillis())).append(" ").append(call.query.get("uuid")).append('\n')
                    .append(logs == null || logs.isJsonNull() ? "" : logs.getAsString()).append('\n');
        }
        Files.writeString(stateFile.getParent().resolve("app-logs.txt"), text,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        return null;
    }
}
