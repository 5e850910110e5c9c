package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.FragmentActivity;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.countdown.CountdownService;
import com.alvafen.app.device.schedule.ScheduleRepairLauncher_;
import com.alvafen.domain.Device;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.start.Host;
import com.alvafen.stubdevices.MeshDevices;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Schedules through the app with the devices and server stand-ins: sun tables from the phone's
 * position, a schedule added, saved and applied to two devices (which sets their clocks), the
 * date read back in the item's info, a countdown started and stopped, the schedule deleted; then the rules they rest on. One app run (the app's singletons outlive a
 * test method).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SchedulesTest {

    /** Weekdays on at 07:00 at 60 %, off at sunset, as a device's rows. */
    private static final String ROWS = "{\"1\":[62,7,0,153],\"33\":[32,0,62,64],\"65\":[0,0,32,0]}";

    private Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.startWithUser();
    }

    @Test
    public void schedulesCountdownAndSunTables() throws Exception {
        MeshDevices.get().setInRange(false);
        host = StandIn.dashboard();
        onlyGpsHasAFix();
        addsThreeDevicesAndAGroup();
        addsSavesAndAppliesASchedule();
        theRepairPutsBackALostSchedule();
        anOlderAppsLocationMigratesItsSchedulesAtConnect();
        assertTrue(StandIn.changes(), StandIn.changes().contains("\"latitude\":40.4168"));
        aScheduleWithNoDayIsRefused();
        countdownStartsAndStopsEarly();
        aReplacedCountdownTimerDoesNotEndTheNewOne();
        aCountdownWithNoTimeLeftEndsAtOnce();
        removingAScheduleFromNoDeviceAnswers();
        deletesTheSchedule();
        theDayPresetKeepsSunriseWhenItsEndIsDragged();
    }

    /** Only GPS has a fix (Madrid): the location service finds it as it loops over the providers. */
    private void onlyGpsHasAFix() {
        LocationManager manager = (LocationManager) host.top().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setLastKnownLocation(provider, null);
        }
        Location madrid = new Location(LocationManager.GPS_PROVIDER);
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, madrid);
        MeshDevices.get().setInRange(true);
        host.waitFor(2);
    }

    private void addsThreeDevicesAndAGroup() throws Exception {
        host.command("tap menu_add");
        host.waitFor(2);
        host.command("tap RGBW Strip");
        host.command("scroll list");
        host.command("tap Tunable White Downlight");
        host.command("tap Speaker Downlight");
        host.command("tap addButton");
        host.waitFor(20);
        host.command("tap Dismiss");
        host.command("back");
        for (String action : new String[] {"drawer", "tap Groups", "tap menu_add", "type item_new_name Hall",
                "tap edit_button", "drag C47F-Speaker Downlight > groupPager", "tap menu_next", "wait 5", "back"}) {
            host.command(action);
        }
    }

    /** Weekdays, on at 07:00 at 60 %, off at sunset: the rows (days, hour, minute, dim; start
     *  trigger, end days, end hour 64 = sunset; end trigger) and Madrid's sun table reach both
     *  devices and the member of the group Hall. */
    private void addsSavesAndAppliesASchedule() throws Exception {
        for (String action : new String[] {"drawer", "tap Schedules", "tap empty", "tap OK", "tap day_preset",
                "drag schedule_dial 10,50 11.4,39.6", "tap day_check#2", "tap day_check#3", "tap day_check#4",
                "tap day_check#5", "tap day_check#6", "tap select_dim_mode", "tap customValueCell",
                "slide value_selector 58", "tap menu_save", "tap edit_name", "type customPanel Weekdays", "tap OK"}) {
            host.command(action);
        }
        assertTrue(host.screen(), host.screen().contains("time_label TextView \"From 07:00 am to sunset\""));
        host.command("tap menu_save");
        host.waitFor(3);
        assertTrue(StandIn.changes(), StandIn.changes().contains("\"days\":[\"MON\",\"TUE\",\"WED\",\"THU\",\"FRI\"],"
                + "\"range\":{\"sunrise\":null,\"sunset\":\"end\",\"start\":\"07:00\""));
        for (String action : new String[] {"tap dismiss_overlay", "wait 2", "tap Apply", "tap C47F-RGBW Strip",
                "tap C47F-Tunable White Downlight", "tap Groups", "tap Hall", "tap menu_save", "wait 5"}) {
            host.command(action);
        }
        assertTrue(host.screen(), host.screen().contains("\"Schedule saved\""));
        everyDeviceHolds(ROWS);
        for (MeshDevices.Device device : claimed()) {
            JsonObject state = state(device);
            assertEquals(ROWS, state.get("schedules").toString());
            assertEquals("[5,59,18,39]", state.getAsJsonObject("sunTable").get("4").toString());
        }
        host.command("tap dismiss_overlay");
        assertTrue(host.screen(), host.screen().contains("applied TextView \"Applied\""));
    }

    /** The strip loses its schedule (its rows deleted in the stand-in); the schedule repair (the
     *  item's menu and the repair notification launch it) restarts the mesh and writes the rows back. */
    private void theRepairPutsBackALostSchedule() throws Exception {
        MeshDevices.Device strip = claimed()[1];
        MeshDevices.get().receive(strip.meshId(), new byte[] {0x05, 0x23, 0, 0, 0, 1, 0, 0, 0, 0});
        assertEquals("{}", state(strip).get("schedules").toString());
        ScheduleRepairLauncher_.getInstance_(host.top()).launchDeviceScheduleRepair(
                ((FragmentActivity) host.top()).getSupportFragmentManager(), strip.meshId());
        host.command("tap Start");
        everyDeviceHolds(ROWS);
        assertEquals(ROWS, state(strip).get("schedules").toString());
    }

    /** The location as an older app left it (no schedule migration recorded), the strip's rows lost:
     *  back from the home screen the mesh connects again and the app's schedule migration writes the
     *  devices' rows back under its overlay, which then closes. */
    private void anOlderAppsLocationMigratesItsSchedulesAtConnect() throws Exception {
        MeshDevices.Device strip = claimed()[1];
        MeshDevices.get().receive(strip.meshId(), new byte[] {0x05, 0x23, 0, 0, 0, 1, 0, 0, 0, 0});
        AviOnSession_.getInstance_(host.top()).getCurrentLocation().setScheduleMigratedOn(null);
        host.command("home");
        host.waitFor(1);
        host.command("reopen");
        // the migration ends while the app is in the background: back in front, its overlay is gone
        for (int i = 0; i < 20 && !host.screen().contains("Updating schedules"); i++) {
            host.waitFor(0.5);
        }
        host.command("home");
        everyDeviceHolds(ROWS);
        host.waitFor(2);
        host.command("reopen");
        for (int i = 0; i < 60 && host.screen().contains("Updating schedules"); i++) {
            host.waitFor(1);
        }
        assertTrue(host.screen(), !host.screen().contains("Updating schedules"));
        assertEquals(ROWS, state(strip).get("schedules").toString());
    }

    /** Harmless mistake: editing the schedule, no day left; the app says so and sends nothing. */
    private void aScheduleWithNoDayIsRefused() throws Exception {
        String rows = state(claimed()[0]).get("schedules").toString();
        for (String action : new String[] {"tap edit_layout", "tap day_check#2", "tap day_check#3", "tap day_check#4",
                "tap day_check#5", "tap day_check#6", "tap menu_save"}) {
            host.command(action);
        }
        assertEquals("Select at least one day.", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, state(claimed()[0]).get("schedules").toString());
        host.command("back");
    }

    private void countdownStartsAndStopsEarly() throws Exception {
        host.command("drawer");
        host.command("tap Devices");
        host.command("tap arrow_view @ C47F-RGBW Strip");
        host.command("tap menu_info");
        host.waitFor(3);
        String today = new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date());
        assertTrue(host.screen(), host.screen().contains("date_value TextView \"" + today + "\""));
        host.command("tap dismiss");
        host.command("tap menu_container#4");
        host.command("wheel minute 00");
        host.command("tap start_stop");
        assertEquals("Invalid time", ShadowToast.getTextOfLatestToast());
        host.command("wheel minute 01");
        host.command("tap start_stop");
        host.waitFor(3);
        MeshDevices.Device strip = claimed()[1];
        assertEquals(1, state(strip).getAsJsonObject("countdown").get("minutes").getAsInt());
        assertTrue(host.screen(), host.screen().contains("time TextView \"00m5"));
        assertTrue(StandIn.changes(), StandIn.changes().contains("\"stimer\":60"));
        host.command("tap start_stop");
        host.waitFor(2);
        assertTrue(state(strip).toString(), !state(strip).has("countdown"));
        assertTrue(StandIn.changes(), StandIn.changes().contains("\"action\":\"delete\",\"type_of_object\":\"countdown\""));
        host.command("back");
        host.command("back");
    }

    /** A one-second countdown replaced by a minute: the old timer is cancelled, so its end does not
     *  finish the new one. */
    private void aReplacedCountdownTimerDoesNotEndTheNewOne() {
        CountdownService service = AviOnApplication.getInstance().getCountdownService();
        Device strip = AviOnSession_.getInstance_(host.top()).getCurrentLocation().getDevices().stream()
                .filter(d -> d.getName().equals("C47F-RGBW Strip")).findFirst().get();
        service.startNewCountdown(strip, 1);
        service.startNewCountdown(strip, 60);
        host.waitFor(3);
        assertTrue(service.isTimerRunning(strip));
        assertTrue(service.getRemainingMillis(strip) > 50000);
        service.stopTimer(strip);
    }

    /** A countdown with no time left (a synced one whose remaining is 0) ends at once: the item is switched off and no timer runs. */
    private void aCountdownWithNoTimeLeftEndsAtOnce() {
        CountdownService service = AviOnApplication.getInstance().getCountdownService();
        Device light = AviOnSession_.getInstance_(host.top()).getCurrentLocation().getDevices().stream()
                .filter(d -> d.getName().equals("C47F-Tunable White Downlight")).findFirst().get();
        light.on();
        light.setActiveCountdown(true);
        light.setCountdownAction(BluetoothLeService.CountdownAction.OFF);
        service.startNewCountdown(light, 0);
        host.waitFor(1);
        assertFalse(light.isActiveCountdown());
        assertTrue(light.isOff());
        assertFalse(service.isTimerActive(light));
    }

    /** Removing a schedule from an empty list of devices answers at once: there is nothing to send. */
    private void removingAScheduleFromNoDeviceAnswers() {
        Schedule schedule = AviOnSession_.getInstance_(host.top()).getCurrentLocation().getSchedules().get(0);
        List<MessageResponseCode> codes = new ArrayList<>();
        AviOnApplication.getInstance().getBLEService().removeSchedule(Map.of(schedule, List.of()), (response, code) -> codes.add(code));
        assertEquals("[SUCCESS]", codes.toString());
    }

    private void deletesTheSchedule() throws Exception {
        host.command("drawer");
        host.command("tap Schedules");
        host.command("tap delete_layout");
        host.command("tap OK");
        everyDeviceHolds("{}");
        for (MeshDevices.Device device : claimed()) {
            assertEquals("{}", state(device).get("schedules").toString());
        }
        assertTrue(StandIn.changes(), StandIn.changes().contains("\"action\":\"delete\",\"type_of_object\":\"schedule\""));
    }

    /** A new schedule's day preset, its end handle dragged from sunset to 08:00 pm: the start stays at sunrise. */
    private void theDayPresetKeepsSunriseWhenItsEndIsDragged() throws Exception {
        for (String action : new String[] {"tap empty", "tap OK", "tap day_preset", "drag schedule_dial 90,50 84.6,70"}) {
            host.command(action);
        }
        assertTrue(host.screen(), host.screen().contains("time_label TextView \"From sunrise to 08:00 pm\""));
    }

    /** Waits (up to 40 s) until every claimed device's schedule table is `rows`: the app writes the
     *  devices one after another. */
    private void everyDeviceHolds(String rows) throws Exception {
        for (int i = 0; i < 40; i++) {
            boolean all = true;
            for (MeshDevices.Device device : claimed()) {
                all &= rows.equals(state(device).get("schedules").toString());
            }
            if (all) {
                return;
            }
            host.waitFor(1);
        }
    }

    /** The claimed downlight, strip and Speaker Downlight, in that order. */
    private static MeshDevices.Device[] claimed() {
        return MeshDevices.get().devices().stream().filter(MeshDevices.Device::associated).toArray(MeshDevices.Device[]::new);
    }

    private static JsonObject state(MeshDevices.Device device) {
        return StandIn.state(device.mac());
    }
}
