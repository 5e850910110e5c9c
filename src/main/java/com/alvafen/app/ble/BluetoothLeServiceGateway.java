/*
 * Declares the Bluetooth LE operations the app can ask of a device network: setup and teardown,
 * scanning and claiming, light output such as power, dimming and colour, and reading or writing
 * groups, scenes, schedules, sensors, clocks and configuration. Requests are addressed by a long
 * device, group or scene id, by a domain object, or by a UUID network address for claiming and
 * identity lookups. Replies arrive through a MessageResponseCallback, typed to the expected
 * response class where one is named. Methods with neither a callback nor a return value give the
 * caller no direct result.
 */
package com.alvafen.app.ble;

import android.bluetooth.BluetoothDevice;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.AssociatedSensorResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.LuxValueResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.common.MMSensorProgressListener;
import com.alvafen.domain.ComplexPresets;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.SimplePresets;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.AvionSensorFilterOptions;

import java.time.zone.ZoneOffsetTransition;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface BluetoothLeServiceGateway {

    /**
     * Takes the whole device list in one call; removeDevicesFromGroup takes the same parameters to
     * undo it.
     */
    void addDevicesToGroup(long groupId, List<Device> group, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * This associate overload picks a numbered slot; disassociate takes the same controller,
     * callback and slot.
     */
    void associate(Controller controller, MessageResponseCallback callback, int slot);

    /**
     * This overload and the next have the same parameter types in swapped order, so argument order
     * alone decides which one is called.
     */
    void associate(Controller controller, MessageResponseCallback callback, ControlledAction controlledAction);

    void associate(Controller controller, ControlledAction controlledAction, MessageResponseCallback callback);

    void cancelDataStream(long deviceId, MessageResponseCallback callback);

    /**
     * Takes nothing and gives no callback, unlike checkAvionSensorStatus, which reports an
     * AssociatedSensorResponse for one device.
     */
    void checkAssociatedSensors();

    void checkSensorWithStatus(AvionSensorFilterOptions avionSensorFilterOptions);

    void checkAvionSensorStatus(long deviceId, MessageResponseCallback<AssociatedSensorResponse> callback);

    /**
     * Claims by UUID network address, the same key used by getProductID and getVendor, while
     * unclaim takes only the long device id.
     */
    void claim(long deviceId, UUID networkAddress);

    void close();

    void configureOTAMode(long deviceId, boolean active, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * The SSID goes as raw bytes but the passphrase as a String. There is no callback, so no reply
     * reaches the caller through this call.
     */
    void configureRab(long deviceId, byte[] ssid, int security, String passphrase, int channel);

    void countAssociations(long deviceId, MessageResponseCallback<CountMessageResponse> callback);

    /**
     * Deprecated; countSchedules has exactly the same parameters and reply type.
     */
    @Deprecated
    void getScheduleCount(long deviceId, MessageResponseCallback<CountMessageResponse> callback);

    void countScenes(long deviceId, MessageResponseCallback<CountMessageResponse> callback);

    void countSchedules(long deviceId, MessageResponseCallback<CountMessageResponse> callback);

    /**
     * Hour and minute are separate ints and the action comes from
     * BluetoothLeService.CountdownAction; no reply is returned.
     */
    void countdown(long deviceId, int hour, int minute, BluetoothLeService.CountdownAction action);

    void creeBacklightDimming(long deviceId, int color, int dimming, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void creeBacklightOnOff(long deviceId, boolean onOff, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void creeBacklightTone(long deviceId, boolean fadeSound, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void deleteAllAssociations(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void deleteAllGroupsOnDevice(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void deleteAllScenes(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * Works from a scene id and its member list, whereas deleteAllScenes works from a single
     * device id.
     */
    void deleteScene(long sceneId, List<SceneMember> sceneMembers, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void deleteSchedules(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * Sets a level without a callback; readDim is the matching read, as setFadeTime and
     * readFadeTime are for fade time.
     */
    void dim(long deviceId, int level);

    void disassociate(Controller controller, MessageResponseCallback callback, int slot);

    /**
     * A single flag both starts and stops discovery; listen takes the same form.
     */
    void discover(boolean active);

    /**
     * readCandlelight reads this setting back as a ConfigurationMessageResponse.
     */
    void enableCandlelight(long deviceId, boolean enable, MessageResponseCallback callback);

    void fanMode(long deviceId, int fanMode);

    void fanSpeed(long deviceId, int fanSpeed);

    void forceDisconnect(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void getGroupCount(long deviceId, MessageResponseCallback<CountMessageResponse> callback);

    int getProductID(UUID networkAddress);

    int getVendor(UUID networkAddress);

    /**
     * Hue, saturation and colour temperature go together in one call, whereas rgb, rgbw and white
     * take separate channel or colour ints.
     */
    void hscct(long deviceId, int hue, int saturation, int cct);

    /**
     * Returns a boolean, so a false result tells the caller that setup with this device did not go
     * ahead.
     */
    boolean initialize(BluetoothDevice device);

    void insertCurrentSunriseSunset(long deviceId, SunConfiguration sunConfig, boolean workaround, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void insertDimmingTable(long deviceId, int index, int dimming, int trim, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * Takes the Scene object itself, with no separate device id.
     */
    void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * The map pairs each schedule with its items. sceneId is not zero when the schedules belong to
     * a scene, and updateOnly skips the insert. Progress goes to the listener as well as the
     * callback.
     */
    void insertSchedule(Map<Schedule, List<Item>> schedule, MessageResponseCallback<AcknowledgeMessageResponse> callback, boolean truncateAllItemsBeforeScheduleAdded, long sceneId, boolean updateOnly, Schedule previousSchedule, MMSensorProgressListener avionSensorConfigurationListener);

    /**
     * Each call writes one java.time ZoneOffsetTransition at the given index.
     */
    void insertTimeKeeperDST(long deviceId, int index, ZoneOffsetTransition timeKeeperDSTEntry, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void insertTimeKeeperSunriseSunsetConfiguration(long deviceId, SunConfiguration sunConfig, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * Takes the same device, rssi and scan record that BLEAviOnCallback.onScanResult supplies, and
     * returns a boolean verdict on them.
     */
    boolean isValid(BluetoothDevice device, int rssi, byte[] scanRecord);

    void listen(boolean active);

    void ota(long deviceId);

    /**
     * The callback is raw, as in several read methods, so the caller must know and cast the
     * response type itself.
     */
    void ping(long deviceId, MessageResponseCallback callback);

    void power(long deviceId, boolean onOff);

    void readAllMicrocontrollersVersion(long deviceId, MessageResponseCallback callback);

    void readAmbientLuxValue(long deviceId, MessageResponseCallback<LuxValueResponse> callback);

    void readAssociation(long deviceId, long associationId, MessageResponseCallback callback);

    void readCandlelight(long deviceId, MessageResponseCallback<ConfigurationMessageResponse> callback);

    void readColor(long deviceId, MessageResponseCallback callback);

    /**
     * configId is the same key that writeConfig takes, so a value written there can be read back
     * here.
     */
    void readConfiguration(long deviceId, int configId, MessageResponseCallback<ConfigurationMessageResponse> callback);

    void readDate(long deviceId, MessageResponseCallback callback);

    void readDim(long deviceId, MessageResponseCallback callback);

    void readFadeTime(long deviceId, MessageResponseCallback callback);

    /**
     * Addressed by a Rab object rather than a long id, as sendEnvironment is; the reply is a
     * RabIPMessageResponse.
     */
    void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> callback);

    void readMacAddress(long deviceId, MessageResponseCallback<MacAddressMessageResponse> callback);

    /**
     * microcontrollerId comes before deviceId here, the reverse of the id-first order used
     * elsewhere.
     */
    void readMicrocontrollerVersion(int microcontrollerId, long deviceId, MessageResponseCallback callback);

    void readRabStatus(long deviceId, MessageResponseCallback callback);

    void readScene(long deviceId, long sceneId, MessageResponseCallback callback);

    void readSchedule(long deviceId, long scheduleId, MessageResponseCallback callback);

    /**
     * The slot matches the one given to sensorDimming; readSensorTimer reads sensorTimer's slots
     * the same way.
     */
    void readSensorDimming(long deviceId, int slot, MessageResponseCallback<SensorMessageResponse> callback);

    void readSensorSensitivity(long deviceId, MessageResponseCallback<SensorMessageResponse> callback);

    void readSensorTimer(long deviceId, int slot, MessageResponseCallback<SensorMessageResponse> callback);

    void readSpeakerBTMode(long deviceId, MessageResponseCallback<SpeakerModeMessageResponse> callback);

    void readTime(long deviceId, MessageResponseCallback callback);

    void removeDevicesFromGroup(long groupId, List<Device> group, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * Takes only the group id and no callback, unlike the add and remove device methods.
     */
    void removeGroup(long groupId);

    /**
     * Takes the same schedule-to-items map shape as insertSchedule.
     */
    void removeSchedule(Map<Schedule, List<Item>> map, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void requestNetworkStatus();

    void resetAvionSensitivityValuesForSimplePresets(long deviceId, SimplePresets simplePresets, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void rgb(long deviceId, int r, int g, int b);

    void rgbw(long deviceId, int r, int g, int b, int w);

    void scanWifi(long deviceId, MessageResponseCallback callback);

    void sendEnvironment(Rab rab, MessageResponseCallback callback);

    /**
     * Sends the payload bytes under a Verb and Noun chosen by the caller instead of through a
     * typed method. The callback is raw because the reply type depends on that pair.
     */
    void sendRawMessage(long deviceId, byte[] payload, Verb verb, Noun noun, MessageResponseCallback callback);

    void sensorCCT(long deviceId, int slot, int cct, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void sensorDaylightMode(long deviceId, BluetoothLeService.SensorDaylightMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void sensorDimming(long deviceId, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void sensorMode(long deviceId, BluetoothLeService.EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void sensorPhotocellSensitivity(long deviceId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void sensorSensitivity(long deviceId, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * The slot picks the timer; hour, minute and second go as separate ints.
     */
    void sensorTimer(long deviceId, int slot, int hour, int minute, int second, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * Takes a java.util.Date; writeTimeKeeperDateTime below takes no time value at all.
     */
    void setDate(long deviceId, Date date, MessageResponseCallback callback);

    void setFadeTime(long deviceId, int fadeTime);

    void setGatewayConnectionStateListener(GatewayConnectionStateListener gatewayConnectionStateListener);

    /**
     * setNetworkTime, syncNetwork and requestNetworkStatus take no parameters and return no
     * result.
     */
    void setNetworkTime();

    void syncNetwork();

    void unclaim(long deviceId);

    void unload();

    void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void white(long deviceId, int color);

    void writeAvionSensitivityPreset(long deviceId, ComplexPresets.ComplexPreset complexPreset, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * bytes is varargs and so must come last, which puts the callback before configId. Passing no
     * bytes gives an empty array, not null.
     */
    void writeConfig(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback, int configId, byte... bytes);

    void writeGuestMMSActiveConfig(long deviceId, boolean activeBus, boolean activeAuxCC, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * The motion and ALS modes are bytes, so each is limited to the byte range.
     */
    void writeMMSActiveConfig(long deviceId, boolean active, byte motionOperationMode, boolean hasAmbientLightSensor, byte alsMode, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * The action comes from BluetoothLeService.SceneAction, and there is no callback.
     */
    void writeScene(Scene scene, BluetoothLeService.SceneAction action);

    void writeSpeakerBTModeConfig(long deviceId, int option, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    void writeSpeakerBTPair(long deviceId, int option, MessageResponseCallback<AcknowledgeMessageResponse> callback);

    /**
     * Takes no time value, so the implementation, not the caller, chooses the date and time
     * written.
     */
    void writeTimeKeeperDateTime(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback);
}
