package com.alvafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.workers.FirmwareWorker;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Firmware updates through the app with the devices stand-in: the firmware download with its md5, the CSR
 * update of a device older than its product from the server's notification, the custom
 * (bootloader) update of a second microcontroller, the scenes update of a group's member from a
 * scene; then the faults they rest on. One app run.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareTest {

    private Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.startWithUser();
        // the Speaker Downlight on 1.9.0, older than scenes' 1.10.0, which its product's 1.12.0 brings
        Path settings = StandIn.dir.resolve("devices.json");
        Files.writeString(settings, Files.readString(Paths.get("stubs/devices/devices.json")).replace("[\"1.12.0\"]", "[\"1.9.0\"]"));
        System.setProperty("alvafen.devices.settings", settings.toString());
    }

    @Test
    public void downloadsThenUpdatesBothWaysThenTheFaults() throws Exception {
        host = StandIn.dashboard();
        host.command("tap menu_add");
        host.waitFor(2);
        host.command("tap RGBW Strip");
        host.command("scroll list");
        host.command("tap Tunable White Downlight");
        host.command("tap addButton");
        host.waitFor(20);
        host.command("tap Dismiss");
        host.command("back");
        host.waitFor(3);

        downloadsEachFirmwareWithItsMd5();
        updatesOverTheAir("C47F-Tunable White Downlight", "C4:7F:51:00:02:01", "\"2.1.0\"", true);
        updatesOverTheAir("C47F-RGBW Strip", "C4:7F:51:00:03:01", "\"3.0.5\",\"1.1.0\"", false);
        aGroupDraggedIntoASceneUpdatesTheMemberWithoutScenes();
        anUpdatedDeviceIsUpToDate();
        aDamagedDownloadFailsItsMd5AndIsNotKept();
    }

    /** Enqueued by the devices' firmware version pushes after the add (the log-in's worker found no devices). */
    private void downloadsEachFirmwareWithItsMd5() throws Exception {
        for (String id : new String[] {"102", "103", "201"}) {
            File image = new File(FirmwareManager.getFirmwarePath(firmware(id)));
            assertTrue(image.toString(), image.exists());
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/firmwares", id + ".img")),
                    Files.readAllBytes(image.toPath()));
        }
        assertTrue(host.screen(), host.screen().contains("firmware_on_off_image"));
    }

    /** From the server's notification, through a dropped link (else the row's alert): update, the new version shown. */
    private void updatesOverTheAir(String item, String mac, String versions, boolean fromNotification) throws Exception {
        if (fromNotification) {
            host.command("drawer");
            host.command("tap Notifications");
            for (int i = 0; i < 10 && !host.screen().contains("label TextView \"" + item + "\""); i++) {
                host.waitFor(1);
            }
            assertTrue(host.screen(), host.screen().contains("label TextView \"" + item + "\""));
            host.command("tap A firmware update is waiting.");
        } else {
            host.command("tap firmware_on_off_image @ " + item);
        }
        // the CSR transfer's link drops at the 5th image write: the app's retry finds the device in its bootloader
        System.setProperty("alvafen.devices.otaDrop", fromNotification ? "5" : "0");
        host.command("tap Update");
        if (fromNotification) {
            for (int i = 0; i < 40 && !host.screen().contains("\"The update was interrupted.\""); i++) {
                host.waitFor(1);
            }
            host.command("tap Retry");
            host.waitFor(5);
            host.command("tap Continue");
        }
        for (int i = 0; i < 60 && !host.screen().contains("\"Update complete\""); i++) {
            host.waitFor(1);
        }
        assertTrue(host.screen(), host.screen().contains("\"Update complete\""));
        assertTrue(state(mac), state(mac).contains("\"firmware\":[" + versions + "]"));
        host.command("tap Done");
        if (fromNotification) {
            assertFalse(host.screen(), host.screen().contains("A firmware update is waiting."));
            host.command("drawer");
            host.command("tap Devices");
            host.command("tap arrow_view @ " + item);
            host.command("tap firmware_updates");
            assertTrue(host.screen(), host.screen().contains("\"Latest firmware: 2.1.0\""));
            host.command("tap Dismiss");
            host.command("back");
        } else {
            // the row's alert reaches the dashboard and its list: one update screen, Done is back on the dashboard
            assertTrue(host.screen(), host.top() instanceof DashboardActivity);
        }
    }

    /** The group's first member has scenes; the update the drop offers is the other member's. */
    private void aGroupDraggedIntoASceneUpdatesTheMemberWithoutScenes() throws Exception {
        ShadowView.setUseRealDrawTraversals(true); // the members screen's drag and drop draws to surfaces
        host.command("tap menu_add");
        host.waitFor(2);
        host.command("tap Speaker Downlight");
        host.command("tap addButton");
        host.waitFor(20);
        host.command("back"); // the add screen, below the item screen it opened
        host.command("back");
        host.command("drawer");
        host.command("tap Groups");
        host.command("tap menu_add");
        host.command("type item_new_name Hall");
        host.command("tap edit_button");
        host.command("drag C47F-Tunable White Downlight > groupPager");
        host.command("drag C47F-Speaker Downlight > groupPager");
        host.command("tap menu_next");
        host.waitFor(5);
        host.command("back");
        host.command("drawer");
        host.command("tap Scenes");
        host.command("tap menu_add");
        host.command("type item_new_name Evening");
        host.command("tap edit_button");
        host.command("drag Hall > groupPager");
        host.command("tap Update");
        host.command("tap Update");
        for (int i = 0; i < 60 && !host.screen().contains("\"Update complete\""); i++) {
            host.waitFor(1);
        }
        assertTrue(state("C4:7F:51:00:0D:01"), state("C4:7F:51:00:0D:01").contains("\"firmware\":[\"1.12.0\"]"));
        host.command("tap Done");
        host.command("back");
        host.command("drawer");
        host.command("tap Devices");
    }

    private void anUpdatedDeviceIsUpToDate() throws Exception {
        for (Device device : AviOnSession_.getInstance_(host.top()).getCurrentLocation().getDevices()) {
            assertNull(device.getName(), device.getHardwareDescriptor().firmwareToUpdate());
        }
        assertFalse(host.screen(), host.screen().contains("firmware_on_off_image"));
        assertFalse(Firmware.isCandidateVersionNewer("2.1.0", "2.1.0"));
        assertFalse(Firmware.isCandidateVersionNewer("2.1.0", "2.10.0"));
    }

    private void aDamagedDownloadFailsItsMd5AndIsNotKept() throws Exception {
        assertEquals(200, StandIn.call("POST", "/_admin/firmware?id=102&damaged=true", null));
        Firmware firmware = firmware("102");
        assertFalse(new FirmwareWorker.FirmwareDownloader(AviOnApplication.getInstance().myRestClient).getFirmware(firmware));
        assertFalse(new File(FirmwareManager.getFirmwarePath(firmware)).exists());
    }

    private static Firmware firmware(String id) {
        for (Device device : AviOnSession_.getInstance_(AviOnApplication.getInstance()).getCurrentLocation().getDevices()) {
            for (Firmware f : device.getHardwareDescriptor().getProduct().getFirmwares()) {
                if (String.valueOf(f.getId()).equals(id)) {
                    return f;
                }
            }
        }
        throw new AssertionError("no firmware " + id);
    }

    private static String state(String mac) {
        return StandIn.state(mac).toString();
    }
}
