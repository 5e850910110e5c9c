package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.domain.Device;
import com.alvafen.start.Host;
import com.alvafen.stubdevices.MeshDevices;
import com.calterex.internal.mesh_le.MeshLeService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Devices in GATT mode, through the app with the devices stand-in that the host installs:
 * presence, adding devices (a light with the ECO controller first, each on its own id), light control from a dashboard row and the item screen; then the
 * message rules they rest on. One app run (the app's singletons outlive a test method).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DevicesTest {

    private Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.startWithUser();
    }

    @Test
    public void presenceAddingAndControlThenTheMessageRules() throws Exception {
        // Out of range before the dashboard opens, so the first screen presence() sees is the "No
        // connection" state with Add disabled.
        MeshDevices.get().setInRange(false);
        host = StandIn.dashboard();
        presence();
        addsALightTogetherWithTheEco();
        addsTwoThenNoneSelectedAndOneOutOfRange();
        readsLevelsBackAndDimsFromTheRowAndTheItemScreen();
        messageIdsStayIn1To127AndAnswersMatchByIdAndSender();
        aDeviceThatDoesNotAnswerGetsTheRetryThenTheTimeout();
        aGroupAddressedMessageReachesEachMember();
    }

    private void presence() throws Exception {
        assertTrue(host.screen(), host.screen().contains("title TextView \"No connection\""));
        assertTrue(host.screen(), host.screen().contains("message TextView \"Your lights cannot be reached."));
        assertTrue(host.screen(), host.screen().contains("menu_add ActionMenuItemView \"Add\" (disabled)"));
        MeshDevices.get().setInRange(true);
        host.waitFor(2);
        assertFalse(host.screen(), host.screen().contains("dialog:"));
        // The line break after "Add" proves nothing follows the label on that line, so the
        // "(disabled)" suffix checked earlier is gone.
        assertTrue(host.screen(), host.screen().contains("menu_add ActionMenuItemView \"Add\"\n"));
    }

    /** The ECO is claimed first (its row tapped first) into a location with no light yet: the light takes the next id, not the ECO's. */
    private void addsALightTogetherWithTheEco() throws Exception {
        host.command("tap menu_add");
        host.waitFor(2);
        host.command("tap ECO Controller");
        host.command("tap Tunable White Downlight");
        host.command("tap addButton");
        // Polls once per simulated second for up to 30 seconds; shown() also counts dialogs that
        // have already closed.
        for (int i = 0; i < 30 && !shown("All devices were added."); i++) {
            host.waitFor(1);
        }
        assertTrue(host.screen(), shown("All devices were added."));
        // The tunable white light's id is the ECO's plus one; for example, ECO 5 gives the light
        // 6, so the light did not reuse the ECO's id.
        assertEquals(claimed(7).get(0).meshId() + 1, claimed(2).get(0).meshId());
        host.command("tap Dismiss");
        host.command("back");
        // Clears the record of shown dialogs so that this add's "All devices were added." cannot
        // satisfy a later shown() check.
        ShadowDialog.reset();
    }

    private void addsTwoThenNoneSelectedAndOneOutOfRange() throws Exception {
        host.command("tap menu_add");
        host.waitFor(2);
        host.command("tap addButton");
        // With nothing selected, the add ends in a toast rather than a dialog.
        assertEquals("Select at least one device.", ShadowToast.getTextOfLatestToast());

        host.command("tap RGBW Strip");
        // The range is dropped after the row is selected, so the claim itself fails and no colour
        // device (product 3) gets associated.
        MeshDevices.get().setInRange(false);
        host.waitFor(1.5);
        host.command("tap addButton");
        for (int i = 0; i < 20 && !shown("Device not added"); i++) {
            host.waitFor(1);
        }
        assertTrue(host.screen(), shown("Device not added"));
        assertTrue(claimed(3).isEmpty());
        MeshDevices.get().setInRange(true);
        if (host.screen().contains("dialog:")) {
            host.command("tap Dismiss");
        }
        host.command("back");
        host.waitFor(8);

        host.command("tap menu_add");
        host.waitFor(2);
        // Picks the third and fourth rows by position; the assertions below expect exactly these
        // two to be dimmable bulbs.
        host.command("tap item_name#3");
        host.command("tap item_name#4");
        host.command("tap addButton");
        for (int i = 0; i < 25 && !shown("All devices were added."); i++) {
            host.waitFor(1);
        }
        assertTrue(host.screen(), shown("All devices were added."));
        List<MeshDevices.Device> bulbs = claimed(1);
        assertEquals(2, bulbs.size());
        // The server's change log must hold each new bulb's mesh id as an "avid" value.
        assertTrue(StandIn.changes(), StandIn.changes().contains("\"avid\":" + bulbs.get(0).meshId())
                && StandIn.changes().contains("\"avid\":" + bulbs.get(1).meshId()));
        host.command("tap Dismiss");
        host.command("back");
    }

    private void readsLevelsBackAndDimsFromTheRowAndTheItemScreen() throws Exception {
        // out of reach, the wall switch sets a bulb to 64; back in range, the app reads it
        MeshDevices.get().setInRange(false);
        host.waitFor(2);
        MeshDevices.get().setInRange(true);
        MeshDevices.get().receive(claimed(1).get(0).meshId(), new byte[] {0x00, 0x0A, 0, 0, 0, 64});
        for (int i = 0; i < 20 && !host.screen().contains("[64/255]"); i++) {
            host.waitFor(1);
        }
        assertTrue(host.screen(), host.screen().contains("[64/255]"));

        host.command("slide item_dimming 50 @ C47F-Dimmable Bulb");
        // A 50 % slide is stored as 127, that is 50 × 255 / 100 = 127.5 cut down. The bulb is
        // found by that value because the row does not say which mac it belongs to.
        MeshDevices.Device bulb = claimed(1).stream().filter(d -> state(d).contains("\"dim\":127")).findFirst().get();
        assertTrue(state(bulb), state(bulb).contains("\"power\":true"));
        assertTrue(host.screen(), host.screen().contains("item_text_progress TextView \"50%\""));

        host.command("tap arrow_view @ C47F-Dimmable Bulb");
        host.command("tap onOffButton");
        assertTrue(state(bulb), state(bulb).contains("\"power\":false"));
        host.command("slide custom_item_dimming 30");
        // Sliding after switching off turns the bulb back on: 30 % gives 76 (76.5 cut down).
        assertTrue(state(bulb), state(bulb).contains("\"power\":true") && state(bulb).contains("\"dim\":76"));
        host.command("back");
    }

    private void messageIdsStayIn1To127AndAnswersMatchByIdAndSender() throws Exception {
        Recorder radio = new Recorder();
        long bulb = claimed(1).get(0).meshId();
        List<MessageResponseCode> codes = Collections.synchronizedList(new ArrayList<>());
        // 130 pings are more than the 127 ids, so ids must wrap. Byte 4 of each sent body is the
        // id and has to stay in 1..127 while every ping still succeeds.
        for (int i = 0; i < 130; i++) {
            service().ping(bulb, (response, code) -> codes.add(code));
        }
        host.settle(30000);
        assertEquals(130, codes.size());
        assertTrue(codes.toString(), codes.stream().allMatch(MessageResponseCode.SUCCESS::equals));
        assertTrue(radio.sent.stream().allMatch(body -> body[4] >= 1 && body[4] <= 127));

        // Muted, the Recorder reports every send as done without passing it on, so no answer
        // arrives unless the test delivers one.
        radio.mute = true;
        MessageResponseCode[] code = new MessageResponseCode[1];
        service().ping(bulb, (response, c) -> code[0] = c);
        host.settle(2000);
        byte[] sent = radio.sent.get(radio.sent.size() - 1);
        byte[] answer = MeshDevices.get().receive((int) bulb, sent).get(0).payload;
        // Delivered as if it came from the second bulb: the id matches but the sender does not, so
        // the callback must not fire.
        MeshLeService.getCurrent().onDataReceived(claimed(1).get(1).meshId(), answer);
        host.settle(2000);
        assertNull(code[0]);
        MeshLeService.getCurrent().onDataReceived((int) bulb, answer);
        host.settle(2000);
        assertEquals(MessageResponseCode.SUCCESS, code[0]);
        // Swaps the host's GATT transport back in, leaving this Recorder unused.
        MeshLeService.setTransport(host.radio().gatt());
    }

    private void aDeviceThatDoesNotAnswerGetsTheRetryThenTheTimeout() throws Exception {
        Recorder radio = new Recorder();
        radio.mute = true;
        MessageResponseCode[] code = new MessageResponseCode[1];
        service().ping(claimed(1).get(0).meshId(), (response, c) -> code[0] = c);
        // By 1.5 s there is one send, and by 2.5 s a single retry; 4 s later the result is FAIL
        // and there has been no third send.
        host.waitFor(1.5);
        assertEquals(1, radio.sent.size());
        host.waitFor(1);
        assertEquals(2, radio.sent.size());
        assertNull(code[0]);
        host.waitFor(4);
        assertEquals(MessageResponseCode.FAIL, code[0]);
        assertEquals(2, radio.sent.size());
        MeshLeService.setTransport(host.radio().gatt());
    }

    private void aGroupAddressedMessageReachesEachMember() throws Exception {
        List<Device> members = new ArrayList<>(AviOnSession_.getInstance_(host.top()).getCurrentLocation().getDevices());
        // The earlier adds must have left exactly three devices in the location.
        assertEquals(3, members.size());
        MessageResponseCode[] code = new MessageResponseCode[1];
        service().addDevicesToGroup(0x6001, members,
                (MessageResponseCallback<AcknowledgeMessageResponse>) (response, c) -> code[0] = c);
        host.settle(10000);
        assertEquals(MessageResponseCode.SUCCESS, code[0]);
        service().dim(0x6001, 200);
        host.settle(2000);
        for (Device member : members) {
            String state = state(MeshDevices.get().devices().stream().filter(d -> d.meshId() == member.getAviId()).findFirst().get());
            assertTrue(state, state.contains("\"dim\":200"));
        }
    }

    /**
     * Whether a dialog that the app showed holds that text (the claim dialog may hide at once: the
     * looper clock runs through its animation).
     */
    private static boolean shown(String text) {
        // Looks through every dialog shown since the last ShadowDialog.reset(), open or not.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d.getWindow().getDecorView()).contains(text));
    }

    private static String texts(View view) {
        // Collects text depth first, each TextView's text followed by a newline. A ViewGroup adds
        // only its children's text, so a dialog holding "A" and "B" gives "A\nB\n".
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static BluetoothLeService service() {
        return AviOnApplication.getInstance().getBLEService();
    }

    /** The claimed devices of that product (1 dimmable, 2 tunable white, 3 colour, 7 the ECO). */
    private static List<MeshDevices.Device> claimed(int product) {
        return MeshDevices.get().devices().stream().filter(d -> d.product() == product && d.associated()).collect(Collectors.toList());
    }

    /** The device's saved state, as JSON. */
    private static String state(MeshDevices.Device device) {
        return StandIn.state(device.mac()).toString();
    }

    /** The host's radio with every message the app sends recorded; muted, nothing reaches the devices. */
    private final class Recorder implements MeshLeService.Transport {
        /**
         * Every payload is kept, including those not sent on while muted; the tests use it for
         * counts and for the last message sent.
         */
        final List<byte[]> sent = new ArrayList<>();
        boolean mute;

        Recorder() {
            // Building the recorder makes it the current transport straight away, so the caller
            // has to restore the host's GATT transport afterwards.
            MeshLeService.setTransport(this);
        }

        @Override
        public boolean connect(BluetoothDevice device) {
            return host.radio().gatt().connect(device);
        }

        @Override
        public void disconnect() {
            host.radio().gatt().disconnect();
        }

        @Override
        public boolean send(int deviceId, byte[] data, boolean stream) {
            sent.add(data);
            // When muted, the send short-circuits to true, so the app thinks the message went out
            // and waits for an answer.
            return mute || host.radio().gatt().send(deviceId, data, stream);
        }

        @Override
        public boolean associate(UUID deviceUuid, int deviceId) {
            return host.radio().gatt().associate(deviceUuid, deviceId);
        }

        @Override
        public boolean reset(int deviceId) {
            return host.radio().gatt().reset(deviceId);
        }
    }
}
