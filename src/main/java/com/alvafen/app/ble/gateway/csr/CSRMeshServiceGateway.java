package com.alvafen.app.ble.gateway.csr;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction;
import com.alvafen.app.ble.gateway.csr.command.DataModelMessageSender;
import com.alvafen.app.ble.gateway.csr.command.FanMode;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.ScheduleFlags;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.AssociatedSensorResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.GuestMMSActiveMessageResponse;
import com.alvafen.app.ble.response.LuxValueResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.ReadAssociationMessageResponse;
import com.alvafen.app.ble.response.ReadSceneMessageResponse;
import com.alvafen.app.ble.response.ReadScheduleMessageResponse;
import com.alvafen.app.ble.response.ReadTableMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.common.BufferManager;
import com.alvafen.app.common.MMSensorProgressListener;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.MeshOperationProgressEvent;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.domain.ALSMSOpMode;
import com.alvafen.domain.Behavior;
import com.alvafen.domain.ComplexPresets;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OccupancyMode;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.SimplePresets;
import com.alvafen.domain.Transition;
import com.alvafen.domain.User;
import com.alvafen.domain.Week;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.PowerOperation;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.event.EventManager;
import com.alvafen.nodeble.AdvertiserComponent;
import com.alvafen.nodeble.MessageData;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.AvionSensorFilterOptions;
import com.alvafen.util.DataUtils;
import com.alvafen.util.DateUtils;
import com.alvafen.utilities.misc.ColorsUtils;
import com.alvafen.utilities.misc.ThreadUtils;
import com.calterex.csrmesh2.MeshService;
import com.calterex.csrmesh2.MeshSender;
import com.calterex.csrmesh2.LeScanCallback;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import java.time.zone.ZoneOffsetTransition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Gateway implementation based on CSR MeshService library to communicate with mesh devices.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CSRMeshServiceGateway implements BluetoothLeServiceGateway {

    private static final String TAG = CSRMeshServiceGateway.class.getSimpleName();
    /**
     * Two-byte value that the first 16-bit UUID-list field of a scan record must equal exactly in
     * isAvionDevice; any other content in that field rejects the record.
     */
    private static final byte[] CSR_UUID = {(byte) 0xf1, (byte) 0xfe};
    /**
     * Two-byte value that the first manufacturer-specific field of a scan record must equal
     * exactly in isAvionDevice; a field of any other length or content rejects the record.
     */
    private static final byte[] AVION_UUID = {(byte) 0x01, (byte) 0xc9};
    /**
     * Enable-flag bits for the guest motion sensor: bit 0 for the bus input and bit 1 for the CC
     * input. writeGuestMMSActiveConfig and checkAvionSensorStatus add them, which equals OR
     * because the bits are distinct, so both active gives 3.
     */
    private static final int AVION_SENSOR_INACTIVE = 0;
    private static final int AVION_SENSOR_BUS_ACTIVE = 0x01;
    private static final int AVION_SENSOR_CC_IN_ACTIVE = 0x02;

    /**
     * Advertising-data type codes from the Bluetooth specification: 0xFF marks
     * manufacturer-specific data and 0x03 a complete list of 16-bit service UUIDs. As a Java byte
     * 0xFF is -1, which the signed comparison in isAvionDevice relies on.
     */
    private static final byte MANUFACTURER_ID_TYPE = (byte) 0xFF;
    private static final byte UUID_TYPE = (byte) 0x03;
    public static final int NETWORK_ID = 0;
    /**
     * Public id ranges: 0x6001 through 0x7FFF inclusive spans 8191 values, and DEVICE_ADDR_BASE
     * begins right after the last of them at 0x8000.
     */
    public static final int DEFAULT_GROUPS_START = 0x6001;
    public static final int DEFAULT_GROUPS_END = 0x7FFF;
    public static final int DEVICE_ADDR_BASE = 0x8000;
    /**
     * Two-byte target 0xFFFF, written by disassociate as a V1 association when a controller has no
     * scene or custom association to delete.
     */
    private static final byte[] NULL_DEVICE_ID = {(byte) 0xFF, (byte) 0xFF};
    private static final byte PING_TYPE_PRODUCT_INFO = 0x01;
    /**
     * Byte positions used by getVendor (bytes 0 and 1 of the low 64 UUID bits) and getProductID
     * (byte 6 of the high 64 bits); getVendor passes INDEX_UUID_VENDOR_OFFSET as the byte count of
     * its copy.
     */
    private static final int INDEX_UUID_VENDOR = 0;
    private static final int INDEX_UUID_VENDOR_OFFSET = 2;
    private static final int INDEX_UUID_PRODUCT = 6;
    private static final int OPERATION_DELAY_TIME_MILLIS = 500;
    /**
     * Part numbers for multi-message table writes: in sendScene and the Schedule_2 sendSchedule,
     * part 1 uses the entry's own id as key, part 2 the id + 32 and part 3 the id + 64.
     */
    private static final int FIRST_MSG = 1;
    private static final int SECOND_MSG = 2;
    private static final int THIRD_MSG = 3;
    private static final int FOURTH_MSG = 4;
    /**
     * sync sleeps SYNC_SLEEP_TIME after each of its three SYNC commands, blocking 1200 ms in
     * total; TIME_BETWEEN_SYNC_COMMANDS is eight times that, 3200 ms, and separates the date and
     * time writes in setNetworkTime and the steps of syncNetwork.
     */
    private final int SYNC_SLEEP_TIME = 400;
    private final int TIME_BETWEEN_SYNC_COMMANDS = SYNC_SLEEP_TIME * 8;
    private final int DATASTREAM_CHUNK_TIMEOUT = 5000;
    /**
     * setDate stores the year minus this base in one signed byte, so years 2000 through 2127 map
     * to 0..127 and later years wrap negative.
     */
    private final int RTC_BASE_YEAR = 2000;

    /**
     * Injected by AndroidAnnotations, so it is first usable in afterInject; used to bind and
     * unbind MeshService.
     */
    @RootContext
    protected Context context;
    @Bean
    protected AviOnSession session;

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    /**
     * Posts MeshOperationProgressEvent during scene-delete and group-insert walks, and
     * UpdateMeshInfoEvent when the bridge disconnects.
     */
    private final EventManager eventManager = new EventManager();

    /**
     * Receives the status and data messages of MeshService once onServiceConnected installs it;
     * created together with the gateway, so it is tied to the Looper of the thread that constructs
     * the bean.
     */
    private final CSRMeshHandler csrMeshHandler = new CSRMeshHandler();

    @Bean
    protected BLEIssuesSolver bleIssuesSolver;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; most methods dereference it
     * directly, so they assume the binding is up.
     */
    private MeshService csrService;

    /**
     * Coalesces the control commands (dim, fan speed, power, colour) per device and command type;
     * each command's actual send runs inside the lambda handed to buffering.
     */
    private BufferManager bufferManager = new BufferManager();

    @Bean
    protected CSRMessageManager messageManager;

    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Bridge passed to the last initialize call; the handler's connect and disconnect cases log
     * its address, so they expect initialize to have run.
     */
    private BluetoothDevice device;
    /**
     * Must be set before initialize and unload, which call it without a null check, and before the
     * handler receives connection messages.
     */
    private GatewayConnectionStateListener listener;
    /**
     * True between onServiceConnected and onServiceDisconnected; isMeshAvailable requires both
     * this flag and a non-null csrService.
     */
    private boolean bound = false;
    /**
     * Started by initialize and read by the handler's connected, timeout and disconnected cases,
     * which store the elapsed milliseconds in the connection info; the connected and timeout cases
     * also reset it.
     */
    private Stopwatch connectionStopwatch = Stopwatch.createUnstarted();
    /**
     * Ids of devices that failed in the current bulk operation. The gateway is a singleton, so
     * every walk (schedules, group changes, sunrise insert) uses this one field; each replaces it
     * with a new set at its start and attaches it to its final response.
     */
    private Set<Long> failedIds;
    /**
     * Items whose schedule table was truncated during the current insertSchedule walk, so a later
     * schedule for the same item in that walk is not truncated again; reset by insertSchedule.
     */
    private Set<Item> truncatedDevices;
    /**
     * Items already visited by the Schedule_2 branch of the current insertSchedule walk; reset by
     * insertSchedule.
     */
    private Set<Item> timeUpdatedDevices;
    /**
     * When true, the schedule write that follows a truncate is posted through a 500 ms
     * ThrottledCommand instead of being sent directly from the truncate's callback.
     */
    public boolean shouldWaitAfterTruncate = true;
    /**
     * Item currently handled by processScheduleMembers. The callbacks read this field when they
     * run rather than a captured copy, so the walk must stay strictly sequential;
     * onScheduleMemberDone records a failure against whatever item it holds then.
     */
    private Item itemToSendSchedule = null;

    /**
     * Get the vendor ID from a UUID.
     *
     * @param _uuid - The UUID to use.
     */
    @Override
    public int getVendor(UUID _uuid) {

        // Writes the low 64 bits big-endian into eight bytes and then takes the first two.
        // Example: low bits starting 0x12 0x34 give vendor 0x1234 = 4660.
        byte[] uuidbytes = ByteBuffer.allocate(8).putLong(_uuid.getLeastSignificantBits()).array();
        byte[] vendorbytes = ByteBuffer.allocate(2).put(uuidbytes, INDEX_UUID_VENDOR, INDEX_UUID_VENDOR_OFFSET).array();
        // getShort is signed, so a first byte of 0x80 or more yields a negative vendor: bytes 0x80
        // 0x01 give -32767.
        return (int) ByteBuffer.wrap(vendorbytes).getShort();

    }


    /**
     * Get the product ID from a UUID.
     *
     * @param _uuid - The UUID to use.
     */
    @Override
    public int getProductID(UUID _uuid) {
        // Takes byte 6 of the high 64 bits written big-endian; the byte is signed, so 0x9A returns
        // -102 rather than 154.
        byte[] uuidbytes = ByteBuffer.allocate(8).putLong(_uuid.getMostSignificantBits()).array();
        return (int) uuidbytes[INDEX_UUID_PRODUCT];

    }

    /**
     * Runs after AndroidAnnotations has injected context and the beans, which the binding needs;
     * the service itself connects later, asynchronously, through mServiceConnection.
     */
    @AfterInject
    protected void afterInject() {
        initializeServices();
    }

    /**
     * Issues bindService with mServiceConnection, and BIND_AUTO_CREATE creates MeshService if
     * needed. Until onServiceConnected fires, isMeshAvailable stays false and initialize returns
     * false.
     */
    public void initializeServices() {
        Log.d(TAG, "initializeServices() --- csrService == null: " + (csrService == null) + " bound: " + bound);
        Intent serviceIntent = new Intent(context, MeshService.class);
        context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Forwards the scan results to the mesh service.
    private LeScanCallback mScanCallBack = new LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The superclass's own handling runs before the record and its RSSI reach the service.
            super.onLeScan(device, rssi, scanRecord);
            csrService.sendToDevice(device, scanRecord, rssi);
        }
    };

    /**
     * Completes the setup that initializeServices starts: csrService and bound only make
     * isMeshAvailable true after onServiceConnected.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected - binded ok");
            // MeshService runs in this process, so its binder is a LocalBinder that gives direct
            // access to the service object.
            csrService = ((MeshService.LocalBinder) service).getService();
            // Handler and scan callback are installed before bound is set, so they are in place
            // when isMeshAvailable first returns true.
            csrService.setHandler(csrMeshHandler);
            csrService.setScanCallback(mScanCallBack);
            csrService.resetBearer();
            csrService.setConnectionOptions(true, true);
            csrService.setConnectTimeout(5000L);
            // The session TTL, narrowed to a byte, is passed as the priority here and again in
            // initialize, so a TTL changed after binding takes effect at the next connect.
            csrService.setPriority((byte) session.getTtl());
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected - unbinded");
            // Called when the connection to the service is lost; isMeshAvailable is then false
            // until the service is bound again.
            csrService = null;
            bound = false;
        }

        // Only logged; csrService and bound keep their values.
        @Override
        public void onBindingDied(ComponentName name) {
            Log.d(TAG, "onBindingDied - bind died");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Log.d(TAG, "onNullBinding - bind null");
        }
    };

    /**
     * Initiates the bridge.
     *
     * @param device - bridge device to initialize.
     * @return true if the operation success, or false if the Bridge is unavailable
     */
    @Override
    public boolean initialize(BluetoothDevice device) {

        // While the service is unbound nothing is started, and false tells the caller the bridge
        // is unavailable.
        boolean result = isMeshAvailable();
        if (result) {
            // The listener hears onConnecting before the connect call; success or failure arrives
            // later through CSRMeshHandler's message cases.
            listener.onConnecting();

            AviOnLogger.i(TAG, "Initializing bridge with " + device.getAddress());
            // Reset, then started, so the handler measures only this attempt's connection time.
            connectionStopwatch.reset();
            connectionStopwatch.start();
            this.device = device;
            csrService.setPriority((byte) session.getTtl());
            // Asynchronous: the outcome returns as a handler message (connected, disconnected or
            // connect timeout).
            csrService.connect(this.device);
        }
        return result;
    }

    /**
     * Sets the provided GatewayListener to get Gateway events.
     *
     * @param listener Implementation of {@link GatewayConnectionStateListener} interface to handle
     *                 events.
     */
    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener listener) {
        // Replaces any previous listener; only one is kept.
        this.listener = listener;
    }

    /**
     * Unloads the Gateway by closing the connection with the bridge.
     */
    @Override
    public void unload() {
        // Skipped while unbound; otherwise the listener hears onDisconnecting before the service
        // is told to disconnect, and CSRMeshHandler reports the result.
        if (isMeshAvailable()) {
            AviOnLogger.i(TAG, "Disconnecting bridge");
            listener.onDisconnecting();
            csrService.disconnect();
        }
    }

    /**
     * Unbinds the Gateway from the mesh service.
     */
    @Override
    public void close() {
        if (isMeshAvailable()) {
            AviOnLogger.i(TAG, "Closing");
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered; it is caught and logged so close does not throw it.
            try {
                context.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                AviOnLogger.e(TAG, "CSRMeshServiceGateway unbindService error");
            }
        }
    }

    /**
     * Turns the continuous scan on or off.
     *
     * @param continuous
     */
    @Override
    public void listen(boolean continuous) {
        AviOnLogger.i(TAG, "Continuous scan: " + continuous);
        // Null-checked, so this is a no-op while the service is unbound.
        if (csrService != null) {
            csrService.setContinuousScanEnabled(continuous);
        }
    }

    /**
     * Turns the device discovery on or off.
     *
     * @param enabled - true to discover devices.
     */
    @Override
    public void discover(boolean enabled) {
        AviOnLogger.i(TAG, "Discover devices: " + enabled);
        // Dereferences csrService directly, so the service must be bound.
        csrService.setDeviceDiscoveryEnabled(enabled);
    }

    /**
     * Claims a device. A claim operations associates the device to the network.
     *
     * @param deviceId - AVION id of the device to claim.
     * @param uuid     - UUID to use for claiming
     */
    @Override
    public void claim(long deviceId, UUID uuid) {
        AviOnLogger.i(TAG, "Claim device with deviceId: " + deviceId + " and uuid: " + uuid);
        // MeshService derives a numeric id from the UUID; sendRequest receives it together with
        // the device id narrowed to int. The handler's case 102 broadcasts ON_CLAIMED with the
        // device id the service reports.
        int id = MeshService.uuidToId(uuid);
        csrService.sendRequest(id, 0L, false, (int) deviceId);
    }

    /**
     * Unclaims a device, removing it from the network.
     *
     * @param deviceId - AVION id of the device to unclaim
     */
    @Override
    public void unclaim(long deviceId) {
        AviOnLogger.i(TAG, "unclaim device: " + deviceId);
        // NODE and SAFE bridge logic send the unclaim as an advertised message; any other logic
        // sends it through MeshSender.
        BLEBridge.LogicType logicType = session.getBluetoothLeService().getCurrentBLEBridgeLogic();
        if (BLEBridge.LogicType.NODE.equals(logicType)
                || BLEBridge.LogicType.SAFE.equals(logicType)) {
            // Two calls queue two delayed background runs, so the unclaim message is advertised
            // twice.
            sendUnclaimOnNodeAdvertiser((short) deviceId);
            sendUnclaimOnNodeAdvertiser((short) deviceId);
        } else {
            MeshSender.sendCommand((int) deviceId);
        }
    }

    /**
     * AndroidAnnotations runs this on a background thread after OPERATION_DELAY_TIME_MILLIS; it
     * must stay non-private so the generated subclass can override it, and calls from inside the
     * class reach that override because the bean is the subclass.
     */
    @Background(delay = OPERATION_DELAY_TIME_MILLIS)
    protected void sendUnclaimOnNodeAdvertiser(short deviceId) {
        AviOnLogger.i(TAG, "unclaim advertise after delay");
        // Assumes the message manager's sender is a DataModelMessageSender; any other sender type
        // throws ClassCastException here.
        AdvertiserComponent advertiserComponent = ((DataModelMessageSender) getMessageManager().getMessageSender())
                .getAdvertiserComponent();
        // The device id travels as two big-endian bytes, so 0x8005 becomes {0x80, 0x05}. An
        // authenticated session passes the current location's passphrase; otherwise an empty
        // passphrase is passed.
        MessageData unclaimMessage = session.isAuthenticated() ? new MessageData(Shorts.toByteArray(deviceId),
                session.getCurrentLocation().getPassphrase(), session.getSequence(), session.getSource(),
                session.getTtl(), MessageData.Type.UNCLAIM)
                : new MessageData(Shorts.toByteArray(deviceId), "", session.getSequence(),
                        session.getSource(), session.getTtl(), MessageData.Type.UNCLAIM);
        advertiserComponent.advertiseMessage(unclaimMessage);
    }

    /**
     * One CONFIG write without acknowledgement: the fan mode key, then the value narrowed to a
     * byte.
     */
    @Override
    public void fanMode(long deviceId, int value) {
        AviOnLogger.i(TAG, "" + deviceId + ": " + value);
        sendWriteCommand(deviceId, Noun.CONFIG, (byte)
                FanMode.Companion.getConfigKey(), (byte) value);
    }

    /**
     * Buffered per device under the DIM type; the write inside the lambda sends the brightness as
     * one byte, so values above 255 keep only their low 8 bits.
     */
    @Override
    public void dim(long deviceId, int brightnessValue) {
        bufferManager.buffering(deviceId, BluetoothLeService.CommandType.DIM, () -> {
            AviOnLogger.i(TAG, "Dim device " + deviceId + ": " +
                    brightnessValue);
            sendWriteCommand(deviceId, Noun.DIMMING, (byte)
                    brightnessValue);
        });
    }

    /**
     * Buffered under FANSPEED but sent with the DIMMING noun; the trailing 0x04 makes it a
     * two-byte payload, unlike dim's single byte.
     */
    @Override
    public void fanSpeed(long deviceId, int value) {
        bufferManager.buffering(deviceId, BluetoothLeService.CommandType.FANSPEED, () -> {
            AviOnLogger.i(TAG, "Fan speed " + deviceId + ": " +
                    value);
            sendWriteCommand(deviceId, Noun.DIMMING, (byte)
                    value, (byte) 0x04);
        });
    }

    /**
     * Buffered under POWER; when it runs it calls dim with the maximum or minimum dim value, and
     * dim buffers again under DIM, so a power change passes through both buffers.
     */
    @Override
    public void power(long deviceId, boolean on) {
        bufferManager.buffering(deviceId, BluetoothLeService.CommandType.POWER, () -> {
            AviOnLogger.i(TAG, "Power device " + deviceId + ": " +
                    on);
            dim(deviceId, on ? BluetoothLeService.MAX_DIM_VALUE : BluetoothLeService.MIN_DIM_VALUE);
        });
    }

    /**
     * Payload: the WHITE colour mode byte, then the temperature as a big-endian short. Example:
     * 2700 becomes {mode, 0x0A, 0x8C}.
     */
    @Override
    public void white(long deviceId, int temperature) {
        bufferManager.buffering(deviceId, BluetoothLeService.CommandType.WHITE, () -> {
            AviOnLogger.i(TAG, "White to device " + deviceId + ": " +
                    temperature);
            byte[] sensorArr = {ColorMode.WHITE.getMode()};
            byte[] temperatureShortVal = bytesGroupId(temperature);
            byte[] white = Bytes.concat(sensorArr, temperatureShortVal);
            sendWriteCommand(deviceId, Noun.COLOR, white);
        });
    }

    /**
     * Payload: the RGB mode byte, then one byte per channel; each channel keeps only its low 8
     * bits.
     */
    @Override
    public void rgb(long deviceId, int red, int green, int blue) {
        bufferManager.buffering(deviceId, BluetoothLeService.CommandType.RGB, () -> {
            AviOnLogger.i(TAG, "RGB to device " + deviceId + ": " +
                    red + "," + green + "," + blue);
            sendWriteCommand(deviceId, Noun.COLOR, ColorMode.RGB.getMode(), (byte) red, (byte) green,
                    (byte) blue);
        });
    }

    /**
     * Same layout as rgb with the RGBW mode byte and a fourth byte for the white channel.
     */
    @Override
    public void rgbw(long deviceId, int r, int g, int b, int w) {
        bufferManager.buffering(deviceId, BluetoothLeService.CommandType.RGBW, () -> {
            AviOnLogger.i(TAG, "RGBW to device " + deviceId + ": " + r + "," + g + "," + b + "," + w);
            sendWriteCommand(deviceId, Noun.COLOR, ColorMode.RGBW.getMode(), (byte) r, (byte) g, (byte) b, (byte) w);
        });
    }

    /**
     * Payload: HSLCCT mode, hue and saturation as one byte each, then the temperature as two
     * big-endian bytes. The byte casts keep the low 8 bits, so a hue of 300 goes out as 44.
     */
    @Override
    public void hscct(long deviceId, int hue, int saturation, int cct) {

        bufferManager.buffering(deviceId, BluetoothLeService.CommandType.HS, () -> {
            AviOnLogger.i(TAG, "HSL to device " + deviceId + ": " +
                    hue + "," + saturation + "," + cct);
            byte color = (byte) hue;
            byte saturationColor = (byte) saturation;
            // bytesGroupId always returns two bytes, so both the high and low byte of the
            // temperature are sent.
            byte[] temperatureShortVal = bytesGroupId(cct);
            sendWriteCommand(deviceId, Noun.COLOR, ColorMode.HSLCCT.getMode(), color, saturationColor,
                    temperatureShortVal[0], (temperatureShortVal.length >= 1) ? temperatureShortVal[1] : 0);
        });
    }

    @Override
    public void setDate(long deviceId, Date date, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Set date " + date.toString() + " device " + deviceId);
        Calendar calendar = DateUtils.get().calendar(date);
        // Year relative to RTC_BASE_YEAR, narrowed to one byte.
        byte year = (byte) (calendar.get(Calendar.YEAR) - RTC_BASE_YEAR);
        // Calendar.MONTH is zero-based, hence the +1: March (2) goes out as 3.
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        // With a callback, the date write is followed by setTime for the same Date once the date
        // completes, whatever its code, and the caller hears only the time write's result. Without
        // a callback only the date is sent; setNetworkTime relies on this and sends the time
        // itself.
        MessageResponseCallback responseCallback = null;
        if (callback != null) {
            responseCallback = new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                    setTime(deviceId, date, callback);
                }
            };
        }
        sendACKCommand(deviceId, Verb.WRITE, Noun.DATE, responseCallback, year, month, day);
    }

    @Override
    public void readDate(long deviceId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read date device " + deviceId);
        sendACKCommand(deviceId, Verb.READ, Noun.DATE, callback);
    }

    private void setTime(long deviceId, Date date, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Set time " + date.toString() + " device " + deviceId);
        Calendar calendar = DateUtils.get().calendar(date);
        calendar.get(Calendar.DST_OFFSET);
        calendar.get(Calendar.ZONE_OFFSET);
        // Payload: hour of day in 24-hour form, minute, second, then two zero bytes.
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);
        sendACKCommand(deviceId, Verb.WRITE, Noun.TIME, callback, hour, minute, second, (byte) 0x00, (byte) 0x00);
    }

    @Override
    public void readTime(long deviceId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read time device " + deviceId);
        sendACKCommand(deviceId, Verb.READ, Noun.TIME, callback);
    }

    @Override
    public void setFadeTime(long deviceId, int value) {
        AviOnLogger.i(TAG, "Set fade time to device " + deviceId + ": " +
                value);
        // Integer division by 100 before the byte cast: 1500 becomes 15, anything under 100
        // becomes 0, and results above 255 keep only their low 8 bits.
        byte[] data = {(byte) (value / 100)};
        sendWriteCommand(deviceId, Noun.FADE_TIME, data);
    }

    @Override
    public void readFadeTime(long deviceId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read fade time from device " + deviceId);
        sendACKCommand(deviceId, Verb.READ, Noun.FADE_TIME, callback);
    }

    /**
     * Fire-and-forget: no payload and no callback.
     */
    @Override
    public void ota(long deviceId) {
        AviOnLogger.i(TAG, "Enter OTA mode to device " + deviceId);
        sendCommand(deviceId, Verb.OTA, Noun.NONE);
    }

    @Override
    public void forceDisconnect(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        sendACKCommand(deviceId, Verb.DISCONNECT_OTA, Noun.NONE, callback);
    }

    /**
     * The wire value is the mode's enum ordinal, written to the motion-sensor operation-mode slot,
     * so reordering that enum changes what devices receive.
     */
    @Override
    public void sensorMode(long deviceId, BluetoothLeService.EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorMode device id: " + deviceId
                + " slot: " + 21);
        byte value = (byte) mode.ordinal();
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, (byte) BluetoothLeService.MS_CTR_OPERATION_MODE_VALUE, value);
    }

    /**
     * Slot 0 selects the T1 dimming key and any other slot value the T2 key; the payload is that
     * key followed by the value as one byte.
     */
    @Override
    public void sensorDimming(long deviceId, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        byte location = (byte) (slot == 0 ? BluetoothLeService.SENSOR_DIMMING_T1_VALUE : BluetoothLeService.SENSOR_DIMMING_T2_VALUE);
        AviOnLogger.d(TAG, "set sensorDimming device id: " + deviceId
                + " slot: " + location + " value: " + value);
        byte[] sensorArr = {location, (byte) value};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, sensorArr);
    }

    /**
     * Slot 0 selects D1 and any other value D2; the payload is key, hour, minute, second, each
     * narrowed to a byte.
     */
    @Override
    public void sensorTimer(long deviceId, int slot, int hour,
                            int minute, int second,
                            MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        byte location = (byte) (slot == 0 ? BluetoothLeService.SENSOR_TIME_D1_VALUE : BluetoothLeService.SENSOR_TIME_D2_VALUE);
        AviOnLogger.d(TAG, "set sensorTimer device id: " + deviceId
                + " slot: " + location);
        byte[] sensorArr = {location, (byte) hour, (byte) minute, (byte) second};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, sensorArr);
    }

    /**
     * Payload: the sensitivity key, then the sensitivity as one byte.
     */
    @Override
    public void sensorSensitivity(long deviceId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorSensitivity device id: " + deviceId
                + " sensitivity: " + sensitivity);
        byte[] sensorArr = {(byte) BluetoothLeService.SENSOR_SENSITIVITY_VALUE, (byte) sensitivity};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, sensorArr);
    }

    /**
     * Writes the lux key slot followed by the sensitivity byte.
     */
    @Override
    public void sensorPhotocellSensitivity(long deviceId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorPhotocellSensitivity device id: " + deviceId
                + " slot: 6" + " value: " + sensitivity);
        byte location = (byte) BluetoothLeService.SENSOR_LUX_VALUE;
        byte[] sensorArr = {location, (byte) sensitivity};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, sensorArr);
    }

    /**
     * Slot 0 selects CCT T1 and others T2; the value follows the key as two big-endian bytes, so
     * 5000 becomes {key, 0x13, 0x88}.
     */
    @Override
    public void sensorCCT(long deviceId, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        byte location = (byte) (slot == 0 ? BluetoothLeService.SENSOR_CCT_T1 : BluetoothLeService.SENSOR_CCT_T2);
        AviOnLogger.d(TAG, "set sensorDimming device id: " + deviceId
                + " slot: " + location + " value: " + value);
        byte[] temperatureShortVal = bytesGroupId(value);
        byte[] sensorArr = {location, (byte) temperatureShortVal[0], (byte) ((temperatureShortVal.length >= 1) ? temperatureShortVal[1] : 0)};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, sensorArr);
    }

    /**
     * 0x1A is slot 26, the number in the log; the mode's getValue narrowed to a byte follows it.
     */
    @Override
    public void sensorDaylightMode(long deviceId, BluetoothLeService.SensorDaylightMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorDaylightMode device id: " + deviceId
                + " slot: " + 26);
        byte code = (byte) mode.getValue();
        byte[] sensorArr = {(byte) 0x1A, code};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, sensorArr);
    }

    /**
     * The packed colour is split by shifting: bits 16-23 red, 8-15 green, 0-7 blue, so 0xFF8000
     * gives 0xFF, 0x80, 0x00 and anything in bits 24-31 is dropped; the dimming byte ends the
     * payload.
     */
    @Override
    public void creeBacklightDimming(long deviceId, int color, int dimming,
                                     MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorTimer device id: " + deviceId + " slot: 18");
        byte[] values = {(byte) BluetoothLeService.CREE_BACKLIGHT_RGB, (byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) dimming};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, values);
    }

    /**
     * On goes out as 0xFF and off as 0x00 after the on/off key.
     */
    @Override
    public void creeBacklightOnOff(long deviceId, boolean turnOn, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorTimer device id: " + deviceId + " slot: 19");
        byte value = (byte) (turnOn ? 0xff : 0x0);
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, (byte) BluetoothLeService.CREE_BACKLIGHT_ON_OFF, value);
    }

    /**
     * Same 0xFF/0x00 encoding as the on/off write, under the tone key.
     */
    @Override
    public void creeBacklightTone(long deviceId, boolean turnOn,
                                  MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorTimer device id: " + deviceId + " slot: 20");
        byte value = (byte) (turnOn ? 0xff : 0x0);
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, (byte) BluetoothLeService.CREE_BACKLIGHT_TONE, value);
    }

    /**
     * One INSERT into the RTC sunrise/sunset table: month, sunrise hour and minute, sunset hour
     * and minute.
     */
    @Override
    public void insertTimeKeeperSunriseSunsetConfiguration(long deviceId, SunConfiguration sunConfiguration, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "insertTimeKeeperSunriseSunsetConfiguration for device : " + deviceId);
        sendACKCommand(deviceId, Verb.INSERT, Noun.RTC_SUN_RISE_SET_TABLE, callback, (byte) sunConfiguration.getMonth(), (byte) sunConfiguration.getSunrise().getHour(),
                (byte) sunConfiguration.getSunrise().getMinute(), (byte) sunConfiguration.getSunset().getHour(), (byte) sunConfiguration.getSunset().getMinute());
    }

    /**
     * Each DST transition takes two INSERTs into the same table, keyed index + RTC_DST_KEY_FIRST
     * and index + RTC_DST_KEY_SECOND; the first carries the before-transition year minus 2000,
     * month, day and hour, the second the before minute, the after hour and minute, and a trailing
     * 0x01.
     */
    @Override
    public void insertTimeKeeperDST(long deviceId, int index, ZoneOffsetTransition zoneOffsetTransition,
                                    MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "insertTimeKeeperDST for device : " + deviceId);
        sendACKCommand(deviceId, Verb.INSERT, Noun.RTC_DAYLIGHT_SAVING_TIME_TABLE, (response, code) -> {
            // RECEIVED counts as success for the first half; any other code ends the chain and
            // goes to the callback, which must therefore be non-null.
            if (code.isSuccess() || code == MessageResponseCode.RECEIVED) {
                sendACKCommand(deviceId, Verb.INSERT, Noun.RTC_DAYLIGHT_SAVING_TIME_TABLE, callback, (byte) (index + BluetoothLeService.RTC_DST_KEY_SECOND),
                        (byte) zoneOffsetTransition.getDateTimeBefore().getMinute(),
                        (byte) zoneOffsetTransition.getDateTimeAfter().getHour(),
                        (byte) zoneOffsetTransition.getDateTimeAfter().getMinute(),
                        (byte) 0x01);
            } else {
                // Cast to AcknowledgeMessageResponse for the typed callback.
                callback.onMessageEnd((AcknowledgeMessageResponse) response, code);
            }
        }, (byte) (index + BluetoothLeService.RTC_DST_KEY_FIRST), (byte) (zoneOffsetTransition.getDateTimeBefore().getYear() - 2000),
                (byte) zoneOffsetTransition.getDateTimeBefore().getMonthValue(),
                (byte) zoneOffsetTransition.getDateTimeBefore().getDayOfMonth(),
                (byte) zoneOffsetTransition.getDateTimeBefore().getHour());
    }

    @Override
    public void writeTimeKeeperDateTime(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "writeTimeKeeperDateTime for device : " + deviceId);
        // Captured once, so the time and the date both come from the same instant.
        Calendar now = Calendar.getInstance();
        // Time goes first (hour, minute, second); the date (year minus 2000, month + 1, day of
        // month) follows only when the time write reports success, and a failed time write ends
        // the chain with its own code.
        sendACKCommand(deviceId, Verb.WRITE, Noun.RTC_TIME, (response, code) -> {
            if (code.isSuccess()) {
                sendACKCommand(deviceId, Verb.WRITE, Noun.RTC_DATE, callback, (byte) (now.get(Calendar.YEAR) - 2000),
                        (byte) (now.get(Calendar.MONTH) + 1),
                        (byte) (now.get(Calendar.DATE)));
            } else {
                callback.onMessageEnd((AcknowledgeMessageResponse) response, code);
            }
        }, (byte) now.get(Calendar.HOUR_OF_DAY), (byte) (now.get(Calendar.MINUTE)),
                (byte) (now.get(Calendar.SECOND)));
    }

    @Override
    public void readCandlelight(long deviceId, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        AviOnLogger.d(TAG, "readCandlelight device id: " + deviceId);
        // A READ whose one-byte payload names the CONFIG slot; readMacAddress, readConfiguration
        // and the sensor reads below use the same shape.
        byte[] values = {(byte) BluetoothLeService.CANDLELIGHT};
        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, values);
    }

    @Override
    public void enableCandlelight(long deviceId, boolean enable, MessageResponseCallback callback) {
        // Enabled goes out as 0xFF and disabled as 0x00.
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, (byte) BluetoothLeService.CANDLELIGHT, (byte) (enable ? 0xff : 0x0));
    }

    @Override
    public void readMacAddress(long deviceId, MessageResponseCallback<MacAddressMessageResponse> callback) {
        AviOnLogger.d(TAG, "read Mac Address for id: " + deviceId);
        byte[] values = {(byte) BluetoothLeService.READ_MAC_ADDRESS_KEY};
        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, values);
    }

    @Override
    public void readConfiguration(long deviceId, int slot, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        AviOnLogger.d(TAG, "read configuration device id: " + deviceId);
        // Generic form of the slot reads: any slot number, narrowed to a byte.
        byte[] values = {(byte) slot};
        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, values);
    }

    @Override
    public void readSensorTimer(long deviceId, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
        // Slot 0 reads D1 and any other slot D2, the same choice sensorTimer makes.
        byte location = (byte) (slot == 0 ? BluetoothLeService.SENSOR_TIME_D1_VALUE : BluetoothLeService.SENSOR_TIME_D2_VALUE);
        AviOnLogger.d(TAG, "readSensorTimer device id: " + deviceId + " slot: " + location);
        byte[] values = {location};
        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, values);
    }

    @Override
    public void readSensorDimming(long deviceId, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
        // Slot 0 reads T1 and any other slot T2, the same choice sensorDimming makes.
        byte location = (byte) (slot == 0 ? BluetoothLeService.SENSOR_DIMMING_T1_VALUE : BluetoothLeService.SENSOR_DIMMING_T2_VALUE);
        AviOnLogger.d(TAG, "readSensorDimming device id: " + deviceId + " slot: " + location);
        byte[] values = {location};
        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, values);
    }

    @Override
    public void readSensorSensitivity(long deviceId, MessageResponseCallback<SensorMessageResponse> callback) {
        AviOnLogger.d(TAG, "readSensorSensitivity device id: " + deviceId);
        byte[] values = {(byte) BluetoothLeService.SENSOR_SENSITIVITY_VALUE};
        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, values);
    }

    /**
     * The general function for writing configuration to AvionOS devices
     *
     * @param deviceId ID of device
     * @param callback result callback
     * @param param    configuration slot
     * @param vararg   values written to the slot
     */
    @Override
    public void writeConfig(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback, int param, byte... vararg) {
        // Builds the CONFIG payload as the slot byte followed by vararg: slot 0x20 with {1, 2}
        // becomes {0x20, 1, 2}, and an empty vararg leaves just the slot.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte slot = (byte) param;
        // ByteArrayOutputStream does not fail on these writes; the catch is there because
        // OutputStream.write(byte[]) declares IOException.
        try {
            outputStream.write(slot);
            outputStream.write(vararg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] values = outputStream.toByteArray();
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, values);
    }

    @Override
    public void writeSpeakerBTModeConfig(long deviceId, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set SpeakerBTMode device id: " + deviceId
                + " slot: " + 57 + " value: " + value);
        // Payload: the speaker mode key, then the value byte.
        byte[] sensorArr = {(byte) BluetoothLeService.SPEAKER_BT_MODE_KEY, (byte) value};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, sensorArr);
    }

    @Override
    public void writeSpeakerBTPair(long deviceId, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set SpeakerBTModePair device id: " + deviceId
                + " slot: " + 58 + " value: " + value);
        // Payload: the speaker pair key, then the value byte.
        byte[] sensorArr = {(byte) BluetoothLeService.SPEAKER_BT_PAIR_KEY, (byte) value};
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, sensorArr);
    }

    @Override
    public void writeAvionSensitivityPreset(long deviceId, ComplexPresets.ComplexPreset preset,
                                            MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Four CONFIG writes in fixed order: PRESET (range adjust), PRESET_FREQ, PRESET_REVGAIN,
        // PRESET_POWER_THRES. Each starts only after the previous reports success; the first
        // failure goes to the callback and stops the chain, and the last write reports to the
        // callback directly.
        writeConfig(deviceId, (AcknowledgeMessageResponse response, MessageResponseCode code) -> {
            if (code.isSuccess()) {
                writeConfig(deviceId, (AcknowledgeMessageResponse r2, MessageResponseCode c2) -> {
                    if (c2.isSuccess()) {
                        writeConfig(deviceId, (AcknowledgeMessageResponse r3, MessageResponseCode c3) -> {
                            if (c3.isSuccess()) {
                                writeConfig(deviceId, callback, BluetoothLeService.AVION_SENSOR_SENSITIVITY_PRESET_POWER_THRES, (byte) preset.getPowerThres());
                            } else {
                                callback.onMessageEnd(r3, c3);
                            }
                        }, BluetoothLeService.AVION_SENSOR_SENSITIVITY_PRESET_REVGAIN, (byte) preset.getRevgain());
                    } else {
                        callback.onMessageEnd(r2, c2);
                    }
                }, BluetoothLeService.AVION_SENSOR_SENSITIVITY_PRESET_FREQ, (byte) preset.getFreq());
            } else {
                callback.onMessageEnd(response, code);
            }
        }, BluetoothLeService.AVION_SENSOR_SENSITIVITY_PRESET, (byte) preset.getRangeAdjust());
    }

    @Override
    public void writeGuestMMSActiveConfig(long deviceId, boolean busGuestMMSActive, boolean CCGuestMMSActive,
                                          MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Builds the same two-bit mask that checkAvionSensorStatus reads back: bus only is 1, CC
        // only is 2, both is 3, neither 0.
        int code = AVION_SENSOR_INACTIVE;
        code += (busGuestMMSActive ? AVION_SENSOR_BUS_ACTIVE : AVION_SENSOR_INACTIVE);
        code += (CCGuestMMSActive ? AVION_SENSOR_CC_IN_ACTIVE : AVION_SENSOR_INACTIVE);
        writeConfig(deviceId, callback, BluetoothLeService.AVION_SENSOR_ENABLE_FLAGS, (byte) code);
    }

    @Override
    public void writeMMSActiveConfig(long deviceId, boolean active, byte motionOperationMode, boolean hasAmbientLightSensor,
                                     byte alsMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Activation and deactivation write different slot sequences; each step waits for the
        // previous success, and the first failure goes to the callback.
        if (active) {
            // Active: the motion operation mode, then the ALS operation mode when the device has
            // an ambient light sensor, then MMS_ACTIVE set to {0x00, 0x00}.
            writeConfig(deviceId, (AcknowledgeMessageResponse response, MessageResponseCode code) -> {
                if (code.isSuccess()) {
                    if (hasAmbientLightSensor) {
                        writeConfig(deviceId, (AcknowledgeMessageResponse r2, MessageResponseCode c2) -> {
                            if (c2.isSuccess()) {
                                writeConfig(deviceId, callback, BluetoothLeService.MMS_ACTIVE, (byte) 0x00, (byte) 0x00);
                            } else {
                                callback.onMessageEnd(r2, c2);
                            }
                        }, BluetoothLeService.ALS_CTR_OPERATION_MODE_VALUE, alsMode);
                    } else {
                        writeConfig(deviceId, callback, BluetoothLeService.MMS_ACTIVE, (byte) 0x00, (byte) 0x00);
                    }
                } else {
                    callback.onMessageEnd(response, code);
                }
            }, BluetoothLeService.MS_CTR_OPERATION_MODE_VALUE, motionOperationMode);
        } else {
            // Inactive: both modes are first stored in MMS_INACTIVE_MODES (ALS, then motion), then
            // the motion operation mode is set to 0x01, the ALS mode to 0x00 when present, and
            // MMS_ACTIVE ends the chain with {0x00, 0x01}.
            writeConfig(deviceId, (AcknowledgeMessageResponse response, MessageResponseCode code) -> {
                if (code.isSuccess()) {
                    writeConfig(deviceId, (AcknowledgeMessageResponse r2, MessageResponseCode c2) -> {
                        if (c2.isSuccess()) {
                            if (hasAmbientLightSensor) {
                                writeConfig(deviceId, (AcknowledgeMessageResponse r3, MessageResponseCode c3) -> {
                                    if (c3.isSuccess()) {
                                        writeConfig(deviceId, callback, BluetoothLeService.MMS_ACTIVE, (byte) 0x00, (byte) 0x01);
                                    } else {
                                        callback.onMessageEnd(r3, c3);
                                    }
                                }, BluetoothLeService.ALS_CTR_OPERATION_MODE_VALUE, (byte) 0x00);
                            } else {
                                writeConfig(deviceId, callback, BluetoothLeService.MMS_ACTIVE, (byte) 0x00, (byte) 0x01);
                            }
                        } else {
                            callback.onMessageEnd(r2, c2);
                        }
                    }, BluetoothLeService.MS_CTR_OPERATION_MODE_VALUE, (byte) 0x01);
                } else {
                    callback.onMessageEnd(response, code);
                }
            }, BluetoothLeService.MMS_INACTIVE_MODES, alsMode, motionOperationMode);
        }
    }

    @Override
    public void resetAvionSensitivityValuesForSimplePresets(long deviceId, SimplePresets preset,
                                                            MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Same chaining as writeAvionSensitivityPreset over four other slots, in this order:
        // PRESET_UNUSED, UNUSED, OFFSET_SAMPLE, LPF_TUNE.
        writeConfig(deviceId, (AcknowledgeMessageResponse response, MessageResponseCode code) -> {
            if (code.isSuccess()) {
                writeConfig(deviceId, (AcknowledgeMessageResponse r2, MessageResponseCode c2) -> {
                    if (c2.isSuccess()) {
                        writeConfig(deviceId, (AcknowledgeMessageResponse r3, MessageResponseCode c3) -> {
                            if (c3.isSuccess()) {
                                writeConfig(deviceId, callback, BluetoothLeService.AVION_SENSOR_SENSITIVITY_PRESET_LPF_TUNE, (byte) preset.getLpfTune());
                            } else {
                                callback.onMessageEnd(r3, c3);
                            }
                        }, BluetoothLeService.AVION_SENSOR_SENSITIVITY_OFFSET_SAMPLE, (byte) preset.getOffsetSample());
                    } else {
                        callback.onMessageEnd(r2, c2);
                    }
                }, BluetoothLeService.AVION_SENSOR_SENSITIVITY_UNUSED, (byte) preset.getUnused());
            } else {
                callback.onMessageEnd(response, code);
            }
        }, BluetoothLeService.AVION_SENSOR_SENSITIVITY_PRESET_UNUSED, (byte) preset.getPresetUnused());
    }

    /**
     * Inserts an entry into the dimming table of the device
     * @param deviceId id of device to send to
     * @param index first table value
     * @param dimming second table value
     * @param trim third table value
     */
    @Override
    public void insertDimmingTable(long deviceId, int index, int dimming, int trim, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Each value is narrowed to one byte, so values above 255 wrap.
        sendACKCommand(deviceId, Verb.INSERT, Noun.DIMMING_TABLE, callback, (byte) index, (byte) dimming, (byte) trim);
    }

    @Override
    public void checkSensorWithStatus(AvionSensorFilterOptions avionSensorFilterOptions) {
        AviOnLogger.d(TAG, "checkAssociatedSensors");
        // Sent to id 0 with no callback; the filter option's byte is the whole payload.
        sendCommand(0x00, Verb.WRITE, Noun.AVION_SENSOR, (byte) avionSensorFilterOptions.getByte());
    }

    @Override
    public void requestNetworkStatus() {
        AviOnLogger.d(TAG, "Request Network Status");
        // A READ of DIMMING addressed to id 0, with no callback.
        sendCommand(0x00, Verb.READ, Noun.DIMMING);
    }

    @Override
    public void checkAssociatedSensors() {
        AviOnLogger.d(TAG, "checkAssociatedSensors");
        // The same send as checkSensorWithStatus, with the CONNECTED_UNCONFIGURED filter fixed.
        sendCommand(0x00, Verb.WRITE, Noun.AVION_SENSOR, (byte) AvionSensorFilterOptions.CONNECTED_UNCONFIGURED.getByte());
    }

    @Override
    public void checkAvionSensorStatus(long deviceId, MessageResponseCallback<AssociatedSensorResponse> callback) {
        AviOnLogger.d(TAG, "checkAvionSensorStatus for device : " + deviceId);
        // Two reads combined: the enable-flag slot first, then the sensor table. The second read
        // follows only a successful GuestMMSActiveMessageResponse; any failure, or a reply of
        // another type, ends with a fresh AssociatedSensorResponse and FAIL.
        readConfiguration(deviceId, BluetoothLeService.AVION_SENSOR_ENABLE_FLAGS, (ConfigurationMessageResponse response, MessageResponseCode code) -> {
            if (code.isSuccess() && response instanceof GuestMMSActiveMessageResponse) {
                // The sensor-table read carries an empty payload.
                byte[] byteArray = {};
                sendACKCommand(deviceId, Verb.READ, Noun.AVION_SENSOR, (associatedSensorResponse,
                                                                         associatedSensorCode) -> {
                    if (associatedSensorCode.isSuccess() && associatedSensorResponse instanceof AssociatedSensorResponse) {
                        AssociatedSensorResponse associatedSensorResponseCallback = (AssociatedSensorResponse) associatedSensorResponse;
                        GuestMMSActiveMessageResponse guestResponse = (GuestMMSActiveMessageResponse) response;
                        // Rebuilds the two-bit mask from the first reply (bus 1, CC 2) and stores
                        // it on the second reply before passing that on.
                        int activeStatus = AVION_SENSOR_INACTIVE;
                        activeStatus += (guestResponse.getBusActive() ? AVION_SENSOR_BUS_ACTIVE : AVION_SENSOR_INACTIVE);
                        activeStatus += (guestResponse.getCcActive() ? AVION_SENSOR_CC_IN_ACTIVE : AVION_SENSOR_INACTIVE);
                        associatedSensorResponseCallback.setActive(activeStatus);
                        callback.onMessageEnd(associatedSensorResponseCallback, associatedSensorCode);
                    } else {
                        callback.onMessageEnd(new AssociatedSensorResponse(), MessageResponseCode.FAIL);
                    }
                }, byteArray);
            } else {
                callback.onMessageEnd(new AssociatedSensorResponse(), MessageResponseCode.FAIL);
            }
        });
    }

    @Override
    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> callback) {
        AviOnLogger.i(TAG, "Read Rab IP with id " + rab.getAviId());
        // Addressed by the Rab's avi id through the Entity overload of sendACKCommand.
        sendACKCommand(rab, Verb.READ, Noun.RAB_IP, callback);
    }

    @Override
    public void readRabStatus(long rabId, MessageResponseCallback callback) {
        sendACKCommand(rabId, Verb.READ, Noun.ASSOCIATED_WIFI_NETWORK_STATUS, callback);
    }

    @Override
    public void readMicrocontrollerVersion(int type, long deviceId, MessageResponseCallback callback) {
        // The type, narrowed to a byte, is the only payload; readAllMicrocontrollersVersion passes
        // 0x08.
        sendACKCommand(deviceId, Verb.READ, Noun.FIRMWARE_VERSION, callback, (byte) type);
    }

    @Override
    public void readAllMicrocontrollersVersion(long deviceId, MessageResponseCallback callback) {
        readMicrocontrollerVersion(0x08, deviceId, callback);
    }

    @Override
    public void readAmbientLuxValue(long deviceId, MessageResponseCallback<LuxValueResponse> callback) {
        AviOnLogger.d(TAG, "readCurrentLuxValue for device : " + deviceId);
        sendACKCommand(deviceId, Verb.READ, Noun.LUX_VALUE, callback);
    }

    @Override
    public void readColor(long rabId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read color from device " + rabId);
        sendACKCommand(rabId, Verb.READ, Noun.COLOR, callback);
    }

    @Override
    public void readDim(long rabId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read dim from device " + rabId);
        sendACKCommand(rabId, Verb.READ, Noun.DIMMING, callback);
    }

    @Override
    public void configureOTAMode(long rabId, boolean enable, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The OTA service slot is set to 0x01 to enable and 0x00 to disable.
        sendACKCommand(rabId, Verb.WRITE, Noun.CONFIG, callback, (byte) BluetoothLeService.OTA_SERVICE, enable ? (byte) 0x01 : (byte) 0x00);
    }

    @Override
    public void scanWifi(long rabId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Scan available wifi networks for rabid " + rabId);
        sendACKCommand(rabId, Verb.SCAN_WIFI, Noun.NONE, callback);
    }

    @Override
    public void configureRab(long rabId, byte[] ssid, int security, String passphrase, int channel) {
        AviOnLogger.i(TAG, "Configure ssid " + ssid + " for rabid " + rabId);
        // Layout: ssid length, ssid bytes, security, passphrase byte length, passphrase bytes,
        // channel. Example: a 4-byte ssid and the passphrase "abcd" give 4 + 1 + 1 + 1 + 4 + 1 =
        // 12 bytes.
        int size = ssid.length + 1 /* ssid length */ + 1 /* security */ + 1 /* passphrase default length */ + getTotalBytesFor(passphrase) + 1 /* channel */;
        int index = 0;
        byte[] wirelessConfig = new byte[size];
        // Both lengths are single bytes, so the ssid and the passphrase must each stay at or under
        // 255 bytes.
        wirelessConfig[index++] = (byte) ssid.length;
        System.arraycopy(ssid, 0, wirelessConfig, index, ssid.length);
        index += ssid.length;
        wirelessConfig[index++] = (byte) security;
        wirelessConfig[index++] = (byte) getTotalBytesFor(passphrase);
        // getBytes uses the default charset, the same charset getTotalBytesFor counts with.
        byte[] passphraseBytes = passphrase.getBytes();
        System.arraycopy(passphraseBytes, 0, wirelessConfig, index, passphraseBytes.length);
        index += passphraseBytes.length;
        // index now points at the last slot of the array, reserved for the channel.
        wirelessConfig[index] = (byte) channel;
        // NODE and SAFE logic stream the configuration as an advertised message; other logic sends
        // it as one plain WRITE.
        BLEBridge.LogicType logicType = session.getBluetoothLeService().getCurrentBLEBridgeLogic();
        if (BLEBridge.LogicType.NODE.equals(logicType)
                || BLEBridge.LogicType.SAFE.equals(logicType)) {
            // Stream header: verb, noun, two header bytes and a zero byte, followed by the configuration.
            byte packet1[] = ByteBuffer.allocate(2).array();
            packet1[0] = 0x0;
            packet1[1] = 0x0;
            // Five header bytes come before the configuration, hence size + 5.
            byte[] configMessagePacket1 = new byte[size + 5];
            configMessagePacket1[0] = Verb.WRITE.getCode();
            configMessagePacket1[1] = Noun.ASSOCIATED_WIFI_NETWORK.getCode();
            configMessagePacket1[2] = packet1[0];
            configMessagePacket1[3] = packet1[0];
            configMessagePacket1[4] = 0x0;
            System.arraycopy(wirelessConfig, 0, configMessagePacket1, 5, size);
            // Same DataModelMessageSender assumption as the unclaim advertiser.
            AdvertiserComponent advertiserComponent = ((DataModelMessageSender) getMessageManager()
                    .getMessageSender()).getAdvertiserComponent();
            // The STREAM message carries the rab id as two big-endian bytes, the verb and noun
            // codes, the zeroed header and the full packet; an authenticated session adds the
            // location passphrase, otherwise an empty one is passed.
            MessageData messageData = session.isAuthenticated() ? new MessageData(Shorts.toByteArray((short) rabId),
                    Verb.WRITE.getCode(), Noun.ASSOCIATED_WIFI_NETWORK.getCode(), packet1, (byte) 0, configMessagePacket1,
                    session.getCurrentLocation().getPassphrase(), session.getSequence(), session.getSource(),
                    session.getTtl(), MessageData.Type.STREAM, 0L)
                    : new MessageData(Shorts.toByteArray((short) rabId), Verb.WRITE.getCode(),
                            Noun.ASSOCIATED_WIFI_NETWORK.getCode(), packet1, (byte) 0, configMessagePacket1, "",
                            session.getSequence(), session.getSource(), session.getTtl(), MessageData.Type.STREAM, 0L);
            advertiserComponent.advertiseMessage(messageData);
        } else {
            // Plain WRITE with no callback, so the caller gets no confirmation.
            sendCommand(rabId, Verb.WRITE, Noun.ASSOCIATED_WIFI_NETWORK, wirelessConfig);
        }
    }

    @Override
    public void countdown(long rabId, int hour, int minute, BluetoothLeService.CountdownAction action) {
        AviOnLogger.i(TAG, "Countdown " + rabId + ": [" + hour + ", " + minute + ", " + action + "]");
        // Payload: hour, minute and the action's code, without acknowledgement.
        sendWriteCommand(rabId, Noun.COUNTDOWN, (byte) hour, (byte) minute,
                action.getCode());
    }

    @Override
    public void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "insert/update scene " + scene.getAviId());
        // An empty scene succeeds at once; otherwise processSceneMembers writes the members one at
        // a time, and it needs a non-empty iterator because it calls next() first.
        if (!scene.getMembers().isEmpty()) {
            // Built with the last member index; the member callbacks advance it.
            final MeshOperationProgressController meshOperationProgressController =
                    new MeshOperationProgressController(scene.getMembers().size() - 1);
            // Start the Scenes insert workflow: process sceneMembers...
            processSceneMembers(scene, scene.getMembers().iterator(), meshOperationProgressController, callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                    MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Delete all scenes for device
     *
     * @param deviceId id of the device to delete from
     * @param callback response callback
     */
    @Override
    public void deleteAllScenes(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "deleteAllScenes id " + deviceId);
        // Truncates the device's scene table, then blocks the calling thread for
        // OPERATION_DELAY_TIME_MILLIS; the pause runs once the send call returns, independent of
        // the callback.
        sendACKCommand(deviceId, Verb.TRUNCATE, Noun.SCENES, callback);
        AviOnLogger.i(TAG, "deleteAllScenes sleep millis " + OPERATION_DELAY_TIME_MILLIS);
        sleep(OPERATION_DELAY_TIME_MILLIS);
    }

    @Override
    public void deleteAllAssociations(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // ASSOCIATION_2 is the table the V2 association methods write and read.
        sendACKCommand(deviceId, Verb.TRUNCATE, Noun.ASSOCIATION_2, callback);
    }

    @Override
    public void countScenes(long deviceId, MessageResponseCallback<CountMessageResponse> callback) {
        sendACKCommand(deviceId, Verb.COUNT, Noun.SCENES, callback);
    }

    @Override
    public void countAssociations(long deviceId, MessageResponseCallback<CountMessageResponse> callback) {
        sendACKCommand(deviceId, Verb.COUNT, Noun.ASSOCIATION_2, callback);
    }

    @Override
    public void countSchedules(long deviceId, MessageResponseCallback<CountMessageResponse> callback) {
        sendACKCommand(deviceId, Verb.COUNT, Noun.SCHEDULE_2, callback);
    }

    @Override
    @Deprecated
    public void getScheduleCount(long deviceId, MessageResponseCallback<CountMessageResponse> callback) {
        // Counts the V1 SCHEDULE table; countSchedules counts SCHEDULE_2.
        sendACKCommand(deviceId, Verb.COUNT, Noun.SCHEDULE, callback);
    }

    @Override
    public void deleteAllGroupsOnDevice(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "deleteAllGroupsOnDevice id " + deviceId);
        // Same truncate-then-sleep pattern as deleteAllScenes, for the groups table.
        sendACKCommand(deviceId, Verb.TRUNCATE, Noun.GROUPS, callback);
        AviOnLogger.i(TAG, "deleteAllGroupsOnDevice sleep millis " + OPERATION_DELAY_TIME_MILLIS);
        sleep(OPERATION_DELAY_TIME_MILLIS);
    }

    @Override
    public void getGroupCount(long deviceId, MessageResponseCallback<CountMessageResponse> callback) {
        sendACKCommand(deviceId, Verb.COUNT, Noun.GROUPS, callback);
    }

    /**
     * Inserts a bulk list of schedules
     *
     * @param schedules                             a map with all checked schedules and their members
     * @param callback                              the result callback
     * @param truncateAllItemsBeforeScheduleAdded   whether all devices should be truncated before insert
     * @param sceneId                               not zero if it's being used inside a scene, so trigger should be edited
     * @param updateOnly                            if it's update only, so insert doesn't need to be executed
     * @param previousSchedule                      previous schedule of the items
     */
    @Override
    public void insertSchedule(Map<Schedule, List<Item>> schedules,
                               MessageResponseCallback<AcknowledgeMessageResponse> callback,
                               boolean truncateAllItemsBeforeScheduleAdded, long sceneId,
                               boolean updateOnly, Schedule previousSchedule,
                               MMSensorProgressListener progressListener) {
        AviOnLogger.i(TAG, "insert Schedule");
        if (!schedules.isEmpty()) {
            int totalSize = 0;
            for (List<Item> members : schedules.values()) {
                for (Item item : members) {
                    totalSize++;
                }
            }
            final MeshOperationProgressController meshOperationProgressController = new MeshOperationProgressController(0);
            // Per-walk state is reset first: truncatedDevices and timeUpdatedDevices track what
            // happened to each item in this walk, and failedIds collects the ids reported in the
            // final response.
            truncatedDevices = Sets.newHashSet();
            timeUpdatedDevices = Sets.newHashSet();
            failedIds = Sets.newHashSet();
            // Start the schedules insert workflow: process the members of each schedule...
            Iterator<Schedule> schedulesIterator = schedules.keySet().iterator();
            // The keySet and values iterators advance in step, which pairs each schedule with its
            // item list only while both walk the map in the same order; the map must not change
            // during the walk.
            Iterator<List<Item>> itemsOfScheduleIterator = schedules.values().iterator();
            // Calling next() on both iterators here is fine because the map was checked to be
            // non-empty.
            processScheduleMembers(schedulesIterator, schedulesIterator.next(),
                    itemsOfScheduleIterator, itemsOfScheduleIterator.next().iterator(), meshOperationProgressController,
                    (acknowledgeMessageResponse, code) -> {
                        // Once every schedule is done, the network clock is set before the caller
                        // is told; setNetworkTime blocks the thread delivering the callback for at
                        // least TIME_BETWEEN_SYNC_COMMANDS (3200 ms).
                        setNetworkTime();
                        callback.onMessageEnd(acknowledgeMessageResponse, code);
                    }, truncateAllItemsBeforeScheduleAdded, sceneId, updateOnly, previousSchedule, progressListener);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                    MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void updateSceneTransition(Scene scene, Transition transition,
                                      MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "update transition for scenes " + scene.getAviId());
        // Same member walk as insertScene, but each member gets a single UPDATE carrying the
        // transition (see sendTransition).
        if (!scene.getMembers().isEmpty()) {
            final MeshOperationProgressController meshOperationProgressController = new MeshOperationProgressController(scene.getMembers().size() - 1);
            // Start the transitions update workflow: process sceneMembers...
            processTransitionMembers(scene, transition, scene.getMembers().iterator(), meshOperationProgressController, callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void sendEnvironment(Rab rab, MessageResponseCallback callback) {
        String prefix = "";
        AviOnLogger.i(TAG, "Send environment prefix to Rab id " + rab.getAviId() + "");
        // The payload is the prefix encoded as UTF-8, sent through the Entity overload to the
        // Rab's avi id.
        byte[] prefixAscii = prefix.getBytes(StandardCharsets.UTF_8);
        sendACKCommand(rab, Verb.WRITE, Noun.RAB_ENV, callback, prefixAscii);
    }

    @Override
    public void insertCurrentSunriseSunset(long deviceId, SunConfiguration sun, boolean workaround, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // When workaround is set, sync starts right after the insert is sent, without waiting for
        // its acknowledgement, and blocks the caller for 1200 ms.
        insertSunriseSunset(deviceId, sun, callback);
        if (workaround)
            sync(deviceId);
    }

    protected void insertSunriseSunset(long deviceId, SunConfiguration sun,
                                       MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Insert sun configuration for month " + sun.getMonth());
        // Payload: month, sunrise hour and minute, sunset hour and minute.
        sendACKCommand(deviceId, Verb.INSERT, Noun.SUNRISE_SUNSET,
                (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse response, MessageResponseCode code) -> {
                    // A null response is replaced so the fail ids can always be attached.
                    if (response == null) {
                        response = new AcknowledgeMessageResponse(code);
                    }
                    // Replaces the shared failedIds with a set holding only this device when the
                    // insert failed, and an empty set otherwise.
                    failedIds = Sets.newHashSet();
                    if (!code.isSuccess()) {
                        failedIds.add(deviceId);
                    }
                    response.setFailIds(failedIds);
                    callback.onMessageEnd(response, code);
                }, (byte) sun.getMonth(), (byte) sun.getSunrise().getHour(),
                (byte) sun.getSunrise().getMinute(), (byte) sun.getSunset().getHour(),
                (byte) sun.getSunset().getMinute());
    }

    @Override
    public void ping(long deviceId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Ping device " + deviceId);
        sendACKCommand(deviceId, Verb.PING, Noun.NONE, callback);
    }

    @Override
    public void syncNetwork() {
        // Runs only when diagnose is unavailable and one of two date/time conditions holds:
        // isDateTimeSyncAvailable together with the user's datetime auto-update, or
        // isDateTimeSyncAvailable false with isDateTimeAutosyncAvailable true.
        if (!permissionsManager.isDiagnoseAvailable() &&
                ((permissionsManager.isDateTimeSyncAvailable() && User.getInstance().getCredentials().isDatetimeSyncAutoUpdate())
                        || (!permissionsManager.isDateTimeSyncAvailable() && permissionsManager.isDateTimeAutosyncAvailable()))) {
            AviOnLogger.d(TAG, "Sync Network");
            // Run on a worker thread because setNetworkTime and the later sleep each block for
            // 3200 ms.
            ThreadUtils.execute(() -> {
                setNetworkTime();
                if (session.isAuthenticated()) {
                    Location currentLocation = getSession().getCurrentLocation();
                    // Sunrise/sunset data goes out only for an authenticated session whose current
                    // location has it.
                    if (currentLocation != null && currentLocation.hasSunriseSunset()) {
                        SunConfiguration todaySunConfiguration = getSession().getCurrentLocation()
                                .getSunConfigurationForToday();
                        // Calendar months are zero-based, so +1 gives 1-12.
                        int month = DateUtils.get().calendar().get(Calendar.MONTH) + 1;
                        sleep(TIME_BETWEEN_SYNC_COMMANDS);
                        AviOnLogger.i(TAG, "Insert today's sun configuration");
                        // Sent to id 0 without acknowledgement, 3200 ms after the time write.
                        sendCommand(0, Verb.INSERT, Noun.SUNRISE_SUNSET, (byte) month,
                                (byte) todaySunConfiguration.getSunrise().getHour(),
                                (byte) todaySunConfiguration.getSunrise().getMinute(),
                                (byte) todaySunConfiguration.getSunset().getHour(),
                                (byte) todaySunConfiguration.getSunset().getMinute());
                    }
                }
            });
        }
    }

    @Override
    public void setNetworkTime() {
        Date now = DateUtils.get().now();
        // Both writes go to id 0 with a null callback, so setDate does not chain setTime itself;
        // the explicit setTime follows a 3200 ms pause on the calling thread and uses the same
        // captured instant.
        setDate(0L, now, null);
        sleep(TIME_BETWEEN_SYNC_COMMANDS);
        setTime(0L, now, null);
    }

    public void sleep(long time) {
        // Blocks the calling thread.
        ThreadUtils.sleepInMillis(time);
    }

    public AviOnSession getSession() {
        return session;
    }

    public CSRMessageManager getMessageManager() {
        return messageManager;
    }

    @Override
    public void associate(Controller controller, ControlledAction action, MessageResponseCallback callback) {
        // Sent as a V2 association: the action's index is the cause id, the primary action type's
        // code and value fill part 1, and the four extra values of part 2 are zero.
        int index = action.getIndex();
        int primaryActionValue = action.getPrimaryActionValue();
        byte code = action.getPrimaryActionType().getCode();
        sendAssociationV2Message(controller, index, action.getTarget(), code, primaryActionValue, 0, 0, 0, 0, callback);
    }

    @Override
    public void associate(Controller controller, MessageResponseCallback callback, int slot) {
        // Picks the association format by controller kind: custom-association scene controllers
        // take the V2 path, other scene controllers and controllers with one operable item use V1,
        // and anything else fails at once. A null product skips the custom path.
        if (controller.getHardwareDescriptor().getProduct() != null &&
                controller.getHardwareDescriptor().getProduct().isCustomAssociation() &&
                ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {
            AviOnLogger.i(TAG, "Custom Associate to controller " + controller.getAviId() + " slot " + slot);
            // getControlledItem(slot) and the location lookup of its target are dereferenced, so
            // both must exist for the slot.
            ControlledAction controlledItem = controller.getControlledItem(slot);
            Item controlledOperableItem = getSession().getCurrentLocation().getOperableItem(controlledItem.getTarget());
            boolean toggleScene = Item.Tag.SCENE.equals(controlledOperableItem.getTypeTag());
            // A scene target becomes a scene trigger whose secondary value is the scene's id; any
            // other target becomes a dim-value action with 0xff.
            ControllerAssociationAction primaryActionToggle = (toggleScene ? ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_SCENE_TRIGGER : ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE);
            int secondaryAction = (toggleScene ? (int) controlledItem.getTarget() : 0xff);
            // Changes the controller's controlled action before delegating, so the stored primary
            // action matches what is sent.
            controlledItem.setPrimaryAction(Lists.newArrayList((int) primaryActionToggle.getCode(), secondaryAction));
            associate(controller, controlledItem, callback);
        } else if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {
            AviOnLogger.i(TAG, "Associate to controller " + controller.getAviId() + " slot " + slot);
            ControlledAction controlledItem = controller.getControlledItem(slot);
            Item controlledOperableItem = getSession().getCurrentLocation().getOperableItem(controlledItem.getTarget());
            // 2 = scene, 1 = group, 0 = device
            byte type = (byte) (Item.Tag.SCENE.equals(controlledOperableItem.getTypeTag()) ?
                    2 : (Item.Tag.GROUP.equals(controlledOperableItem.getTypeTag()) ?
                            1 : 0));
            // V1 payload: the target id as two big-endian bytes, the type, the slot. A group
            // target 0x6001 on slot 2 gives {0x60, 0x01, 1, 2}.
            sendAssociationV1Message(controller, callback,
                    Bytes.concat(bytesGroupId((int) controlledItem.getTarget()), new byte[]{type, (byte) slot}));
        } else if (controller.hasOperableItem()) {
            AviOnLogger.i(TAG, "Associate to controller " + controller.getAviId()
                    + " the operable item " + controller.getOperableItem().getAviId());
            OperableItem operableItem = controller.getOperableItem();
            // Type is 1 for a group tag and 0 for anything else; the slot byte is always 0 here.
            byte type = (byte) (Item.Tag.GROUP.equals(operableItem.getTypeTag()) ? 1 : 0);
            sendAssociationV1Message(controller, callback,
                    Bytes.concat(bytesGroupId((int) operableItem.getAviId()), new byte[]{type, 0}));
        } else {
            // No target to associate: FAIL without sending anything.
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void associate(Controller controller, MessageResponseCallback callback, ControlledAction action) {
        AviOnLogger.i(TAG, "Custom Associate to controller " + controller.getAviId() +
                " - target: " + action.getTarget() + " - index: " + action.getIndex() +
                " - trigger: " + action.getTrigger().name());
        // The product is dereferenced without a null check, so this overload needs a product
        // descriptor.
        int maxIndex = controller.getHardwareDescriptor().getProduct().getControllerAssociationMaxIndex();
        AviOnLogger.i(TAG, "max index " + maxIndex + " trigger " + controller.getHardwareDescriptor().getProduct().getControllerAssociationMaxTrigger());
        // The cause id packs index and trigger: with a max index of 8, index 3 and trigger ordinal
        // 2 give 3 + 8 × 2 = 19.
        int cause = action.getIndex() + (maxIndex * action.getTrigger().ordinal());
        List<Integer> secondaryActionValues = action.getSecondaryActionValues();
        byte value1 = 0, value2 = 0, value3 = 0, value4 = 0;
        // Fills up to four secondary bytes from secondaryActionValues by secondary type; unlisted
        // types leave all four at zero. Only the RGB case checks for an empty list, so the others
        // need as many values as they read.
        switch (action.getSecondaryActionType()) {
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_RGB:
                if (!secondaryActionValues.isEmpty() && secondaryActionValues.get(0) != null) {
                    int hue = secondaryActionValues.get(0);
                    try {
                        // The hue becomes a packed colour that is split into channels; a
                        // NullPointerException from the conversion is caught, leaving the channels
                        // at zero.
                        int color = ColorsUtils.colorFromHue(hue);
                        value1 = (byte) Color.red(color);
                        value2 = (byte) Color.green(color);
                        value3 = (byte) Color.blue(color);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_WHITE:
                // Temperature as a big-endian short: 2700 gives 0x0A and 0x8C.
                value1 = Shorts.toByteArray((short) (int) secondaryActionValues.get(0))[0];
                value2 = Shorts.toByteArray((short) (int) secondaryActionValues.get(0))[1];
                break;
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_HSL:
                // Two raw values, each cut to its low byte.
                value1 = (byte) (int) secondaryActionValues.get(0);
                value2 = (byte) (int) secondaryActionValues.get(1);
                break;
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_RGBW:
                // The first value is a packed colour split into channels; the second is the white
                // level.
                value1 = (byte) Color.red(secondaryActionValues.get(0));
                value2 = (byte) Color.green(secondaryActionValues.get(0));
                value3 = (byte) Color.blue(secondaryActionValues.get(0));
                value4 = (byte) (int) secondaryActionValues.get(1);
                break;
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_HSCCT:
                value1 = (byte) (int) secondaryActionValues.get(0);
                value2 = (byte) (int) secondaryActionValues.get(1);
                // Hue and saturation bytes, then the temperature as two big-endian bytes in value3
                // and value4.
                byte[] temperatureShortVal = bytesGroupId(secondaryActionValues.get(2));
                value3 = temperatureShortVal[0];
                value4 = (temperatureShortVal.length >= 1) ? temperatureShortVal[1] : 0;
                break;
            default:
                break;
        }
        // The action byte is the arithmetic sum of the primary and secondary type codes, cut to a
        // byte.
        byte secondaryAction = (byte) (action.getPrimaryActionType().getCode() + action.getSecondaryActionType().getCode());
        sendAssociationV2Message(controller, cause,
                action.getTarget(), secondaryAction, action.getPrimaryActionValue(), value1, value2,
                value3, value4,
                callback);
    }

    /**
     * Removes the V1 association of one slot; the payload is just the slot byte.
     */
    @Deprecated
    private void sendAssociationDeleteV1Message(Controller controller, MessageResponseCallback callback, int slot) {
        byte[] data = new byte[]{(byte) slot};
        sendACKCommand(controller, Verb.DELETE, Noun.ASSOCIATION, callback, data);
    }

    private void sendAssociationDeleteV2Message(Controller controller, MessageResponseCallback callback, int slot) {
        AviOnLogger.d(TAG, "sendAssociationDeleteV2Message controller id: " + controller.getAviId() + " cause id: " + slot);
        // The slot is used directly as the V2 cause id.
        byte[] causeId = new byte[]{(byte) slot};
        sendACKCommand(controller, Verb.DELETE, Noun.ASSOCIATION_2, callback, causeId);
    }

    /**
     * V1 association write; the caller builds the payload.
     */
    @Deprecated
    private void sendAssociationV1Message(Controller controller, MessageResponseCallback callback, byte[] data) {
        sendACKCommand(controller, Verb.WRITE, Noun.ASSOCIATION, callback, data);
    }

    private void sendAssociationV2Message(Controller controller, int cause, long destination,
                                          byte action, int val1, int val2, int val3,
                                          int val4, int val5,
                                          MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "sendAssociationV2Message " + "controller id: " + controller.getMeshAviId() + " cause id: " + cause
                + " destination: " + destination + " action: " + ControllerAssociationAction.Companion.fromCode(action).name()
                + " val1: " + val1 + " val2: " + val2 + " val3: " + val3 + " val4: " + val4 + " val5: " + val5);
        // Writes one V2 association as two INSERTs into ASSOCIATION_2, addressed by the
        // controller's mesh avi id.
        byte[] causeId = new byte[]{(byte) cause};
        byte[] groupId = bytesGroupId((int) destination);
        byte[] position1 = new byte[]{(byte) action, (byte) val1};
        // Part 1, five bytes: cause id, destination as two big-endian bytes, action, val1.
        byte[] payload = Bytes.concat(causeId, groupId, position1);
        // Part 2 is sent from part 1's callback whatever part 1's code was, and only part 2's
        // result reaches the caller.
        sendACKCommand(controller.getMeshAviId(), Verb.INSERT, Noun.ASSOCIATION_2, (acknowledgeMessageResponse, code5) -> {
            AviOnLogger.d(TAG, "sendAssociationV2Message " + "part2");
            // Part 2 sits at cause + 32 (cause 5 gives key 37) and carries val2 to val5;
            // readAssociation reads the same two keys.
            byte[] payload2 = new byte[]{(byte) (cause + 32 /* x20 added to cause id */), (byte) val2,
                    (byte) val3, (byte) val4, (byte) val5};
            sendACKCommand(controller.getMeshAviId(), Verb.INSERT, Noun.ASSOCIATION_2, callback, payload2);
        }, payload);
    }

    @Override
    public void disassociate(Controller controller, MessageResponseCallback callback, int slot) {
        // Deletes by controller kind: custom association uses the V2 delete, scene controllers the
        // V1 delete, and other controllers have their single association overwritten with the
        // 0xFFFF target.
        if (controller.getHardwareDescriptor().getProduct() != null &&
                controller.getHardwareDescriptor().getProduct().isCustomAssociation()) {
            AviOnLogger.i(TAG, "Custom Disassociate controller " + controller.getAviId() + " slot " + slot);
            sendAssociationDeleteV2Message(controller, callback, slot);
        } else if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {
            AviOnLogger.i(TAG, "Disassociate controller " + controller.getAviId() + " slot " + slot);
            sendAssociationDeleteV1Message(controller, callback, slot);
        } else {
            sendAssociationV1Message(controller, callback, Bytes.concat(NULL_DEVICE_ID, new byte[]{0, 0}));
        }
    }

    @Override
    public boolean isValid(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Accepts LE and unknown-type devices whose advertising data passes isAvionDevice.
        return (device.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
                device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) && isAvionDevice(scanRecord);
    }

    @Override
    public void deleteScene(long sceneId, List<SceneMember> members, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Remove members from scene " + sceneId + " deletedMembers: " + members.toString());
        // An empty list succeeds at once. The fourth argument is the last index, which
        // processSceneDeletedMembers compares against to stop.
        if (!members.isEmpty()) {
            processSceneDeletedMembers(sceneId, members, 0, members.size() - 1, callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void removeSchedule(Map<Schedule, List<Item>> deletedSchedule, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "remove Schedule");
        // Walks every schedule's item list and deletes the schedule from each item; an empty map
        // succeeds at once.
        if (!deletedSchedule.isEmpty()) {
            // Paired keySet/values iterators, as in insertSchedule.
            Iterator<Schedule> schedulesIterator = deletedSchedule.keySet().iterator();
            Iterator<List<Item>> itemsOfScheduleIterator = deletedSchedule.values().iterator();
            failedIds = Sets.newHashSet();
            processRemovedSchedules(
                    schedulesIterator, schedulesIterator.next(),
                    itemsOfScheduleIterator, itemsOfScheduleIterator.next().iterator(), callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                    MessageResponseCode.SUCCESS);
        }
    }

    @Deprecated
    protected void deleteSchedule(long deviceId, Schedule schedule, ScheduleProcessCallback callback) {
        // Adapts a ScheduleProcessCallback to the V1 delete.
        MessageResponseCallback callback2 = (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse response, MessageResponseCode responseCode) -> {
            callback.onUpdateCompleted(response, responseCode);
        };
        // Sunrise or sunset schedules first push today's sun data and reset the device clock, then
        // delete whatever that step returned.
        if (schedule.isSunrise() || schedule.isSunset()) {
            sunConfigurationHotFix(deviceId, schedule, (acknowledgeMessageResponse, c) -> {
                removeScheduleLegacy(deviceId, schedule, callback2);
            });
            return;
        }
        removeScheduleLegacy(deviceId, schedule, callback2);
    }

    @Deprecated
    protected void removeScheduleLegacy(long deviceId, Schedule schedule, MessageResponseCallback callback) {
        // Deletes the start entry, then the end entry once the first completes, whatever its code;
        // only the second result reaches the callback.
        sendSchedule(deviceId, schedule, true, false, (r1, c) -> {
            sendSchedule(deviceId, schedule, false, false, callback);
        });
    }

    protected void deleteAllSchedules(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Schedule_2: truncate table for device " + deviceId);
        // Truncates the Schedule_2 table; on failure the device id is added to the response's fail
        // ids, creating a response when none came back.
        sendACKCommand(deviceId, Verb.TRUNCATE, Noun.SCHEDULE_2, (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse response, MessageResponseCode code) -> {
            if (!code.isSuccess()) {
                if (response == null) {
                    response = new AcknowledgeMessageResponse(code);
                    response.setFailIds(Sets.newHashSet(deviceId));
                } else {
                    response.getFailIds().add(deviceId);
                }
            }
            callback.onMessageEnd(response, code);
        });
    }

    @Override
    public void deleteSchedules(long deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Controllers and items that use Schedule_2 truncate that table; anything else, including
        // an id the location doesn't know, truncates the V1 SCHEDULE table. A found item that
        // isn't a Controller must be an OperableItem for the cast.
        Optional<Item> currentItem = getSession().getCurrentLocation().findItem(deviceId);
        if (currentItem.isPresent() && (currentItem.get() instanceof Controller ||
                ((OperableItem) currentItem.get()).usesSchedulesV2())) {
            deleteAllSchedules(deviceId, callback);
        } else {
            AviOnLogger.i(TAG, "Schedule: truncate table for device " + deviceId);
            sendACKCommand(deviceId, Verb.TRUNCATE, Noun.SCHEDULE, (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse response, MessageResponseCode code) -> {
                if (!code.isSuccess()) {
                    if (response == null) {
                        response = new AcknowledgeMessageResponse(code);
                        response.setFailIds(Sets.newHashSet(deviceId));
                    } else {
                        response.getFailIds().add(deviceId);
                    }
                }
                callback.onMessageEnd(response, code);
            });
        }
    }

    @Override
    public void readSpeakerBTMode(long deviceId, final MessageResponseCallback<SpeakerModeMessageResponse> callback) {
        AviOnLogger.d(TAG, "read speaker mode id: " + deviceId);
        byte[] values = {(byte) BluetoothLeService.SPEAKER_BT_MODE_KEY};
        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, values);
    }

    @Override
    public void readAssociation(long deviceId, long causeId, MessageResponseCallback callback) {
        // Reads both halves of a V2 association, key causeId and then causeId + 32, mirroring
        // sendAssociationV2Message.
        ReadAssociationMessageResponse response = new ReadAssociationMessageResponse();
        response.setIdentifier(causeId);
        sendACKCommand(deviceId, Verb.READ, Noun.ASSOCIATION_2, (readResponse, responseCode) -> {
            if (responseCode.isSuccess()) {
                ReadTableMessageResponse sceneResponse = (ReadTableMessageResponse) readResponse;
                // A first byte of 0xff marks an empty entry; the callback then gets null with the
                // first read's code.
                if ((sceneResponse.getValue1() & 0xff) != 0xff) {
                    List<Integer> destinationBytes = new ArrayList<>();
                    destinationBytes.add(sceneResponse.getValue1());
                    destinationBytes.add(sceneResponse.getValue2());
                    // The two destination bytes are joined as a signed big-endian number and then
                    // masked: 0x80, 0x05 gives -32763 from BigInteger, and & 0xffff restores
                    // 0x8005 = 32773.
                    int destinationInt = (new BigInteger(Bytes.toArray(destinationBytes)).intValue());
                    response.setDestination(destinationInt & 0xffff);
                    response.setAction(sceneResponse.getValue3());
                    response.setVal1(sceneResponse.getValue4() & 0xff);
                    // Part 2 fills val2 to val5; the callback gets the response with part 2's code
                    // even when that read failed, leaving those fields unset.
                    sendACKCommand(deviceId, Verb.READ, Noun.ASSOCIATION_2,
                            (part2Response, part2ResponseCode) -> {
                                if (part2ResponseCode.isSuccess()) {
                                    ReadTableMessageResponse part2SceneResponse = (ReadTableMessageResponse) part2Response;
                                    response.setVal2(part2SceneResponse.getValue1() & 0xff);
                                    response.setVal3(part2SceneResponse.getValue2() & 0xff);
                                    response.setVal4(part2SceneResponse.getValue3() & 0xff);
                                    response.setVal5(part2SceneResponse.getValue4() & 0xff);
                                }
                                callback.onMessageEnd(response, part2ResponseCode);
                            }, (byte) (causeId + 32));
                } else {
                    callback.onMessageEnd(null, responseCode);
                }
            } else {
                callback.onMessageEnd(readResponse, responseCode);
            }
        }, (byte) causeId);
    }

    @Override
    public void cancelDataStream(long deviceId, MessageResponseCallback callback) {
        // Whichever way the cancel ends, the local stream state is dropped before the caller hears
        // the result.
        MessageResponseCallback callbackNew = (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code) -> {
            getMessageManager().cancelDataStream(deviceId);
            callback.onMessageEnd(acknowledgeMessageResponse, code);
        };
        // The device is asked to cancel only when the message manager knows a stream for it;
        // otherwise callbackNew is called directly with null and FAIL.
        if (getMessageManager().existDataStream(deviceId)) {
            AviOnLogger.i(TAG, "Cancel datastream device id " + deviceId);
            sendACKCommand(deviceId, Verb.CANCEL_DATASTREAM, Noun.NONE, callbackNew);
        } else {
            AviOnLogger.i(TAG, "No datastream to cancel on device id " + deviceId);
            callbackNew.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction sceneAction) {
        AviOnLogger.i(TAG, "execute scene: " + scene.getAviId() + " action : " +
                sceneAction.toString());
        // Scene id and action ordinal are one byte each; reordering SceneAction changes the code
        // devices receive.
        byte sceneId = (byte) scene.getAviId();
        byte code = (byte) sceneAction.ordinal();
        // to the whole mesh: the scene's id (1-20, in its payload) is also some device's mesh id
        sendWriteCommand(0, Noun.SCENES, sceneId, code);
        // ON_SCENE_UPDATED is broadcast right after the send, since there is no acknowledgement to
        // wait for.
        sendSceneUpdate(scene.getAviId());
    }

    @Override
    public void readScene(long meshAviId, long sceneId, MessageResponseCallback callback) {
        // Reads both halves of a scene member entry, key sceneId and then sceneId + 32, mirroring
        // sendScene's first two parts.
        ReadSceneMessageResponse readSceneMessageResponse = new ReadSceneMessageResponse();
        readSceneMessageResponse.setIdentifier(sceneId);
        sendACKCommand(meshAviId, Verb.READ, Noun.SCENES,  new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                if (code.isSuccess()) {
                    ReadTableMessageResponse sceneResponse = (ReadTableMessageResponse) response;
                    // 0xff in the first byte marks an empty entry, answered with null.
                    if ((sceneResponse.getValue1() & 0xff) != 0xff) {
                        readSceneMessageResponse.setMemberID(meshAviId);
                        readSceneMessageResponse.setMemberMode(sceneResponse.getValue1());
                        // Modes 1, 3 and 4 pack a 24-bit colour from the next three bytes; any
                        // other mode packs a 16-bit value from two, so mode 2 with 0x0A, 0x8C
                        // gives 2700.
                        if (readSceneMessageResponse.getMemberMode() == 1 || readSceneMessageResponse.getMemberMode() == 3
                                || readSceneMessageResponse.getMemberMode() == 4) {
                            readSceneMessageResponse.setMemberColor(((sceneResponse.getValue2() & 0xff) << 16) +
                                    ((sceneResponse.getValue3() & 0xff) << 8) + (sceneResponse.getValue4() & 0xff));
                        } else {
                            readSceneMessageResponse.setMemberColor(((sceneResponse.getValue2() & 0xff) << 8) + (sceneResponse.getValue3() & 0xff));
                        }
                        // The byte cast keeps the key in 8 bits, as sendScene does.
                        byte nextSceneId = (byte) (sceneId + 32);
                        sendACKCommand(meshAviId, Verb.READ, Noun.SCENES,
                                new MessageResponseCallback() {
                            @Override
                            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                                if (code.isSuccess()) {
                                    ReadTableMessageResponse sceneResponse = (ReadTableMessageResponse) response;
                                    // Part 2: dim level from byte 1, transition time as a
                                    // big-endian short from bytes 2 and 3, transition mode from
                                    // byte 4; the callback gets part 2's code.
                                    readSceneMessageResponse.setMemberDim(sceneResponse.getValue1() & 0xff);
                                    readSceneMessageResponse.setTransitionMode(sceneResponse.getValue4() & 0xff);
                                    readSceneMessageResponse.setTransitionTime((((sceneResponse.getValue2() & 0xff) << 8) + (sceneResponse.getValue3() & 0xff)));
                                }
                                callback.onMessageEnd(readSceneMessageResponse, code);
                            }
                        }, nextSceneId);
                    } else {
                        callback.onMessageEnd(null, code);
                    }
                } else {
                    callback.onMessageEnd(response, code);
                }
            }
        }, (byte) sceneId);
    }

    @Override
    public void readSchedule(long meshAviId, long scheduleId, MessageResponseCallback callback) {
        // Reads the three Schedule_2 parts at scheduleId, +32 and +64, mirroring the layout
        // sendSchedule writes; a scheduleId of 10 reads keys 10, 42 and 74.
        ReadScheduleMessageResponse readScheduleMessageResponse = new ReadScheduleMessageResponse();
        readScheduleMessageResponse.setIdentifier(scheduleId);
        sendACKCommand(meshAviId, Verb.READ, Noun.SCHEDULE_2,
                (firstResponse, responseCode) -> {
            if (responseCode.isSuccess()) {
                ReadTableMessageResponse scheduleResponse = (ReadTableMessageResponse) firstResponse;
                // A days byte of 0 marks an empty entry.
                if ((scheduleResponse.getValue1() != 0)) {
                    readScheduleMessageResponse.setStartDays(scheduleResponse.getValue1());
                    readScheduleMessageResponse.setStartHour(scheduleResponse.getValue2());
                    readScheduleMessageResponse.setStartMinute(scheduleResponse.getValue3());
                    readScheduleMessageResponse.setStartDim(scheduleResponse.getValue4());

                    sendACKCommand(meshAviId, Verb.READ, Noun.SCHEDULE_2,
                            (secondResponse, secondResponseCode) -> {
                        if (secondResponseCode.isSuccess()) {
                            ReadTableMessageResponse secondScheduleResponse = (ReadTableMessageResponse) secondResponse;
                            // Part 2's first byte is the trigger with the top bit set for an
                            // inactive entry: 0x85 reads as inactive with trigger 5, 0x05 as
                            // active with trigger 5.
                            readScheduleMessageResponse
                                    .setActive((secondScheduleResponse.getValue1() & 0xff) < 0x80);
                            readScheduleMessageResponse
                                    .setStartTrigger(readScheduleMessageResponse.getActive()
                                            ? secondScheduleResponse.getValue1()
                                            : (secondScheduleResponse.getValue1() & 0xff) - 0x80);
                            // End days come from byte 3 and the end hour from byte 4; byte 2 is
                            // skipped, matching the zero sendSchedule writes there.
                            readScheduleMessageResponse
                                    .setEndDays(secondScheduleResponse.getValue3());
                            readScheduleMessageResponse
                                    .setEndHour(secondScheduleResponse.getValue4());
                            sendACKCommand(meshAviId, Verb.READ, Noun.SCHEDULE_2,
                                    (thirdResponse, thirdResponseCode) -> {
                                if (thirdResponseCode.isSuccess()) {
                                    ReadTableMessageResponse thirdScheduleResponse = (ReadTableMessageResponse) thirdResponse;
                                    readScheduleMessageResponse
                                            .setEndMinute(thirdScheduleResponse.getValue1());
                                    readScheduleMessageResponse
                                            .setEndDim(thirdScheduleResponse.getValue2());
                                    // Part 3's trigger is adjusted with the active flag taken from
                                    // part 2, not from its own top bit.
                                    boolean active = readScheduleMessageResponse.getActive();
                                    int trigger = thirdScheduleResponse.getValue3();
                                    if (!active) {
                                        trigger = (trigger & 0xff) - 0x80;
                                    }
                                    readScheduleMessageResponse
                                            .setEndTrigger(trigger);
                                }
                                // Delivered with part 3's code even when that read failed.
                                callback.onMessageEnd(readScheduleMessageResponse, thirdResponseCode);
                            }, (byte) (scheduleId + 64));
                        } else {
                            callback.onMessageEnd(secondResponse, secondResponseCode);
                        }
                    }, (byte) (scheduleId + 32));
                } else {
                    callback.onMessageEnd(null, responseCode);
                }
            } else {
                callback.onMessageEnd(firstResponse, responseCode);
            }
        }, (byte) scheduleId);
    }

    private byte[] bytesGroupId(int groupAviId) {
        // Narrows an int to a short and returns its two bytes big-endian; used for group ids,
        // temperatures and durations alike. Bits above 16 are dropped: 0x18005 gives {0x80, 0x05}.
        return Shorts.toByteArray((short) groupAviId);
    }

    private void truncateSchedulesForDevice(MeshOperationProgressController meshOperationProgressController,
                                            long sceneId, boolean updateOnly,
                                            ScheduleProcessCallback processCallback,
                                            Schedule schedule, Item item) {
        // Truncates the item's Schedule_2 table, then sends the schedule from the truncate's
        // callback whatever its result.
        deleteAllSchedules(item.getAviId(),
                (AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code) -> {
            // With the wait enabled the send is posted 500 ms later through ThrottledCommand
            // instead of running inside the callback.
            if (shouldWaitAfterTruncate) {
                ThrottledCommand.create(500L).post(() -> {
                    sendSchedule(schedule, item,
                            meshOperationProgressController, sceneId, updateOnly, processCallback);
                });
            } else {
                sendSchedule(schedule, item,
                        meshOperationProgressController, sceneId, updateOnly, processCallback);
            }
        });
        // Marked as truncated as soon as the truncate is sent, so later schedules for this item in
        // the same walk skip truncation.
        truncatedDevices.add(item);
    }

    @Deprecated
    private void addSchedule(long deviceId, Schedule schedule, ScheduleProcessCallback callback) {
        // Adapts a ScheduleProcessCallback to the V1 insert; sunrise and sunset schedules first
        // push today's sun data and reset the device clock, then insert whatever that step
        // returned.
        MessageResponseCallback callback2 = (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse response, MessageResponseCode responseCode) -> {
            callback.onUpdateCompleted(response, responseCode);
        };
        if (schedule.isSunrise() || schedule.isSunset()) {
            sunConfigurationHotFix(deviceId, schedule, (acknowledgeMessageResponse, code) -> {
                insertScheduleLegacy(deviceId, schedule, callback2);
            });
            return;
        }
        insertScheduleLegacy(deviceId, schedule, callback2);
    }

    @Deprecated
    protected void insertScheduleLegacy(long deviceId, Schedule schedule,
                                        MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Inserts the start entry, then the end entry once the first completes, whatever its code;
        // only the second result reaches the callback.
        sendSchedule(deviceId, schedule, true, true, (r1, c) -> {
            sendSchedule(deviceId, schedule, false, true, callback);
        });
    }

    @Override
    public void removeGroup(long groupId) {
        AviOnLogger.i(TAG, "Remove group " + groupId);
        // DELETE of GROUPS addressed to the group id itself, with the group id as payload and no
        // acknowledgement; ON_GROUP_REMOVED is broadcast right after.
        sendCommand(groupId, Verb.DELETE, Noun.GROUPS, bytesGroupId((int) groupId));
        sendGroupRemoved((int) groupId);
    }

    protected void sendGroupUpdate(long groupId) {
        Bundle data = new Bundle();
        // The id goes in the Bundle as a long under the GROUP_ID key before ON_GROUP_UPDATED is
        // sent.
        data.putLong(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), groupId);
        BluetoothLeServiceAction.ON_GROUP_UPDATED.send(data);
    }

    protected void sendGroupRemoved(int groupId) {
        Bundle data = new Bundle();
        // The int id is widened to long under the same GROUP_ID key.
        data.putLong(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), groupId);
        BluetoothLeServiceAction.ON_GROUP_REMOVED.send(data);
    }

    protected void sendSceneUpdate(long sceneId) {
        Bundle data = new Bundle();
        // Scene broadcasts use the SCENE_ID key, the scene id stored as a long.
        data.putLong(BluetoothLeServiceActionParam.INSTANCE.getSCENE_ID(), sceneId);
        BluetoothLeServiceAction.ON_SCENE_UPDATED.send(data);
    }

    protected void sendSceneRemoved(long sceneId) {
        Bundle data = new Bundle();
        data.putLong(BluetoothLeServiceActionParam.INSTANCE.getSCENE_ID(), sceneId);
        BluetoothLeServiceAction.ON_SCENE_REMOVED.send(data);
    }

    protected void sendTransition(long deviceId, long sceneId, Transition transition,
                                  MessageResponseCallback callback) {
        // A disabled transition sends duration 0 and target 0.
        int duration = (transition.isTransitionEnabled()) ? transition.getDuration() : 0;
        // Duration as two big-endian bytes: 1500 gives 0x05, 0xDC.
        byte[] transitionShortVal = bytesGroupId(duration);
        // Fixed second payload byte for every transition update.
        byte transitionCombinedOperations = (byte) 0xc6;
        // Target byte: the target scene id for FROM_SCENE, 0xff for FROM_OFF, and 0 for any other
        // type or when disabled; sendScene's second part uses the same encoding.
        byte targetSceneId = (transition.isTransitionEnabled()) ?
                (Transition.TransitionType.FROM_SCENE.equals(transition.getSelectedTransition()) ?
                        (byte) (int) transition.getTargetSceneId() :
                        ((Transition.TransitionType.FROM_OFF.equals(transition.getSelectedTransition())) ?
                                ((byte) 0xff) : (byte) 0x00)) :
                (byte) 0x00;
        byte sceneIdByte = (byte) sceneId;
        // Payload: scene id, 0xc6, duration high, duration low, target.
        sendACKCommand(deviceId, Verb.UPDATE, Noun.SCENES, callback, sceneIdByte, transitionCombinedOperations,
                transitionShortVal[0], transitionShortVal[1], targetSceneId);
    }

    void sunConfigurationHotFix(long deviceId, Schedule schedule, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Schedule: Execute hotfix for device " + deviceId);
        // Needs a schedule whose location has today's sun configuration; otherwise FAIL at once.
        // The sequence is: insert today's sunrise/sunset, read the device time, set it one minute
        // ahead, sync three times, set the current time, and report that last write's result.
        if (schedule != null && schedule.getLocation() != null && schedule.getLocation().getSunConfigurationForToday() != null) {
            SunConfiguration todaySunConfiguration = schedule.getLocation().getSunConfigurationForToday();
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            AviOnLogger.i(TAG, "Schedule: Insert sun configuration for month " + month);
            // The insert's result is not checked; the chain continues either way.
            sendACKCommand(deviceId, Verb.INSERT, Noun.SUNRISE_SUNSET, (r1, code1) -> {
                readTime(deviceId, (r2, code2) -> {
                    ReadTimeMessageResponse t = ((ReadTimeMessageResponse) r2);
                    // Only an explicit FAIL falls back to the phone's current time; any other code
                    // uses the time the device returned.
                    Date timeToSend = (MessageResponseCode.FAIL.equals(code2)) ? DateUtils.get().now() :
                            t.getTimeFromDevice();
                    Calendar cal = DateUtils.get().calendar(timeToSend);
                    // Example: a device time of 10:59:30 becomes 11:00:30.
                    cal.add(Calendar.MINUTE, 1);
                    setTime(deviceId, cal.getTime(), (r3, code3) -> {
                        // sync blocks the callback's thread for 1200 ms before the clock is set
                        // back to now.
                        sync(deviceId);
                        setTime(deviceId, DateUtils.get().now(), (r4, code4) -> {
                            callback.onMessageEnd(r4, code4);
                        });
                    });
                });
            }, (byte) month, (byte) todaySunConfiguration.getSunrise().getHour(),
                    (byte) todaySunConfiguration.getSunrise().getMinute(), (byte) todaySunConfiguration.getSunset().getHour(),
                    (byte) todaySunConfiguration.getSunset().getMinute());
        } else {
            // No sun data to push: FAIL without sending anything.
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    private void sync(long deviceId) {
        // Three SYNC commands without acknowledgement, 400 ms apart, so the caller blocks for 1200
        // ms.
        for (int i = 0; i < 3; i++) {
            AviOnLogger.i(TAG, "Sync: For device " + deviceId);
            sendCommand(deviceId, Verb.SYNC, Noun.NONE);
            sleep(SYNC_SLEEP_TIME);
        }
    }

    private void sendCommand(long meshAviId, Verb verb, Noun noun, byte... data) {
        // Fire-and-forget send through the message manager: no callback, so the caller gets no
        // result.
        getMessageManager().send(verb, noun, meshAviId, data);
    }

    private void sendWriteCommand(long meshAviId, Noun noun, byte... data) {
        sendCommand(meshAviId, Verb.WRITE, noun, data);
    }

    public void sendACKCommand(Entity entity, Verb verb, Noun noun, MessageResponseCallback callback, byte... data) {
        // Entity variant: addresses the entity by getAviId().
        sendACKCommand(entity.getAviId(), verb, noun, callback, data);
    }

    public void sendACKCommand(long meshAviId, Verb verb, Noun noun, MessageResponseCallback callback, byte... data) {
        // Acknowledged send; every multi-step chain in this class continues from the callback
        // passed here. setDate passes null when no time write should follow.
        getMessageManager().send(verb, noun, meshAviId, callback, data);
    }

    @Override
    public void sendRawMessage(long deviceId, byte[] data, Verb verb, Noun noun, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Send raw message:  deviceId: " + deviceId + " data: " + DataUtils.bytesToHex(data));
        // sendRaw receives the caller's bytes as given; the log prints them as hex.
        getMessageManager().sendRaw(verb, noun, deviceId, callback, data);
    }

    public boolean isMeshAvailable() {
        // Both conditions are needed: csrService is only set in onServiceConnected, and bound
        // follows the same lifecycle.
        boolean isAvailable = csrService != null && bound;
        if (!isAvailable) {
            AviOnLogger.i(TAG, "Gateway is not ready to use");
        }
        return isAvailable;
    }


    /**
     * Notifies that a message timed out.
     *
     * @param expectedMessage - timed out message.
     * @param bundle          - message info.
     */
    private void handleTimeout(int expectedMessage, Bundle bundle) {
        // Broadcasts ON_TIMEOUT with no extras.
        BluetoothLeServiceAction.ON_TIMEOUT.send();
    }

    /**
     * Operation mode byte for Schedule_2 behaviours: MS is 0x52, ALS_MS 0x53, anything else 0x51.
     * An inactive behaviour adds 128, setting the top bit (0x52 becomes 0xD2), which readSchedule
     * uses to tell active from inactive.
     */
    private int getOperationModeFromBehavior(ALSMSOpMode alsmsOpMode, boolean active) {
        int code;
        switch (alsmsOpMode) {
            case MS:
                code = 0x52;
                break;
            case ALS_MS:
                code = 0x53;
                break;
            default:
                code = 0x51;
                break;
        }
        if (!active) {
            code = code + 128;
        }
        return code;
    }

    /**
     * Each occupancy mode maps to one bit; sendSchedule adds them over a behaviour's set, so the
     * sum equals the OR of the bits as long as no bit is counted twice.
     */
    protected int getOccupancyModeFromBehavior(OccupancyMode occupancyMode) {
        int code;
        switch (occupancyMode) {
            case TD2_ENDLESS:
                code = 0x80;
                break;
            case EMERGENCY_NIGHT:
                code = 0x40;
                break;
            case FULL_DIM_RANGE_FIX_DIM:
                code = 0x20;
                break;
            case LAST_DIMMING_ON:
                code = 0x10;
                break;
            // All three day/night transition modes share the 0x08 bit.
            case NIGHT_TO_DAY:
            case DAY_TO_NIGHT_NIGHT_TO_DAY:
            case DAY_TO_NIGHT:
                code = 0x08;
                break;
            default:
                code = 0x00;
                break;
        }
        return code;
    }

    /**
     * Parses advertising data as length-type-value structures and accepts the record once both the
     * UUID-list field and the manufacturer field match their expected two bytes. A mismatch in the
     * first field of either kind rejects at once; running out of structures without both matches
     * gives false.
     */
    private Boolean isAvionDevice(byte[] scanRecord) {
        // record have the following format if it is BLE device:
        // length, TYPE, value, length, TYPE, value ... etc
        boolean isCSR = false;
        boolean isAvion = false;
        if (scanRecord == null) return null;
        int offset = 0;
        int recordLength = scanRecord.length;
        // Example: bytes {0x03, 0x03, b0, b1, ...} form a length-3 UUID-list structure whose value
        // is b0 b1.
        while (offset < recordLength) {
            // Masking with 0x0ff reads the length unsigned, 0 to 255.
            int fieldLength = scanRecord[offset] & 0x0ff;
            // zero length is unexpected, verify length vs bytes remaining
            if ((fieldLength == 0) || (recordLength - offset - 1 < fieldLength)) return isAvion && isCSR;
            // Read signed, so 0xFF becomes -1, which still equals MANUFACTURER_ID_TYPE because
            // that byte constant is -1 after promotion too. The length check above guarantees
            // offset + 1 is inside the record.
            int fieldType = scanRecord[offset + 1];
            if (fieldType == UUID_TYPE || fieldType == MANUFACTURER_ID_TYPE) {
                // The value spans offset + 2 through offset + fieldLength, that is fieldLength - 1
                // bytes, so a two-byte value needs a length byte of 3.
                byte[] field = Arrays.copyOfRange(scanRecord, offset + 2, offset + fieldLength + 1);
                // Only the first field of each kind is compared; after a match, later fields of
                // that kind are skipped.
                if (!isCSR && fieldType == UUID_TYPE) {
                    isCSR = Arrays.equals(field, CSR_UUID);
                    if (!isCSR) return false;
                } else if (!isAvion && (fieldType == MANUFACTURER_ID_TYPE)) {
                    isAvion = Arrays.equals(field, AVION_UUID);
                    if (!isAvion) return false;
                }
                if (isCSR && isAvion) {
                    return true;
                }
            }
            // Skips the length byte plus fieldLength bytes to reach the next structure.
            offset += (fieldLength + 1);
        }
        return false;
    }

    /**
     * Insert a list of scene members
     */
    private void processSceneMembers(Scene scene, Iterator<SceneMember> iterator,
                                     MeshOperationProgressController meshOperationProgressController,
                                     MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // next() comes first, so the iterator must have an element; insertScene checks for
        // emptiness.
        SceneMember sceneMember = iterator.next();
        // Runs after a member's last part or its first failure: advances progress, then moves to
        // the next member or finishes. A failure therefore doesn't stop the walk, and the caller
        // gets the last member's response and code, followed by ON_SCENE_UPDATED.
        MessageResponseCallback callback2 = (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code3) -> {
            meshOperationProgressController.incrementProgress();
            if (iterator.hasNext()) {
                processSceneMembers(scene, iterator, meshOperationProgressController, callback);
            } else {
                callback.onMessageEnd(acknowledgeMessageResponse, code3);
                sendSceneUpdate(scene.getAviId());
            }
        };
        // Part 1 (colour), part 2 (dim and transition) and part 3 (extended colour) go out in
        // order; the next part is sent only after SUCCESS or RECEIVED.
        sendScene(sceneMember.getOperableItem().getAviId(), scene, sceneMember, FIRST_MSG,
                (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code1) -> {
            // Progress also advances here, so each member adds two steps.
            meshOperationProgressController.incrementProgress();
            if (code1 == MessageResponseCode.SUCCESS || code1 == MessageResponseCode.RECEIVED) {
                sendScene(sceneMember.getOperableItem().getAviId(), scene, sceneMember, SECOND_MSG,
                        (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse1, MessageResponseCode code2) -> {
                            if (code2 == MessageResponseCode.SUCCESS || code2 == MessageResponseCode.RECEIVED) {
                                sendScene(sceneMember.getOperableItem().getAviId(), scene, sceneMember, THIRD_MSG, callback2);
                            } else {
                                callback2.onMessageEnd(acknowledgeMessageResponse1, code2);
                            }
                        });
            } else {
                callback2.onMessageEnd(acknowledgeMessageResponse, code1);
            }
        });
    }

    /**
     * Removes the deleted members from the scene
     */
    private void processSceneDeletedMembers(final long deviceId,
                                            final List<SceneMember> deletedMembers,
                                            final int index, final int totalSize,
                                            final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The deviceId parameter carries the scene id here; sendDeleteScene sends it as the
        // payload to each member's device.
        sendDeleteScene(deviceId, deletedMembers.get(index),
                (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code1) -> {
            // A progress event is posted after every delete, before the walk decides whether to
            // continue.
            eventManager.post(new MeshOperationProgressEvent(index + 1 + 1, totalSize + 1));
            // Stops after the element at totalSize, the last index. Each delete continues the walk
            // whatever its code; the caller gets the last delete's result, followed by
            // ON_SCENE_REMOVED.
            if (index == totalSize) {
                callback.onMessageEnd(acknowledgeMessageResponse, code1);
                sendSceneRemoved(deviceId);
            } else {
                processSceneDeletedMembers(deviceId, deletedMembers, index + 1, totalSize, callback);
            }
                });
    }

    /**
     * Create or update (Insert) sceneMember case
     *
     * @param deviceId    device of the member
     * @param sceneMember scene being sent
     * @param member      member of the scene
     * @param order       order of the operation to send to the sceneMember in the set:
     *                    1-Color, 2-Dim, 3/Temperature
     * @param callback
     */
    private void sendScene(long deviceId, Scene sceneMember, SceneMember member, int order,
                           MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "sendScene, deviceId: " + deviceId + " sceneId: " + sceneMember.getAviId()
                + " member: " + member.getOperableItem().getAviId() + " order: " + order);
        // Scene ids are narrowed to a byte; since parts 2 and 3 use id + 32 and id + 64, an id of
        // 32 or more would share keys with another scene's later part.
        byte sceneId = (byte) sceneMember.getAviId();
        // Part 1 payload: scene id, colour mode, three colour bytes. A member with no colour state
        // sends mode 0 and zeros.
        if (order == FIRST_MSG) {
            byte mode = 0x00;
            int rgbInt;
            byte rVal = 0, gVal = 0, bVal = 0;
            if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGB") ||
                    member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW")
            ) {
                // update scene member color RGB
                ColorMode colorMode = ColorMode.RGBW;
                // RGB is checked before RGBW, so a member carrying both is sent as RGB with mode
                // 0x01; RGBW alone sends mode 0x04.
                if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGB")) {
                    colorMode = ColorMode.RGB;
                    mode = 0x01;
                } else if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW")) {
                    colorMode = ColorMode.RGBW;
                    mode = 0x04;
                }
                // The operation is found by indexOf with a fresh ColorOperation of the same item
                // and mode, relying on equals; the state key implies a matching operation exists,
                // otherwise get(-1) throws.
                ColorOperation rgbColor = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(
                        new ColorOperation(member.getOperableItem(), colorMode)));
                rgbInt = rgbColor.get();
                rVal = (byte) Color.red(rgbInt);
                gVal = (byte) Color.green(rgbInt);
                bVal = (byte) Color.blue(rgbInt);
                if (ColorMode.RGBW.equals(colorMode)) {
                    rVal = (byte) Color.red(rgbColor.get());
                    gVal = (byte) Color.green(rgbColor.get());
                    bVal = (byte) Color.blue(rgbColor.get());
                }
            } else if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_WHITE")) {
                // update scene member color white
                mode = 0x02;
                // White: mode 0x02 with the temperature as two big-endian bytes in the first two
                // colour bytes (4000 gives 0x0F, 0xA0) and 0 in the third.
                ColorOperation whiteColor = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(
                        new ColorOperation(member.getOperableItem(), ColorMode.WHITE)));
                rgbInt = whiteColor.get();
                rVal = Shorts.toByteArray((short) rgbInt)[0];
                gVal = Shorts.toByteArray((short) rgbInt)[1];
                bVal = 0;
            } else if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_HSLCCT")) {
                mode = 0x05;
                ColorOperation hsColor = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(
                        new ColorOperation(member.getOperableItem(), ColorMode.HSLCCT)));
                // Hue 0-360 is rescaled to 0-255: 180 gives round(127.5) = 128, sent as byte 0x80.
                rVal = (byte) Math.round(((float) hsColor.get() / 360) * 255);
                gVal = (byte) hsColor.getSaturationValue();
                // Only the temperature's high byte fits in part 1; part 3 carries the low byte, so
                // 2700 (0x0A8C) sends 0x0A here and 0x8C later.
                byte[] temperatureShortVal = bytesGroupId(hsColor.getCCT());
                bVal = temperatureShortVal[0];
            }
            sendACKCommand(deviceId, Verb.INSERT, Noun.SCENES, callback, sceneId,
                    mode, rVal, gVal, bVal);
        } else if (order == SECOND_MSG) {
            // Part 2 sits at scene id + 32.
            byte sceneMemberId = (byte) (sceneMember.getAviId() + 32);
            int dimmingBrightness;
            byte transitionMode = 0;
            byte transitionHighByte;
            byte transitionLowByte;
            // Dim comes from the DIMMING operation when the state has one; otherwise the POWER
            // operation gives its max when on and its min when off.
            if (member.getState().containsKey(Operation.OperationType.DIMMING.getDescription())) {
                DimmingOperation dimmingOperation = (DimmingOperation) member.getOperations().get(
                        member.getOperations().indexOf(new DimmingOperation(member.getOperableItem())));
                dimmingBrightness = dimmingOperation.get();
            } else {
                PowerOperation powerOperation = (PowerOperation) member.getOperations().get(
                        member.getOperations().indexOf(new PowerOperation(member.getOperableItem())));
                dimmingBrightness = (powerOperation.isOn()) ? powerOperation.getMax() : powerOperation.getMin();
            }
            // Same transition encoding as sendTransition; no transition, or a disabled one, sends
            // three zeros.
            if (sceneMember.getTransition() != null && sceneMember.getTransition().isTransitionEnabled()) {
                byte[] transitionShortVal = bytesGroupId(sceneMember.getTransition().getDuration());
                transitionHighByte = transitionShortVal[0];
                transitionLowByte = transitionShortVal[1];
                transitionMode = (Transition.TransitionType.FROM_SCENE.equals(
                        sceneMember.getTransition().getSelectedTransition())) ?
                        (byte) (int) sceneMember.getTransition().getTargetSceneId() :
                        ((Transition.TransitionType.FROM_OFF.equals(sceneMember.getTransition().getSelectedTransition())) ?
                                ((byte) 0xff) : (byte) 0x00);
            } else {
                transitionHighByte = 0x00;
                transitionLowByte = 0x00;
                transitionMode = 0x00;
            }
            // Part 2 payload: key, dim, duration high, duration low, transition mode; readScene
            // decodes these positions.
            sendACKCommand(deviceId, Verb.INSERT, Noun.SCENES, callback, sceneMemberId,
                    (byte) dimmingBrightness, transitionHighByte, transitionLowByte, transitionMode);
        } else if (order == THIRD_MSG) {
            // Part 3 is sent only for RGBW or HSLCCT members; the others complete with SUCCESS
            // without sending anything.
            if (supportSceneExtended(member)) {
                byte sceneMemberId = (byte) (sceneMember.getAviId() + 64); // Position == 3
                byte cct;
                // RGBW members send their white level, HSLCCT members the low byte of the
                // temperature; the remaining three bytes are zero.
                if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW")) {
                    ColorOperation hsColor = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(
                            new ColorOperation(member.getOperableItem(), ColorMode.RGBW)));
                    cct = (byte) hsColor.getWhiteRGBWValue();
                } else {
                    ColorOperation hsColor = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(
                            new ColorOperation(member.getOperableItem(), ColorMode.HSLCCT)));
                    byte[] temperatureShortVal = bytesGroupId(hsColor.getCCT());
                    cct = temperatureShortVal[1];
                }
                sendACKCommand(deviceId, Verb.INSERT, Noun.SCENES, callback, sceneMemberId, cct,
                        ((byte) 0x00), ((byte) 0x00), ((byte) 0x00));
            } else {
                AviOnLogger.d(TAG, "sendScene, deviceId: " + deviceId + " sceneId: " + sceneMember.getAviId()
                        + " member: " + member.getOperableItem().getAviId() + " order: " + order + " NO NEED TO SEND IT");
                callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                        MessageResponseCode.SUCCESS);
            }
        }
    }

    /**
     * Inserts or deletes the start or end entry of a v1 schedule
     */
    @Deprecated
    private void sendSchedule(long deviceId, Schedule schedule, boolean start,
                              boolean insert, MessageResponseCallback callback) {
        // V1 entries carry only days, time and a flag byte. emptyIfDeviceCanDoStartOnOff is true
        // here, so an OFF-only schedule's start and an ON-only schedule's end get a zero days
        // mask.
        int days = calculateDays(schedule, start, true);
        byte daysByte = (byte) days;
        byte hour = 0x00;
        byte min = 0x00;
        ScheduleFlags configuration;
        Verb verb = Verb.INSERT;
        boolean catchDublicate = false;
        String verbText = "Insert";
        // Before a delete, the item's other valid schedules are checked for an identical entry
        // (same start or end time and same days); as the entry holds no schedule id, such an entry
        // is left in place and SUCCESS is reported.
        if (!insert) {
            verb = Verb.DELETE;
            verbText = "DELETE";
            Optional<Item> item = getSession().getCurrentLocation().findItem(deviceId);
            if (item.isPresent()) {
                for (Schedule s : ((OperableItem) item.get()).getValidSchedules()) {
                    if (s.getAviId() != schedule.getAviId() &&
                            ((start && s.getEffectiveStartTime().equals(schedule.getEffectiveStartTime()) &&
                                    days == calculateDays(s, true, true)) ||
                                    (!start && s.getEffectiveEndTime().equals(schedule.getEffectiveEndTime()) &&
                                            days == calculateDays(s, false, true)))) {
                        catchDublicate = true;
                        break;
                    }
                }
            }
        }
        if (!catchDublicate) {
            // Start entries: sunrise or sunset starts send just the flag with hour and minute 0;
            // otherwise the ON flag with the effective start time.
            if (start) {
                if (SunsetSunriseType.START.equals(schedule.getSunrise())) {
                    configuration = ScheduleFlags.SUNRISE_ON;
                } else if (SunsetSunriseType.START.equals(schedule.getSunset())) {
                    configuration = ScheduleFlags.SUNSET_ON;
                } else {
                    configuration = ScheduleFlags.ON;
                    hour = (byte) schedule.getEffectiveStartTime().getHour();
                    min = (byte) schedule.getEffectiveStartTime().getMinute();
                }
            } else {
                // End entries: sunrise or sunset ends send just the flag; otherwise the OFF flag
                // with the end time, or with the start time for an OFF-only schedule.
                if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                    configuration = ScheduleFlags.SUNRISE_OFF;
                } else if (SunsetSunriseType.END.equals(schedule.getSunset())) {
                    configuration = ScheduleFlags.SUNSET_OFF;
                } else {
                    configuration = ScheduleFlags.OFF;
                    hour = (byte) schedule.getEffectiveEndTime().getHour();
                    min = (byte) schedule.getEffectiveEndTime().getMinute();
                    if (Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())) {
                        hour = (byte) schedule.getEffectiveStartTime().getHour();
                        min = (byte) schedule.getEffectiveStartTime().getMinute();
                    }
                }
            }
            AviOnLogger.i(TAG, "sendSchedule v1 " + verbText + " Schedule: days:" + daysByte + "" + hour + "" +
                    min + " flags:" + configuration + "" + deviceId);
            // Payload: days, hour, minute, flag code; the verb is INSERT or DELETE.
            sendACKCommand(deviceId, verb, Noun.SCHEDULE, callback,
                    new byte[]{daysByte, hour, min, configuration.getCode()});
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
                    MessageResponseCode.SUCCESS);
        }
    }

    private boolean supportSceneExtended(SceneMember member) {
        // True for RGBW or HSLCCT colour state, the two modes that get a third scene part.
        return member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW") ||
                member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_HSLCCT");
    }

    /**
     * Builds the days bit mask of a schedule
     *
     * @param schedule
     * @param start
     * @param emptyIfDeviceCanDoStartOnOff
     * @return
     */
    private int calculateDays(Schedule schedule, boolean start, boolean emptyIfDeviceCanDoStartOnOff) {

        // Sets bit k for each day's ordinal k, so ordinal 2 sets 0x04.
        int days = 0;

        for (Day day : schedule.getDays()) {
            int dayI = day.ordinal();
            // For the end of a two-day schedule each day moves one bit up, with SATURDAY wrapping
            // to bit 0.
            if (!start && schedule.isTwoDaysSchedule()) {
                dayI = (Day.SATURDAY.equals(day)) ? 0 : ++dayI;
            }
            days |= 1 << dayI;
        }

        // When requested, the start mask of an OFF-only schedule and the end mask of an ON-only
        // schedule are cleared to 0.
        if (emptyIfDeviceCanDoStartOnOff && ((start && Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())) ||
                (!start && Schedule.OnOffMode.ON.equals(schedule.getOnOffMode())))) {
            days = 0;
        }

        return days;
    }

    /**
     * Sends the Schedule_2 message of the given order (1, 2 or 3) of a schedule or behavior
     */
    private void sendSchedule(long deviceId, Schedule schedule, int order, long sceneId, boolean updateOnly,
                              MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "deviceId: " + deviceId + " scheduleId: " + schedule.getAviId() + " order: " + order
                + " sceneID: " + sceneId + " updateOnly: " + updateOnly);
        // Every payload has five bytes: INSERT sends key and value1-value4, UPDATE sends key,
        // update code and value1-value3.
        int scheduleId = (int) schedule.getAviId();
        byte scheduleIdByte = (byte) scheduleId;
        // Defaults that stay when no branch overrides them: value2 0x40 is the sunset marker in
        // the hour position, and value3 0x20 is the third byte of part 3 for schedules that are
        // neither ON-only nor OFF-only.
        byte value2 = 0x40;
        byte value3 = 0x20;
        byte value1;
        byte value4;
        int updateCode;
        // Part 1 at the schedule's own id: start days, start hour, start minute, dim.
        if (order == FIRST_MSG) {
            byte hour;
            if (!(schedule instanceof Behavior)) {
                // Passes false, so ON-only and OFF-only masks are not cleared, unlike the V1 path.
                value1 = (byte) calculateDays(schedule, true, false);
                AviOnLogger.d(TAG, "Schedule_Start days D1: " + value1);
                hour = (byte) schedule.getEffectiveStartTime().getHour();
                value3 = (byte) schedule.getEffectiveStartTime().getMinute();
                // Dim is sent only when positive and the schedule is ONOFF or ON; otherwise 0.
                value4 = schedule.getDimValue().longValue() > 0L
                        && (Schedule.OnOffMode.ONOFF.equals(schedule.getOnOffMode())
                        || Schedule.OnOffMode.ON.equals(schedule.getOnOffMode()))
                        ? (byte) (int) schedule.getDimValue().longValue() : (byte) 0;
                // Sun starts put a marker in the hour byte, 0x20 for sunrise and the default 0x40
                // for sunset, and zero the minute.
                if (SunsetSunriseType.START.equals(schedule.getSunrise())) {
                    value2 = 0x20;
                    value3 = 0x00;
                } else if (!SunsetSunriseType.START.equals(schedule.getSunset())) {
                    value2 = hour;
                } else {
                    value3 = 0x00;
                }
            } else {
                // Behaviours: start week mask, start time, and the combined ALS/MS mode ordinal
                // plus the occupancy bits as the last byte.
                Behavior behavior = (Behavior) schedule;
                value1 = (byte) calculateDaysForWeek(behavior.getStartWeek());
                hour = (byte) behavior.getStartHourMinute().getHour();
                value3 = (byte) behavior.getStartHourMinute().getMinute();
                int occupancy = 0;
                for (OccupancyMode occupancyMode : behavior.getStartOccupancyMode()) {
                    occupancy += getOccupancyModeFromBehavior(occupancyMode);
                }
                AviOnLogger.d(TAG, "Behavior MS/ALS combinedStartAlsMsMode: " + behavior.combinedStartAlsMsMode().ordinal()
                        + " occupancies sum: " + occupancy + " total sum: "
                        + (behavior.combinedStartAlsMsMode().ordinal() + occupancy));
                value4 = (byte) (behavior.combinedStartAlsMsMode().ordinal() + occupancy);
                value2 = hour;
            }
            // updateCode is sent only with UPDATE; every part uses 0xC1 except the non-behaviour
            // end update, which uses 0xC7.
            updateCode = 0xC1;
        } else if (order == SECOND_MSG && !updateOnly) {
            // Part 2 at id + 32; with updateOnly this branch is skipped and order 2 falls through
            // to the end update below.
            scheduleId += 32;
            scheduleIdByte = (byte) scheduleId;
            if (schedule instanceof Behavior) {
                Behavior behavior = (Behavior) schedule;
                value1 = (byte) getOperationModeFromBehavior(behavior.getStartOperationMode(), behavior.getActive());
                value3 = (byte) calculateDaysForWeek(behavior.getEndWeek());
                value2 = (byte) behavior.getEndHourMinute().getHour();
            } else {
                // Trigger byte: 0x40 for a negative dim value, 0x20 otherwise, and the scene id
                // inside a scene unless the schedule is OFF-only.
                if (Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())) {
                    value1 = 0x20;
                } else if (schedule.getDimValue() < 0L) {
                    value1 = 0x40;
                } else {
                    value1 = 0x20;
                }
                // Inside a scene the trigger is the scene id
                if (sceneId > 0L && !Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())) {
                    value1 = (byte) (int) sceneId;
                }
                AviOnLogger.d(TAG, "Schedule_Start trigger D1: " + value1);
                // End days, cleared for OFF-only and ON-only schedules.
                value3 = (byte) calculateDays(schedule, false, false);
                if (Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())
                        || Schedule.OnOffMode.ON.equals(schedule.getOnOffMode())) {
                    value3 = 0x00;
                }
                AviOnLogger.d(TAG, "Schedule_End days D3: " + value3);
                // End hour, or the sunrise/sunset marker as in part 1.
                byte endHour = (byte) schedule.getEffectiveEndTime().getHour();
                if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                    value2 = 0x20;
                } else if (!SunsetSunriseType.END.equals(schedule.getSunset())) {
                    value2 = endHour;
                }
            }
            // The hour held in value2 moves to the last byte and value2 becomes 0, giving key,
            // trigger, 0, end days, end hour; readSchedule reads the same positions.
            value4 = value2;
            updateCode = 0xC1;
            value2 = 0x00;
        } else if (order == THIRD_MSG || updateOnly) {
            // Reached for part 3, and for every later part when updateOnly is set, so the update
            // chain sends part 1 and then this end update.
            scheduleId += 64;
            byte endScheduleIdByte = (byte) scheduleId;
            // Behaviour part 3 at id + 64: end minute, combined end ALS/MS mode plus occupancy
            // bits, end operation mode, 0.
            if (schedule instanceof Behavior) {
                Behavior behavior = (Behavior) schedule;
                value1 = (byte) behavior.getEndHourMinute().getMinute();
                int occupancy = 0;
                for (OccupancyMode occupancyMode : behavior.getEndOccupancyMode()) {
                    occupancy += getOccupancyModeFromBehavior(occupancyMode);
                }
                AviOnLogger.d(TAG, "Behavior MS/ALS combinedEndAlsMsMode: " + behavior.combinedEndAlsMsMode().ordinal()
                        + " occupancies sum: " + occupancy + " total sum: "
                        + (behavior.combinedEndAlsMsMode().ordinal() + occupancy));
                value2 = (byte) (behavior.combinedEndAlsMsMode().ordinal() + occupancy);
                value3 = (byte) getOperationModeFromBehavior(behavior.getEndOperationMode(), behavior.getActive());
                scheduleIdByte = endScheduleIdByte;
                value4 = 0x00;
                updateCode = 0xC1;
            } else {
                byte endMinute = (byte) schedule.getEffectiveEndTime().getMinute();
                // Sun ends send minute 0.
                if (SunsetSunriseType.END.equals(schedule.getSunrise())
                        || SunsetSunriseType.END.equals(schedule.getSunset())) {
                    endMinute = 0x00;
                }
                // The non-behaviour update keeps the schedule's own id as key and sends code 0xC7
                // with end days (0 for ON-only), end hour or marker, and end minute.
                if (updateOnly) {
                    value1 = (byte) calculateDays(schedule, false, false);
                    if (Schedule.OnOffMode.ON.equals(schedule.getOnOffMode())) {
                        value1 = 0x00;
                    }
                    AviOnLogger.d(TAG, "Schedule_End days update D1: " + value1);
                    byte endHour = (byte) schedule.getEffectiveEndTime().getHour();
                    if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                        value2 = 0x20;
                    } else if (!SunsetSunriseType.END.equals(schedule.getSunset())) {
                        value2 = endHour;
                    }
                    value3 = endMinute;
                    updateCode = 0xC7;
                } else {
                    // Insert part 3 at id + 64: end minute, 0, the value3 byte, 0.
                    scheduleIdByte = endScheduleIdByte;
                    value1 = endMinute;
                    updateCode = 0xC1;
                    value2 = 0x00;
                }
                // OFF-only and ON-only schedules send 0xFF in the value3 position, for both the
                // insert and the update.
                if (Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())
                        || Schedule.OnOffMode.ON.equals(schedule.getOnOffMode())) {
                    value3 = (byte) 0xFF;
                }
                value4 = 0x00;
            }
        } else {
            // Any other order value without updateOnly sends an all-zero entry at the schedule's
            // own id.
            value1 = 0x00;
            value3 = 0x00;
            value4 = 0x00;
            updateCode = 0xC1;
            value2 = 0x00;
        }
        // INSERT for new entries, UPDATE when only changing an existing schedule.
        if (!updateOnly) {
            sendACKCommand(deviceId, Verb.INSERT, Noun.SCHEDULE_2, callback,
                    scheduleIdByte, value1, value2, value3, value4);
        } else {
            sendACKCommand(deviceId, Verb.UPDATE, Noun.SCHEDULE_2, callback,
                    scheduleIdByte, (byte) updateCode, value1, value2, value3);
        }
    }

    /**
     * Create or update (Insert) schedule behaviors case
     */
    protected void sendSchedule(Schedule schedule, Item item, MeshOperationProgressController meshOperationProgressController,
                                long sceneId,
                                boolean updateOnly, ScheduleProcessCallback callback) {
        // Chains the Schedule_2 parts for one item, addressed by its mesh avi id. A part continues
        // only after SUCCESS or RECEIVED; with updateOnly the chain ends after part 2, which
        // sendSchedule turns into the end update.
        sendSchedule(item.getMeshAviId(), schedule, FIRST_MSG, sceneId, updateOnly, (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse1, MessageResponseCode code1) -> {
            // Progress advances once per completed part and again when part 1 fails, so a full run
            // and a failed first part each add two steps.
            meshOperationProgressController.incrementProgress();
            if (code1 == MessageResponseCode.SUCCESS || code1 == MessageResponseCode.RECEIVED) {
                sendSchedule(item.getMeshAviId(), schedule, SECOND_MSG, sceneId, updateOnly, (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code3) -> {
                    meshOperationProgressController.incrementProgress();
                    if (!updateOnly && (code3 == MessageResponseCode.SUCCESS || code3 == MessageResponseCode.RECEIVED)) {
                        sendSchedule(item.getMeshAviId(), schedule, THIRD_MSG, sceneId, updateOnly, (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse2, MessageResponseCode code2) -> {
                            callback.onUpdateCompleted(acknowledgeMessageResponse2, code2);
                        });
                    } else {
                        callback.onUpdateCompleted(acknowledgeMessageResponse, code3);
                    }
                });
            } else {
                meshOperationProgressController.incrementProgress();
                callback.onUpdateCompleted(acknowledgeMessageResponse1, code1);
            }
        });
    }

    public void onScheduleMemberDone(final MeshOperationProgressController meshOperationProgressController,
                                     Iterator<Item> iterator, Iterator<Schedule> schedulesIterator,
                                     Schedule schedule, Iterator<List<Item>> itemsOfScheduleIterator,
                                     MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                     boolean truncateAllItemsBeforeScheduleAdded,
                                     long sceneId, boolean updateOnly,
                                     Schedule previousSchedule, MMSensorProgressListener progressListener,
                                     AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code) {
        AcknowledgeMessageResponse response2 = acknowledgeMessageResponse;
        // If schedule is not inserted, add device to failures
        if (!code.isSuccess() && !code.isDuplicated()) {
            // Duplicated codes don't count as failures; the id comes from itemToSendSchedule, the
            // item of the step that just ended.
            failedIds.add(itemToSendSchedule.getAviId());
        }
        // Moves on to the next item of this schedule, then the next schedule with its item list,
        // and ends the walk when both are exhausted.
        meshOperationProgressController.incrementProgress();
        if (iterator.hasNext()) {
            processScheduleMembers(schedulesIterator, schedule, itemsOfScheduleIterator,
                    iterator, meshOperationProgressController,
                    callback, truncateAllItemsBeforeScheduleAdded, sceneId, updateOnly,
                    previousSchedule, progressListener);
        } else if (schedulesIterator.hasNext()) {
            // Before the next schedule starts, a successful last item notifies the progress
            // listener three times.
            if (progressListener != null && code.isSuccess()) {
                for (int i = 0; i < 3; i++) {
                    progressListener.onMesssageResponse(code.isSuccess());
                }
            }
            processScheduleMembers(schedulesIterator, schedulesIterator.next(),
                    itemsOfScheduleIterator, itemsOfScheduleIterator.next().iterator(),
                    meshOperationProgressController,
                    callback, truncateAllItemsBeforeScheduleAdded, sceneId, updateOnly,
                    previousSchedule, progressListener);
        } else {
            // The final response carries every failed id from the walk and the last item's code; a
            // missing response is replaced.
            if (response2 == null) {
                response2 = new AcknowledgeMessageResponse(code);
            }
            response2.setFailIds(failedIds);
            callback.onMessageEnd(response2, code);
        }
    }

    /**
     * Insert a list of schedule behaviors
     */
    private void processScheduleMembers(Iterator<Schedule> schedulesIterator, Schedule schedule,
                                        final Iterator<List<Item>> itemsOfScheduleIterator,
                                        Iterator<Item> iterator,
                                        final MeshOperationProgressController meshOperationProgressController,
                                        MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                        boolean truncateAllItemsBeforeScheduleAdded, long sceneId,
                                        boolean updateOnly,
                                        Schedule previousSchedule, MMSensorProgressListener progressListener
    ) {
        // Every branch below ends by invoking callback2, which returns control to
        // onScheduleMemberDone.
        ScheduleProcessCallback callback2 = (acknowledgeMessageResponse, code) -> {
            onScheduleMemberDone(meshOperationProgressController,
                    iterator, schedulesIterator, schedule, itemsOfScheduleIterator,
                    callback, truncateAllItemsBeforeScheduleAdded, sceneId, updateOnly,
                    previousSchedule,
                    progressListener, acknowledgeMessageResponse, code);
        };
        if (iterator.hasNext()) {
            itemToSendSchedule = iterator.next();
            // Items that are neither controllers nor scheduleable operable items complete with
            // FAIL, which onScheduleMemberDone records as a failure.
            if (itemToSendSchedule instanceof Controller ||
                    ((OperableItem) itemToSendSchedule).isScheduleable()) {
                // Controllers and Schedule_2 items use the three-part sendSchedule; other items
                // take the V1 path.
                if (itemToSendSchedule instanceof Controller ||
                        ((OperableItem) itemToSendSchedule).usesSchedulesV2()) {
                    AviOnLogger.i(TAG, "sendSchedule V2 | Sch: " + schedule.getName() + "" + itemToSendSchedule.getName());
                    // Net effect of the branches below: when truncation is requested and the item
                    // hasn't been truncated in this walk, it is truncated and then sent; otherwise
                    // the schedule is sent directly. The item also enters timeUpdatedDevices on
                    // its first visit.
                    if (truncateAllItemsBeforeScheduleAdded && !truncatedDevices.contains(itemToSendSchedule)
                            || !timeUpdatedDevices.contains(itemToSendSchedule)) {
                        if (!timeUpdatedDevices.contains(itemToSendSchedule)) {
                            if (truncateAllItemsBeforeScheduleAdded && !truncatedDevices.contains(itemToSendSchedule)) {
                                truncateSchedulesForDevice(meshOperationProgressController,
                                        sceneId, updateOnly, callback2, schedule, itemToSendSchedule);
                            } else {
                                sendSchedule(schedule, itemToSendSchedule,
                                        meshOperationProgressController, sceneId, updateOnly, callback2);
                            }
                            timeUpdatedDevices.add(itemToSendSchedule);
                        } else {
                            if (truncateAllItemsBeforeScheduleAdded && !truncatedDevices.contains(itemToSendSchedule)) {
                                truncateSchedulesForDevice(meshOperationProgressController,
                                        sceneId, updateOnly, callback2, schedule, itemToSendSchedule);
                            }
                        }
                    } else {
                        sendSchedule(schedule, itemToSendSchedule,
                                meshOperationProgressController, sceneId, updateOnly, callback2);
                    }
                } else {
                    AviOnLogger.i(TAG, "addSchedule v1 | Sch: " + schedule.getName() + "" + itemToSendSchedule.getName());
                    // V1 without a pending truncate: a new schedule is added directly unless the
                    // item already holds it and a previous version exists, in which case that
                    // previous version is deleted first; updateOnly always deletes the previous
                    // version before adding.
                    if (!truncateAllItemsBeforeScheduleAdded || truncatedDevices.contains(itemToSendSchedule)) {
                        if (!updateOnly) {
                            if (previousSchedule == null ||
                                    !((OperableItem) itemToSendSchedule).hasSchedule(schedule)) {
                                addSchedule(itemToSendSchedule.getAviId(), schedule, callback2);
                            } else {
                                deleteSchedule(itemToSendSchedule.getAviId(), previousSchedule, (acknowledgeMessageResponse, responseCode) -> {
                                    addSchedule(itemToSendSchedule.getAviId(), schedule, callback2);
                                });
                            }
                        } else {
                            deleteSchedule(itemToSendSchedule.getAviId(), previousSchedule, (acknowledgeMessageResponse, responseCode) -> {
                                addSchedule(itemToSendSchedule.getAviId(), schedule, callback2);
                            });
                        }
                    } else if (!truncatedDevices.contains(itemToSendSchedule)) {
                        // Truncation requested: the whole table is cleared, then the schedule
                        // added, 500 ms later when shouldWaitAfterTruncate is set. The callbacks
                        // read itemToSendSchedule when they run.
                        deleteSchedules(itemToSendSchedule.getAviId(),
                                (AcknowledgeMessageResponse acknowledgeMessageResponse1, MessageResponseCode code1) -> {
                            if (shouldWaitAfterTruncate) {
                                ThrottledCommand.create(500L).post(() -> {
                                    addSchedule(itemToSendSchedule.getAviId(), schedule, callback2);
                                });
                            } else {
                                addSchedule(itemToSendSchedule.getAviId(), schedule, callback2);
                            }
                        });
                        // Marked when the truncate is sent, as in truncateSchedulesForDevice.
                        truncatedDevices.add(itemToSendSchedule);
                    }
                }
            } else {
                callback2.onUpdateCompleted(null, MessageResponseCode.FAIL);
            }
        } else {
            // No items left for this schedule: complete with SUCCESS so onScheduleMemberDone moves
            // on to the next schedule.
            callback2.onUpdateCompleted(null, MessageResponseCode.SUCCESS);
        }
    }

    private int calculateDaysForWeek(Week week) {
        byte days;
        // One bit per day, SUNDAY in bit 0 through SATURDAY in bit 6; the groups are ORs of those:
        // WEEKEND 0x01 | 0x40 = 0x41, WEEKDAYS 0x02 through 0x20 = 0x3e, EVERY_DAY all seven bits,
        // 0x7f.
        switch (week) {
            case EVERY_DAY:
                days = 0x7f;
                break;
            case WEEKEND:
                days = 0x41;
                break;
            case WEEKDAYS:
                days = 0x3e;
                break;
            case SUNDAY:
                days = 0x1;
                break;
            case MONDAY:
                days = 0x2;
                break;
            case TUESDAY:
                days = 0x4;
                break;
            case WEDNESDAY:
                days = 0x8;
                break;
            case THURSDAY:
                days = 0x10;
                break;
            case FRIDAY:
                days = 0x20;
                break;
            case SATURDAY:
                days = 0x40;
                break;
            default:
                days = 0x00;
                break;
        }
        return days;
    }

    /**
     * Updates the transition of every scene member
     */
    private void processTransitionMembers(Scene scene, Transition transition, Iterator<SceneMember> iterator,
                                          MeshOperationProgressController meshOperationProgressController,
                                          MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // next() comes first; updateSceneTransition checks that the scene has members.
        SceneMember sceneMember = iterator.next();
        // Advances progress and moves on whatever the code, so a failed member doesn't stop the
        // walk; ON_SCENE_UPDATED follows the caller's callback.
        MessageResponseCallback callback2 = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse acknowledgeMessageResponse,
                                     MessageResponseCode code) {
                meshOperationProgressController.incrementProgress();
                if (iterator.hasNext()) {
                    processTransitionMembers(scene, transition, iterator, meshOperationProgressController, callback);
                } else {
                    callback.onMessageEnd(acknowledgeMessageResponse, code);
                    sendSceneUpdate(scene.getAviId());
                }
            }
        };
        sendTransition(sceneMember.getOperableItem().getAviId(), scene.getAviId(), transition, callback2);
    }

    private void processRemovedSchedules(final Iterator<Schedule> schedulesIterator,
                                         final Schedule schedule,
                                         final Iterator<List<Item>> itemsOfScheduleIterator,
                                         final Iterator<Item> iterator,
                                         final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        // Each item gets one delete: controllers and Schedule_2 items a DELETE of SCHEDULE_2 by
        // schedule id, V1 items the start/end delete of deleteSchedule.
        if (iterator.hasNext()) {
            final Item item = iterator.next();
            // An item that can't hold schedules ends the whole walk at once with FAIL and the
            // failures gathered so far; the remaining items and schedules are not visited.
            if (!(item instanceof Controller)
                    && (!(item instanceof OperableItem) || !((OperableItem) item).isScheduleable())) {
                AcknowledgeMessageResponse response2 = new AcknowledgeMessageResponse(MessageResponseCode.FAIL);
                response2.setFailIds(failedIds);
                callback.onMessageEnd(response2, response2.getCode());
            } else {
                // If the schedule is not removed, add the device to the failures
                ScheduleProcessCallback callback2 = (AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code1) -> {
                    // Continuation: records a failed id, then moves to the next item, to the next
                    // schedule (passed as a copy), or finishes with SUCCESS when no id failed and
                    // FAIL otherwise.
                    if (!code1.isSuccess()) {
                        failedIds.add(item.getAviId());
                    }
                    if (iterator.hasNext()) {
                        processRemovedSchedules(schedulesIterator, schedule,
                                itemsOfScheduleIterator, iterator, callback);
                    } else if (schedulesIterator.hasNext()) {
                        processRemovedSchedules(schedulesIterator, schedulesIterator.next().copy(),
                                itemsOfScheduleIterator, itemsOfScheduleIterator.next().iterator(), callback);
                    } else {
                        AcknowledgeMessageResponse response2 = new AcknowledgeMessageResponse(MessageResponseCode.FAIL);
                        response2.setFailIds(failedIds);
                        callback.onMessageEnd(response2,
                                (failedIds.isEmpty()) ?
                                        MessageResponseCode.SUCCESS :
                                        MessageResponseCode.FAIL);
                    }
                };
                if (!(item instanceof OperableItem)) {
                    // If the item is a controller...
                    sendRemoveSchedule(item.getMeshAviId(), schedule.getAviId(), callback2);
                } else {
                    // If the item is an OperableItem (V1 or V2)...
                    if (((OperableItem) item).usesSchedulesV2()) {
                        sendRemoveSchedule(item.getMeshAviId(), schedule.getAviId(), callback2);
                    } else {
                        deleteSchedule(item.getMeshAviId(), schedule, callback2);
                    }
                }
            }
        } else if (schedulesIterator.hasNext()) {
            processRemovedSchedules(schedulesIterator, schedulesIterator.next().copy(),
                    itemsOfScheduleIterator, itemsOfScheduleIterator.next().iterator(), callback);
        } else {
            AcknowledgeMessageResponse response2 = new AcknowledgeMessageResponse(MessageResponseCode.FAIL);
            response2.setFailIds(failedIds);
            callback.onMessageEnd(response2,
                    (failedIds.isEmpty()) ?
                            MessageResponseCode.SUCCESS :
                            MessageResponseCode.FAIL);
        }
    }

    protected void sendRemoveSchedule(long deviceId, long scheduleId, ScheduleProcessCallback callback) {
        AviOnLogger.i(TAG, "Remove schedule " + scheduleId + " from " + deviceId);
        // DELETE of the schedule id narrowed to a byte, with the reply adapted to a
        // ScheduleProcessCallback.
        sendACKCommand(deviceId, Verb.DELETE, Noun.SCHEDULE_2,
                (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse ackMessageResponse, MessageResponseCode code3) -> {
                    callback.onUpdateCompleted(ackMessageResponse, code3);
                }, (byte) scheduleId);
    }

    /**
     * Removes devices from a group.
     */
    @Override
    public void removeDevicesFromGroup(long groupId, final List<Device> devices, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Remove devices from group " + groupId + ", size: " + devices.size());
        // Devices leave the group one at a time; an empty list succeeds at once, and failedIds is
        // reset for this walk.
        if (!devices.isEmpty()) {
            failedIds = Sets.newHashSet();
            processDeletedGroupMembers(devices.iterator(), groupId, callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    private void processDeletedGroupMembers(final Iterator<Device> iterator, final long groupId,
                                            final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // next() comes first; removeDevicesFromGroup checks for an empty list.
        final Device device = iterator.next();
        AviOnLogger.i(TAG, "Remove device " + device.getAviId() + " from group " + groupId);
        // DELETE of GROUPS sent to the device with the group id as two big-endian bytes; a
        // duplicated code doesn't count as a failure, and the walk continues either way.
        sendACKCommand(device.getAviId(), Verb.DELETE, Noun.GROUPS, (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse ackMessageResponse, MessageResponseCode code) -> {
            if (!code.isSuccess() && !code.isDuplicated()) {
                failedIds.add(device.getAviId());
            }
            if (iterator.hasNext()) {
                processDeletedGroupMembers(iterator, groupId, callback);
            } else {
                // The final response carries every failed id and the last device's code;
                // ON_GROUP_UPDATED follows the caller's callback.
                AcknowledgeMessageResponse response = ackMessageResponse;
                if (response == null) {
                    response = new AcknowledgeMessageResponse(code);
                }
                response.setFailIds(failedIds);
                callback.onMessageEnd(response, code);
                sendGroupUpdate(groupId);
            }
        }, bytesGroupId((int) groupId));
    }

    /**
     * Adds devices to a group.
     */
    @Override
    public void addDevicesToGroup(long groupId, final List<Device> devices, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Add devices to group " + groupId + ", size: " + devices.size());
        // Same walk as removeDevicesFromGroup with INSERT, plus a progress event per device.
        if (!devices.isEmpty()) {
            failedIds = Sets.newHashSet();
            processGroupMembers(devices.iterator(), groupId, callback, 0, devices.size());
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    private void processGroupMembers(final Iterator<Device> iterator, final long groupId,
                                     final MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                     final int currentSize, final int totalSize) {
        final Device device = iterator.next();
        AviOnLogger.i(TAG, "Add device " + device.getAviId() + " to group " + groupId);
        sendACKCommand(device.getAviId(), Verb.INSERT, Noun.GROUPS, (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode code) -> {
            // Progress is 1-based against the total: three devices post 1/3, 2/3 and 3/3.
            eventManager.post(new MeshOperationProgressEvent(currentSize + 1, totalSize));
            if (!code.isSuccess() && !code.isDuplicated()) {
                failedIds.add(device.getAviId());
            }
            if (iterator.hasNext()) {
                processGroupMembers(iterator, groupId, callback, currentSize + 1, totalSize);
            } else {
                AcknowledgeMessageResponse response = acknowledgeMessageResponse;
                if (response == null) {
                    response = new AcknowledgeMessageResponse(code);
                }
                response.setFailIds(failedIds);
                callback.onMessageEnd(response, code);
                sendGroupUpdate(groupId);
            }
        }, bytesGroupId((int) groupId));
    }

    /**
     * Deletes the scene from the device of the scene member
     *
     * @param deviceId scene id
     */
    protected void sendDeleteScene(long deviceId, final SceneMember sceneMember,
                                   final MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "sendDeleteScene " + deviceId + " sceneMember: " +
                sceneMember.getOperableItem().getName());
        // Sent to the member's own device with the scene id (the deviceId parameter, as its doc
        // says) as a one-byte payload.
        sendACKCommand(sceneMember.getOperableItem().getAviId(), Verb.DELETE, Noun.SCENES, callback, (byte) deviceId);
    }

    private int getTotalBytesFor(String passphrase) {
        // Counts the passphrase's bytes one char at a time in the default charset; with UTF-8,
        // "café" counts 5.
        char[] passphraseChars = passphrase.toCharArray();
        int totalBytes = 0;
        for (char passphraseChar : passphraseChars) {
            totalBytes += String.valueOf(passphraseChar).getBytes().length;
        }
        return totalBytes;
    }

    /**
     * Turns MeshService status messages into listener calls, broadcasts and message-manager calls.
     * The no-argument Handler constructor ties it to the Looper of the thread that created the
     * gateway, so handleMessage runs there.
     */
    private final class CSRMeshHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            AviOnLogger.i(TAG, "CSRMeshHandler message " + message.what);
            // Message codes sent by the mesh service
            switch (message.what) {
                // Discovery: vendor and product come from getVendor and getProductID; the event is
                // sent only when a MAC address can be derived from the UUID, otherwise the device
                // is just logged.
                case 101: {
                    ParcelUuid parcelUuid = message.getData().getParcelable("UUID");

                    AviOnLogger.i(TAG, "Device found with ID: " + parcelUuid.getUuid());

                    Bundle eventData = new Bundle();
                    eventData.putParcelable(BluetoothLeServiceActionParam.INSTANCE.getDEVICE_UUID(), parcelUuid);
                    eventData.putString(BluetoothLeServiceActionParam.INSTANCE.getDEVICE_NAME(), parcelUuid.toString());
                    eventData.putInt(BluetoothLeServiceActionParam.INSTANCE.getVENDOR(), getVendor(parcelUuid.getUuid()));
                    eventData.putInt(BluetoothLeServiceActionParam.INSTANCE.getPRODUCT_ID(), getProductID(parcelUuid.getUuid()));
                    try {
                        eventData.putString(BluetoothLeServiceActionParam.INSTANCE.getMAC_ADDRESS(), MACAddressSanitizer.sanitizeAddressFromUUID(parcelUuid.toString()));
                        BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.send(eventData);
                    } catch (InvalidMACAddressException ex) {
                        Log.e(TAG, "InvalidMACAddressException: " + ex.getMessage());
                    }
                    break;
                }

                // Association result: the reported device id is broadcast as ON_CLAIMED.
                case 102: {
                    final int deviceId = (message.getData().getInt("DEVICEID"));

                    AviOnLogger.i(TAG, "Device associated with ID: " + deviceId);
                    Bundle eventData = new Bundle();
                    eventData.putLong(BluetoothLeServiceActionParam.INSTANCE.getDEVICE_ID(), deviceId);
                    BluetoothLeServiceAction.ON_CLAIMED.send(eventData);
                    break;
                }

                case 214: {
                    int senderId = message.getData().getInt("DEVICEID");
                    byte[] data = message.getData().getByteArray("DATA");
                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_BLOCK_DATA for device " + senderId + " with data " + DataUtils.bytesToHex(data));
                    // Block data goes to processResponse on a worker thread, away from the
                    // handler's thread.
                    ThreadUtils.execute(() -> {
                        messageManager.processResponse(senderId, data);
                    });
                    break;
                }

                case 213: {
                    int senderId = message.getData().getInt("DEVICEID");
                    int streamNumber = message.getData().getInt("DATASQN");
                    byte[] data = message.getData().getByteArray("DATA");
                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_STREAM_DATA deviceId " + senderId + " streamNumber " + streamNumber + " data " + DataUtils.bytesToHex(data));
                    // Stream chunks go in with their sequence number, handled inline on the
                    // handler thread; the end-of-stream case closes the stream.
                    messageManager.receiveDataStream(senderId, streamNumber, data);
                    break;
                }

                case 215: {
                    int senderId = message.getData().getInt("DEVICEID");
                    int length = message.getData().getInt("DATALENGTH");
                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_STREAM_DATA_END deviceId " + senderId + " length " + length);
                    messageManager.dataStreamCompleted(senderId);
                    break;
                }

                // Timeout: broadcast ON_TIMEOUT, store the stopwatch's elapsed time, then reset
                // it.
                case 201: {
                    AviOnLogger.i(TAG, "Timeout");
                    handleTimeout(message.getData().getInt("EXPECTEDMESSAGE"), message.getData());
                    AviOnLogger.i(TAG, "CSR timeout took " + connectionStopwatch.elapsed(TimeUnit.MILLISECONDS) + "");
                    trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                    connectionStopwatch.reset();
                    break;
                }

                case 1: {
                    // Connected: accepted only while the user is authenticated, the app is in the
                    // foreground and a location is selected; otherwise the result is marked as
                    // background and unload drops the connection.
                    if (session.isAuthenticated() && AviOnApplication.getInstance().isOnForeground() && getSession().getCurrentLocation() != null) {
                        AviOnLogger.i(TAG, "Connected to " + device.getAddress());
                        String bluetoothDeviceAddress = (String) message.getData().get("DEVICEADDRESS");
                        bleIssuesSolver.setCSRBridge(bluetoothDeviceAddress);
                        // The network key is set before the listener hears onConnected.
                        csrService.setNetworkKey(getNetworkPassword());
                        listener.onConnected();
                        AviOnLogger.i(TAG, "CSR connection took " + connectionStopwatch.elapsed(TimeUnit.MILLISECONDS) + "");
                        trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                        connectionStopwatch.reset();
                    } else {
                        AviOnLogger.i(TAG, "Connected to " + device.getAddress() + " but not logged in anymore or was in background at that moment");
                        trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_BACKGROUND);
                        unload();
                    }
                    break;
                }

                case 3: {
                    // Disconnected: ignored when the BLE service already reports DISCONNECTED;
                    // otherwise the listener and the mesh info event are notified and the elapsed
                    // time stored, without resetting the stopwatch.
                    if (AviOnApplication.getInstance().getBLEService().getConnectionState().equals(BLEBridge.ConnectionState.DISCONNECTED))
                        return;
                    AviOnLogger.i(TAG, "Disconnected from " + device.getAddress());
                    listener.onDisconnected();
                    eventManager.post(new UpdateMeshInfoEvent("Bridge got disconnected: " + device.getAddress()));
                    trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                    break;
                }

                case 2: {
                    AviOnLogger.i(TAG, "Bridge got disconnected: " + device.getAddress());
                    // Bridge lost: the recorded bridge is cleared, bleIssuesSolver gets the
                    // reported address, and unload disconnects the gateway.
                    bleIssuesSolver.setCSRBridge(null);
                    String bluetoothDeviceAddress = (String) message.getData().get("DEVICEADDRESS");
                    bleIssuesSolver.fixCSRDisconnect(bluetoothDeviceAddress);
                    unload();
                    break;
                }

                case 5: {
                    // A connect timeout reaches the listener as a disconnect.
                    AviOnLogger.i(TAG, "Connect timeout");
                    listener.onDisconnected();
                    break;
                }

                case 208: {
                    AviOnLogger.i(TAG, "Power state");
                    BluetoothLeServiceAction.ON_POWER_STATE.send();
                    break;
                }

                case 226: {
                    // A packet that couldn't be sent is passed to bleIssuesSolver with no address.
                    AviOnLogger.d(TAG, "MESSAGE_PACKET_NOT_SENT " + message.getData());
                    bleIssuesSolver.fixCSRDisconnect(null);
                    break;
                }

                default:
                    break;
            }
        }

        private String getNetworkPassword() {
            // Returns the current location's passphrase only for an authenticated session with a
            // location; the log says only whether a non-empty passphrase was found, never its
            // value.
            String passphrase = "";
            if (getSession() != null && getSession().getCurrentLocation() != null) {
                if (getSession().isAuthenticated())
                    passphrase = getSession().getCurrentLocation().getPassphrase();
                AviOnLogger.i(TAG, "getNetworkPassword() passphrase set: " + (passphrase != null && !passphrase.isEmpty()));
                return passphrase;
            } else {
                AviOnLogger.e(TAG, "getNetworkPassword() passphrase is null");
            }
            return passphrase;
        }
    }
}
