package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.domain.Device;
import com.alvafen.start.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.util.HashSet;

/**
 * B1: the changes service, started as Android would, pushes a local edit to the location and, on
 * its 15 s sync, pulls changes that another client made: the location's name, a schedule's level.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncTest {

    @BeforeClass
    public static void server() throws Exception {
        // Ann is registered directly on the server before any test, so the app only has to log in.
        StandIn.start("--email-verification=no");
        StandIn.register("ann@example.com", "secret12");
    }

    @Test
    public void pushesLocalEditAndPullsRemoteChange() throws Exception {
        Host host = StandIn.host();
        host.boot();
        LoginTest.logInToDashboard(host, "ann@example.com", "secret12");
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);
        // another screen comes and goes before the first upload of the radar events
        host.waitFor(4);
        // This is the add screen that opens and closes during the first radar upload. The
        // duplicate-event check at the end covers this case.
        host.command("tap menu_add");
        host.command("back");

        // another client of the same account
        StandIn.call("POST", "/sessions", "{\"email\":\"ann@example.com\",\"password\":\"secret12\"}");
        // The second client's own session, from POST /sessions. Its token authorises the direct
        // calls, and its active location's pid builds the changes path.
        JsonObject login = JsonParser.parseString(StandIn.body).getAsJsonObject();
        String token = login.getAsJsonObject("credentials").get("auth_token").getAsString();
        String changes = "/locations/" + login.getAsJsonObject("active_location").get("pid").getAsLong() + "/changes";

        // The local edit to be pushed. The wait of 20000 lets the service upload it before the
        // server is asked for its changes.
        AviOnApplication.getInstance().getChangesService().updateTTL(40);
        host.settle(20000);
        assertEquals(200, StandIn.call("GET", changes + "?updated_at=0&page=0&more=0", null, token));
        // Spaces are removed so the match does not depend on how the server formats its JSON.
        assertTrue(StandIn.body, StandIn.body.replace(" ", "").contains("\"ttl_value\":40"));

        // The first entry of the server's change list is taken as the location. It is turned into
        // an update that renames it to Kitchen.
        JsonObject location = JsonParser.parseString(StandIn.body).getAsJsonObject().getAsJsonArray("changes").get(0).getAsJsonObject();
        location.addProperty("action", "update");
        location.getAsJsonObject("data").addProperty("name", "Kitchen");
        JsonArray push = new JsonArray();
        push.add(location);
        JsonObject body = new JsonObject();
        // With updated_at 0 and one change, the body is the payload the second client posts.
        body.addProperty("updated_at", 0);
        body.add("changes", push);
        assertEquals(200, StandIn.call("POST", changes, body.toString(), token));

        // 16 is longer than the 15 s sync, so one pull has run before the name is read.
        host.waitFor(16);
        assertEquals("Kitchen", AviOnSession_.getInstance_(host.top()).getCurrentLocation().getName());

        // a schedule that the other client creates at one level, then edits to another
        push = new JsonArray();
        // Both changes go in one push, create with dim 89 and then update with dim 179. The
        // expected 179 shows that both were applied and in that order.
        for (String action : new String[] {"create", "update"}) {
            JsonObject schedule = JsonParser.parseString("{\"type_of_object\":\"schedule\",\"data\":{\"mode\":\"on_off\",\"name\":\"Evenings\","
                    + "\"days\":[\"MON\"],\"range\":{\"start\":\"06:00\",\"end\":\"18:00\"},\"schedule_id\":1}}").getAsJsonObject();
            schedule.addProperty("action", action);
            schedule.getAsJsonObject("data").addProperty("dim", action.equals("create") ? 89 : 179);
            push.add(schedule);
        }
        // Gson's add replaces the previous changes array, while updated_at stays 0.
        body.add("changes", push);
        assertEquals(200, StandIn.call("POST", changes, body.toString(), token));
        host.waitFor(16);
        assertEquals(Long.valueOf(179), AviOnSession_.getInstance_(host.top()).getCurrentLocation().getSchedule(1).getDimValue());

        // a light that the other client adds, then renames while it reports a version for a second chip that its product lacks:
        // the whole update applies
        push = new JsonArray();
        // The light with avid 32896 is created as Hall. The update renames it to Porch and carries
        // two versions.
        for (String action : new String[] {"create", "update"}) {
            JsonObject device = JsonParser.parseString("{\"type_of_object\":\"device\",\"data\":{\"avid\":32896,\"product_code\":2,"
                    + "\"vendor_code\":1,\"mac_address\":\"C4:7F:51:00:02:09\",\"name\":\"Hall\"}}").getAsJsonObject();
            device.addProperty("action", action);
            if (action.equals("update")) {
                device.getAsJsonObject("data").addProperty("name", "Porch");
                device.getAsJsonObject("data").add("versions", JsonParser.parseString("[\"1.1.0\",\"1.0.0\"]"));
            }
            push.add(device);
        }
        body.add("changes", push);
        assertEquals(200, StandIn.call("POST", changes, body.toString(), token));
        host.waitFor(16);
        // The update's second version string must end up as the descriptor's second firmware, even
        // though the product has no such chip.
        Device porch = (Device) AviOnSession_.getInstance_(host.top()).getCurrentLocation().findItem(32896).get();
        assertEquals("Porch", porch.getName());
        assertEquals("1.0.0", porch.getHardwareDescriptor().getFirmwares()[1]);

        // each radar event reached the server once
        JsonArray events = JsonParser.parseString(Files.readString(StandIn.dir.resolve("state.json"))).getAsJsonObject().getAsJsonArray("trackEvents");
        // There must be at least one event, or the uniqueness check below would pass trivially.
        assertTrue(events.toString(), events.size() > 0);
        // The sizes match only when no two events are equal as JSON, since the HashSet collapses
        // duplicates.
        assertEquals(events.toString(), events.size(), new HashSet<>(events.asList()).size());
    }
}
