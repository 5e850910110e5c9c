/*
 * Android service that routes the app's mesh and BLE commands. Each public command method logs,
 * sometimes clamps or rescales its arguments, and forwards to a gateway that safe(boolean) picks
 * on every call: the mock gateway, the bridge controller's mesh gateway, the RAB gateway, or a
 * null gateway that drops the command. A local broadcast receiver ties the link to the app
 * lifecycle. Going to background posts a delayed close(); coming back cancels it and reselects a
 * bridge mode. The use*Mode methods change the bridge controller's LogicType, pausing and resuming
 * scanning around a hard switch. close() and restart() are the teardown and setup pair.
 */
package com.alvafen.app.ble;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnLifecycleHandler;
import com.alvafen.app.AviOnLifecycleHandler.AppStatus;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.Environment;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.Bridge.BLEBridge.ConnectionState;
import com.alvafen.app.ble.Bridge.BLEBridge.LogicType;
import com.alvafen.app.ble.Bridge.BridgeController;
import com.alvafen.app.ble.gateway.MockServiceGateway;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway;
import com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.gateway.rab.RabGateway;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.AssociatedSensorResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse;
import com.alvafen.app.ble.response.LuxValueResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse.SpeakerMode;
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent;
import com.alvafen.app.common.MMSensorProgressListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.SceneExecutedEvent;
import com.alvafen.domain.ComplexPresets.ComplexPreset;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.SimplePresets;
import com.alvafen.domain.Transition;
import com.alvafen.domain.User;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.util.DateUtils;

import java.time.zone.ZoneOffsetTransition;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class BluetoothLeService extends Service {

	public final static long DEVICE_ID_DEFAULT_VALUE = 8000;
    public static final int MIN_RGB_VALUE = 0;
    public static final int MAX_RGB_VALUE = 360;
    /**
     * Dim bounds, also used for fan speed; dim() and fanSpeed() clamp into 0..255, so 300 becomes
     * 255 and -5 becomes 0.
     */
    public final static int MIN_DIM_VALUE = 0;
    public final static int MAX_DIM_VALUE = 255;
    /**
     * Fade bounds in the unit setFadeTime passes on; 100 is raised to 200 and 6000 is lowered to
     * 5000.
     */
    public final static int MIN_FADE_VALUE = 200;
    public final static int MAX_FADE_VALUE = 5000;
    /**
     * Colour temperature bounds shared by white() and the colour temperature argument of hscct();
     * 1000 becomes 1650 and 9000 becomes 8000.
     */
    public static final int MIN_WHITE_VALUE = 1650;
    public static final int MAX_WHITE_VALUE = 8000;
    /**
     * In decimal the group bounds are 256 and 24575 (0x5FFF, one below 0x6000).
     */
    public static final int MIN_GROUP_ID = 0x0100;
    public static final int MIN_GUEST_SENSOR_BEHAVIOR_ID = 16;
    public static final int MAX_GROUP_ID = 0x6000 - 1;
    /**
     * In decimal the device id bounds are 32896 (0x8080) and 65407 (0xff7f).
     */
    public static final int MIN_DEVICE_ID = 0x8080;
    public static final int MAX_DEVICE_ID = 0xff7f;

    public static final int MIN_SCENE_ID = 0x0001;
    public static final int MIN_SCHEDULE_ID = 0x0001;

    public static final int MIN_BEHAVIOR_ID = 0x0001;

    public static final int MMS_ACTIVE = 24;
    public static final int MMS_INACTIVE_MODES = 25;

    public static final int RTC_DST_KEY_FIRST = 0;
    public static final int RTC_DST_KEY_SECOND = 32;
    public static final int RTC_REFRESH_PERIOD = 33;

    /**
     * Values repeat across these names: 61, 62, 63 and 64 each appear twice. The number alone
     * therefore does not say which name a caller used.
     */
    public static final int AVION_SENSOR_SENSITIVITY_OFFSET_SAMPLE = 62;
    public static final int AVION_SENSOR_SENSITIVITY_PRESET = 64;
    public static final int AVION_SENSOR_SENSITIVITY_PRESET_LPF_TUNE = 63;
    public static final int AVION_SENSOR_SENSITIVITY_PRESET_POWER_THRES = 63;
    public static final int AVION_SENSOR_SENSITIVITY_PRESET_REVGAIN = 62;
    public static final int AVION_SENSOR_SENSITIVITY_PRESET_UNUSED = 64;
    public static final int AVION_SENSOR_SENSITIVITY_PRESET_FREQ = 61;
    public static final int AVION_SENSOR_SENSITIVITY_UNUSED = 61;

    public static final int SPEAKER_BT_MODE_KEY = 57;
    public static final int SPEAKER_BT_PAIR_KEY = 58;
    /**
     * Value written by startSpeakerBTPairing through writeSpeakerBTPair.
     */
    public static final int SPEAKER_BT_PAIR_START_VALUE = 1;

    public static final int SENSOR_TIME_D1_VALUE = 3;
    public static final int SENSOR_TIME_D2_VALUE = 4;
    public static final int SENSOR_SENSITIVITY_VALUE = 5;
    public static final int SENSOR_LUX_VALUE = 6;
    public static final int SENSOR_DIMMING_T1_VALUE = 8;
    public static final int SENSOR_DIMMING_T2_VALUE = 9;
    public static final int SENSOR_CCT_T1 = 24;
    public static final int OTA_SERVICE = 17;
    public static final int CREE_BACKLIGHT_RGB = 18;
    public static final int CREE_BACKLIGHT_ON_OFF = 19;
    public static final int CREE_BACKLIGHT_TONE = 20;
    public static final int SENSOR_CCT_T2 = 25;
    public static final int CANDLELIGHT = 14;

    public static final int MS_CTR_OPERATION_MODE_VALUE = 21;
    public static final int MS_CTR_OCCUPANCY_MODE_VALUE = 26;
    public static final int MS_CTR_MIN_CONTROL_TIME_VALUE = 30;

    public static final int ALS_TARGET_LUX_VALUE = 28;
    public static final int ALS_CTR_OPERATION_MODE_VALUE = 27;
    public static final int ALS_CONTROL_TIME_VALUE = 7;

    public static final int READ_MAC_ADDRESS_KEY = 46;

    public static final int AVION_SENSOR_ENABLE_FLAGS = 65;

    @Bean
    protected MockServiceGateway mockServiceGateway;
    
    /**
     * Chosen by safe(boolean) only when the session is authenticated, the mock is off, the mesh is
     * inactive and the session reports a RAB online.
     */
    @Bean
    protected RabGateway mRabGateway;

    /**
     * Fallback gateway that safe(boolean) returns whenever no other gateway qualifies, so callers
     * never get null.
     */
    @Bean
    protected NullMeshServiceGateway mNullMeshServiceGateway;

    /**
     * Holds scanning, connection state and the current LogicType; pause, resume and the use*Mode
     * methods drive it, and its mesh gateway is the one close() shuts.
     */
    @Bean
    protected BridgeController bridgeController;
    
    /**
     * Read by safe(boolean) for authentication and RAB presence, and by the lifecycle receiver to
     * check readiness and the current location's items.
     */
    @Bean
    protected AviOnSession session;

    /**
     * Read only by the lifecycle receiver, when it chooses between node mode and GATT bridge mode.
     */
    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Each service instance creates its own EventManager; ping posts firmware version events
     * through it and startScene and stopScene post scene executed events.
     */
    private EventManager eventManager = new EventManager();

  	private static final String TAG = BluetoothLeService.class.getSimpleName();


    /**
     * Delay in milliseconds, since postDelayed takes milliseconds, before a background app loses
     * its link.
     */
    private static final int PAUSE_DELAY =  Environment.TIMEOUT_DISCONNECT_BACKGROUND;
    /**
     * Longer background delay, used only while extendDisconnectPeriod is true at the moment the
     * app goes to background.
     */
    private static final int EXTENDED_PAUSE_DELAY =  30 * 1000; // 30 seconds
    /**
     * Set through setExtendDisconnectPeriod and reset to false by mPauseRunnable when it fires.
     * The receiver reads it on each background and foreground transition.
     */
    private boolean extendDisconnectPeriod = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so the
     * delayed close runs on that thread.
     */
    private final Handler mPauseHandler = new Handler();
    /**
     * Delayed close. It clears the extend flag so the next background uses PAUSE_DELAY. It also
     * calls close(), which unregisters the lifecycle receiver, so later foreground returns reach
     * nobody until initializeGateway or restart() registers it again.
     */
    private final Runnable mPauseRunnable = () -> {
        AviOnLogger.i(TAG, "mPauseRunnable");
        extendDisconnectPeriod = false;
        close();
    };
    
    /**
     * Guards against registering the receiver twice; close() resets it so restart() can register
     * again.
     */
    private boolean statusChangedReceiverRegistered = false;
    /**
     * Decides what happens to the link when the app changes lifecycle state. Going to background
     * only schedules close(), after PAUSE_DELAY or, when extendDisconnectPeriod is set, after
     * EXTENDED_PAUSE_DELAY. Returning from background cancels the pending close and, outside OTA
     * mode, picks a connection mode or restarts the link. Any other transition does nothing here,
     * so a pending close stays scheduled.
     */
    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are cast from Serializable. A missing extra yields null, and
            // BACKGROUND.equals(null) is false, so a broadcast without extras matches neither
            // branch.
            final AppStatus status = (AppStatus) intent.getSerializableExtra(AviOnLifecycleHandler.STATUS_EXTRA);
            final AppStatus oldStatus = (AppStatus) intent.getSerializableExtra(AviOnLifecycleHandler.PREVIOUS_STATUS_EXTRA);
            AviOnLogger.i(TAG, "statusChangedReceiver: " + status);

            if (AppStatus.BACKGROUND.equals(status)) {
                if (extendDisconnectPeriod) {
                    AviOnLogger.i(TAG, "statusChangedReceiver, EXTENDED_PAUSE_DELAY");
                    // postDelayed does not replace an earlier post. Two BACKGROUND broadcasts in a
                    // row queue two closes, and removeCallbacks on return clears every queued
                    // copy.
                    mPauseHandler.postDelayed(mPauseRunnable, EXTENDED_PAUSE_DELAY);
                } else {
                    AviOnLogger.i(TAG, "statusChangedReceiver, PAUSE_DELAY");
                    mPauseHandler.postDelayed(mPauseRunnable, PAUSE_DELAY);
                }

            } else if (AppStatus.BACKGROUND.equals(oldStatus)) { //On App: from background to foreground
                // Cancelled first, so a return within the delay keeps the link whatever the
                // branches below decide.
                mPauseHandler.removeCallbacks(mPauseRunnable);
                // While the application is in OTA mode, nothing is done beyond cancelling the
                // close, and the link stays as it is.
                if (!AviOnApplication.getInstance().isInOTAUMode()) {
                // Mesh inactive means not full UI mode and the bridge neither connected nor seeing
                // a nearby device; only then is a connection mode chosen.
                if (!isMeshActive()) {
                    // With a ready session and at least one item at the current location, the
                    // credentials decide the mode; with no items, GATT bridge mode is chosen at
                    // once.
                    if (session.isReady() && session.getCurrentLocation().getItems().size() > 0) {
                        // With null credentials no mode is chosen at all.
                        if (User.getInstance().getCredentials() != null) {
                            // With A = alternative connection, S = connection type settings and N
                            // = node mode enabled, the test reduces to S ? N : A. Example: S off
                            // and A on gives node mode whatever N is; S on and N off gives GATT
                            // bridge.
                            if ((permissionsManager.isUseAlternativeConnection() && (!permissionsManager.isConnectionTypeSettings() || User.getInstance().getCredentials().isNodeModeEnabled())) || (permissionsManager.isConnectionTypeSettings() && User.getInstance().getCredentials().isNodeModeEnabled())) {
                                AviOnLogger.i(TAG, "useNodeMode from credentials settings");
                                useNodeMode();
                            } else {
                                AviOnLogger.i(TAG, "useGattBridgeMode from credentials settings");
                                useGattBridgeMode();
                            }
                        }
                    } else {
                        AviOnLogger.i(TAG, "useGattBridgeMode from empty devices");
                        useGattBridgeMode();
                    }
                }
                else {
                    // An active mesh is restarted with pause and resume only when no extended
                    // period is set; with it set, the existing link is kept as is.
                    if (!extendDisconnectPeriod) {
                        AviOnLogger.i(TAG, "mesh was active after coming from background & not extended period is active, so restart local connection");
                        pauseAndResume();
                    } else
                        mPauseHandler.removeCallbacks(mPauseRunnable);
                }
                }
            }
        }
    };

    /**
     * Returned by every onBind call; LocalBinder hands back this instance, so clients must run in
     * the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Called from initializeGateway and restart(). The flag makes repeated calls harmless between
     * closes, and a failure to register only logs at debug level.
     */
    private void registerStatusChangeReceiver() {
        try {
            if (!statusChangedReceiverRegistered) {
                LocalBroadcastManager.getInstance(this)
                        .registerReceiver(statusChangedReceiver, new IntentFilter(AviOnLifecycleHandler.STATUS_CHANGED));
                statusChangedReceiverRegistered = true;
            }
        } catch (Exception e) {
            AviOnLogger.d(TAG, "statusChangedReceiver already registered");
        }
    }
    
    public void addDevicesToGroup(long targetId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // devices.size() is evaluated for the log, so a null list throws here before anything is
        // sent.
        AviOnLogger.i(TAG, "add devices to group " + targetId + ", size: " + devices.size());
        safe().addDevicesToGroup(targetId, devices, callback);
    }

    public void addScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "add scene " + scene.getAviId());
        // Forwards to the gateway's insertScene; the scene's id is read for logging first.
        safe().insertScene(scene, callback);
    }

    public void associate(Controller controller, MessageResponseCallback callback, int index) {
        AviOnLogger.i(TAG, "associate controller " + controller.getAviId() + " - pos: " + index);
        // Index-based overload; the int is a position and goes to the gateway overload with the
        // same parameter order.
        safe().associate(controller, callback, index);
    }

    public void associate(Controller controller, MessageResponseCallback callback, ControlledAction controlledAction) {
        // Logs the trigger's name(), so a ControlledAction with a null trigger throws before
        // forwarding. It differs from the next overload only in parameter order, and each order
        // maps to a different gateway overload.
        AviOnLogger.i(TAG, "associate controller " + controller.getAviId() + " - index: " + controlledAction.getIndex() + " - trigger: " + controlledAction.getTrigger().name());
        safe().associate(controller, callback, controlledAction);
    }

    public void associate(Controller controller, ControlledAction controlledAction, MessageResponseCallback messageResponseCallback) {
        // Same inputs as the previous overload in another order. It logs only the index, so a null
        // trigger is not touched here.
        AviOnLogger.i(TAG, "associate controller " + controller.getAviId() + " - pos: " + controlledAction.getIndex());
        safe().associate(controller, controlledAction, messageResponseCallback);
    }

    public void associateSchedule(Map<Schedule, List<Item>> schedulesMap, MessageResponseCallback<AcknowledgeMessageResponse> callback, boolean truncateAllItemsBeforeScheduleAdded, long sceneId, boolean updateOnly, Schedule previousSchedule, MMSensorProgressListener progressListener) {
        AviOnLogger.i(TAG, "associate schedules");
        // All flags, the previous schedule and the progress listener pass to the gateway's
        // insertSchedule unchanged; this method adds no logic.
        safe().insertSchedule(schedulesMap, callback, truncateAllItemsBeforeScheduleAdded, sceneId, updateOnly, previousSchedule, progressListener);
    }

    public void cancelDataStream(long targetId) {
        AviOnLogger.i(TAG, "cancelDataStream for " + targetId);
        // Passes its own callback, which only logs, so callers of cancelDataStream get no
        // completion signal or error code.
        safe().cancelDataStream(targetId, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                AviOnLogger.i(TAG, "Data Stream cancelled for " + targetId);
            }
        });
    }

    public void checkAssociatedSensors() {
    	AviOnLogger.d(TAG, "checkAssociatedSensors");
    	safe().checkAssociatedSensors();
    }

    public void checkAvionSensorStatus(long targetId, MessageResponseCallback<AssociatedSensorResponse> callback) {
    	AviOnLogger.d(TAG, "checkAvionSensorStatus for id: " + targetId);
    	safe().checkAvionSensorStatus(targetId, callback);
    }

    public void claim(long deviceId, UUID organizationId) {
        AviOnLogger.i(TAG, "Claim device with deviceId: " + deviceId + " and uuid: " + organizationId);
        // Fire-and-forget: the gateway call takes no callback, so the outcome of the claim is not
        // reported back.
        safe().claim(deviceId, organizationId);
    }

    public void close() {
        AviOnLogger.i(TAG, "Closing BLE service");
        // Unregistering stops lifecycle handling until restart() or initializeGateway registers
        // again; the flag is reset so that registration is not skipped.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(statusChangedReceiver);
        statusChangedReceiverRegistered = false;
        (mockServiceGateway.getEnabled() ? mockServiceGateway : bridgeController.getMeshGateway()).close();
        // When the mock is off, only the bridge controller's mesh gateway is closed, never the RAB
        // or null gateway. stopBLE then disconnects the bridge and stops scanning through pause().
        stopBLE();
    }

    public void configureDimmingTable(long targetId, int index, int dimming, int trim, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Forwards to insertDimmingTable; the log labels the dimming value x and the trim value y.
        AviOnLogger.d(TAG, "configureDimmingTable -> index: " + index + " x: " + dimming + " y: " + trim);
        safe().insertDimmingTable(targetId, index, dimming, trim, callback);
    }

    public void configureOTAMode(long targetId, boolean isEnabled, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "configureOTAMode: " + (isEnabled ? "ON" : "OFF") + " id " + targetId);
        // Only forwards the flag. The application's own OTA mode, which the lifecycle receiver
        // checks, is not changed here.
        safe().configureOTAMode(targetId, isEnabled, callback);
    }

    public void configureRab(long targetId, byte[] ssid, int security, String passphrase, int channel) {
        AviOnLogger.i(TAG, "Configure wifi " + ssid + " for " + targetId);
        // Security, passphrase and channel pass through unchanged; the passphrase is left out of
        // the log.
        safe().configureRab(targetId, ssid, security, passphrase, channel);
    }

    public void countAssociation(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
    	AviOnLogger.i(TAG, "Count associations from device " + targetId);
    	safe().countAssociations(targetId, callback);
    }

    public void countScene(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        AviOnLogger.i(TAG, "Count scenes from device " + targetId);
        safe().countScenes(targetId, callback);
    }

    public void countSchedule(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        AviOnLogger.i(TAG, "Count schedules from device " + targetId);
        safe().countSchedules(targetId, callback);
    }

    public void countdown(long targetId, int hour, int minute, CountdownAction finalAction) {
        AviOnLogger.i(TAG, "Set countdown for device " + targetId + " to {" + hour + ", " + minute + ", " + finalAction + "}");
        // Forwards the action enum itself. Its toString gives On, Off or Flash in the log.
        safe().countdown(targetId, hour, minute, finalAction);
    }

    public void creeBacklightColor(long targetId, int colorHexa, int dimValue, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set RGB for device " + targetId);
        // colorHexa and dimValue reach the gateway's creeBacklightDimming without clamping.
        safe().creeBacklightDimming(targetId, colorHexa, dimValue, callback);
    }

    public void creeBacklightOnOff(long targetId, boolean isOn, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set On/Off: " + targetId);
        safe().creeBacklightOnOff(targetId, isOn, callback);
    }

    public void creeBacklightTone(long targetId, boolean isOn, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set Tone On/Off: " + targetId);
        safe().creeBacklightTone(targetId, isOn, callback);
    }

    public void deleteAllAssociations(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    	AviOnLogger.i(TAG, "Delete all associations from device " + targetId);
    	safe().deleteAllAssociations(targetId, callback);
    }

    public void deleteAllGroupsOnDevice(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    	AviOnLogger.i(TAG, "remove all groups from group " + targetId);
    	safe().deleteAllGroupsOnDevice(targetId, callback);
    }

    public void deleteAllScenes(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "remove all scenes from targetId " + targetId);
        safe().deleteAllScenes(targetId, callback);
    }

    public void deleteAllSchedules(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "delete all schedules on device " + targetId);
        // Forwards to the gateway's deleteSchedules, which covers all schedules on the target.
        safe().deleteSchedules(targetId, callback);
    }

    public void dim(long targetId, int value) {
        // Clamped to 0..255 before logging, so the log shows the value sent. Example: 260 becomes
        // 255.
        value = Math.max(Math.min(value, MAX_DIM_VALUE), MIN_DIM_VALUE);
        AviOnLogger.i(TAG, "Change dim for device " + targetId + " to " + value);
        // The only command here that uses safe(false). When no gateway qualifies, a dim is dropped
        // silently and ON_MESSAGE_NOT_SENT is not sent.
        safe(false).dim(targetId, value);
    }

    public void disassociate(Controller controller, MessageResponseCallback messageResponseCallback, int position) {
        AviOnLogger.i(TAG, "disassociate controller " + controller.getAviId() + " - pos: " + position);
        safe().disassociate(controller, messageResponseCallback, position);
    }

    public void discover(boolean enable) {
        // Not logged, unlike the other commands; the enable flag passes through as is.
        safe().discover(enable);
    }

    public void enableCandlelight(long targetId, boolean enable, MessageResponseCallback messageResponseCallback) {
        AviOnLogger.i(TAG, "Change candlelight mode for device " + targetId + " to " + enable);
        safe().enableCandlelight(targetId, enable, messageResponseCallback);
    }

    public void fanMode(long targetId, int fanMode) {
        AviOnLogger.i(TAG, "Change fanMode for device " + targetId + " to " + fanMode);
        // The fan mode integer passes through unchecked; only fanSpeed clamps.
        safe().fanMode(targetId, fanMode);
    }

    public void fanSpeed(long targetId, int value) {
        // Uses the dim bounds, so a fan speed of 400 becomes 255 and -1 becomes 0.
        value = Math.max(Math.min(value, MAX_DIM_VALUE), MIN_DIM_VALUE);
        AviOnLogger.i(TAG, "Change fan speed for device " + targetId + " to " + value);
        safe().fanSpeed(targetId, value);
    }

    public void forceDisconnect(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "forceDisconnect: " + targetId);
        safe().forceDisconnect(targetId, callback);
    }

    public LogicType getCurrentBLEBridgeLogic() {
        // Returns SAFE when bridgeController is still null, so the mode checks below can run
        // before injection without a NullPointerException.
        return (bridgeController != null) ? bridgeController.currentMode() : LogicType.SAFE;
    }

    public ConnectionState getConnectionState() {
        return bridgeController.getConnectionState();
    }

    public void getGroupCount(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        AviOnLogger.i(TAG, "get group count for device " + targetId);
        safe().getGroupCount(targetId, callback);
    }

    public String getLastConnectedDeviceMACAddress() {
        return bridgeController.getLastConnectedDevice();
    }

    @Deprecated
    public void getScheduleQuantity(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        AviOnLogger.i(TAG, "get schedules quantity for device " + targetId);
        safe().getScheduleCount(targetId, callback);
    }

    public void hscct(long targetId, int hue, int saturation, int colorTemperature) {
        // Logged before conversion, so the log shows the raw hue and colour temperature.
        AviOnLogger.i(TAG, "Change rgbw color for device " + targetId + " to HSL(" + hue + ", " + saturation + ", " + colorTemperature + ")");
        // Colour temperature is clamped to 1650..8000; saturation passes through unchanged.
        colorTemperature = Math.max(Math.min(colorTemperature, MAX_WHITE_VALUE), MIN_WHITE_VALUE);
        // Hue is rescaled from 0..359 to 0..255 with rounding. Example: 180 / 359 * 255 = 127.86,
        // sent as 128. Hue is not clamped, so 360 gives 256.
        hue = (int) Math.round((double) hue / 359 * 255);
        safe().hscct(targetId, hue, saturation, colorTemperature);
    }

	/**
	 * Runs once injection is complete. It only registers the lifecycle receiver and starts no
	 * scan; scanning begins with resume(), startScan() or a mode switch.
	 */
	@AfterInject
	protected void initializeGateway() {
		AviOnLogger.i(TAG, "Initializing BLE service");
		registerStatusChangeReceiver();
	}

    public void insertCurrentSunriseSunset(long targetId, SunConfiguration sunConfiguration, boolean workaround, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "insert current sun configuration on target " + targetId);
        // The workaround flag passes to the gateway untouched; this method does not read it.
        safe().insertCurrentSunriseSunset(targetId, sunConfiguration, workaround, callback);
    }

    public void insertTimeKeeperDST(long targetId, int index, ZoneOffsetTransition zoneOffsetTransition, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "writeTimeKeeperDateTime for id: " + targetId);
        // The index and the zone offset transition go to the gateway unchanged; no range check is
        // made here.
        safe().insertTimeKeeperDST(targetId, index, zoneOffsetTransition, callback);
    }

    public void insertTimeKeeperSunriseSunsetConfiguration(long targetId, SunConfiguration sunConfiguration, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "insertTimeKeeperSunriseSunsetConfiguration for id: " + targetId);
        safe().insertTimeKeeperSunriseSunsetConfiguration(targetId, sunConfiguration, callback);
    }

    public boolean isExtendDisconnectPeriod() {
        // Reports the flag as set; it says nothing about whether a delayed close is pending.
        return extendDisconnectPeriod;
    }

    public boolean isGatewayMocked() {
        // True even when the session is not authenticated. safe(boolean) returns the mock only for
        // an authenticated session.
        return mockServiceGateway.getEnabled();
    }
    
    public boolean isMeshActive() {
        // always active UIMode
        if (User.getInstance().isFullUiMode()) {
            // Full UI mode counts as active even with no bridge or device, so safe(boolean) then
            // always picks the mesh gateway.
            return true;
        }
        // A null bridgeController counts as inactive; otherwise a connected bridge or any nearby
        // device is enough.
        return bridgeController != null && (bridgeController.isBridgeConnected().booleanValue() || bridgeController.isSomeAviOnDeviceNearby().booleanValue());
    }

    public boolean isOnGattMode() {
        // GATT_BRIDGE, SAMSUNG and OTHER all count as GATT mode, the same set useGattBridgeMode
        // treats as already switched.
        return LogicType.GATT_BRIDGE == getCurrentBLEBridgeLogic() || LogicType.SAMSUNG == getCurrentBLEBridgeLogic() || LogicType.OTHER == getCurrentBLEBridgeLogic();
    }

    public boolean isOnNodeMode() {
        return LogicType.NODE == getCurrentBLEBridgeLogic();
    }

    public boolean isOnSafeMode() {
        return LogicType.SAFE == getCurrentBLEBridgeLogic();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder instance is handed to every client.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        AviOnLogger.d(TAG, "onDestroy");
        // close() runs before super.onDestroy, so the receiver is removed and the bridge
        // disconnected while the service is still valid.
        close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Registers this instance with the application singleton, so code that does not bind can
        // still reach the service.
        AviOnApplication.getInstance().setBLEService(this);
        AviOnLogger.i(TAG, "onStartCommand: set BluetoothLeService on app.");
        // START_STICKY asks the system to recreate the service after it is killed, and then
        // onStartCommand is called again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        AviOnLogger.d(TAG, "onTaskRemoved");
        // Stops the link only. The lifecycle receiver stays registered, unlike in close(), so a
        // later foreground return can still reselect a mode.
        stopBLE();
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AviOnLogger.d(TAG, "onUnbind");
        // The default onUnbind returns false, so onRebind is not called on later binds.
        return super.onUnbind(intent);
    }

    public void ota(long deviceId) {
        AviOnLogger.i(TAG, "Enter in OTAU mode via mesh");
        safe().ota(deviceId);
    }

    public void pause() {
        AviOnLogger.i(TAG, "Pause BLE service");
        // Disconnect comes before the scan stop. A pending delayed close is not cancelled here.
        bridgeController.disconnect();
        stopScan();
    }

    public void pauseAndResume() {
        AviOnLogger.i(TAG, "pauseAndResume BLE service");
        pause();
        // resume() also cancels any pending delayed close, so a restart through here keeps the
        // service alive.
        resume();
    }

    public void ping(long deviceId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Ping device " + deviceId);
        // Wraps the caller's callback. On success it first posts a FirmwareVersionPushEvent, then
        // always forwards the original response and code.
        safe().ping(deviceId, (response, code) -> {
            PingMessageResponse pingMessageResponse = (PingMessageResponse) response;
            // Response fields are read only on success, so a failed ping with no response never
            // dereferences it.
            if (code.isSuccess()) {
                // The ping reply carries major, minor and patch; the fourth firmware field is
                // fixed at 0.
                FirmwareVersionMessageResponse firmwareVersionMessageResponse = new FirmwareVersionMessageResponse(pingMessageResponse.getMajor(), pingMessageResponse.getMinor(), pingMessageResponse.getPatch(), 0);
                eventManager.post(new FirmwareVersionPushEvent(deviceId, firmwareVersionMessageResponse));
            }
            // A null callback is allowed. The event is still posted, and only a warning is logged.
            if ((callback) != null) {
                AviOnLogger.i(TAG, "Send PING callback");
                (callback).onMessageEnd(response, code);
            } else {
                AviOnLogger.w(TAG, "Send PING with NO callback");
            }
        });
    }

    public void power(long targetId, boolean state) {
        AviOnLogger.i(TAG, "Change power for device " + targetId + " to " + state);
        safe().power(targetId, state);
    }

    public void readAllMicrocontrollersVersion(HardwareDescriptorable hardwareDescriptorable, MessageResponseCallback messageResponseCallback) {
        AviOnLogger.d(TAG, "readAllMicrocontrollersVersion");
        // Without scenes firmware this falls back to readAvionFirmwareVersion, which then pings,
        // so the callback receives a PingMessageResponse and a FirmwareVersionPushEvent is posted
        // as well.
        if (hardwareDescriptorable.getHardwareDescriptor().hasScenesFirmware()) {
            safe().readAllMicrocontrollersVersion(hardwareDescriptorable.getAviId(), messageResponseCallback);
        } else {
            readAvionFirmwareVersion(hardwareDescriptorable, messageResponseCallback);
        }
    }

    public void readAmbientLuxValue(long targetId, MessageResponseCallback<LuxValueResponse> callback) {
    	AviOnLogger.d(TAG, "readAmbientLuxValue for id: " + targetId);
    	safe().readAmbientLuxValue(targetId, callback);
    }

    public void readAssociation(long targetId, long associationId, MessageResponseCallback callback) {
    	AviOnLogger.i(TAG, "Read Association id " + associationId + " from device " + targetId);
    	safe().readAssociation(targetId, associationId, callback);
    }

    public void readAvionFirmwareVersion(HardwareDescriptorable hardwareDescriptorable, MessageResponseCallback messageResponseCallback) {
        AviOnLogger.d(TAG, "readAvionFirmwareVersion");
        // With scenes firmware, node 0 is read through readMicrocontrollerVersion; otherwise a
        // ping stands in and its reply comes through ping's wrapper.
        if (hardwareDescriptorable.getHardwareDescriptor().hasScenesFirmware()) {
            readMicrocontrollerVersion(0, hardwareDescriptorable, messageResponseCallback);
        } else {
            ping(hardwareDescriptorable.getAviId(), messageResponseCallback);
        }
    }

    public void readCandlelight(long targetId, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        AviOnLogger.i(TAG, "Read candlelight from device " + targetId);
        safe().readCandlelight(targetId, callback);
    }

    public void readColor(long targetId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read color from device " + targetId);
        safe().readColor(targetId, callback);
    }

    public void readConfiguration(long targetId, int key, MessageResponseCallback<ConfigurationMessageResponse> callback) {
    	AviOnLogger.i(TAG, "Read configuration from device " + targetId);
    	// The key passes to the gateway unchecked; this method does not validate it.
    	safe().readConfiguration(targetId, key, callback);
    }

    public void readDate(long targetId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read date device " + targetId);
        safe().readDate(targetId, callback);
    }

    public void readDim(long targetId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read dim from device " + targetId);
        safe().readDim(targetId, callback);
    }

    public void readFadeTime(long targetId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read fade time from device " + targetId);
        safe().readFadeTime(targetId, callback);
    }

    public void readIP(Rab targetId, MessageResponseCallback<RabIPMessageResponse> callback) {
        // Takes the Rab object itself, not an id; getAviId is called only for the log, so a null
        // Rab throws here.
        AviOnLogger.i(TAG, "Read Rab IP with targetId " + targetId.getAviId());
        safe().readIP(targetId, callback);
    }

    public void readMacAddress(long targetId, MessageResponseCallback<MacAddressMessageResponse> callback) {
        AviOnLogger.d(TAG, "readMacAddress for id: " + targetId);
        safe().readMacAddress(targetId, callback);
    }

    public void readMicrocontrollerVersion(int nodeId, HardwareDescriptorable hardwareDescriptorable, MessageResponseCallback messageResponseCallback) {
        AviOnLogger.d(TAG, "readMicrocontrollerVersion");
        // nodeId goes first and the device's avi id second, matching the gateway's parameter
        // order.
        safe().readMicrocontrollerVersion(nodeId, hardwareDescriptorable.getAviId(), messageResponseCallback);
    }

    public void readRabStatus(long targetId, MessageResponseCallback messageResponseCallback) {
        // Not logged, unlike the other reads; it forwards target and callback only.
        safe().readRabStatus(targetId, messageResponseCallback);
    }

    public void readScene(long targetId, long sceneId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read scene id " + sceneId + " from device " + targetId);
        safe().readScene(targetId, sceneId, callback);
    }

    public void readSchedule(long targetId, long id, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read schedule id " + id + " from device " + targetId);
        safe().readSchedule(targetId, id, callback);
    }

    public void readSensorDimming(long targetId, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
    	// The slot passes through unchecked. readSensorTimer below treats its slot the same way.
    	AviOnLogger.d(TAG, "readSensorMcWongDimming device id: " + targetId + " position: " + slot);
    	safe().readSensorDimming(targetId, slot, callback);
    }

    public void readSensorSensitivity(long targetId, MessageResponseCallback<SensorMessageResponse> callback) {
    	AviOnLogger.d(TAG, "readSensorMcWongSensitivity device id: " + targetId);
    	safe().readSensorSensitivity(targetId, callback);
    }

    public void readSensorTimer(long targetId, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
    	AviOnLogger.d(TAG, "readSensorMcWongTimer device id: " + targetId + " position: " + slot);
    	safe().readSensorTimer(targetId, slot, callback);
    }

    public void readSpeakerBTMode(long targetId, MessageResponseCallback<SpeakerModeMessageResponse> callback) {
        AviOnLogger.d(TAG, "readSpeakerBTMode");
        safe().readSpeakerBTMode(targetId, callback);
    }

    public void readTime(long targetId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read time device " + targetId);
        safe().readTime(targetId, callback);
    }

    public void removeDevicesFromGroup(long targetId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    	AviOnLogger.i(TAG, "remove device from group " + targetId + ", size: " + devices.size());
    	safe().removeDevicesFromGroup(targetId, devices, callback);
    }

    public void removeGroup(long id) {
        AviOnLogger.i(TAG, "remove group " + id);
        safe().removeGroup(id);
    }

    public void removeScene(long targetId, List<SceneMember> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    	AviOnLogger.i(TAG, "remove scene " + targetId);
    	// Forwards to the gateway's deleteScene with the member list. targetId here is the scene's
    	// id as the log shows it, not a device id.
    	safe().deleteScene(targetId, devices, callback);
    }

    public void removeSchedule(Map<Schedule, List<Item>> schedulesMap, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "delete schedules");
        safe().removeSchedule(schedulesMap, callback);
    }

    public void requestNetworkStatus() {
        AviOnLogger.d(TAG, "Request Network Status");
        safe().requestNetworkStatus();
    }

    public void resetAvionSensitivityValuesForSimplePresets(long targetId, SimplePresets simplePresets, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "resetAvionSensitivityValuesForSimplePresets");
        safe().resetAvionSensitivityValuesForSimplePresets(targetId, simplePresets, callback);
    }

    public void resetCountdown(long targetId) {
        AviOnLogger.i(TAG, "Reset countdown for device " + targetId);
        // Sends a countdown of 0 hours and 0 minutes with OFF, whose code is 0x00.
        countdown(targetId, 0, 0, CountdownAction.OFF);
    }

    public void restart() {
        // CSR services are reinitialised only when the mesh gateway is a CSRMeshServiceGateway;
        // other gateway types skip straight to registration.
        if (bridgeController.getMeshGateway() instanceof CSRMeshServiceGateway) {
            ((CSRMeshServiceGateway) bridgeController.getMeshGateway()).initializeServices();
        }
        // Undoes close(): the receiver is registered again, then resume() starts scanning and
        // cancels any pending close.
        registerStatusChangeReceiver();
        resume();
    }

    public void resume() {
        AviOnLogger.i(TAG, "Resume BLE service");
        // Removes the delayed close first, so calling resume during the background delay keeps the
        // link up.
        mPauseHandler.removeCallbacks(mPauseRunnable);
        bridgeController.startScan();
    }

    public void rgb(long targetId, int red, int green, int blue) {
        AviOnLogger.i(TAG, "Change rgb color for device " + targetId + " to rgb(" + red + ", " + green + ", " + blue + ")");
        safe().rgb(targetId, red, green, blue);
    }

    public void rgbw(long targetId, int red, int green, int blue, int white) {
        AviOnLogger.i(TAG, "Change rgbw color for device " + targetId + " to rgbw(" + red + ", " + green + ", " + blue + ", " + white + ")");
        safe().rgbw(targetId, red, green, blue, white);
    }

    public BluetoothLeServiceGateway safe() {
        // Shorthand for safe(true): when no gateway qualifies, ON_MESSAGE_NOT_SENT is broadcast as
        // well as the null gateway being returned.
        return safe(true);
    }

    public void scanWifi(long targetId, MessageResponseCallback messageResponseCallback) {
        AviOnLogger.i(TAG, "Scan available wifi networks for rabid " + targetId);
        safe().scanWifi(targetId, messageResponseCallback);
    }

    public void sendEnvironment(Rab targetId, MessageResponseCallback messageResponseCallback) {
        AviOnLogger.i(TAG, "Send environment prefix to Rab targetId " + targetId.getAviId());
        safe().sendEnvironment(targetId, messageResponseCallback);
    }

    public void sendRawMessage(long targetId, byte []payload, Verb verb, Noun noun, MessageResponseCallback messageResponseCallback) {
        AviOnLogger.i(TAG, "Send raw message");
        // Payload, verb and noun reach the gateway as given; no size or content check is made
        // here.
        safe().sendRawMessage(targetId, payload, verb, noun, messageResponseCallback);
    }

    public void sensorCCT(long targetId, int slot, int cct, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor Dimming for device " + targetId + " value " + cct + " position " + slot);
        safe().sensorCCT(targetId, slot, cct, callback);
    }

    public void sensorDaylightMode(long targetId, SensorDaylightMode daylightMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor daylight mode: " + targetId);
        safe().sensorDaylightMode(targetId, daylightMode, callback);
    }

    public void sensorDimming(long targetId, int slot, int dim, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor Dimming for device " + targetId + " value " + dim + " position " + slot);
        safe().sensorDimming(targetId, slot, dim, callback);
    }

    public void sensorMode(long targetId, EatonSensorMode sensorMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set Eco sensor mode: " + targetId);
        safe().sensorMode(targetId, sensorMode, callback);
    }

    public void sensorPhotocellSensitivity(long targetId, int sensitiveValue, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set Eco sensor photocell sensitivity: " + targetId);
        safe().sensorPhotocellSensitivity(targetId, sensitiveValue, callback);
    }

    public void sensorSensitivity(long targetId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor sensitivity for device " + targetId + " sensitivity " + sensitivity);
        safe().sensorSensitivity(targetId, sensitivity, callback);
    }

    public void sensorTimer(long targetId, int slot, int hour, int minute, int second, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor timer for device " + targetId + " position " + slot);
        // Hour, minute and second pass through without range checks.
        safe().sensorTimer(targetId, slot, hour, minute, second, callback);
    }

    public void setCurrentDateToDevice(long deviceId) {
        AviOnLogger.i(TAG, "Set current date on device " + deviceId + " date: " + new Date().toString());
    	// Sends DateUtils' current time with a null callback, so the result is not reported; the
    	// log prints a separately created Date.
    	safe().setDate(deviceId, DateUtils.get().now(), null);
    }

    public void setDate(long targetId, Date date, MessageResponseCallback messageResponseCallback) {
    	AviOnLogger.i(TAG, "Set date " + date.toString() + " device " + targetId);
    	safe().setDate(targetId, date, messageResponseCallback);
    }

    public void setExtendDisconnectPeriod(boolean extendPeriod) {
        // Read only when the app next goes to background, so changing it after a close is already
        // posted does not change that close's delay.
        extendDisconnectPeriod = extendPeriod;
    }
    
    public void setFadeTime(long targetId, int value) {
        // Clamped to 200..5000: 100 becomes 200 and 6000 becomes 5000. There is no log for this
        // command.
        value = Math.max(Math.min(value, MAX_FADE_VALUE), MIN_FADE_VALUE);
        safe().setFadeTime(targetId, value);
    }

    public void setMockGateway(boolean enabled) {
        // Enabling closes the mesh gateway first, so the real link is shut while the mock answers.
        // Disabling only clears the flag and reopens nothing.
        if (enabled) {
            bridgeController.getMeshGateway().close();
        }
        mockServiceGateway.setEnabled(enabled);
    }

    public void startScan() {
        bridgeController.startScan();
    }

    public void startScene(Scene scene) {
        AviOnLogger.i(TAG, "start scene " + scene.getAviId());
        // The event is posted before sending and is posted even when safe() falls back to the null
        // gateway.
        eventManager.post(new SceneExecutedEvent(true));
        safe().writeScene(scene, SceneAction.SCENE_START);
    }

    public void startSpeakerBTPairing(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "startSpeakerBTPairing:  id " + deviceId);
        // Always writes SPEAKER_BT_PAIR_START_VALUE, 1, to start pairing.
        safe().writeSpeakerBTPair(deviceId, SPEAKER_BT_PAIR_START_VALUE, callback);
    }

    public void stopBLE() {
        AviOnLogger.i(TAG, "Stop BLE service");
        // Same effect as pause(): the receiver stays registered and no delayed close is cancelled.
        pause();
    }

    public void stopScan() {
        bridgeController.stopScan();
    }

    public void stopScene(Scene scene) {
        AviOnLogger.i(TAG, "stop scene " + scene.getAviId());
        // As in startScene, the event goes out before the command and whatever gateway is chosen.
        eventManager.post(new SceneExecutedEvent(false));
        safe().writeScene(scene, SceneAction.SCENE_STOP);
    }

    public void unclaim(long targetId) {
    	AviOnLogger.i(TAG, "Unclaim device " + targetId);
    	safe().unclaim(targetId);
    }

    public void updateSceneTransition(Scene scene, Transition transitions, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The transition goes to the gateway together with the scene; the scene's id is read for
        // the log first.
        AviOnLogger.i(TAG, "update Trasition on Scene" + scene.getAviId());
        safe().updateSceneTransition(scene, transitions, callback);
    }

    public LogicType useGattBridgeMode() {
        AviOnLogger.d(TAG, "useGattBridgeMode() - current " + bridgeController.currentMode());

        // Any of the three GATT types counts as done. Example: SAMSUNG stays SAMSUNG, while NODE
        // or SAFE leads to a pause, a switch to GATT_BRIDGE and a resume.
        if (!(LogicType.GATT_BRIDGE.equals(bridgeController.currentMode()) || LogicType.SAMSUNG.equals(bridgeController.currentMode()) || LogicType.OTHER.equals(bridgeController.currentMode()))) {
            pause();
            bridgeController.setBridgeMode(LogicType.GATT_BRIDGE);
            resume();
        }

        // Returns the mode after any switch, so callers see SAMSUNG or OTHER when those were
        // already in use.
        return bridgeController.currentMode();
    }

    public LogicType useNodeMode() {
        AviOnLogger.d(TAG, "useNodeMode() - current " + bridgeController.currentMode());

        // A hard switch with pause and resume happens only from the GATT types. From SAFE the type
        // is updated in place without a reconnect, and from NODE nothing changes.
        if (!LogicType.SAFE.equals(bridgeController.currentMode()) && !LogicType.NODE.equals(bridgeController.currentMode())) {
            pause();
            bridgeController.setBridgeMode(LogicType.NODE);
            resume();
        } else if (LogicType.SAFE.equals(bridgeController.currentMode())) {
            bridgeController.softUpdateLogicType(LogicType.NODE);
        }

        return bridgeController.currentMode();
    }

    public LogicType useSafeMode() {
        AviOnLogger.d(TAG, "useSafeMode() - current " + bridgeController.currentMode());

        // From a GATT type this is a hard switch followed by forceConnected and resume.
        if (!LogicType.SAFE.equals(bridgeController.currentMode()) && !LogicType.NODE.equals(bridgeController.currentMode())) {
            pause();
            bridgeController.setBridgeMode(LogicType.SAFE);
            bridgeController.forceConnected();
            resume();
        } else if (LogicType.NODE.equals(bridgeController.currentMode()) || LogicType.SAFE.equals(bridgeController.currentMode())) {
            bridgeController.softUpdateLogicType(LogicType.SAFE);
            bridgeController.forceConnected();
        }

        return bridgeController.currentMode();
    }

    public void white(long targetId, int value) {
        // Clamped to 1650..8000 before logging; a white value of 1000 is sent as 1650.
        value = Math.max(Math.min(value, MAX_WHITE_VALUE), MIN_WHITE_VALUE);
        AviOnLogger.i(TAG, "Change white for device " + targetId + " to " + value);
        safe().white(targetId, value);
    }

    public void writeAvionSensitivityPreset(long targetId, ComplexPreset preLuxWrite, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "writeAvionSensitivityPreset");
        safe().writeAvionSensitivityPreset(targetId, preLuxWrite, callback);
    }

    public void writeConfiguration(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback, int configKey, byte... value) {
        AviOnLogger.i(TAG, "Write Configuration: " + targetId + " configKey: " + configKey);
        // The callback comes before the key, and the varargs bytes reach the gateway as one array;
        // calling with no bytes passes an empty array.
        safe().writeConfig(targetId, callback, configKey, value);
    }

    public void writeGuestMMSActiveConfig(long targetId, boolean activeBus, boolean activeAuxCC, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "writeMMSActiveConfig");
        safe().writeGuestMMSActiveConfig(targetId, activeBus, activeAuxCC, callback);
    }

    public void writeMMSActiveConfig(long targetId, boolean active, byte motionOperationMode, boolean hasAmbientLightSensor, byte alsMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "writeMMSActiveConfig");
        // The booleans and mode bytes are forwarded unchanged; the log uses the same label as the
        // guest variant above.
        safe().writeMMSActiveConfig(targetId, active, motionOperationMode, hasAmbientLightSensor, alsMode, callback);
    }

    public void writeSpeakerBTModeConfig(long deviceId, SpeakerMode speakerMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "writeSpeakerBTModeConfig: " + speakerMode.toString() + " id " + deviceId);
        // The enum's ordinal is sent as a byte, so the declaration order of SpeakerMode sets the
        // value written; reordering its constants changes what devices receive.
        safe().writeSpeakerBTModeConfig(deviceId, (byte) speakerMode.ordinal(), callback);
    }

    public void writeTimeKeeperDateTime(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "writeTimeKeeperDateTime for id: " + targetId);
        safe().writeTimeKeeperDateTime(targetId, callback);
    }

    /**
     * The checks run in order: mock, then active mesh, then RAB online, and all of them only when
     * the session is authenticated. Example: authenticated, mock off, mesh inactive and RAB online
     * gives the RAB gateway; unauthenticated always gives the null gateway.
     */
    protected BluetoothLeServiceGateway safe(boolean willSendGattActionOnFail) {
        BluetoothLeServiceGateway result = null;
        if (session.isAuthenticated()) {
            if (mockServiceGateway.getEnabled())
                result = mockServiceGateway;
            else if (isMeshActive()) {
                result = bridgeController.getMeshGateway();
            }
            else if (session.hasRabOnline()) {
                result = mRabGateway;
            }
        }
        // The null gateway stands in so callers can chain calls without a null check. The
        // broadcast lets the UI report the drop when the flag is set.
        if (result == null) {
            result = mNullMeshServiceGateway;
            if (willSendGattActionOnFail)
                BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.send();
        }
        // Logged at verbose level on every routed command, naming the class that was chosen.
        AviOnLogger.v(TAG, "gateway: " + result.getClass().getCanonicalName());

        return result;
    }

    /**
     * Inner class tied to one service instance; getService returns that instance to bound clients
     * in the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public enum CommandType {
        POWER,
        DIM,
        WHITE,
        RGB,
        RGBW,
        HSCCT,
        FANSPEED,
        UNKNOWN, HS
    }

    public enum SensorDaylightMode {
        DISABLED(0x00),
        NIGHT_ENABLE(0x03);

        private byte value;

        /**
         * The int is narrowed to a byte; 0x00 and 0x03 both fit unchanged.
         */
        SensorDaylightMode(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Each constant supplies its own hex text and display name; getCode turns the hex text into
     * the byte that is sent.
     */
    public enum CountdownAction {
        ON {
            @Override
            public String getHexaCode() {
                return "FF";
            }

            @Override
            public String toString() {
                return "On";
            }
        },
        OFF {
            @Override
            public String getHexaCode() {
                return "00";
            }

            @Override
            public String toString() {
                return "Off";
            }
        },
        FLASH {
            @Override
            public String getHexaCode() {
                return "05";
            }

            @Override
            public String toString() {
                return "Flash";
            }
        };

        public byte getCode() {
            // Integer.decode parses the prefixed text and byteValue keeps the low 8 bits. Example:
            // FF gives 255, whose byte is -1; 05 gives 5 and 00 gives 0.
            return Integer.decode("0x" + getHexaCode()).byteValue();
        }

        public abstract String getHexaCode();

        @Override
        public abstract String toString();
    }

    public enum EatonSensorMode {
        AUTO,
        DISABLE_ON,
        DISABLE_OFF,
        TEST_MODE
    }

    /**
     * startScene sends SCENE_START and stopScene sends SCENE_STOP through writeScene.
     */
    public enum SceneAction {
        SCENE_STOP,
        SCENE_START,
        SCENE_BACKGROUND,
        SCENE_RESUME
    }
}
