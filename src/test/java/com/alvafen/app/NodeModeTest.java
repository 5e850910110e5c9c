package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvafen.R;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.device.DrawerItem;
import com.alvafen.nodeble.DataBlockGenerator;
import com.alvafen.nodeble.MessageData;
import com.alvafen.start.Host;
import com.alvafen.stubdevices.MeshDevices;
import com.alvafen.stubdevices.NodeAir;
import com.google.common.primitives.Shorts;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Light control in NODE mode (the app advertises mesh packets and reads the devices' ones), once
 * the user chose it in Settings; and the rule it rests on: a device packet that the location's
 * network key does not sign is not acted on.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NodeModeTest {

    private static final int BULB = 201;
    private static Path devicesState;
    private static String passphrase;
    private static int sequence = 0x100;

    /** Another phone of the household claimed a bulb: the location lists it and the bulb holds the location's key. */
    @BeforeClass
    public static void claimedBulb() throws Exception {
        devicesState = Files.createTempDirectory("devices").resolve("devices-state.json");
        System.setProperty("alvafen.devices.state", devicesState.toString());
        StandIn.start("--email-verification=no");
        StandIn.register("ann@example.com", "secret12");
        StandIn.call("POST", "/sessions", "{\"email\":\"ann@example.com\",\"password\":\"secret12\"}");
        JsonObject login = JsonParser.parseString(StandIn.body).getAsJsonObject();
        String token = login.getAsJsonObject("credentials").get("auth_token").getAsString();
        String changes = "/locations/" + login.getAsJsonObject("active_location").get("pid").getAsLong() + "/changes";
        StandIn.call("GET", changes + "?updated_at=0&page=0&more=0", null, token);
        passphrase = JsonParser.parseString(StandIn.body).getAsJsonObject().getAsJsonArray("changes").get(0)
                .getAsJsonObject().getAsJsonObject("data").get("passphrase").getAsString();
        MeshDevices.Device bulb = MeshDevices.get().devices().get(0);
        MeshDevices.get().associate(bulb.uuid(), BULB, DataBlockGenerator.getPassphraseBytes(passphrase));
        StandIn.call("POST", changes, "{\"updated_at\":0,\"changes\":[{\"action\":\"create\",\"type_of_object\":\"device\","
                + "\"data\":{\"avid\":" + BULB + ",\"name\":\"Bulb\",\"vendor_code\":1,\"product_code\":1,\"mac_address\":\""
                + bulb.mac() + "\",\"versions\":[\"1.4.2\"]}}]}", token);
    }

    @Test
    public void dimsInNodeModeAndDropsPacketsTheKeyDoesNotSign() throws Exception {
        Host host = StandIn.host();
        host.boot();
        LoginTest.logInToDashboard(host, "ann@example.com", "secret12");
        menu(host, "Settings");
        host.command("tap node_mode_cell");
        host.command("tap Alternative Bluetooth");
        menu(host, "Devices");
        // the user leaves the app and opens it again: it picks its connection mode anew
        host.home();
        host.waitFor(1);
        host.reopen();
        host.waitFor(2);
        assertEquals(BLEBridge.LogicType.NODE, AviOnApplication.getInstance().getBLEService().getCurrentBLEBridgeLogic());

        host.command("slide item_dimming 50 @ Bulb");
        assertTrue(state(), within(host, () -> state().contains("\"power\":true") && state().contains("\"dim\":127")));
        assertTrue(host.screen(), host.screen().contains("\"50%\""));

        // another phone dims the bulb: its push reaches this phone, which shows the new level
        dimFromAnotherPhone(new NodeAir(MeshDevices.get(), BluetoothAdapter.getDefaultAdapter(), host.radio()::hear), 64);
        assertTrue(host.screen(), within(host, () -> host.screen().contains("\"26%\"")));

        // the bulb's push comes with one bit of its HMAC changed: the phone does not act on it
        dimFromAnotherPhone(new NodeAir(MeshDevices.get(), BluetoothAdapter.getDefaultAdapter(), macChanged(host.radio()::hear)), 192);
        assertTrue(state().contains("\"dim\":192"));
        host.waitFor(2);
        assertTrue(host.screen(), host.screen().contains("\"26%\""));
    }

    /** Gives the app up to 10 s to get there. */
    private static boolean within(Host host, BooleanSupplier done) {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            host.waitFor(0.5);
        }
        return done.getAsBoolean();
    }

    /** The devices' state file. */
    private static String state() {
        try {
            return Files.readString(devicesState, StandardCharsets.UTF_8).replace(" ", "");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens the dashboard's drawer and picks an entry. */
    private static void menu(Host host, String entry) throws Exception {
        ((DrawerLayout) host.top().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView menu = host.top().findViewById(R.id.list_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((DrawerItem) menu.getItemAtPosition(i)).getItemName().equals(entry)) {
                menu.setSelection(i);
            }
        }
        host.settle(2000);
        host.command("tap " + entry);
    }

    /** Another phone of the location advertises "dim to level" to the bulb, over the given air. */
    private static void dimFromAnotherPhone(NodeAir air, int level) {
        MessageData dim = new MessageData(Shorts.toByteArray((short) BULB), (byte) 0x00, (byte) 0x0A, new byte[2], (byte) 0,
                new byte[] {(byte) level, 0, 0, 0, 0}, passphrase, sequence++, 0x8000, 55, MessageData.Type.COMMAND, 0);
        for (String packet : new DataBlockGenerator().getCsrMeshMessage(dim)) {
            air.air(DataBlockGenerator.hexToBytes(packet.toCharArray()));
        }
    }

    /** What the phone hears, with one bit of each packet's HMAC changed. */
    private static Consumer<ScanResult> macChanged(Consumer<ScanResult> ear) {
        return result -> {
            byte[] record = result.getScanRecord().getBytes().clone();
            record[record.length - 2] ^= 1;
            try {
                ScanRecord changed = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
                ear.accept(new ScanResult(result.getDevice(), 0x10, 1, 0, 0xFF, 127, result.getRssi(), 0, changed,
                        result.getTimestampNanos()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
