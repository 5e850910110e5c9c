package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alvafen.BuildConfig;
import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.rating.AppData;
import com.alvafen.app.rating.AppDataManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.tour.TourActivity_;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.alvafen.start.Host;
import com.alvafen.stubdevices.MeshDevices;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forgot password, crash, the notifications list, push, help, app settings, tour and rating, in
 * one run of the app (its singletons live as long as the process), by a test-role account whose
 * long press on the no-connection overlay's logo lets it in with the mesh devices out of range.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppSettingsTest {

    private static final String EMAIL = "ann@example.com", PASSWORD = "secret12";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=no");
        StandIn.register(EMAIL, PASSWORD);
        StandIn.call("POST", "/_admin/role?email=" + EMAIL + "&role=test", null);
        MeshDevices.get().setInRange(false);
    }

    /** Another client of the account: its changes path and token. */
    private static String[] otherClient() throws Exception {
        StandIn.call("POST", "/sessions", "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}");
        JsonObject login = JsonParser.parseString(StandIn.body).getAsJsonObject();
        return new String[]{"/locations/" + login.getAsJsonObject("active_location").get("pid").getAsLong() + "/changes",
                login.getAsJsonObject("credentials").get("auth_token").getAsString()};
    }

    private static int[] shownRange(Host host) {
        Matcher m = Pattern.compile("Current range: (\\d+) to (\\d+)").matcher(host.screen());
        assertTrue(host.screen(), m.find());
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    private boolean printed(String text) {
        return printed.toString().contains(text);
    }

    @Test
    public void appJobs() throws Exception {
        // a notification of the location that another client sent to the server
        String[] other = otherClient();
        assertEquals(200, StandIn.call("POST", other[0], "{\"updated_at\":0,\"changes\":[{\"action\":\"create\","
                + "\"type_of_object\":\"notification\",\"data\":{\"avid\":1700000000000,\"code\":12,\"level\":\"error\","
                + "\"status\":\"created\",\"action\":{\"type\":\"sensor_config\"},\"target\":{\"avid\":7,\"type\":\"controller\"},\"targets\":[{\"avid\":7,\"type\":\"controller\"}]}}]}", other[1]));
        Host host = new Host(new PrintStream(printed, true));
        host.boot();

        // forgot password opens the app's address in the browser
        host.command("tap forgot_link");
        assertTrue(printed.toString(), printed("action=android.intent.action.VIEW data=" + BuildConfig.FORGOT_URL_HALO));

        LoginTest.logInToDashboard(host, EMAIL, PASSWORD);
        host.command("hold logo");
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);

        // push: the install's token reached the server; a message with a notification part is shown, a data one is not
        String token = User.getInstance().getCredentials().getAuthenticationToken();
        assertEquals(204, StandIn.call("POST", "/push_notifications/test", null, token));
        host.command("push gcm.notification.title=Porch gcm.notification.body=The porch light is on");
        host.command("push motion=front");
        List<Notification> shown = shadowOf((NotificationManager) host.top().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Porch", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The porch light is on", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // help: its pages and the support link
        host.command("tap avion_header_icon_help");
        host.command("tap Support");
        assertTrue(printed.toString(), printed("action=android.intent.action.VIEW data=https://support.example/"));
        host.command("tap finishButton");

        // the notifications list, and a code's action (no mesh: the sensor configuration can't be sent)
        host.command("drawer");
        host.command("scroll list_menu");
        host.command("tap Notifications");
        String title = host.top().getString(R.string.notifications_sensor_config_error_title);
        assertTrue(host.screen(), host.screen().contains(title));
        host.command("tap " + title);
        assertTrue(host.screen(), host.screen().contains(host.top().getString(R.string.safe_mode_action_unavailable_title)));
        host.command("tap OK");

        host.command("drawer");
        host.command("scroll list_menu");
        host.command("tap Settings");
        host.command("tap About");
        assertTrue(host.screen(), host.screen().contains("Server: " + StandIn.root));
        host.command("tap OK");

        // TTL: out of range keeps the current one; in range is saved and sent to the server
        host.command("tap Ttl value");
        host.command("type customPanel 200");
        host.command("tap OK");
        assertEquals(55, AviOnSession_.getInstance_(host.top()).getTtl());
        host.command("tap Ttl value");
        host.command("type customPanel 40");
        host.command("tap OK");
        assertEquals(40, AviOnSession_.getInstance_(host.top()).getTtl());
        StandIn.call("GET", other[0] + "?updated_at=0&page=0&more=0", null, other[1]);
        assertTrue(StandIn.body, StandIn.body.replace(" ", "").contains("\"ttl_value\":40"));

        // id ranges: a new device range from the server
        host.command("tap Device ids range device");
        int[] range = shownRange(host);
        host.command("tap Get new range");
        host.command("wait 1");
        host.command("tap dismiss_failed");
        host.command("tap Device ids range device");
        assertTrue(host.screen(), shownRange(host)[0] > range[1]);
        host.command("tap Cancel");

        // toggles are saved for the next start
        host.command("tap network_status_cell");
        host.command("tap datetime_sync_cell");
        host.command("tap debugger_cell");
        host.command("wait 1");
        User kept = new UserManager().load();
        assertFalse(kept.isNetworkStatusAck());
        assertTrue(kept.getCredentials().isDatetimeSyncAutoUpdate());
        assertTrue(kept.getCredentials().isLoggingActive());

        host.command("tap Tour");
        assertTrue(host.screen(), host.top() instanceof TourActivity_);
        host.command("tap Finish");
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);

        // rating, as the test role's rate status row shows it on demand (that row shows only under the other branding)
        AppData data = AviOnApplication.getInstance().getAppDataCollector().getAppData();
        data.setCrashCounter(1);
        data.getConnectionData().add(1200L);
        AppRatingCoordinator_.getInstance_(host.top()).showRatingDialog(host.top());
        host.command("print");
        host.command("tap Not now");
        data = AppDataManager_.getInstance_(host.top()).getAppData();
        assertEquals(1, data.getCrashCounter());
        assertTrue(data.getConnectionData().isEmpty());
        AppRatingCoordinator_.getInstance_(host.top()).showRatingDialog(host.top());
        host.command("print");
        host.command("tap Yes");
        assertTrue(printed.toString(), printed("action=android.intent.action.VIEW data=market://details?id="));
        StandIn.call("GET", "/rating_info", null, token);
        assertTrue(StandIn.body, StandIn.body.contains("\"rate_status\": \"RATED\""));

        // remote logging: the log file goes to the server with the next sync
        host.waitFor(16);
        assertTrue(Files.readString(StandIn.dir.resolve("app-logs.txt")).contains("Debugger clicked, logging active: true"));

        // a crash is counted (the services stopped) and handed on to Android's handler
        RuntimeException crash = null;
        try {
            AviOnApplication.getInstance().forceCrash();
        } catch (RuntimeException e) {
            crash = e;
        }
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(2, AppDataManager_.getInstance_(host.top()).getAppData().getCrashCounter());
        RuntimeException handedOn = crash;
        assertTrue(ShadowLog.getLogsForTag("AndroidRuntime").stream().anyMatch(log -> log.throwable == handedOn));
    }
}
