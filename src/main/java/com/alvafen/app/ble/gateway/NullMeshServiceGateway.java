/*
 * Implements the Bluetooth LE gateway interface without reaching any device. Each operation logs
 * what it was asked to do, and where a callback is passed it is answered at once on the calling
 * thread, before the method returns. Most reads, counts, association, scene, schedule and
 * timekeeper calls end with FAIL, carrying either the shared failure acknowledgement, a fresh
 * zero-valued response or null. Sensor, backlight, speaker, config and OTA calls, and the three
 * sensor reads, end with SUCCESS. Direct control calls such as power, dim, color and fan only log,
 * and claim is the one method that blocks, for five seconds, before sending a timeout action.
 */
package com.alvafen.app.ble.gateway;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.LuxValueResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.ReadAssociationMessageResponse;
import com.alvafen.app.ble.response.ReadScheduleMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.common.MMSensorProgressListener;
import com.alvafen.app.logger.AviOnLogger;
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
 * AndroidAnnotations singleton scope gives one instance for the application, so the two response
 * fields below are shared by every caller of every method.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NullMeshServiceGateway implements BluetoothLeServiceGateway {

    /**
     * Simple class name used as the log tag for every Log.w, AviOnLogger.d and AviOnLogger.i call
     * here.
     */
    private static final String TAG = NullMeshServiceGateway.class.getSimpleName();

    /**
     * A single FAIL acknowledgement built once and handed to every callback that ends with FAIL
     * and an acknowledgement. Its own code matches the FAIL code passed beside it, and the same
     * instance reaches every such caller.
     */
    private AcknowledgeMessageResponse acknowledgeMessageResponse = new AcknowledgeMessageResponse(MessageResponseCode.FAIL);
    /**
     * Ping reply with all six constructor values zero. ping hands this same instance to every
     * caller together with FAIL.
     */
    private PingMessageResponse pingMessageResponse = new PingMessageResponse(0,0,0,0,0,0);

    /**
     * Works only with a non-null device list, because devices.size() is read for the log line
     * before the callback runs.
     */
    @Override
    public void addDevicesToGroup(long groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "add device to group - groupId: " + groupId + " -> devices: " + devices.size());
        // The callback receives the shared acknowledgement with FAIL, so no membership change is
        // reported as done.
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Neither the action argument nor any slot is read; only the controller's id reaches the log.
     */
    @Override
    public void associate(Controller controller, ControlledAction action, MessageResponseCallback callback) {
        // A null controller throws NullPointerException here, so the callback below is not
        // reached.
        Log.w(TAG, "associate controller " + controller.getAviId());
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    @Override
    public void cancelDataStream(long targetId, MessageResponseCallback callback) {
        Log.w(TAG, "cancelDataStream target " + targetId);
        // The payload is null rather than a response object, so a callback reading the response on
        // FAIL must allow for null.
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Takes no callback and returns nothing, so a log line is its only effect.
     */
    @Override
    public void checkAssociatedSensors() {
        Log.w(TAG, "checkAssociatedSensors");
    }

    @Override
    public void checkAvionSensorStatus(long targetId, MessageResponseCallback callback) {
        // Unlike the other target calls, the log text does not include the target id.
        Log.w(TAG, "checkAvionSensorStatus target ");
        // Ends with a null payload and FAIL, the same as cancelDataStream.
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void checkSensorWithStatus(AvionSensorFilterOptions options) {
        Log.w(TAG, "checkSensorWithStatus");
    }

    /**
     * Blocks the calling thread for about five seconds, then reports a timeout through
     * BluetoothLeServiceAction rather than through a callback.
     */
    @Override
    public void claim(long targetId, UUID serviceUUID) {
        // serviceUUID.toString() throws NullPointerException on a null UUID before the sleep
        // starts, so in that case no timeout action is sent.
        Log.w(TAG, "claim - deviceId: " + targetId + " and uuid: " + serviceUUID.toString());
        try {
            // Sleep of 5000 ms on whatever thread called claim; the caller gets control back only
            // after the timeout action in the finally block has been sent.
            Thread.sleep(5000);
        }
        catch (InterruptedException e) {
            // On interruption the stack trace is printed and control moves straight on to the
            // finally block; the exception is not rethrown.
            e.printStackTrace();
        }
        finally {
            // Because this sits in finally, ON_TIMEOUT is sent both after a full sleep and after
            // an interrupted one.
            BluetoothLeServiceAction.ON_TIMEOUT.send();
        }
    }

    @Override
    public void close() {
        Log.w(TAG, "close");
    }

    /**
     * Reports OTA mode as configured without logging; the enabled flag is not read.
     */
    @Override
    public void configureOTAMode(long targetId, boolean enabled, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // A new anonymous AcknowledgeMessageResponse subclass is built on each call with SUCCESS,
        // unlike the shared FAIL instance used by failing methods.
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Only the target id is logged; the SSID bytes, security type, passphrase and channel are not
     * read.
     */
    @Override
    public void configureRab(long targetId, byte[] ssid, int security, String passphrase, int channel) {
        Log.w(TAG, "configureRab target " + targetId);
    }

    /**
     * Replies with a count response of (0, 0) and FAIL, so code that reads the counts despite the
     * failure sees zero.
     */
    @Override
    public void countAssociations(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        Log.w(TAG, "get association count - deviceId: " + targetId);
        callback.onMessageEnd(new CountMessageResponse(0, 0), MessageResponseCode.FAIL);
    }

    @Override
    public void countScenes(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        Log.w(TAG, "get scenes count - deviceId: " + targetId);
        callback.onMessageEnd(new CountMessageResponse(0, 0), MessageResponseCode.FAIL);
    }

    /**
     * Behaves the same as getScheduleCount: a (0, 0) count with FAIL.
     */
    @Override
    public void countSchedules(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        Log.w(TAG, "get schedule2 count - deviceId: " + targetId);
        callback.onMessageEnd(new CountMessageResponse(0, 0), MessageResponseCode.FAIL);
    }

    /**
     * action.toString() throws NullPointerException on a null action; the method has no callback
     * to report anything else.
     */
    @Override
    public void countdown(long targetId, int hour, int minute, BluetoothLeService.CountdownAction action) {
        Log.w(TAG, "countdown - deviceId: " + targetId + " hour: " + hour + " min: " + minute + " action: " + action.toString());
    }

    /**
     * Backlight dimming, on/off and tone calls all answer SUCCESS with a fresh acknowledgement and
     * write no log line.
     */
    @Override
    public void creeBacklightDimming(long targetId, int color, int dimming, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightOnOff(long targetId, boolean on, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightTone(long targetId, boolean warmColor, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Each delete call from here through deleteSchedules logs its id and returns the shared
     * acknowledgement with FAIL, so nothing is reported as removed.
     */
    @Override
    public void deleteAllAssociations(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "deleteAllAssociations - deviceId: " + targetId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    @Override
    public void deleteAllGroupsOnDevice(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "remove all groups on - deviceId: " + targetId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    @Override
    public void deleteAllScenes(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "remove all scenes targetId - deviceId: " + targetId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Only the scene's group id is logged; the member list is not read, so a null list is
     * accepted.
     */
    @Override
    public void deleteScene(long groupId, List<SceneMember> members, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "remove scene: " + groupId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    @Override
    public void deleteSchedules(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "delete all schedule count - deviceId: " + targetId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * No callback and no range check on percentage; any int value is just written into the log
     * text.
     */
    @Override
    public void dim(long deviceId, int percentage) {
        Log.w(TAG, "dim - deviceId: " + deviceId + " value: " + percentage);
    }

    /**
     * The slot argument is not read; this answers FAIL exactly like the associate overloads.
     */
    @Override
    public void disassociate(Controller controller, MessageResponseCallback callback, int slot) {
        Log.w(TAG, "disassociate controller " + controller.getAviId());
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Logs the flag only; no scanning state is kept, so enabling and disabling leave nothing to
     * query later.
     */
    @Override
    public void discover(boolean enabled) {
        Log.w(TAG, "discover - enabled: " + enabled);
    }

    @Override
    public void enableCandlelight(long deviceId, boolean enabled, MessageResponseCallback callback) {
        Log.w(TAG, "candlelight - deviceId: " + deviceId + " enabled: " + enabled);
    }

    /**
     * Fan mode and fan speed values are logged as given, with no range check.
     */
    @Override
    public void fanMode(long deviceId, int mode) {
        Log.w(TAG, "fanMode - deviceId: " + deviceId + " value: " + mode);
    }

    @Override
    public void fanSpeed(long deviceId, int speed) {
        Log.w(TAG, "fanSpeed - deviceId: " + deviceId + " value: " + speed);
    }

    /**
     * Answers SUCCESS without logging, and no connection state is held here that a disconnect
     * could change.
     */
    @Override
    public void forceDisconnect(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Same reply as the other count reads, a (0, 0) count with FAIL, but with no log line.
     */
    @Override
    public void getGroupCount(long deviceId, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 0), MessageResponseCode.FAIL);
    }

    /**
     * Returns 0 for every UUID. A null UUID is accepted here because string concatenation prints
     * it as null, unlike claim, which calls toString on it.
     */
    @Override
    public int getProductID(UUID serviceUUID) {
        Log.w(TAG, "ProductID - uuid: " + serviceUUID);
        return 0;
    }

    @Override
    public void getScheduleCount(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        Log.w(TAG, "get schedule count - deviceId: " + targetId);
        callback.onMessageEnd(new CountMessageResponse(0, 0), MessageResponseCode.FAIL);
    }

    /**
     * Returns 0 for every UUID, matching getProductID.
     */
    @Override
    public int getVendor(UUID serviceUUID) {
        Log.w(TAG, "VendorID - uuid: " + serviceUUID);
        return 0;
    }

    /**
     * Hue, saturation and cct are logged as given, with no range check.
     */
    @Override
    public void hscct(long deviceId, int hue, int saturation, int cct) {
        Log.w(TAG, "HSLCCT - deviceId: " + deviceId + " HSL: " + hue + "," + saturation + "," + cct);
    }

    /**
     * bluetoothDevice.toString() throws NullPointerException on a null device; for any other
     * device the result is false.
     */
    @Override
    public boolean initialize(BluetoothDevice bluetoothDevice) {
        Log.w(TAG, "initialize - BluetoothDevice: " + bluetoothDevice.toString());
        return false;
    }

    /**
     * Logs the target only; the sun configuration and the workaround flag are not read.
     */
    @Override
    public void insertCurrentSunriseSunset(long targetId, SunConfiguration configuration, boolean workaround, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "insert current month's sun configuration " + targetId);
    }

    /**
     * Logs through AviOnLogger.d rather than Log.w, with index, dimming and trim, then fails after
     * a pause.
     */
    @Override
    public void insertDimmingTable(long targetId, int index, int dimming, int trim, MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "configureDimmingTable -> index: " + index + " x: " + dimming + " y: " + trim);

        // Pauses through ThreadUtils.sleep with argument 1 before answering, so here the callback
        // does not follow the log immediately as it does in the other failing methods.
        ThreadUtils.sleep(1);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * scene.getAviId() throws NullPointerException on a null scene before the callback is reached.
     */
    @Override
    public void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "insert scene: " + scene.getAviId());
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Only the callback is used; the schedule map, truncate flag, scene id, updateOnly flag,
     * previous schedule and progress listener are not read.
     */
    @Override
    public void insertSchedule(Map<Schedule, List<Item>> newItems, MessageResponseCallback<AcknowledgeMessageResponse> callback, boolean truncateAllItemsBeforeScheduleAdded, long sceneId, boolean updateOnly, Schedule previousSchedule, MMSensorProgressListener mmSensorProgressListener) {
        Log.w(TAG, "insert Schedule_2");
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * The message number and zone offset transition are not read; only the target id is logged
     * before the shared FAIL reply.
     */
    @Override
    public void insertTimeKeeperDST(long targetId, int messageNumber,
                                    ZoneOffsetTransition zoneOffsetTransition,
                                    MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeMessageResponseMessageResponseCallback) {
        Log.w(TAG, "insertTimeKeeperDST target " + targetId);
        acknowledgeMessageResponseMessageResponseCallback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * The sun configuration is not read; the reply is the shared acknowledgement with FAIL.
     */
    @Override
    public void insertTimeKeeperSunriseSunsetConfiguration(long targetId, SunConfiguration configuration,
                                                           MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeMessageResponseMessageResponseCallback) {
        Log.w(TAG, "insertTimeKeeperSunriseSunsetConfiguration target " + targetId);
        acknowledgeMessageResponseMessageResponseCallback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Returns false for every scanned device, whatever the RSSI or scan bytes are; a null device
     * only prints as null in the log.
     */
    @Override
    public boolean isValid(BluetoothDevice bluetoothDevice, int RSSI, byte[] scanResult) {
        Log.w(TAG, "isValid - Device " + bluetoothDevice);
        return false;
    }

    @Override
    public void listen(boolean enabled) {
        Log.w(TAG, "listen - enabled: " + enabled);
    }

    /**
     * Logs only. OTA entry is not confirmed, since this method takes no callback.
     */
    @Override
    public void ota(long targetId) {
        Log.w(TAG, "Enter OTA mode to device " + targetId);
    }

    /**
     * Every ping gets the shared all-zero ping response with FAIL.
     */
    @Override
    public void ping(long targetId, MessageResponseCallback callback) {
        Log.w(TAG, "Ping device " + targetId);
        callback.onMessageEnd(pingMessageResponse, MessageResponseCode.FAIL);
    }

    @Override
    public void power(long deviceId, boolean on) {
        Log.w(TAG, "power - deviceId: " + deviceId + " state: " + on);
    }

    /**
     * Replies with the shared acknowledgement rather than a version response, so a callback must
     * not expect a version payload here.
     */
    @Override
    public void readAllMicrocontrollersVersion(long targetId, MessageResponseCallback callback) {
        Log.w(TAG, "readAllMicrocontrollersVersion target " + targetId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Ends with a null LuxValueResponse and FAIL, even though the callback is typed for lux
     * values.
     */
    @Override
    public void readAmbientLuxValue(long targetId, MessageResponseCallback<LuxValueResponse> callback) {
        Log.w(TAG, "readCurrentLuxValue target " + targetId);
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Builds a new default ReadAssociationMessageResponse for each call and pairs it with FAIL;
     * the association id is not read.
     */
    @Override
    public void readAssociation(long deviceId, long associationId, MessageResponseCallback callback) {
        Log.w(TAG, "read association");
        callback.onMessageEnd(new ReadAssociationMessageResponse(), MessageResponseCode.FAIL);
    }

    /**
     * Candlelight and configuration reads both answer a new ConfigurationMessageResponse built
     * from 0, with FAIL and no log.
     */
    @Override
    public void readCandlelight(long targetId, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        callback.onMessageEnd(new ConfigurationMessageResponse(0), MessageResponseCode.FAIL);
    }

    /**
     * Color, date, dim and time reads all answer the shared acknowledgement rather than a typed
     * response, with FAIL.
     */
    @Override
    public void readColor(long deviceId, MessageResponseCallback callback) {
        Log.w(TAG, "Read color from device " + deviceId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    @Override
    public void readConfiguration(long deviceId, int configKey, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        callback.onMessageEnd(new ConfigurationMessageResponse(0), MessageResponseCode.FAIL);
    }

    @Override
    public void readDate(long deviceId, MessageResponseCallback callback) {
        Log.w(TAG, "Read date device " + deviceId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    @Override
    public void readDim(long deviceId, MessageResponseCallback callback) {
        Log.w(TAG, "Read dim from device " + deviceId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Ends with a null payload and FAIL, unlike the dim and time reads, which pass the shared
     * acknowledgement.
     */
    @Override
    public void readFadeTime(long deviceId, MessageResponseCallback callback) {
        Log.w(TAG, "Read fadet time from device " + deviceId);
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * rab.getAviId() throws NullPointerException on a null Rab before the callback is reached.
     */
    @Override
    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> callback) {
        Log.w(TAG, "readIP target " + rab.getAviId());
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void readMacAddress(long targetId, MessageResponseCallback<MacAddressMessageResponse> callback) {
        callback.onMessageEnd(new MacAddressMessageResponse(""), MessageResponseCode.FAIL);
    }

    /**
     * The target type is not read; only the target id is logged.
     */
    @Override
    public void readMicrocontrollerVersion(int targetType, long targetId, MessageResponseCallback callback) {
        Log.w(TAG, "readMicrocontrollerVersion target " + targetId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Passes null as the response, with FAIL.
     */
    @Override
    public void readRabStatus(long targetId, MessageResponseCallback messageResponseCallback) {
        Log.w(TAG, "readRabStatus target " + targetId);
        messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * No log line; the scene number is not read before the shared FAIL reply.
     */
    @Override
    public void readScene(long targetId, long sceneNumber, MessageResponseCallback callback) {
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Builds a new default ReadScheduleMessageResponse for each call and pairs it with FAIL.
     */
    @Override
    public void readSchedule(long deviceId, long scheduleNum, MessageResponseCallback callback) {
        Log.w(TAG, "read Schedule_2");
        callback.onMessageEnd(new ReadScheduleMessageResponse(), MessageResponseCode.FAIL);
    }

    /**
     * The three sensor reads answer SUCCESS with whatever SensorMessageBuilder builds when no
     * field is set, so callers take those builder defaults as the device's values.
     */
    @Override
    public void readSensorDimming(long deviceId, int position, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);
    }

    @Override
    public void readSensorSensitivity(long deviceId, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);
    }

    @Override
    public void readSensorTimer(long deviceId, int position, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);
    }

    /**
     * Replies with a speaker mode of 0 and FAIL.
     */
    @Override
    public void readSpeakerBTMode(long targetId, MessageResponseCallback<SpeakerModeMessageResponse> callback) {
        callback.onMessageEnd(new SpeakerModeMessageResponse(0), MessageResponseCode.FAIL);
    }

    @Override
    public void readTime(long deviceId, MessageResponseCallback callback) {
        Log.w(TAG, "Read time device " + deviceId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Like addDevicesToGroup, a null list throws on devices.size() before the callback runs.
     */
    @Override
    public void removeDevicesFromGroup(long groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "remove device to group - groupId: " + groupId + " -> devices: " + devices.size());
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * No callback, so group removal gives no result; only the id is logged.
     */
    @Override
    public void removeGroup(long groupId) {
        Log.w(TAG, "remove group - groupId: " + groupId);
    }

    /**
     * The schedule map is not read; the shared acknowledgement with FAIL is returned.
     */
    @Override
    public void removeSchedule(Map<Schedule, List<Item>> schedule, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "remove Schedule_2");
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    @Override
    public void requestNetworkStatus() {
        Log.w(TAG, "request network status");
    }

    /**
     * Reports the preset reset as done with SUCCESS; the preset argument is not read.
     */
    @Override
    public void resetAvionSensitivityValuesForSimplePresets(long deviceId, SimplePresets simplePreset, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG,"resetAvionSensitivityValuesForSimplePresets " + deviceId);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * RGB and RGBW values are logged as given, with no range check.
     */
    @Override
    public void rgb(long deviceId, int red, int green, int blue) {
        Log.w(TAG, "rgb - deviceId: " + deviceId + " rgb: " + red + "," + green + "," + blue);
    }

    @Override
    public void rgbw(long deviceId, int red, int green, int blue, int white) {
        Log.w(TAG, "rgbw - deviceId: " + deviceId + " rgb: " + red + "," + green + "," + blue + "," + white);
    }

    /**
     * Ends with a null payload and FAIL, so no WiFi list is delivered.
     */
    @Override
    public void scanWifi(long targetId, MessageResponseCallback callback) {
        Log.w(TAG, "scanWifi target " + targetId);
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * rab.getAviId() throws on a null Rab before the FAIL reply.
     */
    @Override
    public void sendEnvironment(Rab rab, MessageResponseCallback callback) {
        Log.w(TAG, "sendEnvironment target " + rab.getAviId());
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Payload, verb and noun are not read; every raw message gets the shared FAIL acknowledgement.
     */
    @Override
    public void sendRawMessage(long targetId, byte[] payload, Verb verb, Noun noun, MessageResponseCallback callback) {
        Log.w(TAG, "send raw message with deviceId: " + targetId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Logs the CCT value and position, then answers SUCCESS.
     */
    @Override
    public void sensorCCT(long deviceId, int cctPosition, int cct, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "Set sensor CCT for device " + deviceId + " value " + cct + " position " + cctPosition);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * daylightMode.ordinal() throws NullPointerException on a null mode before the callback runs.
     */
    @Override
    public void sensorDaylightMode(long deviceId, BluetoothLeService.SensorDaylightMode daylightMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "Set sensor DaylightMode for device " + deviceId + " mode " + daylightMode.ordinal());

        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorDimming(long deviceId, int dimPosition, int dim, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "Set sensor Dimming for device " + deviceId + " value " + dim + " position " + dimPosition);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * The sensor mode is not read and nothing is logged; the callback is only invoked when it is
     * not null.
     */
    @Override
    public void sensorMode(long deviceId, BluetoothLeService.EatonSensorMode sensorMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if (callback != null)
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * method to set the INTELLI-Bright sensor photocell sensitivity
     *
     * @param deviceId The targetId id to update
     * @param sensitivity The sensitivity value to be written
     * @param callback The callback to be executed on success or failure
     */
    @Override
    public void sensorPhotocellSensitivity(long deviceId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // A null callback is allowed here, as in sensorMode and writeConfig; most other methods
        // call their callback without a check and throw on null.
        if (callback != null) {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {},
                    MessageResponseCode.SUCCESS);
        }
    }

    /**
     *
     * @param deviceId The targetId to-be-writtn
     * @param sensitivity The sensor's sensitivity value
     * @param callback The response callback
     */
    @Override
    public void sensorSensitivity(long deviceId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // No null check, so the callback must be non-null.
        Log.w(TAG, "Set sensor sensitivity for device " + deviceId + " sensitivity " + sensitivity);

        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * Hour, minute and second are not logged or read; only the device and slot appear in the log.
     */
    @Override
    public void sensorTimer(long deviceId, int slot, int hour, int minute, int second,
                            MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "Set sensor timer for device " + deviceId + " position " + slot);

        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * date.toString() throws NullPointerException on a null date before the FAIL reply.
     */
    @Override
    public void setDate(long targetId, Date date, MessageResponseCallback callback) {
        Log.w(TAG, "Set date " + date.toString() + " device " + targetId);
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * The value is only logged; nothing stores a fade time, so a later readFadeTime still answers
     * null with FAIL.
     */
    @Override
    public void setFadeTime(long deviceId, int milliseconds) {
        Log.w(TAG, "fadeInMillis time - deviceId: " + deviceId + " value: " + milliseconds);
    }

    /**
     * The listener is discarded, so no connection state change is ever reported to it.
     */
    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener listener) {

    }

    /**
     * Does nothing at all, not even a log line.
     */
    @Override
    public void setNetworkTime() {}

    /**
     * Logs only; no network sync state is kept.
     */
    @Override
    public void syncNetwork() {
        Log.w(TAG, "sync network");
    }

    @Override
    public void unclaim(long deviceId) {
        Log.w(TAG, "unclaim - deviceId: " + deviceId);
    }

    /**
     * Logs only; unload, close and unclaim hold no resources to release here.
     */
    @Override
    public void unload() {
        Log.w(TAG, "unload");
    }

    /**
     * scene.getAviId() throws on a null scene; the transition is not read before the shared FAIL
     * reply.
     */
    @Override
    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "update transition on scene: " + scene.getAviId());
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * The Kelvin value is logged as given, with no range check.
     */
    @Override
    public void white(long deviceId, int kelvins) {
        Log.w(TAG, "temp - deviceId: " + deviceId + " value: " + kelvins);
    }

    /**
     * writeAvionSensitivityPreset
     * <p>
     * writes a set of avion sensor sensitivity preferences
     *
     */
    @Override
    public void writeAvionSensitivityPreset(long targetId, ComplexPresets.ComplexPreset complexPreset, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // complexPreset.getRangeAdjust() throws NullPointerException on a null preset before the
        // SUCCESS reply.
        Log.w(TAG,"writeAvionSensitivityPreset " + targetId +  " preset " + complexPreset.getRangeAdjust());
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * The data bytes are not read; only the target and config key are logged.
     */
    @Override
    public void writeConfig(long targetId,
                            MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeMessageResponseMessageResponseCallback,
                            int configKey, byte... data) {
        // Logs at info level through AviOnLogger rather than the warning level used by most
        // methods.
        AviOnLogger.i(TAG,"Write Config: " + targetId + " configKey: " + configKey);
        // A null callback is allowed; in that case the method only logs.
        if (acknowledgeMessageResponseMessageResponseCallback != null){
            acknowledgeMessageResponseMessageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Both active flags are logged, then SUCCESS is reported.
     */
    @Override
    public void writeGuestMMSActiveConfig(long targetId, boolean activeBus, boolean activeAuxCC, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG, "writeGuestMMSActiveConfig " + targetId + " bus active " + activeBus + ", ccActive " + activeAuxCC);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * Only the target and active flag are logged; the motion mode, light sensor flag and ALS mode
     * are not read.
     */
    @Override
    public void writeMMSActiveConfig(long targetId, boolean active, byte motionOperationMode,
                                     boolean hasAmbientLightSensor, byte alsMode,
                                     MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG,"writeMMSActiveConfig " + targetId +  " active " + active);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * A null action just prints as null, but a null scene throws on getAviId; there is no
     * callback.
     */
    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction action) {
        Log.w(TAG, "write scene: " + scene.getAviId() + " -> action: " + action);
    }

    /**
     * Speaker mode and pair writes both answer SUCCESS after logging, while readSpeakerBTMode
     * answers mode 0 with FAIL.
     */
    @Override
    public void writeSpeakerBTModeConfig(long targetId, int mode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG,"writeSpeakerBTModeConfig for device " + targetId + " mode " + mode);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void writeSpeakerBTPair(long targetId, int pair, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG,"writeSpeakerBTModePair "+ targetId + " pair " + pair);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * Unlike the other time writes here, this one fails, passing the shared acknowledgement with
     * FAIL.
     */
    @Override
    public void writeTimeKeeperDateTime(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeMessageResponseMessageResponseCallback) {
        Log.w(TAG, "writeTimeKeeperDateTime target " + targetId);
        acknowledgeMessageResponseMessageResponseCallback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * Each of the three associate overloads answers the shared acknowledgement with FAIL; this one
     * ignores the slot.
     */
    @Override
    public void associate(Controller controller, MessageResponseCallback callback, int slot) {
        Log.w(TAG, "associate controller " + controller.getAviId());
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }

    /**
     * The controlled action is not read; only the controller id is appended to the log text.
     */
    @Override
    public void associate(Controller controller, MessageResponseCallback callback, ControlledAction controlledAction) {
        Log.w(TAG, "associate controller w/controlledAction" + controller.getAviId());
        callback.onMessageEnd(acknowledgeMessageResponse, MessageResponseCode.FAIL);
    }
}
