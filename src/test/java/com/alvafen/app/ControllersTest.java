package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.alvafen.R;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.gateway.csr.command.parser.WifiScanResponseParser;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.start.Host;
import com.alvafen.stubdevices.MeshDevices;
import com.calterex.internal.mesh_le.MeshLeService;
import com.google.gson.JsonObject;
import com.google.common.primitives.Bytes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Issue 15 through the app with the devices stand-in: a motion sensor and the Wi-Fi bridge added,
 * the sensor's defaults written at the add, its time delay, sensitivity and association to a group
 * (made on the members screen) saved to the device (a device that doesn't answer first) and read back, a
 * scene controller's slot given to the group, the
 * bridge's Wi-Fi configured (a wrong password first), and a light dimmed through the bridge with
 * the phone out of range. One app run (the app's singletons outlive a test method).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ControllersTest {

    private static final String SENSOR = "C4:7F:51:00:05:01", BRIDGE = "C4:7F:51:00:04:01", SCENES = "C4:7F:51:00:08:01";

    private Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.startWithUser();
    }

    @Test
    public void sensorAndBridgeJobs() throws Exception {
        wifiScanStreamJoinsASplitNetwork();
        host = StandIn.dashboard();
        add(SENSOR, "Dimmable Bulb", "Motion Sensor");
        host.command("tap Dismiss");
        host.command("back");
        // the add wrote the app's defaults for a new sensor over the factory ones (motion mode Occupancy, occupancy 16)
        JsonObject added = state(SENSOR).getAsJsonObject("config");
        assertEquals(added.toString(), 0, added.getAsJsonArray("21").get(0).getAsInt());
        assertEquals(added.toString(), 16, added.getAsJsonArray("26").get(0).getAsInt());
        drawer("Groups");
        host.command("tap menu_add");
        host.command("type item_new_name Living room");
        host.command("tap edit_button");
        host.command("drag C47F-Dimmable Bulb > groupPager");
        host.command("tap menu_next");
        waitUntil(() -> state(bulb().mac()).getAsJsonArray("groups").size() == 1, 20);
        host.command("back");
        drawer("Controllers");
        add(SCENES, "Scene Controller");
        for (int i = 0; i < 3 && !host.screen().contains("menu_add"); i++) {
            host.command("back");
        }
        sensorSaveWritesTheDeviceAndReadsBack();
        sceneControllerSlotTakesTheGroup();
        add(BRIDGE, "Bridge");
        bridgeJoinsTheWifiAndShowsOnline();
        outOfRangeALightDimsThroughTheBridge();
    }

    /** The bridge's Wi-Fi scan is a data stream: a network split across two chunks is read whole. */
    private static void wifiScanStreamJoinsASplitNetwork() {
        byte[] home = Bytes.concat(new byte[] {12}, "Home Network".getBytes(StandardCharsets.UTF_8), new byte[] {1, -40, 4});
        WifiScanResponseParser scan = new WifiScanResponseParser(7, Verb.PUSH, Noun.WIFI_NETWORKS,
                Bytes.concat(new byte[3], Arrays.copyOf(home, 6)));
        scan.appendNewData(Bytes.concat(Arrays.copyOfRange(home, 6, home.length), new byte[] {3, 'C', 'a', 'f', 2, -70, 0}), 1);
        assertEquals("[Home Network, Caf]", scan.getWifiList().stream().map(Wifi::getName).collect(Collectors.toList()).toString());
    }

    private void add(String mac, String... names) throws Exception {
        host.command("tap menu_add");
        host.waitFor(2);
        for (String name : names) {
            for (int i = 0; i < 8 && !host.screen().contains("item_name TextView \"" + name + "\""); i++) {
                host.command("scroll list");
            }
            host.command("tap " + name);
        }
        host.command("tap addButton");
        waitUntil(() -> state(mac).has("associated") && state(mac).get("associated").getAsBoolean(), 30);
        host.waitFor(10);
    }

    private void bridgeJoinsTheWifiAndShowsOnline() throws Exception {
        waitUntil(() -> host.screen().contains("Start bridge configuration"), 20);
        host.waitFor(5);
        host.command("tap wizard_positive_button");
        // the scan's networks, strongest first (under the test runner the list gets no height on screen)
        ListView networks = host.top().findViewById(R.id.wifi_list);
        waitUntil(() -> networks.getAdapter() != null && networks.getAdapter().getCount() == 3, 25);
        assertEquals("Home Network", networks.getAdapter().getItem(0));
        networks.performItemClick(null, 0, 0);
        host.settle(2000);
        host.command("tap wizard_positive_button");
        host.command("type wifi_password wrong horse");
        host.command("tap wizard_positive_button");
        waitUntil(() -> host.screen().contains("Could not connect the bridge to Home Network. Check the password."), 20);
        host.command("type wifi_password correct horse");
        host.command("tap wizard_positive_button");
        waitUntil(() -> host.screen().contains("C47F-Bridge is connected to the internet."), 20);
        assertEquals("Home Network", state(BRIDGE).getAsJsonObject("wifi").get("ssid").getAsString());
        host.command("tap wizard_positive_button");
        host.command("back");
        host.command("back");
        drawer("Controllers");
        assertTrue(host.screen(), host.screen().contains("status AppCompatTextView \"Online (Wi-Fi Home Network)\""));
    }

    private void sensorSaveWritesTheDeviceAndReadsBack() throws Exception {
        drawer("Controllers");
        host.command("tap C47F-Motion Sensor");
        host.waitFor(3);
        host.command("tap associated_device_cell");
        host.command("tap toggle_groups");
        host.command("tap Living room");
        host.command("back");
        host.command("tap time_delay_1_cell");
        host.command("wheel minute 10");
        host.command("back");
        host.command("tap sensitivity_cell");
        host.command("tap sensitivity_high");
        host.command("back");
        // the sensor doesn't answer: the chain's retries end in the error, whose Retry saves
        MeshLeService.setTransport(new Unanswered(host.radio().gatt()));
        host.command("tap menu_save");
        waitUntil(() -> host.screen().contains("The sensor settings could not be saved."), 40);
        assertEquals(5, state(SENSOR).getAsJsonObject("config").getAsJsonArray("3").get(1).getAsInt());
        MeshLeService.setTransport(host.radio().gatt());
        host.command("tap retry");
        waitUntil(() -> host.screen().contains("The controller settings were saved."), 20);
        JsonObject config = state(SENSOR).getAsJsonObject("config");
        assertEquals("[0,10,0,0]", config.get("3").toString());
        assertEquals(3, config.getAsJsonArray("5").get(0).getAsInt());
        int group = state(bulb().mac()).getAsJsonArray("groups").get(0).getAsInt();
        assertTrue(state(SENSOR).toString(), state(SENSOR).getAsJsonObject("associations").get("1").toString()
                .startsWith("[" + (group >> 8) + "," + (group & 0xFF) + ","));
        host.command("tap dismiss_overlay");
        // another phone's values: the re-read shows what the device holds
        MeshDevices.get().receive(meshId(SENSOR), new byte[] {0x00, 0x1E, 0, 0, 0, 3, 0, 20, 0});
        host.command("tap get_config");
        host.command("tap OK");
        waitUntil(() -> host.screen().contains("value TextView \"00:20:00\""), 15);
        assertTrue(host.screen(), host.screen().contains("value TextView \"High\"")
                && host.screen().contains("value TextView \"Occupancy\"") && host.screen().contains("value TextView \"Living room\""));
        host.command("tap dismiss_overlay");
        host.command("back");
    }

    /** Slot 1 to the group, at a level typed out of range (150 %: the field keeps 100). */
    private void sceneControllerSlotTakesTheGroup() throws Exception {
        for (int i = 0; i < 5 && !host.screen().contains("C47F-Scene Controller"); i++) {
            host.command(host.screen().contains("dismiss_overlay") ? "tap dismiss_overlay" : "back");
        }
        host.command("tap C47F-Scene Controller");
        host.command("tap association_cell_1");
        host.command("tap toggle_groups");
        waitUntil(() -> host.screen().contains("item_name TextView \"Living room\""), 10);
        host.command("tap Living room");
        host.command("menu Edit dim level");
        host.command("type dim_field 150");
        host.command("tap OK");
        host.command("back");
        host.command("tap menu_save");
        waitUntil(() -> state(SCENES).getAsJsonObject("associations").has("1"), 20);
        int group = state(bulb().mac()).getAsJsonArray("groups").get(0).getAsInt();
        assertEquals("[" + (group >> 8) + "," + (group & 0xFF) + ",8,255]", state(SCENES).getAsJsonObject("associations").get("1").toString());
        for (int i = 0; i < 3 && !host.screen().contains("menu_add"); i++) {
            host.command("back");
        }
    }

    private void outOfRangeALightDimsThroughTheBridge() throws Exception {
        MeshDevices.get().setInRange(false);
        host.waitFor(3);
        drawer("Devices");
        host.command("slide item_dimming 30 @ C47F-Dimmable Bulb");
        waitUntil(() -> state(bulb().mac()).get("dim").getAsInt() == 76, 10);
    }

    private static MeshDevices.Device bulb() {
        return MeshDevices.get().devices().stream().filter(d -> d.product() == 1 && d.associated()).findFirst().get();
    }

    /** The radio with the devices deaf: messages go out, none arrives. */
    private static final class Unanswered implements MeshLeService.Transport {
        private final MeshLeService.Transport radio;

        Unanswered(MeshLeService.Transport radio) {
            this.radio = radio;
        }

        @Override
        public boolean connect(BluetoothDevice device) {
            return radio.connect(device);
        }

        @Override
        public void disconnect() {
            radio.disconnect();
        }

        @Override
        public boolean send(int deviceId, byte[] data, boolean acknowledged) {
            return true;
        }

        @Override
        public boolean associate(UUID deviceUuid, int deviceId) {
            return false;
        }

        @Override
        public boolean reset(int deviceId) {
            return false;
        }
    }

    /** Opens the drawer and picks that tab, swiping the menu to it. */
    private void drawer(String tab) throws Exception {
        host.command("drawer");
        for (String swipe : new String[] {"scroll list_menu", "scroll list_menu down"}) {
            for (int i = 0; i < 3 && !host.screen().contains("rowText TextView \"" + tab + "\""); i++) {
                host.command(swipe);
            }
        }
        host.command("tap " + tab);
    }

    private void waitUntil(BooleanSupplier done, int seconds) throws Exception {
        for (int i = 0; i < seconds && !done.getAsBoolean(); i++) {
            host.waitFor(1);
        }
        assertTrue(host.screen(), done.getAsBoolean());
    }

    private static int meshId(String mac) {
        return state(mac).get("meshId").getAsInt();
    }

    private static JsonObject state(String mac) {
        return StandIn.state(mac);
    }
}
