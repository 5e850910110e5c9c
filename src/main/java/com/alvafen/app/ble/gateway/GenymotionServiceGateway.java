/*
 * Implements BluetoothLeServiceGateway so that every reply is produced locally and synchronously:
 * a method that answers calls onMessageEnd on the caller's thread before returning, and it
 * dereferences the callback with no null check, so a null callback throws NullPointerException. No
 * state is kept between calls apart from the connection listener, so writes never change what
 * later reads return. The listener drives initialize and unload, so
 * setGatewayConnectionStateListener has to run first. removeGroup is the only method that posts an
 * app-wide action.
 */
package com.alvafen.app.ble.gateway;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.AssociatedSensorResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.LuxValueResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.ble.response.dimming.FadeTimeMessageResponse;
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
import com.alvafen.utilities.misc.ThreadUtils;

import java.time.zone.ZoneOffsetTransition;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.EBean;

/**
 * Stub gateway that sends no Bluetooth traffic and answers requests with fixed successful responses.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GenymotionServiceGateway implements BluetoothLeServiceGateway {

    /**
     * The only mutable state in the class; null until setGatewayConnectionStateListener runs, and
     * read only by initialize and unload.
     */
    private GatewayConnectionStateListener listener;

    /**
     * Overwrites any earlier listener without notifying it, so only the most recently set listener
     * receives later connect and disconnect events.
     */
    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
    }

    /**
     * Ignores the device, so null is accepted, and reports success on every call. The listener
     * sees onConnecting, then ThreadUtils.sleepInMillis(100), then onConnected, all on the calling
     * thread, so a UI-thread caller is held for that call. Calling it before a listener is set
     * throws NullPointerException at the first event.
     */
    @Override
    public boolean initialize(BluetoothDevice bluetoothDevice) {
        this.listener.onConnecting();
        ThreadUtils.sleepInMillis(100);
        this.listener.onConnected();
        return true;
    }

    /**
     * Like the level, color, fan and countdown commands below, this body is empty, so no argument
     * is read and any id or value, including out-of-range or null ones, is accepted without error
     * or reply.
     */
    @Override
    public void claim(long id, UUID networkAddress) {

    }

    @Override
    public void power(long id, boolean on) {

    }

    @Override
    public void dim(long id, int level) {
    }

    @Override
    public void white(long id, int level) {
    }

    @Override
    public void rgb(long id, int red, int green, int blue) {
    }

    @Override
    public void rgbw(long id, int red, int green, int blue, int white) {
    }

    @Override
    public void hscct(long id, int hue, int saturation, int cct) {
    }

    @Override
    public void fanSpeed(long id, int level) {
    }

    @Override
    public void fanMode(long id, int mode) {
    }

    @Override
    public void readDim(long id, MessageResponseCallback messageResponseCallback) {
    }

    @Override
    public void readColor(long id, MessageResponseCallback bluetoothLeServiceGatewayMessageCallback) {
    }

    @Override
    public void setFadeTime(long id, int fadeTime) {
    }

    @Override
    public void countdown(long id, int hour, int minute, BluetoothLeService.CountdownAction action) {
    }

    @Override
    public void syncNetwork() {
    }

    @Override
    public void listen(boolean listenEnabled) {
    }

    @Override
    public void discover(boolean discoverEnabled) {
    }

    @Override
    public void unclaim(long id) {
    }

    @Override
    public boolean isValid(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Every device, RSSI and scan record passes, including null arrays, because none of them
        // is read.
        return true;
    }

    /**
     * The empty braces create an anonymous subclass, so the callback receives an object whose
     * getClass() is not FadeTimeMessageResponse itself, though instanceof checks still pass. The
     * two arguments are the same for every id.
     */
    @Override
    public void readFadeTime(long id, MessageResponseCallback messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new FadeTimeMessageResponse(39000L, 5000) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * The date is never read, so null is accepted; both the acknowledgement's own code and the
     * second argument are SUCCESS.
     */
    @Override
    public void setDate(long id, Date date, MessageResponseCallback bluetoothLeServiceGatewayMessageCallback) {
        bluetoothLeServiceGatewayMessageCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Returns the same constructor arguments on every call, independent of anything passed to
     * setDate, because no date is stored.
     */
    @Override
    public void readDate(long id, MessageResponseCallback bluetoothLeServiceGatewayMessageCallback) {
        bluetoothLeServiceGatewayMessageCallback.onMessageEnd(
                new ReadDateMessageResponse(2999, 5, 29) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Fixed arguments again; two calls in a row return identical values, so code that measures
     * elapsed time between reads will see none.
     */
    @Override
    public void readTime(long id, MessageResponseCallback bluetoothLeServiceGatewayMessageCallback) {
        bluetoothLeServiceGatewayMessageCallback.onMessageEnd(
                new ReadTimeMessageResponse(6, 8, 2, 3, 1) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Acknowledges immediately; no date or time is taken from the device or the system clock.
     */
    @Override
    public void writeTimeKeeperDateTime(long id, MessageResponseCallback<AcknowledgeMessageResponse> bluetoothLeServiceGatewayMessageCallback) {
        bluetoothLeServiceGatewayMessageCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Acknowledges with a plain AcknowledgeMessageResponse, not an anonymous subclass like
     * setDate, so its getClass() is exactly that type.
     */
    @Override
    public void insertSchedule(Map<Schedule, List<Item>> bundle, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, boolean truncateAllItemsBeforeScheduleAdded, long sceneId, boolean updateOnly, Schedule previousSchedule, MMSensorProgressListener mmSensorProgressListener) {
        // The schedule map, updateOnly and the other flags are ignored. mmSensorProgressListener
        // is never notified; only this single final callback fires.
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS
        );
    }

    /**
     * The map is never read, so an empty map, a null map or one with unknown schedules all get the
     * same successful acknowledgement.
     */
    @Override
    public void removeSchedule(Map<Schedule, List<Item>> bundle, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS
        );
    }

    /**
     * Nothing is deleted, so countSchedules and getScheduleCount keep returning their fixed values
     * afterwards.
     */
    @Override
    public void deleteSchedules(long id, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS
        );
    }

    /**
     * The scene is not inspected, so a null or empty scene still yields success.
     */
    @Override
    public void insertScene(Scene eatonScene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS
        );
    }

    /**
     * Takes a raw callback type; an anonymous acknowledgement is passed regardless of what the
     * caller declared it expects.
     */
    @Override
    public void sendEnvironment(Rab rab, MessageResponseCallback callback) {
        callback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS
        );
    }

    /**
     * Fixed arguments, so the result is the same for any id and does not drop after
     * deleteAllAssociations.
     */
    @Override
    public void countAssociations(long id, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 4), MessageResponseCode.SUCCESS);
    }

    /**
     * Answers with an acknowledgement rather than any association data, for every associationId.
     */
    @Override
    public void readAssociation(long id, long associationId, MessageResponseCallback callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * The reply is a bare anonymous MessageResponse with nothing added, so it carries no status
     * fields of a more specific response type.
     */
    @Override
    public void readRabStatus(long id, MessageResponseCallback callback) {
        callback.onMessageEnd(
                new MessageResponse() {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Same fixed arguments as countSchedules, and unaffected by insertScene or deleteAllScenes.
     */
    @Override
    public void countScenes(long id, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 10),
                MessageResponseCode.SUCCESS);
    }

    @Override
    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> messageCallback) {

    }

    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction sceneAction) {

    }

    @Override
    public void readScene(long id, long sceneId, MessageResponseCallback messageCallback) {

    }

    @Override
    public void deleteAllScenes(long id, MessageResponseCallback<AcknowledgeMessageResponse> messageCallback) {

    }

    @Override
    public void deleteScene(long id, List<SceneMember> sceneMembers, MessageResponseCallback<AcknowledgeMessageResponse> messageCallback) {

    }

    /**
     * Its value differs from getScheduleCount, which builds its count with 7, so two callers
     * asking for the schedule count through different methods get different answers.
     */
    @Override
    public void countSchedules(long id, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 10),
                MessageResponseCode.SUCCESS);
    }

    /**
     * Answers with an acknowledgement instead of schedule contents, whatever scheduleId is.
     */
    @Override
    public void readSchedule(long id, long scheduleId, MessageResponseCallback callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * The mode is not read, so a null mode still produces success.
     */
    @Override
    public void sensorMode(long id, BluetoothLeService.EatonSensorMode operatingMode, MessageResponseCallback<AcknowledgeMessageResponse> messageCallback) {
        messageCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void enableCandlelight(long id, boolean isEnabled, MessageResponseCallback messageCallback) {

    }

    /**
     * Always built with 0, whatever enableCandlelight was last asked to do, since that method
     * stores nothing.
     */
    @Override
    public void readCandlelight(long id, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        callback.onMessageEnd(
                new ConfigurationMessageResponse(0), MessageResponseCode.SUCCESS);

    }

    /**
     * Built with 7, while countSchedules uses 10; the two are not kept in step.
     */
    @Override
    public void getScheduleCount(long id, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 7),
                MessageResponseCode.SUCCESS);
    }

    /**
     * The sensitivity is not stored, so readSensorSensitivity later returns its builder default
     * rather than this value.
     */
    @Override
    public void sensorSensitivity(long id, int sensorSensitivity, MessageResponseCallback<AcknowledgeMessageResponse> messageCallback) {
        messageCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * The slot and controller are ignored; the reply is an untyped bare MessageResponse.
     */
    @Override
    public void disassociate(Controller groupController, MessageResponseCallback callback, int slot) {
        callback.onMessageEnd(
                new MessageResponse() {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * No version data is produced; the bare response carries nothing beyond what MessageResponse
     * itself holds.
     */
    @Override
    public void readMicrocontrollerVersion(int microcontrollerId, long id, MessageResponseCallback callback) {
        callback.onMessageEnd(
                new MessageResponse() {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Three associate overloads exist, distinguished by a slot, or by a ControlledAction placed
     * before or after the callback; each answers the same way and ignores every argument but the
     * callback.
     */
    @Override
    public void associate(Controller groupController, MessageResponseCallback callback, int slot) {
        callback.onMessageEnd(
                new MessageResponse() {
                }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void associate(Controller groupController, MessageResponseCallback callback, ControlledAction action) {
        callback.onMessageEnd(
                new MessageResponse() {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * The Rab argument is not read, so null is accepted and every caller sees the same fixed
     * address string.
     */
    @Override
    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> callback) {
        callback.onMessageEnd(new RabIPMessageResponse("1.2.3.4"), MessageResponseCode.SUCCESS);
    }

    /**
     * The value is fixed and independent of id.
     */
    @Override
    public void readMacAddress(long id, MessageResponseCallback<MacAddressMessageResponse> callback) {
        callback.onMessageEnd(new MacAddressMessageResponse(""), MessageResponseCode.SUCCESS);
    }

    /**
     * Only acknowledges; unlike unload it does not notify the connection listener, so observers
     * still consider the gateway connected.
     */
    @Override
    public void forceDisconnect(long id, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void configureRab(long id, byte[] ssid, int security, String passphrase, int channel) {

    }

    /**
     * Argument order here is group, action, callback, the reverse of the other ControlledAction
     * overload; overload resolution depends on that order.
     */
    @Override
    public void associate(Controller group, ControlledAction action, MessageResponseCallback callback) {
        callback.onMessageEnd(
                new MessageResponse() {
                }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void deleteAllGroupsOnDevice(long id, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    }

    /**
     * configType is ignored and configData may be empty or absent, since varargs yields an empty
     * array; readConfiguration is unaffected by what is written here.
     */
    @Override
    public void writeConfig(long id, MessageResponseCallback<AcknowledgeMessageResponse> callback, int configType, byte... configData) {
        callback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Returns 0 for every configType, the same value readCandlelight returns.
     */
    @Override
    public void readConfiguration(long id, int configType, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        callback.onMessageEnd(
                new ConfigurationMessageResponse(0), MessageResponseCode.SUCCESS);
    }

    /**
     * Mirrors initialize: onDisconnecting, the 100 ms sleep call, then onDisconnected on the
     * calling thread. It needs a listener set beforehand, and nothing is reset, so initialize can
     * be called again afterwards.
     */
    @Override
    public void unload() {
        this.listener.onDisconnecting();
        ThreadUtils.sleepInMillis(100);
        this.listener.onDisconnected();
    }

    @Override
    public void requestNetworkStatus() {
    }

    /**
     * Returns a bare response with no per-microcontroller entries.
     */
    @Override
    public void readAllMicrocontrollersVersion(long id, MessageResponseCallback messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new MessageResponse() {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * No scan runs, and the bare response carries no list of networks.
     */
    @Override
    public void scanWifi(long id, MessageResponseCallback messageResponseCallback) {
        messageResponseCallback.onMessageEnd(new MessageResponse() {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * The six arguments are fixed and the same for every id.
     */
    @Override
    public void ping(long id, MessageResponseCallback messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new PingMessageResponse(1, 2, 0, 0, 0, 0) {
                }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void setNetworkTime() {
    }

    /**
     * Acknowledges without changing anything; countAssociations keeps returning its fixed value.
     */
    @Override
    public void deleteAllAssociations(long id, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void addDevicesToGroup(long groupId, List<Device> deviceList, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    }

    @Override
    public void removeDevicesFromGroup(long groupId, List<Device> deviceList, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    }

    /**
     * Returns 0 for any address, including null, since the argument is never read; getProductID
     * behaves the same way.
     */
    @Override
    public int getVendor(UUID networkAddress) {
        return 0;
    }

    @Override
    public int getProductID(UUID networkAddress) {
        return 0;
    }

    @Override
    public void sendRawMessage(long id, byte[] data, Verb action, Noun selector, MessageResponseCallback messageResponseCallback) {
    }

    /**
     * The one method with an effect outside this object: it puts the id into a Bundle under the
     * key from BluetoothLeServiceActionParam and sends ON_GROUP_REMOVED, so receivers of that
     * action update as if a real group had been removed. No callback or device is involved.
     */
    @Override
    public void removeGroup(long id) {
        Bundle data = new Bundle();
        data.putLong(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), id);
        BluetoothLeServiceAction.ON_GROUP_REMOVED.send(data);
    }

    /**
     * Always built with 0, whatever writeSpeakerBTModeConfig was told.
     */
    @Override
    public void readSpeakerBTMode(long id, MessageResponseCallback<SpeakerModeMessageResponse> callback) {
        callback.onMessageEnd(
                new SpeakerModeMessageResponse(0), MessageResponseCode.SUCCESS);
    }

    /**
     * The builder is used with no setters, so the response holds only the builder's defaults; a
     * new instance is made per call and the slot is ignored.
     */
    @Override
    public void readSensorTimer(long id, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder()
                .build(), MessageResponseCode.SUCCESS);
    }

    /**
     * Same empty builder result as readSensorTimer, so sensorDimming values are never reflected
     * here.
     */
    @Override
    public void readSensorDimming(long id, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder()
                .build(), MessageResponseCode.SUCCESS);
    }

    /**
     * Same default-only response; sensorSensitivity does not change it.
     */
    @Override
    public void readSensorSensitivity(long id, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder()
                .build(), MessageResponseCode.SUCCESS);
    }

    @Override
    public void getGroupCount(long id, MessageResponseCallback<CountMessageResponse> callback) {
    }

    /**
     * The active flag is not stored; ota does nothing afterwards either way.
     */
    @Override
    public void configureOTAMode(long id, boolean active, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void ota(long id) {
    }

    /**
     * None of the flags or byte modes are read, so any combination, including unrecognised byte
     * values, is acknowledged.
     */
    @Override
    public void writeMMSActiveConfig(long id, boolean active, byte motionOperationMode, boolean hasAmbientLightSensor, byte alsMode, MessageResponseCallback<AcknowledgeMessageResponse> messageCallback) {
        messageCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Both flags are ignored and the acknowledgement is identical for every combination.
     */
    @Override
    public void writeGuestMMSActiveConfig(long id, boolean activeBus, boolean activeAuxCC, MessageResponseCallback<AcknowledgeMessageResponse> messageCallback) {
        messageCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void checkAssociatedSensors() {
    }

    /**
     * The option value is not validated, so any int succeeds.
     */
    @Override
    public void writeSpeakerBTPair(long id, int option, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Not stored; readSpeakerBTMode still returns its fixed 0.
     */
    @Override
    public void writeSpeakerBTModeConfig(long id, int option, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Every field of the response is fixed, so each id reports the same sensor values.
     */
    @Override
    public void checkAvionSensorStatus(long id, MessageResponseCallback<AssociatedSensorResponse> callback) {
        callback.onMessageEnd(new AssociatedSensorResponse(0L, 0, 0, 0, "0.0.0", 0), MessageResponseCode.SUCCESS);
    }

    /**
     * The enable flag is ignored; the backlight methods below likewise succeed for any color,
     * level or state.
     */
    @Override
    public void creeBacklightTone(long id, boolean enable, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);

    }

    @Override
    public void creeBacklightOnOff(long id, boolean on, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS

        ) {
        }, MessageResponseCode.SUCCESS);

    }

    @Override
    public void creeBacklightDimming(long id, int color, int dimming, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS

        ) {
        }, MessageResponseCode.SUCCESS);

    }

    @Override
    public void checkSensorWithStatus(AvionSensorFilterOptions avionSensorFilterOptions) {
    }

    /**
     * Hour, minute and second are not range-checked, so values such as 99 or -1 are acknowledged
     * like any other.
     */
    @Override
    public void sensorTimer(long id, int slot, int hour, int minute, int second, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * The dimming value is never stored; readSensorDimming keeps returning its builder defaults.
     */
    @Override
    public void sensorDimming(long id, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * The cct value is accepted without bounds checking.
     */
    @Override
    public void sensorCCT(long id, int slot, int cct, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Any sensitivity int, including negatives, is acknowledged.
     */
    @Override
    public void sensorPhotocellSensitivity(long id, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * A null mode is accepted because it is never dereferenced.
     */
    @Override
    public void sensorDaylightMode(long id, BluetoothLeService.SensorDaylightMode mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void insertCurrentSunriseSunset(long id, SunConfiguration sunriseSunsetConfiguration, boolean workaround, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
    }

    /**
     * The configuration object is not read, so null still gets success.
     */
    @Override
    public void insertTimeKeeperSunriseSunsetConfiguration(long id, SunConfiguration sunConfiguration, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Neither index nor transition is read; a null transition or a repeated index is acknowledged
     * the same as a valid one.
     */
    @Override
    public void insertTimeKeeperDST(long id, int index, ZoneOffsetTransition transition, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Always 101, regardless of id, so any lux-based logic sees an unchanging reading.
     */
    @Override
    public void readAmbientLuxValue(long id, MessageResponseCallback<LuxValueResponse> callback) {
        callback.onMessageEnd(new LuxValueResponse(101), MessageResponseCode.SUCCESS);
    }

    /**
     * Index, dimming and trim are not checked against each other or any table size.
     */
    @Override
    public void insertDimmingTable(long id, int index, int dimming, int trim, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        messageResponseCallback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * The preset is not read, so null is accepted.
     */
    @Override
    public void writeAvionSensitivityPreset(long id, ComplexPresets.ComplexPreset preset, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Acknowledges without touching any values; later sensitivity reads still return builder
     * defaults.
     */
    @Override
    public void resetAvionSensitivityValuesForSimplePresets(long id, SimplePresets preset, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(
                new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                }, MessageResponseCode.SUCCESS);
    }

    /**
     * Answers with a bare response even though no stream was started.
     */
    @Override
    public void cancelDataStream(long id, MessageResponseCallback callback) {
        callback.onMessageEnd(
                new MessageResponse() {
                }, MessageResponseCode.SUCCESS);
    }
}
