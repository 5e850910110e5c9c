package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import com.alvafen.R;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway;
import com.alvafen.app.ble.gateway.csr.command.CSRMessage;
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.gateway.csr.command.parser.AcknowledgeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ConfigurationMessageResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadTableResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.WifiScanResponseParser;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.ReadAssociationMessageResponse;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.app.device.details.CustomCellView;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.start.Host;
import com.alvafen.stubdevices.MeshDevices;
import com.calterex.internal.mesh_le.MeshLeService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.common.primitives.Bytes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Controllers and sensors through the app with the devices stand-in: a motion sensor and the Wi-Fi bridge added,
 * the sensor's defaults written at the add, its time delay, sensitivity and association to a group
 * (made on the members screen) saved to the device (a device that doesn't answer first) and read back, a
 * scene controller's slot given to the group, an ECO's event dim and standby dusk-to-dawn, a time keeper's
 * refresh period with its sun table, clock and DST changes (the location in Europe/London), one occupancy
 * sensor's association cloned to the other (a clone unanswered, whose Retry resolves the target's error
 * notification) and its mode shown and saved, the backlight keypad's palette colour and a save it doesn't
 * answer (the error, whose Retry saves), the bridge's Wi-Fi configured (a wrong password first), and a light
 * dimmed through the bridge with the phone out of range; the sensor configuration's writers and read parsers
 * per key. One app run (the app's singletons outlive a test method).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ControllersTest {

    private static final String SENSOR = "C4:7F:51:00:05:01", BRIDGE = "C4:7F:51:00:04:01", SCENES = "C4:7F:51:00:08:01";
    private static final String[] OCCUPANCY = {"C4:7F:51:00:06:01", "C4:7F:51:00:06:02"};
    private static final String BACKLIGHT = "C4:7F:51:16:03:01";
    private static final String ECO = "C4:7F:51:00:07:01";

    private Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=no", "--time-zone=Europe/London");
        StandIn.startWithUser();
    }

    @Test
    public void sensorAndBridgeJobs() throws Exception {
        wifiScanStreamJoinsASplitNetwork();
        sensorConfigurationKeysWriteAndRead();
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
        aHueSaturationAndTemperatureSlotWritesItsTemperature();
        ecoEventDimAndStandbyDuskToDawn();
        timeKeeperWritesItsPeriodClockAndTables();
        cloneCarriesTheAssociationAndBacklightTakesItsColour();
        backlightSaveUnansweredShowsTheErrorWhoseRetrySaves();
        cloneRetryResolvesTheSensorError();
        occupancySensorModeShowsAndSaves();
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

    /**
     * The sensor's configuration per key, both ways: the payload each writer builds (key, then its
     * layout) and what the read answer of that key gives (a time delay's hours, minutes, seconds; a
     * one-byte value; key 24's second byte; an association row's destination, action and level).
     */
    private static void sensorConfigurationKeysWriteAndRead() {
        List<String> sent = new ArrayList<>();
        Map<Integer, byte[]> device = Map.of(3, new byte[] {1, 10, 5}, 5, new byte[] {3}, 21, new byte[] {2},
                24, new byte[] {9, 4}, 1, new byte[] {1, 0, 8, -103}, 33, new byte[] {0, 0, 0, 0});
        List<Object> read = new ArrayList<>();
        CSRMeshServiceGateway gateway = new CSRMeshServiceGateway() {
            @Override
            public void sendACKCommand(long id, Verb verb, Noun noun, MessageResponseCallback callback, byte... data) {
                sent.add(Arrays.toString(data));
                byte[] answer = Bytes.concat(new byte[] {verb.getCode(), noun.getCode(), 0, data[0]}, device.getOrDefault((int) data[0], new byte[0]));
                CSRMessage message = new CSRMessage(verb, noun, null, data, callback);
                (verb != Verb.READ ? new AcknowledgeResponseParser(id, verb, noun, answer) : noun == Noun.CONFIG
                        ? new ConfigurationMessageResponseParser(id, verb, noun, answer) : new ReadTableResponseParser(id, verb, noun, answer)).notifyMessage(message);
            }
        };
        gateway.sensorTimer(7, 0, 0, 10, 0, null);
        gateway.sensorTimer(7, 1, 1, 2, 3, null);
        gateway.sensorSensitivity(7, 3, null);
        gateway.sensorMode(7, BluetoothLeService.EatonSensorMode.DISABLE_OFF, null);
        ControlledAction action = new ControlledAction(1, 0x0100);
        action.setPrimaryAction(List.of(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.getCode() & 0xFF, 153));
        gateway.associate(new Controller(7), action, null);
        assertEquals("[[3, 0, 10, 0], [4, 1, 2, 3], [5, 3], [21, 2], [1, 1, 0, 8, -103], [33, 0, 0, 0, 0]]", sent.toString());
        for (int key : new int[] {3, 5, 21, 24}) {
            gateway.readConfiguration(7, key, (response, code) -> read.add(((ConfigurationMessageResponse) response).getConfigValue()));
        }
        gateway.readAssociation(7, 1, (response, code) -> read.add(((ReadAssociationMessageResponse) response).getDestination()
                + "/" + ((ReadAssociationMessageResponse) response).getAction() + "/" + ((ReadAssociationMessageResponse) response).getVal1()));
        assertEquals("[4205, 3, 2, 4, 256/8/153]", read.toString());
    }

    /** Adds the devices with these names (a name given twice: its second row too). */
    private void add(String mac, String... names) throws Exception {
        host.command("tap menu_add");
        host.waitFor(2);
        List<String> tapped = new ArrayList<>();
        for (String name : names) {
            String row = "item_name TextView \"" + name + "\"";
            for (int i = 0; i < 8 && Collections.frequency(rows(), row) <= Collections.frequency(tapped, name); i++) {
                host.command("scroll list");
            }
            host.command(tapped.contains(name) ? "tap item_name#" + (rows().lastIndexOf(row) + 1) : "tap " + name);
            tapped.add(name);
        }
        host.command("tap addButton");
        waitUntil(() -> state(mac).has("associated") && state(mac).get("associated").getAsBoolean(), 30);
        host.waitFor(10);
    }

    private List<String> rows() {
        return host.screen().lines().map(String::trim).filter(line -> line.startsWith("item_name ")).collect(Collectors.toList());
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

    /** A slot whose colour action is hue, saturation and colour temperature writes the temperature (2700 K) in its second row. */
    private void aHueSaturationAndTemperatureSlotWritesItsTemperature() throws Exception {
        Controller controller = (Controller) AviOnSession_.getInstance_(host.top()).getCurrentLocation().findItem(meshId(SCENES)).get();
        ControlledAction action = new ControlledAction(2, meshId(bulb().mac()));
        action.setPrimaryAction(List.of(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.getCode() & 0xFF, 255));
        action.setSecondaryAction(List.of(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_COLOR_HSCCT.getCode() & 0xFF, 120, 200, 2700));
        AviOnApplication.getInstance().getBLEService().associate(controller, (response, code) -> { }, action);
        waitUntil(() -> state(SCENES).getAsJsonObject("associations").has("34"), 10);
        assertEquals("[120,200,10,140]", state(SCENES).getAsJsonObject("associations").get("34").toString());
    }

    /** The ECO's event 1 dim and its standby's dusk-to-dawn, kept by the event screens' up arrow. */
    private void ecoEventDimAndStandbyDuskToDawn() throws Exception {
        add(ECO, "ECO Controller");
        host.command("tap associated_device_cell");
        host.command("tap item_device_thumbnail");
        host.command("back");
        host.command("tap motion_event_setting");
        host.waitFor(1);
        host.command("slide item_dimming 50");
        host.command("tap Navigate up");
        host.command("tap standby_setting");
        host.waitFor(1);
        host.command("tap duration_cell");
        host.command("tap dusk_to_dawn");
        host.command("back");
        host.command("tap Navigate up");
        host.command("menu Save");
        waitUntil(() -> host.screen().contains("Changes applied"), 20);
        assertEquals(50, state(ECO).getAsJsonObject("config").getAsJsonArray("8").get(0).getAsInt());
        assertEquals(3, state(ECO).getAsJsonObject("config").getAsJsonArray("26").get(0).getAsInt());
        host.command("tap dismiss_overlay");
        for (int i = 0; i < 3 && !host.screen().contains("menu_add"); i++) {
            host.command("back");
        }
    }

    /** A time keeper's refresh period (5 minutes, code 2) saved; the first save also writes the sun table by month, the
     *  clock and the location's coming DST changes (Europe/London at the phone's position, Greenwich). */
    private void timeKeeperWritesItsPeriodClockAndTables() throws Exception {
        String keeper = "C4:7F:51:00:09:01";
        add(keeper, "Time Keeper");
        host.command("tap refresh_period_cell");
        host.command("tap 5 minutes");
        host.command("back");
        host.command("tap menu_save");
        waitUntil(() -> state(keeper).getAsJsonObject("dstTable").size() == 20, 30);
        JsonObject saved = state(keeper);
        assertEquals(2, saved.getAsJsonObject("config").getAsJsonArray("33").get(0).getAsInt());
        assertTrue(saved.toString(), saved.getAsJsonObject("clock").get("dateSet").getAsBoolean());
        // daylight at 51.5° N: over 16 h in June, under 8 h in December (rows [sunrise h, min, sunset h, min])
        int[] daylight = new int[2];
        for (int i = 0; i < 2; i++) {
            JsonArray row = saved.getAsJsonObject("rtcSunTable").getAsJsonArray(i == 0 ? "6" : "12");
            daylight[i] = (row.get(2).getAsInt() - row.get(0).getAsInt()) * 60 + row.get(3).getAsInt() - row.get(1).getAsInt();
        }
        assertTrue(saved.toString(), daylight[0] > 16 * 60 && daylight[1] < 8 * 60);
        // the coming change: [year - 2000, month, day, hour] then [minute, hour and minute after, 1]
        ZoneOffsetTransition next = ZoneId.of("Europe/London").getRules().nextTransition(Instant.now());
        LocalDateTime before = next.getDateTimeBefore(), after = next.getDateTimeAfter();
        JsonObject dst = saved.getAsJsonObject("dstTable");
        assertEquals("[" + (before.getYear() - 2000) + "," + before.getMonthValue() + "," + before.getDayOfMonth() + ","
                + before.getHour() + "]", dst.get("1").toString());
        assertEquals("[" + before.getMinute() + "," + after.getHour() + "," + after.getMinute() + ",1]", dst.get("33").toString());
        for (int i = 0; i < 5 && !host.screen().contains("menu_add"); i++) {
            host.command(host.screen().contains("dismiss_overlay") ? "tap dismiss_overlay" : "back");
        }
    }

    /**
     * One occupancy sensor associated to the group at a motion level, cloned to the other: the target's
     * association row is the source's (the group, the level). The backlight keypad's palette colour 3.
     */
    private void cloneCarriesTheAssociationAndBacklightTakesItsColour() throws Exception {
        add(BACKLIGHT, "Backlight Keypad", "Occupancy Sensor", "Occupancy Sensor");
        waitUntil(() -> host.screen().contains("All devices were added."), 90);
        host.command("tap Dismiss");
        host.command("back");
        drawer("Controllers");
        host.command("tap C47F-Occupancy Sensor");
        host.waitFor(3);
        host.command("tap associated_device_cell");
        host.command("tap toggle_groups");
        host.command("tap Living room");
        host.command("back");
        host.command("tap motion_level_cell");
        host.command("slide level_selection 60");
        host.command("back");
        host.command("tap menu_save");
        waitUntil(() -> host.screen().contains("The controller settings were saved."), 30);
        host.command("tap dismiss_overlay");
        int source = state(OCCUPANCY[0]).getAsJsonObject("associations").has("1") ? 0 : 1;
        String row = state(OCCUPANCY[source]).getAsJsonObject("associations").get("1").toString();
        int group = state(bulb().mac()).getAsJsonArray("groups").get(0).getAsInt();
        assertTrue(row, row.startsWith("[" + (group >> 8) + "," + (group & 0xFF) + ",8,") && !row.endsWith(",0]"));
        host.command("menu Clone settings");
        host.command("tap item_check");
        host.command("menu Save");
        waitUntil(() -> row.equals(String.valueOf(state(OCCUPANCY[1 - source]).getAsJsonObject("associations").get("1"))), 30);
        for (int i = 0; i < 3 && !host.screen().contains("menu_add"); i++) {
            host.command("back");
        }
        host.command("tap C47F-Backlight Keypad");
        host.command("tap color_selected_cell");
        host.command("tap 3");
        host.command("menu Save");
        waitUntil(() -> state(BACKLIGHT).getAsJsonObject("config").has("18"), 20);
        assertEquals("[232,232,189,0]", state(BACKLIGHT).getAsJsonObject("config").get("18").toString());
        for (int i = 0; i < 3 && !host.screen().contains("menu_add"); i++) {
            host.command("back");
        }
    }

    /** A backlight keypad's save that the device doesn't answer shows the error, whose Retry writes the tone. */
    private void backlightSaveUnansweredShowsTheErrorWhoseRetrySaves() throws Exception {
        host.command("tap C47F-Backlight Keypad");
        host.command("tap tone_enable_cell");
        MeshLeService.setTransport(new Unanswered(host.radio().gatt()));
        host.command("menu Save");
        waitUntil(() -> host.screen().contains("Some settings could not be saved."), 90);
        MeshLeService.setTransport(host.radio().gatt());
        host.command("tap retry");
        int tone = ((CustomCellView) host.top().findViewById(R.id.tone_enable_cell)).getToggleSwitch().isChecked() ? 255 : 0;
        waitUntil(() -> state(BACKLIGHT).getAsJsonObject("config").has("20")
                && state(BACKLIGHT).getAsJsonObject("config").getAsJsonArray("20").get(0).getAsInt() == tone, 30);
        host.waitFor(3);
        for (int i = 0; i < 3 && !host.screen().contains("menu_add"); i++) {
            host.command("back");
        }
    }

    /** A clone that the target doesn't answer opens its sensor error notification; the Retry that saves resolves it. */
    private void cloneRetryResolvesTheSensorError() throws Exception {
        host.command("tap C47F-Occupancy Sensor");
        host.waitFor(3);
        host.command("menu Clone settings");
        host.command("tap item_check");
        MeshLeService.setTransport(new Unanswered(host.radio().gatt()));
        host.command("menu Save");
        waitUntil(() -> host.screen().contains("Some settings could not be saved."), 90);
        AviOnNotificationsCenter center = AviOnNotificationsCenter_.getInstance_(host.top());
        List<Controller> occupancy = AviOnSession_.getInstance_(host.top()).getCurrentLocation().getControllers().stream()
                .filter(c -> c.getName().contains("Occupancy")).collect(Collectors.toList());
        waitUntil(() -> occupancy.stream().anyMatch(c -> center.existsSensorConfigErrorNotification(c.getAviId())), 10);
        long target = occupancy.stream().filter(c -> center.existsSensorConfigErrorNotification(c.getAviId())).findFirst().get().getAviId();
        MeshLeService.setTransport(host.radio().gatt());
        host.command("tap retry");
        waitUntil(() -> !center.existsSensorConfigErrorNotification(target), 60);
        host.waitFor(3);
        for (int i = 0; i < 5 && !host.screen().contains("menu_add"); i++) {
            host.command(host.screen().contains("dismiss_overlay") ? "tap dismiss_overlay" : "back");
        }
    }

    /** The other sensor family's mode screen shows its mode checked; an occupancy mode saved keeps the device in Occupancy. */
    private void occupancySensorModeShowsAndSaves() throws Exception {
        host.command("tap C47F-Occupancy Sensor");
        host.waitFor(3);
        host.command("tap ms_mode_cell");
        View standard = host.top().findViewById(R.id.standard_occupancy_motion_mode).findViewById(R.id.checkbox);
        assertTrue(host.screen(), standard.isShown() && ((Checkable) standard).isChecked());
        host.command("tap last_dimming_occupancy_motion_mode");
        host.command("back");
        host.command("tap menu_save");
        waitUntil(() -> Arrays.stream(OCCUPANCY).anyMatch(mac -> state(mac).getAsJsonObject("config").getAsJsonArray("26").get(0).getAsInt() == 8), 20);
        String saved = Arrays.stream(OCCUPANCY).filter(mac -> state(mac).getAsJsonObject("config").getAsJsonArray("26").get(0).getAsInt() == 8).findFirst().get();
        assertEquals(0, state(saved).getAsJsonObject("config").getAsJsonArray("21").get(0).getAsInt());
        host.command("tap dismiss_overlay");
        host.command("back");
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
