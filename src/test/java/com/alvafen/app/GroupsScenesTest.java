package com.alvafen.app;

import static com.alvafen.app.StandIn.changes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.alvafen.app.ble.response.ReadSceneMessageResponse;
import com.alvafen.start.Host;
import com.alvafen.stubdevices.MeshDevices;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Groups and scenes through the app with the devices and server stand-ins: rename and favourite, a group
 * made, dimmed and removed, a scene made and started, a device removed; then the rules they rest
 * on. One app run (the app's singletons outlive a test method).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsScenesTest {

    /**
     * Set once the dashboard is reached and shared by every step, since all run in one app
     * session.
     */
    private Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.startWithUser();
    }

    @Test
    public void itemSettingsGroupsAndScenes() throws Exception {
        ShadowView.setUseRealDrawTraversals(true); // the members screen's drag and drop draws to surfaces
        // Each step below taps by labels the previous ones created, so reordering them breaks the
        // later taps.
        host = StandIn.dashboard();
        claimTwoBulbsAndTheDownlight();
        renameAndFavourite();
        groupCreate();
        groupControl();
        sceneCreateAndStart();
        sceneOff();
        // Removing Porch leaves two claimed devices until featureSections adds the speaker
        // downlight.
        deviceRemove();
        aMemberThatRefusesIsRepairedFromTheNotification();
        transition();
        aNewStartSceneAloneReachesTheServer();
        picture();
        sceneReadTakesTheInsertsColourMode();
        sceneReadTakesAWhiteRowAndALongTransition();
        featureSections();
        groupRemoveAndItsTimeout();
    }

    private void claimTwoBulbsAndTheDownlight() throws Exception {
        host.command("tap menu_add");
        host.waitFor(2);
        // item_name#3 and #4 pick list rows by position; with the downlight that makes the three
        // claims checked below.
        host.command("tap item_name#3");
        host.command("tap item_name#4");
        host.command("tap Tunable White Downlight");
        host.command("tap addButton");
        // Polls at most 30 one-second steps for the add result, as the Dismiss below needs that
        // dialog.
        for (int i = 0; i < 30 && !host.screen().contains("All devices were added."); i++) {
            host.waitFor(1);
        }
        host.command("tap Dismiss");
        host.command("back");
        assertEquals(3, claimed().size());
    }

    private void renameAndFavourite() throws Exception {
        host.command("tap arrow_view @ C47F-Dimmable Bulb");
        host.command("tap edit_name");
        host.command("type customPanel Porch");
        host.command("tap OK");
        host.command("tap show_in_favorites_chk");
        host.waitFor(2);
        // The server must receive both the new name and the favourite flag.
        assertTrue(changes(), changes().contains("\"name\":\"Porch\"") && changes().contains("\"favorite\":1"));
        host.command("back");
        host.command("drawer");
        host.command("tap Favorites");
        // Favorites must then list Porch alone, without the two other devices.
        assertTrue(host.screen(), host.screen().contains("item_device_label AppCompatTextView \"Porch\"")
                && !host.screen().contains("Dimmable Bulb\"") && !host.screen().contains("Downlight\""));
    }

    /** An empty name and no members are refused (the app's toast, a disabled Next), then two bulbs join. */
    private void groupCreate() throws Exception {
        host.command("drawer");
        host.command("tap Groups");
        host.command("tap menu_add");
        host.command("tap edit_button");
        // No name is typed yet, so this second tap gets the refusal toast.
        host.command("tap edit_button");
        assertEquals("Enter a group name.", ShadowToast.getTextOfLatestToast());
        host.command("type item_new_name Living room");
        host.command("tap edit_button");
        // A name alone still leaves Next disabled until members are dragged in.
        assertTrue(host.screen(), host.screen().contains("menu_next ActionMenuItemView \"Next\" (disabled)"));
        host.command("drag Porch > groupPager");
        host.command("drag C47F-Dimmable Bulb > groupPager");
        host.command("tap menu_next");
        for (int i = 0; i < 20 && !host.screen().contains("item_title TextView \"Living room\""); i++) {
            host.waitFor(1);
        }
        assertTrue(host.screen(), host.screen().contains("item_title TextView \"Living room\""));
        // Product 1 marks the bulbs; each must now hold exactly one group id.
        List<MeshDevices.Device> bulbs = claimed().stream().filter(d -> d.product() == 1).collect(Collectors.toList());
        for (MeshDevices.Device bulb : bulbs) {
            assertTrue(state(bulb), state(bulb).matches(".*\"groups\":\\[\\d+].*"));
        }
        assertTrue(changes(), changes().contains("\"type_of_object\":\"group\"") && changes().contains("\"name\":\"Livingroom\""));
    }

    private void groupControl() throws Exception {
        // The group's slider must reach every bulb, turning it on at dim 76.
        host.command("slide custom_item_dimming 30");
        for (MeshDevices.Device bulb : claimed()) {
            if (bulb.product() == 1) {
                assertTrue(state(bulb), state(bulb).contains("\"power\":true") && state(bulb).contains("\"dim\":76"));
            }
        }
        host.command("back");
    }

    /** A scene of the downlight at 60 %, saved on it; the light turned off, the scene's start turns it back on. */
    private void sceneCreateAndStart() throws Exception {
        host.command("drawer");
        host.command("tap Scenes");
        host.command("tap menu_add");
        host.command("type item_new_name Evening");
        host.command("tap edit_button");
        host.command("drag C47F-Tunable White Downlight > groupPager");
        // editable_image opens the member's own controls, where 60 is set before Next saves the
        // scene on the light.
        host.command("tap editable_image");
        host.command("slide custom_item_dimming 60");
        host.command("back");
        host.command("tap menu_next");
        host.waitFor(5);
        MeshDevices.Device light = claimed().stream().filter(d -> d.product() == 2).findFirst().get();
        // 153 is the dim the scene stores for the slider's 60, checked again when the scene
        // starts.
        assertTrue(state(light), state(light).contains("\"scenes\":{\"1\":[2,10,140,0],\"33\":[153,"));
        assertTrue(changes(), changes().contains("\"type_of_object\":\"scene\"") && changes().contains("\"name\":\"Evening\""));
        host.command("back");
        host.command("drawer");
        host.command("tap Devices");
        // Tapping the row leaves the downlight off, so the scene's On has something to change.
        host.command("tap C47F-Tunable White Downlight");
        assertTrue(state(light), state(light).contains("\"power\":false"));
        host.command("drawer");
        host.command("tap Scenes");
        host.command("tap button_on @ Evening");
        host.waitFor(2);
        assertTrue(state(light), state(light).contains("\"power\":true") && state(light).contains("\"dim\":153"));
    }

    /** The scene's Off turns its light off. */
    private void sceneOff() throws Exception {
        host.command("tap button_off @ Evening");
        host.waitFor(2);
        MeshDevices.Device light = claimed().stream().filter(d -> d.product() == 2).findFirst().get();
        assertTrue(state(light), state(light).contains("\"power\":false"));
    }

    /**
     * The group leaves its bulb and the server. The server answers late and the user leaves the
     * app meanwhile (home): the removal's timeout, with the screen stopped, shows nothing. Last, as
     * the removed group's screen is still below.
     */
    private void groupRemoveAndItsTimeout() throws Exception {
        host.command("back");
        host.command("drawer");
        host.command("tap Groups");
        host.command("tap arrow_view @ Living room");
        host.command("menu Remove");
        StandIn.pause(true);
        host.command("tap Remove");
        // Another thread releases the server after a second, as the test thread is busy issuing
        // commands.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                StandIn.pause(false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        host.command("home");
        // Sixteen seconds let the late answer and the removal's timeout both play out while the
        // screen is stopped.
        host.waitFor(16);
        assertFalse(ShadowToast.showedToast("Something went wrong. Try again."));
        MeshDevices.Device bulb = claimed().stream().filter(d -> d.product() == 1).findFirst().get();
        assertTrue(state(bulb), state(bulb).matches(".*\"groups\":\\[\\d+].*")); // Kitchen's alone
        assertTrue(changes(), changes().contains("\"action\":\"delete\",\"type_of_object\":\"group\""));
    }

    private void deviceRemove() throws Exception {
        host.command("drawer");
        host.command("tap Devices");
        host.command("tap arrow_view @ Porch");
        host.command("menu Remove");
        // Twelve seconds give the device and the server time to drop Porch.
        host.command("tap unclaim");
        host.waitFor(12);
        assertEquals(2, claimed().size());
        assertFalse(host.screen(), host.screen().contains("Porch"));
        assertTrue(changes(), changes().contains("\"action\":\"delete\",\"type_of_object\":\"device\""));
    }

    /** The downlight's group table is full, so it refuses the new group; the repair notification puts it back. */
    private void aMemberThatRefusesIsRepairedFromTheNotification() throws Exception {
        MeshDevices.Device light = claimed().stream().filter(d -> d.product() == 2).findFirst().get();
        // Sixteen messages, ids 0x6001 to 0x6010, fill the downlight's group table from outside
        // the app; each carries its id high byte first.
        for (int group = 0x6001; group < 0x6011; group++) {
            MeshDevices.get().receive(light.meshId(), new byte[] {0x02, 0x03, 0, 0, 1, (byte) (group >> 8), (byte) group});
        }
        host.command("drawer");
        host.command("tap Groups");
        host.command("tap menu_add");
        host.command("type item_new_name Kitchen");
        host.command("tap edit_button");
        host.command("drag C47F-Dimmable Bulb > groupPager");
        host.command("drag C47F-Tunable White Downlight > groupPager");
        host.command("tap menu_next");
        host.waitFor(8);
        // The last preloaded id, 0x6010 or 24592, still ends the list, so the new Kitchen group
        // was refused.
        assertTrue(state(light), state(light).contains("24592]"));
        host.command("back");
        host.command("drawer");
        host.command("tap Notifications");
        assertTrue(host.screen(), host.screen().contains("header TextView \"A group needs repair.\""));
        host.command("tap Repair");
        // button1 confirms the dialog that Repair opens.
        host.command("tap button1");
        host.waitFor(8);
        assertTrue(host.screen(), host.screen().contains("The group was repaired."));
        // After repair the light holds a single group and none of the preloaded ids.
        assertTrue(state(light), state(light).matches(".*\"groups\":\\[\\d+].*") && !state(light).contains("24592"));
        host.command("tap OK");
    }

    /** The scene's transition, 1 min 5 s from the scene Morning, reaches the downlight's scene row and the server. */
    private void transition() throws Exception {
        host.command("drawer");
        host.command("tap Scenes");
        // Morning must exist before Evening's transition can start from it.
        addSceneOfTheDownlight("Morning");
        host.command("tap arrow_view @ Evening");
        host.command("tap menu_container#2");
        host.command("tap enable_check");
        // One minute and five seconds make the 65 s that show below in scene row 33 and in the
        // server's duration.
        host.command("wheel second 05");
        host.command("wheel minute 01");
        host.command("tap from_scene_selection");
        host.command("tap Morning");
        host.command("tap menu_save");
        host.waitFor(3);
        MeshDevices.Device light = claimed().stream().filter(d -> d.product() == 2).findFirst().get();
        assertTrue(state(light), state(light).contains("\"33\":[153,0,65,2]"));
        assertTrue(changes(), changes().contains("\"duration\":65,\"start_mode\":\"scene\",\"active\":true,\"target_scene_avid\":2"));
        host.command("tap menu_container#2");
        // Reopening the settings must show Morning as the saved start scene.
        assertTrue(host.screen(), host.screen().contains("selected_scene TextView \"Morning\""));
        host.command("back");
        host.command("back");
    }

    /** Evening's transition moved from Morning to another scene, Night, and nothing else: the update still carries it. */
    private void aNewStartSceneAloneReachesTheServer() throws Exception {
        addSceneOfTheDownlight("Night");
        host.command("tap arrow_view @ Evening");
        host.command("tap menu_container#2");
        host.command("tap from_scene_selection");
        host.command("tap Night");
        host.command("tap menu_save");
        host.waitFor(3);
        // Night's id is read from the session rather than assumed, and must be the target the
        // server received.
        long night = AviOnSession_.getInstance_(host.top()).getCurrentLocation().getScenes().stream()
                .filter(s -> s.getName().equals("Night")).findFirst().get().getAviId();
        assertTrue(changes(), changes().contains("\"duration\":65,\"start_mode\":\"scene\",\"active\":true,\"target_scene_avid\":" + night));
        host.command("back");
    }

    /** A new scene of the downlight alone, from the scenes list, back on the list. */
    private void addSceneOfTheDownlight(String name) throws Exception {
        host.command("tap menu_add");
        host.command("type item_new_name " + name);
        host.command("tap edit_button");
        host.command("drag C47F-Tunable White Downlight > groupPager");
        host.command("tap menu_next");
        host.waitFor(5);
        host.command("back");
    }

    /** A picked image becomes the bulb's picture, and the next sync uploads it. */
    private void picture() throws Exception {
        String file = StandIn.dir.resolve("picked.png").toString();
        host.png(file);
        host.command("drawer");
        host.command("tap Devices");
        host.command("tap arrow_view @ C47F-Dimmable Bulb");
        host.command("tap item_image");
        host.command("picture " + file);
        host.command("back");
        // Polls up to 30 s for a sync that carries a thumbnail.
        for (int i = 0; i < 30 && !changes().contains("\"thumbnail\":\""); i++) {
            host.waitFor(1);
        }
        assertTrue(changes(), changes().contains("\"thumbnail\":\"" + StandIn.root + "/images/"));
        // the 360 x 740 screen arrives scaled to at most 512 a side
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image's bounds, without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        try (Stream<Path> images = Files.list(StandIn.dir.resolve("images"))) {
            // Takes the first file in the folder, relying on it holding this one upload.
            BitmapFactory.decodeFile(images.findFirst().get().toString(), bounds);
        }
        assertTrue(bounds.outWidth + "x" + bounds.outHeight, Math.max(bounds.outWidth, bounds.outHeight) <= 512);
    }

    /** An RGBW scene row (mode 4, as the insert writes it) reads back with its three colour bytes. */
    private void sceneReadTakesTheInsertsColourMode() throws Exception {
        MeshDevices.Device light = claimed().stream().filter(d -> d.product() == 2).findFirst().get();
        // Writes scene row 7 straight into the light: mode 4, then the colour bytes 0x12, 0x34 and
        // 0xD6.
        MeshDevices.get().receive(light.meshId(), new byte[] {0x02, 0x22, 0, 0, 1, 7, 4, 0x12, 0x34, (byte) 0xD6});
        // A one-slot array lets the callback store its result, as a lambda can only capture
        // effectively final locals.
        ReadSceneMessageResponse[] read = new ReadSceneMessageResponse[1];
        AviOnApplication.getInstance().getBLEService().readScene(light.meshId(), 7,
                (response, code) -> read[0] = (ReadSceneMessageResponse) response);
        // The response only arrives as the paused looper runs; without this wait read[0] stays
        // null.
        host.waitFor(2);
        assertEquals(4, read[0].getMemberMode());
        // The three colour bytes join, in order, into 0x1234D6.
        assertEquals(0x1234D6, read[0].getMemberColor());
    }

    /** A white scene row (mode 2, 2700 K) and its transition of 200 s read back whole. */
    private void sceneReadTakesAWhiteRowAndALongTransition() throws Exception {
        MeshDevices.Device light = claimed().stream().filter(d -> d.product() == 2).findFirst().get();
        // Scene row 9 in mode 2 with bytes 0x0A and 0x8C, which read back as 0x0A8C, that is 2700.
        MeshDevices.get().receive(light.meshId(), new byte[] {0x02, 0x22, 0, 0, 1, 9, 2, 0x0A, (byte) 0x8C, 0});
        // Row 41 is 32 above scene 9, as row 33 is to scene 1 in the transition check; its 200
        // comes back as the transition time.
        MeshDevices.get().receive(light.meshId(), new byte[] {0x02, 0x22, 0, 0, 1, 41, (byte) 153, 0, (byte) 200, 0});
        ReadSceneMessageResponse[] read = new ReadSceneMessageResponse[1];
        AviOnApplication.getInstance().getBLEService().readScene(light.meshId(), 9,
                (response, code) -> read[0] = (ReadSceneMessageResponse) response);
        host.waitFor(2);
        assertEquals(2700, read[0].getMemberColor());
        assertEquals(200, read[0].getTransitionTime());
    }

    /** Candlelight, speaker mode, a lumen preset and the trim reach the device; the screen reads them back. */
    private void featureSections() throws Exception {
        host.command("tap menu_add");
        host.waitFor(2);
        host.command("tap Speaker Downlight");
        host.command("tap addButton");
        host.waitFor(20);
        // The speaker downlight, just added, is the claimed device of product 13.
        MeshDevices.Device light = claimed().stream().filter(d -> d.product() == 13).findFirst().get();
        host.command("tap candlelight_switch");
        host.command("tap satellite_button");
        host.command("tap 650 lm");
        // Three seconds let the candlelight, speaker and lumen choices reach the light before the
        // overlay closes.
        host.waitFor(3);
        host.command("tap dismiss_overlay");
        assertTrue(state(light), state(light).contains("\"14\":[1,") && state(light).contains("\"57\":[1,")
                && state(light).contains("\"3\":[255,204]"));
        host.command("tap trim_high_control");
        // The 90% trim changes entry 3's second value from 204 to 230 once Save runs.
        host.command("wheel percentage_picker 90%");
        host.command("menu Save");
        host.waitFor(3);
        host.command("tap dismiss_overlay");
        host.command("back");
        assertTrue(state(light), state(light).contains("\"3\":[255,230]"));
        // Turns entries 14 and 57 off behind the app, so the reopened screen must read the device,
        // not its own earlier state.
        MeshDevices.get().receive(light.meshId(), new byte[] {0x00, 0x1E, 0, 0, 1, 14, 0});
        MeshDevices.get().receive(light.meshId(), new byte[] {0x00, 0x1E, 0, 0, 1, 57, 0});
        host.command("back"); // the add screen, below the item screen it opened
        host.command("back");
        host.command("tap arrow_view @ C47F-Speaker Downlight");
        host.waitFor(3);
        assertTrue(host.screen(), host.screen().contains("\"Candlelight\" [off]") && host.screen().contains("value TextView \"90%\""));
        assertTrue(host.top().findViewById(com.alvafen.R.id.master_button).isActivated());
    }

    private static List<MeshDevices.Device> claimed() {
        return MeshDevices.get().devices().stream().filter(MeshDevices.Device::associated).collect(Collectors.toList());
    }

    /** The device's saved state, as JSON. */
    private static String state(MeshDevices.Device device) {
        return StandIn.state(device.mac()).toString();
    }
}
