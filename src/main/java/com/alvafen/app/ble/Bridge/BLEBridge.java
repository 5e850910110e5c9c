/*
 * Abstract base for the phone's Bluetooth LE link to a mesh network. Subclasses supply connect,
 * startScan and stopScan, while this class owns the connection state, the connection timeout, the
 * adapter on/off receiver and the decoding of scanned mesh advertisements. afterInject wires the
 * gateway, the adapter and both scan callbacks. initializeConfiguration then sets the logic type,
 * the timeout and cSRMessageManager, which decryptMessages and sendDataStreamReceived dereference.
 * Scan results flow into processMeshPackets, then checkScan drops repeats and decryptMessages
 * checks the HMAC before passing responses or stream pieces to cSRMessageManager. Every state
 * change goes through changeConnectionState, and kill tears the whole setup down.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.common.primitives.Shorts;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BLEAviOnCallback;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.BlueetoothLeServiceGatewayFactory;
import com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager;
import com.alvafen.app.ble.gateway.csr.command.DataModelMessageSender;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.dimming.BLEPushMessageResponseListener;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.BluetoothManagerEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.nodeble.AdvertiserComponent;
import com.alvafen.nodeble.DataBlockGenerator;
import com.alvafen.nodeble.MessageData;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DataUtils;
import com.alvafen.util.PermissionsHelper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public abstract class BLEBridge implements GatewayConnectionStateListener {

    private static final String TAG = BLEBridge.class.getSimpleName();

    @App
    protected AviOnApplication aviOnApplication;

    @Bean
    protected BluetoothLeDeviceSelector deviceSelector;

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    @Bean
    protected PermissionsHelper permissionsHelper;

    @Bean
    protected BLEApiResolver bleApiResolver;

    /**
     * A second resolver instance whose results go to bleAviOnCallbackForSniffer instead of
     * bleAviOnCallback, so sniffed packets skip the gateway validity check.
     */
    @Bean
    protected BLEApiResolver bleApiResolverForSniffer;

    @Bean
    protected BLEIssuesSolver bleIssuesSolver;

    @Bean
    protected PermissionsManager permissionsManager;

    @Bean
    protected AviOnSession session;

    @Bean
    protected BLEPushMessageResponseListener pushMessageResponseListener;

    protected final EventManager eventManager = new EventManager();

    protected BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Started and read by subclasses; this class only stops and reads connectedStopwatch in
     * sendConnectionEventAndStopStopWatch.
     */
    protected Stopwatch scanStopwatch = Stopwatch.createUnstarted();
    protected Stopwatch connectedStopwatch = Stopwatch.createUnstarted();
    /**
     * Times the gap between trims of stringListIndex. It starts unstarted, so the first trim logs
     * 0 ms and then starts it.
     */
    protected Stopwatch meshFilterStopwatch = Stopwatch.createUnstarted();
    protected boolean isScanning = false;
    protected String lastConnectedDevice;
    /**
     * Set by kill so that later adapter-on broadcasts and disconnects do not start a new scan;
     * initializeConfiguration clears it again.
     */
    protected boolean avoidRestart = false;
    /**
     * Latched true by isDeviceNearby and cleared only in onDisconnected; while true,
     * isDeviceNearby does nothing.
     */
    protected boolean someDeviceNearby = false;
    /**
     * Cleared when the adapter turns off and set when it turns on; the timeout runnable only
     * retries connect while it is true.
     */
    protected boolean bluetoothAdapterStateReady = true;
    private LogicType logicType = LogicType.NODE;
    private BluetoothLeServiceGateway mMeshGateway;

    private BroadcastReceiver mOnBluetoothConnectionStateChangeReceiver = new BroadcastReceiver() {

        // The off-handling below runs through this ThrottledCommand instead of inline, because OFF
        // and TURNING_OFF broadcasts can arrive back to back.
        private ThrottledCommand bleOFFAlertCommand = ThrottledCommand.create(300L);

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // ERROR is the default when the extra is missing, so such an intent matches neither
            // branch below.
            final int blueToohState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            AviOnLogger.d(TAG, "BLE state: " + blueToohState);
            if (blueToohState == BluetoothAdapter.STATE_ON) {
                eventManager.post(BluetoothManagerEvent.enable());
                // In OTAU mode the adapter refresh, selector reset and scan restart are all
                // skipped, but the enable event still goes out and the ready flag is still set.
                if (!AviOnApplication.getInstance().isInOTAUMode()) {
                    updateBluetoothAdapter();
                    deviceSelector.reset();
                    if (!avoidRestart) {
                        startScan();
                    } else {
                        AviOnLogger.d(TAG, "avoidRestart on mOnBluetoothConnectionStateChangeReceiver not startScan()");
                    }
                }
                bluetoothAdapterStateReady = true;

            }
            // Off handling is skipped while the app is in the background, so a background
            // power-off leaves scan, timeout and state untouched and bluetoothAdapterStateReady
            // stays true.
            if ((blueToohState == BluetoothAdapter.STATE_OFF || blueToohState == BluetoothAdapter.STATE_TURNING_OFF)
                    && !AviOnApplication.getInstance().isOnBackground()) {
                bleOFFAlertCommand.post(() -> {
                    eventManager.post(BluetoothManagerEvent.disable());
                    stopScan();
                    cancelConnectionTimeOut();
                    disconnect();
                    bluetoothAdapterStateReady = false;
                });
            }
        }
    };

    /**
     * Written only by changeConnectionState, which runs on its own serial background queue.
     * Readers such as isBridgeConnected may briefly see the previous state after a change was
     * requested.
     */
    private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    protected static final int CONNECTION_TIMEOUT = 20000;// 20 seconds.
    /**
     * A no-argument Handler binds to the Looper of the thread that creates this bean, and the
     * timeout runnable runs on that thread.
     */
    private final Handler mConnectionTimeoutHandler = new Handler();
    /**
     * Fires after mConnectionTimeout ms. If the attempt is still CONNECTING it is marked CANCELLED
     * with a timeout result. In every case the check flag is cleared and connect is retried,
     * unless the adapter was reported off.
     */
    private final Runnable mConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AviOnLogger.i(TAG, "Connection timeout has expired");

            if (isBridgeConnecting()) {
                bleIssuesSolver.fixCSRConnectionBug();
                changeConnectionState(ConnectionState.CANCELLED);
                trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_TIMEOUT);
            }

            isCheckingConnection = false;
            if (bluetoothAdapterStateReady) {
                connect();
            }
        }
    };

    /**
     * Guards checkConnection so that repeated calls during one attempt keep the first scheduled
     * timeout instead of pushing it back.
     */
    private boolean isCheckingConnection = false;

    /**
     * Set to CONNECTION_TIMEOUT or the user's configured value in initializeConfiguration. It
     * stays 0 before that call, which would make a scheduled timeout fire at once.
     */
    private int mConnectionTimeout;

    protected void cancelConnectionTimeOut() {
        AviOnLogger.i(TAG, "Cancelled previous connection timeout");
        isCheckingConnection = false;
        mConnectionTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
    }

    /**
     * Arms the timeout only when none is pending. The inner cancel clears any leftover callback
     * before a new one is posted.
     */
    protected void checkConnection() {
        if (!isCheckingConnection) {
            cancelConnectionTimeOut();

            AviOnLogger.i(TAG, "Scheduled connection timeout");
            mConnectionTimeoutHandler.postDelayed(mConnectionTimeoutRunnable, mConnectionTimeout);

            isCheckingConnection = true;
        }
    }

    public abstract void connect();

    protected BLEAviOnCallback bleAviOnCallback = new BLEAviOnCallback() {

        @Override
        public void onScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord, ScanResult result) {
            // Computed once for the verbose log and recomputed below for NODE and SAFE. The result
            // is the same hex string both times.
            String packetHex = bytesToHex(scanRecord);
            AviOnLogger.v(TAG, "onScanResult -> " + packetHex + " " + String.valueOf(logicType) + " someDeviceNearby: " + someDeviceNearby + " isBridgeConnected: " + isBridgeConnected());
            if (mMeshGateway.isValid(device, rssi, scanRecord)) {
                AviOnLogger.v(TAG, "onScanResult :: isValid for connection");
                if (LogicType.NODE.equals(logicType) || LogicType.SAFE.equals(logicType)) {
                    AviOnLogger.v(TAG, "onScanResult isValid call isDeviceNearby()");
                    isDeviceNearby();
                } else {
                    deviceSelector.addDevice(device, rssi);
                    if (!isBridgeConnecting() && !isBridgeConnected()) {
                        connect();
                    }
                }
            }
            if (LogicType.NODE.equals(logicType) || LogicType.SAFE.equals(logicType)) {
                packetHex = bytesToHex(scanRecord);
                // The scanRecord.length check means fewer than 8 bytes are never treated as a
                // nearby mesh device, even when the hex contains F1FE.
                if (!someDeviceNearby && scanRecord.length >= 8 && packetHex.contains("F1FE")) {
                    AviOnLogger.v(TAG, "onScanResult :: is F1FE packet ");
                    AviOnLogger.v(TAG, "onScanResult is F1FE  call isDeviceNearby()");
                    isDeviceNearby();
                }
                // In NODE and SAFE there is no link to open, so seeing a nearby device while in
                // the foreground is enough to mark the bridge CONNECTED.
                if (someDeviceNearby && !isBridgeConnected() && !AviOnApplication.getInstance().isOnBackground()) {
                    AviOnLogger.d(TAG, "onScanResult :: reconnect");
                    onConnected();
                }
                processMeshPackets(device, scanRecord, result);
            }

        }

        @Override
        public void onScanFail(int errorCode) {

        }
    };

    private boolean isListening = false;

    /**
     * Acts only on the first call while nothing is marked nearby. The flag is latched only when
     * credentials exist and safe mode is off. When safe mode is on, each later packet repeats the
     * connect call.
     */
    private void isDeviceNearby() {
        if (!someDeviceNearby) {
            AviOnLogger.v(TAG, "isDeviceNearby set");
            if (User.getInstance().getCredentials() != null && !User.getInstance().getCredentials().isSafeModeEnabled()) {
                someDeviceNearby = true;
            } else AviOnLogger.d(TAG, "safe mode forced");
            if (!isBridgeConnecting() || !isBridgeConnected()) {
                AviOnLogger.v(TAG, "isDeviceNearby connect()");
                connect();
            }
            // isListening makes sure the push listener is started at most once from here.
            // listen(true) can still start it independently.
            if (!isListening) {
                isListening = true;
                pushMessageResponseListener.start();
            }
        }
    }

    private CSRMessageManager cSRMessageManager = null;

    private final int MAX_TIMES = 10;
    private int timesReducedIndex = 0;
    private LinkedHashMap<String, Integer> messageIndex =
            new LinkedHashMap<String, Integer>(500, .75F, false);

    /**
     * Sniffer path: every result goes straight to processMeshPackets, with no gateway validity
     * check and no logic-type filter.
     */
    protected BLEAviOnCallback bleAviOnCallbackForSniffer = new BLEAviOnCallback() {

        @Override
        public void onScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord, ScanResult result) {
            processMeshPackets(device, scanRecord, result);
        }

        @Override
        public void onScanFail(int errorCode) {

        }
    };


    /**
     * Resets avoidRestart so a bridge that was killed can scan again. Timeout priority: a positive
     * timeout stored in the user's credentials wins. Otherwise the 20000 ms default is written
     * back into the credentials and saved, so it is persisted for the next run. cSRMessageManager
     * is only obtained when the gateway is a CSRMeshServiceGateway.
     */
    public void initializeConfiguration(LogicType logicType, BluetoothLeServiceGateway gateWay) {
        avoidRestart = false;
        this.logicType = logicType;
        mConnectionTimeout = CONNECTION_TIMEOUT;
        User.getInstance();
        if (User.isAuthenticated()) {
            int configuredTimeout = User.getInstance().getCredentials().getConnectionTimeout();
            if (configuredTimeout > 0) {
                mConnectionTimeout = configuredTimeout;
            } else {
                User.getInstance().getCredentials().setConnectionTimeout(CONNECTION_TIMEOUT);
                UserManager.saveCurrentUser();
            }
        }

        if (gateWay instanceof CSRMeshServiceGateway) {
            cSRMessageManager = ((CSRMeshServiceGateway) gateWay).getMessageManager();
        }
    }

    // once the index reaches maxQueue entries it is cut back to keepSize
    private final int maxQueue = 400;
    private final int keepSize = 200;
    private ArrayList<String> stringListIndex = Lists.newArrayList();

    /**
     * Runs on the serial checkScan queue, so only one checkScan touches stringListIndex at a time.
     * The length guards ensure bytes 4 to 8 and hex characters 8 to 18 exist.
     */
    @Background(serial = "checkScan")
    protected void checkScan(final byte[] scanRecord, final String hexString) {
        if (scanRecord == null || hexString == null || scanRecord.length < 9 || hexString.length() < 18) {
            return;
        }
        //filter
        byte[] companyID = new byte[]{scanRecord[4], scanRecord[5], scanRecord[6], scanRecord[7], scanRecord[8]};
        // Hex characters 8 to 18 encode the same five bytes as companyID (bytes 4 to 8), so the
        // duplicate key is those five bytes.
        final String indexMessageID = hexString.substring(8, 18);

        if (!stringListIndex.contains(indexMessageID)) {
            decryptMessages(scanRecord, companyID, hexString);
        } else {
            AviOnLogger.v(TAG, "filtered --> " + indexMessageID + " stringListIndex " + stringListIndex.size() + " hexString: " + hexString);
        }

        // Repeats are also re-added at the front, so a packet that keeps being re-advertised stays
        // among the newest entries and keeps getting filtered.
        stringListIndex.add(0, indexMessageID);
        if (stringListIndex.size() >= maxQueue) {
            // The list is newest-first, so clearing from keepSize onward drops the oldest.
            // Example: at 400 entries, positions 200 to 399 are removed and the newest 200 remain.
            stringListIndex.subList(keepSize, stringListIndex.size()).clear();
            timesReducedIndex++;
            AviOnLogger.v(TAG, "timesReducedIndex: --> " + timesReducedIndex);
            AviOnLogger.i(TAG, "timesReducedIndex time-frame: " + meshFilterStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
            meshFilterStopwatch.reset();
            meshFilterStopwatch.start();
        }
    }

    @Background
    protected void decryptMessages(final byte[] scanRecord, final byte[] companyID, final String hexString) {
        //test decrypt hash
        byte[] dataBlockMesageFromScan = DataBlockGenerator.getRealByteMessage(hexString);
        if (dataBlockMesageFromScan == null || dataBlockMesageFromScan.length < 9) {
            return;
        }

        byte hmacFromDataBlock[] = new byte[8];
        // Takes the 8 bytes that end one byte before the last. For a 20-byte block that is bytes
        // 11 to 18, leaving byte 19 out.
        System.arraycopy(dataBlockMesageFromScan, dataBlockMesageFromScan.length - 9, hmacFromDataBlock, 0, 8);

        byte reconstructedPacketHMAC[] = DataBlockGenerator.generateHMAC(companyID, DataBlockGenerator.getEncriptedCommand(hexString),
                session.getCurrentLocation().getPassphrase());

        AviOnLogger.v(TAG, "hmacFromScan --> " + bytesToHex(hmacFromDataBlock) + " ||| hmacFromNetwork --> " + bytesToHex(reconstructedPacketHMAC) +
                (bytesToHex(hmacFromDataBlock).equals(bytesToHex(reconstructedPacketHMAC)) ? " \uD83D\uDCAA " : " x "));

        // Packets whose hex holds 0080 at characters 14 to 17 (scan bytes 7 and 8) are not
        // decrypted, even when the HMAC matches.
        if (Arrays.equals(hmacFromDataBlock, reconstructedPacketHMAC) && !hexString.startsWith("0080", 14)) {

            final String decryptedMessage = DataBlockGenerator.convertToDataBlock(hexString, session.getCurrentLocation().getPassphrase());
            if (decryptedMessage.startsWith("8000")) { // no data
            } else if (decryptedMessage.startsWith("73", 8)) { // normal cellphone response
                // Plain responses need at least 4 bytes of payload after character 10. The first 4
                // hex characters give the opcode, and the payload starts at byte 5.
                if (!decryptedMessage.startsWith("0080") && decryptedMessage.substring(10).length() >= 8) {
                    long opcode = DataUtils.getDecimalFromHex(decryptedMessage.substring(0, 4));
                    byte[] commandAsString = DataUtils.hexToBytes(decryptedMessage.substring(10).toCharArray());
                    cSRMessageManager.processResponse(opcode, commandAsString);
                    AviOnLogger.v(TAG, "cellphone (73) DECRYPTED --> " + decryptedMessage +
                            " ||| VERB: " + Verb.Companion.fromCode((int) DataUtils.getDecimalFromHex(decryptedMessage.substring(10, 12))) +
                            " NOUN: " + Noun.Companion.fromCode((int) DataUtils.getDecimalFromHex(decryptedMessage.substring(12, 14))));
                } else if (decryptedMessage.startsWith("0080")) {
                    // For this layout the opcode sits in characters 4 to 8 and the payload starts
                    // at character 14.
                    long opcode = DataUtils.getDecimalFromHex(decryptedMessage.substring(4, 8));
                    byte[] commandAsString = DataUtils.hexToBytes(decryptedMessage.substring(14).toCharArray());
                    cSRMessageManager.processResponse(opcode, commandAsString);
                    AviOnLogger.v(TAG, "cellphone (0080) DECRYPTED --> " + decryptedMessage);
                }
            } else if (decryptedMessage.startsWith("70", 8)) {// media response completed
                final long opcode = DataUtils.getDecimalFromHex(decryptedMessage.substring(0, 4));
                // The two sequence bytes at characters 10 to 14 are little-endian and are swapped
                // before parsing. For example, 0A01 becomes 010A, which is 266.
                final String streamSequence = decryptedMessage.substring(10, 14).substring(2, 4) + decryptedMessage.substring(10, 14).substring(0, 2);
                cSRMessageManager.dataStreamCompleted(opcode);

                // A completed stream is acknowledged with the same sequence number it reported.
                sendDataStreamReceived(opcode, DataUtils.getDecimalFromHex(streamSequence));
                AviOnLogger.v(TAG, "cellphone (70) completed stream DECRYPTED --> " + decryptedMessage + " streamSequence: " + streamSequence);
            } else if (decryptedMessage.startsWith("71", 8)) {// media response parcial stream
                final long opcode = DataUtils.getDecimalFromHex(decryptedMessage.substring(0, 4));
                final String streamSequence = decryptedMessage.substring(10, 14).substring(2, 4) + decryptedMessage.substring(10, 14).substring(0, 2);
                cSRMessageManager.receiveDataStream(DataUtils.getDecimalFromHex(decryptedMessage.substring(0, 4)), (int) DataUtils.getDecimalFromHex(streamSequence), DataUtils.hexToBytes(decryptedMessage.substring(14).toCharArray()));

                // Subtracts the 7 header bytes (2 + 1 + 2 + 2) from the decrypted byte count. For
                // example, 30 hex characters give 15 bytes, so 8 payload bytes, which matches
                // substring(14).
                final int sequenceSizeInBytes = (decryptedMessage.length() / 2) - 2 - 1 - 2 - 2;

                // The acknowledgement asks for the next expected byte offset. For example,
                // sequence 266 with 8 payload bytes sends 274.
                final long nextSequenceNumber = DataUtils.getDecimalFromHex(streamSequence) + sequenceSizeInBytes;
                sendDataStreamReceived(opcode, nextSequenceNumber);
                AviOnLogger.v(TAG, "cellphone (71) partial stream  DECRYPTED --> " + decryptedMessage + " streamSequence: " + streamSequence + " sequenceSizeInBytes: " + sequenceSizeInBytes + " nextSequenceNumber: " + nextSequenceNumber);
            } else {// none of the above ,not ours
                AviOnLogger.v(TAG, "cellphone other DECRYPTED --> " + decryptedMessage);
            }
        }
    }

    @Background(serial = "changeConnectionState")
    protected void changeConnectionState(final ConnectionState state) {
        AviOnLogger.d(TAG, "Change state from " + mConnectionState + " to " + state);
        mConnectionState = state;
        Bundle aviOnServiceData = new Bundle();
        aviOnServiceData.putSerializable(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE(), mConnectionState);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.send(aviOnServiceData);
        deviceSelector.changeBridgeState(state);
        if (session.isAuthenticated() && isBridgeConnected()) {
            getMeshGateway().syncNetwork();
        }
    }

    @AfterInject
    protected void afterInject() {
        if (getMeshGateway() == null) {
            mMeshGateway = BlueetoothLeServiceGatewayFactory.create(aviOnApplication, this);
        }

        updateBluetoothAdapter();

        final IntentFilter bluetoothIntent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        aviOnApplication.registerReceiver(mOnBluetoothConnectionStateChangeReceiver, bluetoothIntent);

        bleApiResolver.setBleAviOnCallback(bleAviOnCallback);

        someDeviceNearby = false;

        bleApiResolverForSniffer.setBleAviOnCallback(bleAviOnCallbackForSniffer);
    }

    public Boolean isAbleToConnect() {
        return getConnectionState().isAbleToConnect();
    }

    public Boolean isBridgeConnected() {
        return getConnectionState().isConnected();
    }

    /**
     * Only CONNECTING counts here; isAbleToConnect is false for both CONNECTING and CONNECTED.
     */
    protected Boolean isBridgeConnecting() {
        return getConnectionState().equals(ConnectionState.CONNECTING);
    }

    public boolean isSomeDeviceNearby() {
        return someDeviceNearby;
    }

    @Background
    public void disconnect() {
        AviOnLogger.i(TAG, "disconnect");

        if ((isBridgeConnecting() || isBridgeConnected()) && !LogicType.NODE.equals(logicType) && !LogicType.SAFE.equals(logicType)) {
            getMeshGateway().unload();
        }

        if (LogicType.NODE.equals(logicType) || LogicType.SAFE.equals(logicType)) {
            onDisconnected();
        }
    }

    /**
     * Order matters here: the timeout is cancelled so it cannot call connect again, and
     * avoidRestart is set before disconnect so onDisconnected does not start a new scan. The
     * receiver is unregistered last, so a second kill would fail there.
     */
    public void kill() {
        AviOnLogger.v(TAG, "kill() previous bridge");
        cancelConnectionTimeOut();
        listen(false);
        avoidRestart = true;
        disconnect();
        stopScan();
        aviOnApplication.unregisterReceiver(mOnBluetoothConnectionStateChangeReceiver);
    }

    protected void listen(boolean listen) {
        getMeshGateway().listen(listen);
        if (listen) {
            pushMessageResponseListener.start();
        } else {
            pushMessageResponseListener.stop();
        }
    }

    @Override
    @Background
    public void onConnected() {
        changeConnectionState(ConnectionState.CONNECTED);
        BluetoothDevice device = deviceSelector.getBridge();
        if (device != null) {
            lastConnectedDevice = device.getAddress();
        }
    }

    @Override
    public void onConnecting() {
        changeConnectionState(ConnectionState.CONNECTING);
        eventManager.post(ConnectionEvent.connecting());
    }

    @Override
    public void onDisconnected() {
        AviOnLogger.i(TAG, "onDisconnected");
        someDeviceNearby = false;
        cancelConnectionTimeOut();
        // Read before DISCONNECTED is requested, so a failure is reported only for a link that was
        // actually connecting or connected.
        final boolean wasConnectingOrConnected = isBridgeConnecting() || isBridgeConnected();
        changeConnectionState(ConnectionState.DISCONNECTED);
        // Failure tracking and the disconnected event are both skipped when unauthenticated or in
        // the background.
        if (session.isAuthenticated() && !aviOnApplication.isOnBackground()) {
            if (wasConnectingOrConnected) {
                trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_FAIL);
                AviOnLogger.d(TAG, "Connection failed");
            }
            eventManager.post(ConnectionEvent.disconnected());
        }

        if (LogicType.NODE.equals(logicType) || LogicType.SAFE.equals(logicType)) {
            AviOnLogger.d(TAG, "Stop advertising");
            if (cSRMessageManager != null) {
                ((DataModelMessageSender) cSRMessageManager.getMessageSender()).getAdvertiserComponent().stop();
            }
            // Dropping the dedupe index means packets seen before this disconnect are decrypted
            // again afterwards.
            stringListIndex = Lists.newArrayList();
        } else {
            // Non-node types resume scanning so the next bridge can be found, except in the
            // background, in OTAU mode, or after kill.
            if (!aviOnApplication.isOnBackground() && !aviOnApplication.isInOTAUMode() && !avoidRestart) {
                AviOnLogger.d(TAG, "Re-startScan");
                startScan();
            }
        }
    }

    @Override
    public void onDisconnecting() {
        changeConnectionState(ConnectionState.DISCONNECTING);
    }

    /**
     * Reached from both scan callbacks. SAFE mode is promoted to node mode and marked connected on
     * every packet that arrives here.
     */
    protected void processMeshPackets(final BluetoothDevice device, final byte[] scanRecord, ScanResult result) {
        final String packetHex = bytesToHex(scanRecord);
        boolean isConnectable = false;
        AviOnLogger.v(TAG, "processMeshPackets call isDeviceNearby()");
        isDeviceNearby();
        if (LogicType.SAFE.equals(logicType)) {
            AviOnLogger.i(TAG, "useNodeMode promoting from safe");
            session.getBluetoothLeService().useNodeMode();
            onConnected();
        }

        // ScanResult.isConnectable needs API 26. On older versions isConnectable stays false, so
        // every packet with the right marker reaches checkScan.
        if (Build.VERSION.SDK_INT >= 26) {
            isConnectable = result.isConnectable();
            AviOnLogger.v(TAG, "onSnifferResult :: someNearby " + someDeviceNearby + " -> " + packetHex + " type: " + device.getType() + " connectable oreo: " + isConnectable);
        } else {
            AviOnLogger.v(TAG, "onSnifferResult :: someNearby -> " + packetHex + " type: " + device.getType() + " connectable flags: " + isConnectable);
        }

        // Only non-connectable mesh packets are checked and decrypted
        if (!isConnectable) {
            // Needs at least 8 hex characters, and F1FE must sit at characters 4 to 7, which are
            // scan bytes 2 and 3.
            if (packetHex.length() >= 8 && packetHex.startsWith("F1FE", 4)) { // CSR manufacture
                checkScan(scanRecord, packetHex);
            }
        }
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits. Masking with 0xFF avoids a negative index:
     * (byte) 0xF1 is -15, which masks to 241, giving F then 1. An empty array returns an empty
     * string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public enum ConnectionState {

        DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED, CANCELLED;

        /**
         * True for CANCELLED, DISCONNECTED and DISCONNECTING; false only for CONNECTING and
         * CONNECTED.
         */
        public boolean isAbleToConnect() {
            return equals(CANCELLED) || equals(DISCONNECTED) || equals(DISCONNECTING);
        }

        public boolean isCancelled() {
            return equals(CANCELLED);
        }

        public boolean isConnected() {
            return equals(CONNECTED);
        }

        public boolean isConnecting() {
            return equals(CONNECTING);
        }

        public boolean isDisconnected() {
            return equals(DISCONNECTED);
        }
    }

    /**
     * Throughout this class NODE and SAFE share one path: nearby detection, a locally simulated
     * disconnect and advertiser stop. The other three types go through deviceSelector, gateway
     * unload and scan restart.
     */
    public enum LogicType {
        SAFE, NODE, GATT_BRIDGE, SAMSUNG, OTHER
    }

    /**
     * The connected event is posted in finally, so listeners get it even when reading the
     * stopwatch or tracking the result throws.
     */
    protected void sendConnectionEventAndStopStopWatch() {
        try {
            if (connectedStopwatch.isRunning()) {
                connectedStopwatch.stop();
            }
            // How long does it take to reconnect?
            AviOnLogger.i(TAG, "Connected :) on " + connectedStopwatch.elapsed(TimeUnit.MILLISECONDS) + "(ms)");
            trackEventExecutor.getConnectionInfo().setAvionTime(connectedStopwatch.elapsed(TimeUnit.MILLISECONDS));
            trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_SUCCESS);
        } catch (Exception ex) {
            AviOnLogger.e(TAG, "connectedStopwatch error " + ex.toString());
        } finally {
            eventManager.post(ConnectionEvent.connected());
        }
    }

    public BluetoothLeServiceGateway getMeshGateway() {
        return mMeshGateway;
    }

    /**
     * The manager is looked up once, but the adapter is re-read on every call. Both resolvers are
     * re-initialized each time, including on every adapter STATE_ON.
     */
    public void updateBluetoothAdapter() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) aviOnApplication.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        bleApiResolver.init();
        bleApiResolverForSniffer.init();
    }

    public abstract void startScan();

    public abstract void stopScan();

    public String getLastConnectedDevice() {
        return lastConnectedDevice;
    }

    public LogicType getLogicType() {
        return logicType;
    }

    /**
     * Acknowledges stream data by advertising a STREAM_RECEIVED message. The opcode is cut to a
     * short and written big-endian, so 0x1234 becomes bytes 12 34. Requires cSRMessageManager from
     * initializeConfiguration; if it is null the first line throws NullPointerException.
     */
    public void sendDataStreamReceived(final long opcode, final long sequenceNumber) {
        AdvertiserComponent advertiserComponent = ((DataModelMessageSender) cSRMessageManager.getMessageSender()).getAdvertiserComponent();
        MessageData data = new MessageData(Shorts.toByteArray((short) opcode), session.isAuthenticated() ? session.getCurrentLocation().getPassphrase() : "", session.getSequence(), session.getSource(), session.getTtl(), MessageData.Type.STREAM_RECEIVED, sequenceNumber);
        advertiserComponent.advertiseMessage(data);
    }
}
