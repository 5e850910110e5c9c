/*
 * Runs a firmware update of a device over a dedicated BLE GATT service: the app takes the device
 * out of the mesh, connects to it directly, writes firmware packages chunk by chunk, and then
 * brings the device back into the mesh. Progress is kept in currentStep (1 preparing the mesh and
 * OTA mode, 2 direct connection and version check, 3 writing, 4 restoring the mesh, 5 finished)
 * and is reported to the view. Commands go to the command characteristic and chunks go to the data
 * characteristic. Replies arrive as notifications that checkData routes to successMessage or
 * failMessage, and a command timeout stands in for a missing reply. lastSentCommand and the retry
 * counters are shared by all of these paths, and most sends run as delayed background tasks.
 */
package com.alvafen.app.ota.custom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAUBaseViewModel;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.MeshStatus;
import com.alvafen.util.DataUtils;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class CustomOTAUViewModel extends OTAUBaseViewModel
{
    private static String TAG = CustomOTAUViewModel.class.getSimpleName();

    /**
     * UUID of the GATT service that onServicesDiscovered looks up. The three characteristic UUIDs
     * below are looked up inside that service.
     */
    private static String AVION_OTA_SERVICE="999203de-2879-417c-bc0d-12470f0cb681";

    private static String NOTIFICATION_CHARACTERISTIC="d94a1e5d-d362-4532-a06a-cde33ba5e38a";

    private static String COMMAND_REQUEST_CHARACTERISTIC="bd3b092d-d5a3-4eeb-82fe-fde4371465fe";
    private static String DATA_CHARACTERISTIC="9a524ceb-9f0f-4375-afea-43af63cce07a";

    /**
     * Milliseconds that startCommandTimeout waits for a notification before its runnable treats
     * the command as failed.
     */
    private static int COMMAND_TIMEOUT=2000;
    /**
     * Limits connection attempts in step 2, ordinary command retries (currentRetries) and flush
     * retries (flushRetries). A counter is retried only while it is below this value, so the third
     * failure gives up.
     */
    private static int MAX_RETRIES=3;
    /**
     * Limit for rebootRetries, which counts COMMAND_INFO failures while rebooting and UPGRADE_MODE
     * failures during a retried upgrade.
     */
    private static int MAX_REBOOT_RETRIES=20;

    /**
     * Each ordinal is the byte code sent on the wire and matched in acks, so the order of the
     * constants must not change. For example, FLUSH is 4. UNDEFINED (0) is never sent, and
     * COMMANDS_COUNT is only the upper bound for valid acks.
     */
    public enum OTACommand {
        UNDEFINED,
        COMMAND_INFO,
        UPGRADE_MODE,
        FLASH_DATA,
        FLUSH,
        PROCESS_COMPLETED,
        COMMANDS_COUNT
    }

    private BluetoothGattService otaService;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic notificationCharacteristic;

    /**
     * Set by checkFinalReboot and cleared by startToWriteFirmware. While it is true, COMMAND_INFO
     * failures use rebootRetries and a failed COMMAND_INFO is retried through checkFinalReboot.
     */
    private boolean isRebooting=  false;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice bleDevice;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);
            view.showMessageLog("onConnectionStateChange status: " + status + " newState:" + newState);

            // After cancelProcess, every connection event is only logged, so the disconnect it
            // causes does not start the retry path below.
            if (!processCancelled) {
                AviOnLogger.i(TAG, "Status " + status + " newstate " + newState);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {

                    AviOnLogger.i(TAG, "Connected via gatt - Now discover gatt services: " + gatt.toString());
                    view.showMessageLog("Connected via gatt - Now discover gatt services");
                    gatt.discoverServices();
                } else if (currentStep == 2) {

                    // Any other state while in step 2 counts as a failed attempt. The gatt is
                    // closed before reconnecting, so there are three attempts in total:
                    // connectionRetryCount reaches 1 and 2 on retries and 3 on the final failure.
                    gatt.close();
                    connectionRetryCount++;
                    if (connectionRetryCount < MAX_RETRIES) {

                        AviOnLogger.i(TAG, "Retry connection " + connectionRetryCount);
                        connectToTarget();
                    } else {

                        AviOnLogger.i(TAG, "Connection Fails");
                        view.showMessageLog("gatt Connection Fails");
                        view.failStep2();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            super.onServicesDiscovered(gatt, status);
            AviOnLogger.d(TAG, "onServicesDiscovered status: " + status);

            AviOnLogger.d(TAG, "services count: " + gatt.getServices().size());
            AviOnLogger.d(TAG, "services: " + gatt.getServices().toString());
            view.showMessageLog("onServicesDiscovered - services count: " + gatt.getServices().size());

            // When the service is missing the update cannot go on, and the failure is reported for
            // the current step.
            otaService = gatt.getService(UUID.fromString(AVION_OTA_SERVICE));
            if (otaService != null) {
                // lets configurate the communication characteristics
                bluetoothGatt = gatt;
                commandCharacteristic = otaService.getCharacteristic(UUID.fromString(COMMAND_REQUEST_CHARACTERISTIC));
                dataCharacteristic = otaService.getCharacteristic(UUID.fromString(DATA_CHARACTERISTIC));
                notificationCharacteristic= otaService.getCharacteristic(UUID.fromString(NOTIFICATION_CHARACTERISTIC));
                if (notificationCharacteristic != null)
                {
                    bluetoothGatt.setCharacteristicNotification(notificationCharacteristic,false);
                }
                AviOnLogger.i(TAG,"REGISTERED TO LISTEN NOTIFICATIONS");
                // This registers locally for notifications on the characteristic. They come back
                // through onCharacteristicChanged into checkData, so it has to happen before
                // requestInfo starts the first command exchange.
                bluetoothGatt.setCharacteristicNotification(notificationCharacteristic,true);

                requestInfo();
            } else {

                AviOnLogger.e(TAG, "otaService can't be found");
                view.showMessageLog("otaService can't be found");
                processFailWithError();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);
            AviOnLogger.i(TAG, "onCharacteristicChanged");
            bluetoothGatt = gatt;

            // Only notifications from the notification characteristic are handled. Byte 0 is the
            // acked command code and byte 1 is the status.
            if (notificationCharacteristic.equals(characteristic)) {

                AviOnLogger.i(TAG, "Notification Response ack " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0) + " value: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 1));
                checkData(characteristic.getValue());
            }
        }
    };

    /** Receiver that indicates the connection state of the BLE service */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            AviOnLogger.d(TAG, "Connection state: " + intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()));
            view.showMessageLog("Connection state: " + intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()));
            // After a cancel, this receiver drives the way back. A DISCONNECTED broadcast restarts
            // the BLE service, and CONNECTED unregisters the receiver and calls cancelOTAMode
            // again, which now finds the mesh active and switches OTA mode off.
            if (processCancelled) {
                if (BLEBridge.ConnectionState.DISCONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {

                    getBLEService().restart();
                } else if (BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {

                    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
                    cancelOTAMode();
                }
            } else {

                if (BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                    // A mesh connection in step 1 resumes startProcess, and in step 4 it lets
                    // disableOtaService finish the update. Both cancel the pending mesh timeout
                    // first.
                    switch (currentStep) {

                        case 1:
                            cancelMeshConnectionTimeout();
                            startProcess();
                            break;
                        case 4:
                            cancelMeshConnectionTimeout();
                            disableOtaService();
                            break;
                    }
                    // Unregister this broadcast receiver
                    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
                } else if (currentStep == 2) {
                    // In step 2 any state other than CONNECTED means the mesh link is gone after
                    // the pause, so the direct GATT connection to the device can start.
                    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
                    connectToTarget();
                }

            }
        }
    };

    private Runnable commandTimeout;
    private Handler mHandler;
    private String appVersion="";
    private boolean appMode;
    private OTAUPackage currentPackage;
    private boolean processCancelled;
    private int currentRetries = 0;
    private int flushRetries;

    private int connectionRetryCount = 0;
    private int rebootRetries =0;

    private List<OTAUPackage> packages;
    private Iterator<OTAUPackage> packagesIterator;
    private int sentChunks;
    private int sentPackages;

    /**
     * Main-looper timer armed by restartMesh. It fires backToMeshTimeout unless a CONNECTED
     * broadcast cancels it first.
     */
    private Handler meshConnectionHandlerTimeout = new Handler(Looper.getMainLooper());
    private Runnable meshConnectionRunnableTimeout = () -> backToMeshTimeout();
    private static int MESH_CONNECTION_TIMEOUT=35_000;
    /**
     * Set by retryUpgrade and cleared by startToWriteFirmware. While it is true, UPGRADE_MODE
     * failures use rebootRetries and resend UPGRADE_MODE instead of being taken as acked.
     */
    private boolean isRetryingUpgrade= false;
    /**
     * Tells checkData, the timeout runnable and the retry helpers which command a reply or a
     * silence belongs to, and which retry counter applies.
     */
    private OTACommand lastSentCommand;

    @Override
    public void initialConfiguration(Firmware firmware) {
        super.initialConfiguration(firmware);
    }

    /**
     * Runs MESH_CONNECTION_TIMEOUT ms after restartMesh when the mesh has not connected. In step 4
     * the firmware is already written, so the update is finished anyway instead of being failed.
     */
    private void backToMeshTimeout() {

        view.showMessageLog("backToMeshTimeout check");
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(app, mConnectionStateChangedReceived);
        switch (currentStep){
            case 1:
                view.failStep1();
                break;
            case 2:
                view.failStep2();
                break;
            case 4:
                updateCompleted();
                break;
        }
    }

    /**
     * Removes the pending runnable from mHandler and clears it, so a later call does nothing until
     * startCommandTimeout arms a new one.
     */
    private void cancelCommandTimeout() {

        if (commandTimeout != null) {

            mHandler.removeCallbacks(commandTimeout);
            commandTimeout = null;
            AviOnLogger.i(TAG, "CANCELLED COMMAND Timeout ");
        }
    }

    private void cancelMeshConnectionTimeout() {

        meshConnectionHandlerTimeout.removeCallbacks(meshConnectionRunnableTimeout);
    }

    /**
     * Stops the update on the user's cancel: later GATT events are ignored, the link to the
     * device is dropped and the device is taken out of OTA mode.
     */
    public void cancelProcess() {
        // processCancelled is set first, so GATT events caused by the disconnect below are ignored
        // by the callback.
        processCancelled = true;
        cancelCommandTimeout();
        disconnectGatt();
        cancelOTAMode();
    }

    /**
     * When the mesh is down, restartMesh brings it back and the receiver calls this method again
     * on CONNECTED. When the mesh is up, the mesh timeout armed by restartMesh is cancelled and
     * OTA mode is switched off before the view is told.
     */
    private void cancelOTAMode() {

        view.showMessageLog("cancelOTAMode");
        if (! getBLEService().isMeshActive()) {

            restartMesh();
        } else {

            cancelMeshConnectionTimeout();

            getBLEService()
                    .configureOTAMode(getAviId(), false, (response, code) ->
                    {
                        view.cancelledProcess();
                    });
        }
    }

    private void checkData(byte[] data) {

        // The timeout is cancelled before the ack is checked, so any notification stops it, even
        // one whose first byte lies outside 1 to 5, which is otherwise ignored.
        cancelCommandTimeout();
        AviOnLogger.i(TAG, "Notification Characteristic checkData: " + DataUtils.bytesToHex(data));
        view.showMessageLog("Notification Characteristic checkData: " + DataUtils.bytesToHex(data));

        byte commandAck = data[0];

        if (commandAck > 0 && commandAck < OTACommand.COMMANDS_COUNT.ordinal()) {

            // Any nonzero status byte is a failure. For example, {04 00} is a FLUSH success and
            // {03 01} is a FLASH_DATA failure.
            boolean fail = data[1] != 0;

            OTACommand command = OTACommand.values()[commandAck];
            if (!fail) {

                successMessage(command, data);
            } else {

                // The matching retry counter is incremented before failMessage asks
                // shouldRetryCommand, so the third ordinary failure already gives up.
                incrementCommandFails();
                failMessage(command);
            }
        }
    }

    private void commandRetriesCompleted() {

        AviOnLogger.i(TAG, "Command " + lastSentCommand + " failed, reached max number of retries");
        processFailWithError();
    }

    private void connectToTarget() {
        // The connection is made from the main looper. The MAC is reformatted first because
        // checkBluetoothAddress only accepts uppercase, colon-separated addresses.
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(() -> {
            String newMacAddress = MACAddressSanitizer.changeOriginalFormat(getMacAddress());
            AviOnLogger.i(TAG, "Connecting to " + newMacAddress);
            if (mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(newMacAddress)) {
                bleDevice = mBluetoothAdapter.getRemoteDevice(newMacAddress);
                // autoConnect is false, so the callback reports either a connection or a failure
                // for this attempt, and failures are retried in onConnectionStateChange.
                bluetoothGatt = bleDevice.connectGatt(app, false, bluetoothGattCallback);
            } else {
                AviOnLogger.e(TAG, "Not able to start connection process");
                processFailWithError();
            }
        });
    }

    /**
     * Switches OTA mode off, re-reads the microcontroller versions and then finishes. Result codes
     * are only logged, so the update completes even if either call fails.
     */
    private void disableOtaService() {

        view.showMessageLog("disableOtaService");
        getBLEService()
                .configureOTAMode(getAviId(), false, (response, code) -> {
                    view.showMessageLog("configureOTAMode ok: " + code.isSuccess());
                    getBLEService().readAllMicrocontrollersVersion((HardwareDescriptorable) getItem(), (response1, code1) -> {
                        view.showMessageLog("readAllMicrocontrollersVersion ok: " + code1.isSuccess());
                        updateCompleted();
                    });
                });
    }

    private void disconnectGatt() {

        view.showMessageLog("disconnectGatt");
        if (bluetoothGatt != null) {
            if (notificationCharacteristic != null) {
                // Notifications are switched off before the disconnect so that no late ack reaches
                // checkData.
                bluetoothGatt.setCharacteristicNotification(notificationCharacteristic, false);
            }
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
    }

    private void failMessage(OTACommand command) {

        AviOnLogger.e(TAG, "failMessage " + command);
        view.showMessageLog("failMessage - OTAcommand: " + command);
        // Called after the counter has been incremented, either from checkData or from the timeout
        // runnable. It decides between resending and giving up.
        if (shouldRetryCommand()) {

            AviOnLogger.i(TAG, "failMessage shouldRetryCommand()" + command);
            switch (command) {
                case COMMAND_INFO:
                    if (isRebooting) {
                        checkFinalReboot();
                    } else {
                        requestInfo();
                    }
                    break;
                case UPGRADE_MODE:
                    if (isRetryingUpgrade) {
                        startUpgrade();
                    } else {
                        // Outside a retried upgrade, a failed UPGRADE_MODE is treated as acked,
                        // and writing starts through startToWriteFirmware.
                        successMessage(OTACommand.UPGRADE_MODE, null);
                    }
                    break;
                case FLASH_DATA:
                    // A FLASH_DATA failure that arrives after FLUSH was sent resends FLUSH.
                    // Otherwise the chunk at sentChunks is written again.
                    if (OTACommand.FLUSH.equals(lastSentCommand)) {
                        commitPackage();
                    } else {
                        retryMessage();
                    }
                    break;
                case FLUSH:
                    // A failed FLUSH rewrites the whole current package, starting again from its
                    // memory address.
                    retryPackage();
                    break;
                case PROCESS_COMPLETED:
                    endUpgrade();
                    break;
                default:
                    AviOnLogger.e(TAG, "failed unknwon command " + command);
                    break;
            }

        } else {

            AviOnLogger.i(TAG, "failMessage NOT shouldRetryCommand(), lastSentCommand: " + lastSentCommand);
            if (OTACommand.FLASH_DATA.equals(lastSentCommand)) {
                AviOnLogger.e(TAG, "CANCELLED BY FailMessage FLASH_DATA");
                writeRetriesCompleted();
            } else if (OTACommand.FLUSH.equals(lastSentCommand)){
                // When the FLUSH retries are used up, the update moves on to PROCESS_COMPLETED
                // instead of failing.
                endUpgrade();
            }
            else {
                // All retries failed.
                commandRetriesCompleted();
            }
        }
    }

    /**
     * Increments one of three counters, chosen by lastSentCommand and the flags, and returns its
     * new value. For example, a third FLUSH timeout makes flushRetries 3. shouldRetryCommand must
     * choose the same counter.
     */
    private int incrementCommandFails() {

        AviOnLogger.i(TAG, "incrementFails: flush." +flushRetries + " reboot."+ isRebooting + " current."+currentRetries);
        view.showMessageLog("incrementCommandFails: flush." +flushRetries + " reboot."+ isRebooting + " current."+currentRetries);
        if (lastSentCommand == OTACommand.FLUSH) {

            flushRetries++;
            AviOnLogger.i(TAG, "Flush fails count " + flushRetries);
            return flushRetries;
        } else if ((OTACommand.COMMAND_INFO.equals(lastSentCommand) && isRebooting) ||
                (OTACommand.UPGRADE_MODE.equals(lastSentCommand) && isRetryingUpgrade)){
            return ++rebootRetries;
        }
        return ++currentRetries;
    }

    private void processFailWithError() {

        view.showMessageLog("processFailWithError - step: " + currentStep);
        // Steps outside 1 to 4 report nothing.
        switch (currentStep) {

            case 1:
                view.failStep1();
                break;
            case 2:
                view.failStep2();
                break;
            case 3:
                view.failStep3();
                break;
            case 4:
                view.failStep4();
                break;
        }
    }

    /**
     * Payload layout: byte 2 is 0x01 when the application is running, and bytes 3 to 5 are joined
     * into the version. For example, {01 00 01 02 05 07} means app mode with version "2.5.7".
     * Shorter payloads keep the earlier appMode and appVersion.
     */
    private void processInfo(byte [] data) {

        if (data.length >2) {

            appMode = data[2]==0x01;
        }
        if (data.length > 5) {
            appVersion = "" + (int) data[3] + "." + (int) data[4] + "." + (int) data[5];
        }
        view.showMessageLog("processData.Info  - AppVersion: " + appVersion + " data: " + DataUtils.bytesToHex(data));
        AviOnLogger.i(TAG,"SMC in" + (appMode? " APP ":" BOOT ") + "mode");
        if (appMode) {

            // The app is running, continue with the rest of the process
            if (currentStep == 2) {
                // Only a firmware newer than the running version is written. Otherwise the device
                // goes straight to step 4.
                if (firmware.isNewerThanVersion(appVersion)) {

                    AviOnLogger.i(TAG, "Upgrading from " + appVersion + " to " + firmware.getVersion());
                    view.showMessageLog("Upgrading from " + appVersion + " to " + firmware.getVersion());
                    startUpgrade();
                } else {

                    AviOnLogger.i(TAG,"Upgrade not needed");
                    disconnectGatt();
                    step4();
                }
            } else if (currentStep == 3){
                // Final reboot completed
                view.showMessageLog("Upgrade complete confirmed -> disconnect gatt now");
                AviOnLogger.i(TAG, "Upgrade completed");
                disconnectGatt();
                step4();
            }
        } else {
            // In boot mode: go on as if upgrade mode was acknowledged
            successMessage(OTACommand.UPGRADE_MODE, null);
        }
    }

    /**
     * Called on every success. Reboot and ordinary retries always restart at zero, but
     * flushRetries is cleared only when the success follows a FLUSH.
     */
    private void resetRetries(){

        rebootRetries = 0;
        if (currentRetries > 0) {

            AviOnLogger.i(TAG, "Reset Command retries");
            currentRetries = 0;
        }

        if (lastSentCommand.equals(OTACommand.FLUSH) && flushRetries >0) {

            AviOnLogger.i(TAG, "Reset Flush retries");
            flushRetries = 0;
        }
    }

    private void restartMesh(){

        view.showMessageLog("restartMesh");
        // OTA mode in the app is cleared before the mesh comes back. If the mesh is already
        // active, startProcess runs at once. Otherwise the receiver and the 35-second timeout wait
        // for the restart.
        app.setInOTAUMode(false);
        if (getBLEService().isMeshActive()) {
            startProcess();
        } else {
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(app, mConnectionStateChangedReceived);

            // Connection timeout
            startMeshConnectionTimeout();
            getBLEService().restart();
        }
    }

    /**
     * Runs on a background thread after 200 ms. The frame is {4, 4, high, low} of the package
     * checksum. For example, checksum 0x1A2B is sent as {04 04 1A 2B}, and bits above 16 are
     * dropped.
     */
    @Background(delay = 200)
    protected void commitPackage(){

        OTACommand command = OTACommand.FLUSH;

        lastSentCommand = command;
        startCommandTimeout();

        int checksum = currentPackage.getChecksum();
        AviOnLogger.i(TAG, "Sending command FLUSH CS " + checksum);
        byte hiCS = (byte) ((checksum >> 8) & 0xFF); // first byte
        byte lowCS = (byte) ((checksum) & 0xFF); // Second byte

        byte[] data = {(byte) command.ordinal(),
                (byte) command.ordinal(),
                hiCS,
                lowCS,
        };

        view.showMessageLog("Sending FLUSH: " + DataUtils.bytesToHex(new byte[]{hiCS, lowCS}));
        commandCharacteristic.setValue(data);

        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic) ) {

            AviOnLogger.e(TAG, "Failed to write FLUSH");
        }
    }

    public void configureOTAMode(){

        AviOnLogger.d(TAG, "configureOTAMode");
        view.showMessageLog("configureOTAMode");
        // A missing adapter or an empty or null package list fails step 1 before anything is sent
        // to the device.
        if (mBluetoothAdapter != null && packages != null && packages.size() > 0) {

            getBLEService()
                    .configureOTAMode(getAviId(), true, (response, code) ->
                    {
                        AviOnLogger.i(TAG, "OTA ready " + (code.isSuccess() ? "YES" : "NO"));
                        if (code.isSuccess()) {

                            // After the device accepts OTA mode, the mesh link to it is dropped
                            // and step 2 begins.
                            getBLEService()
                                    .forceDisconnect(getAviId(), (r, c) -> step2());
                        } else {

                            view.failStep1();
                        }
                    });
        } else {

            view.failStep1();
        }
    }

    /**
     * Runs 500 ms later with the checksum of the whole firmware over all packages, in the same
     * 4-byte layout as FLUSH, for example {05 05 hi lo}.
     */
    @Background(delay = 500)
    protected void endUpgrade(){

        OTACommand command = OTACommand.PROCESS_COMPLETED;

        lastSentCommand = command;
        startCommandTimeout();

        int checksum = OTAUFileManager.getChecksum(firmware, packages);
        AviOnLogger.i(TAG, "Sending command Firmware CS " + checksum);
        view.showMessageLog("PROCESS_COMPLETED checksum: " + checksum);

        byte hiCS = (byte) ((checksum >> 8) & 0xFF); // first byte
        byte lowCS = (byte) ((checksum) & 0xFF); // Second byte

        byte[] data = {(byte) command.ordinal(),
                (byte) command.ordinal(),
                hiCS,
                lowCS,
        };
        view.showMessageLog("Sending PROCESS_COMPLETED: " + DataUtils.bytesToHex(data));
        commandCharacteristic.setValue(data);

        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {

            AviOnLogger.e(TAG, "Failed to write PROCESS_COMPLETED");
        }
    }

    public boolean isOnDFUStatus() {

        return getHardwareDescriptor().isOnDFUStatus();
    }

    protected void requestInfo() {

        view.showMessageLog("requestInfo");
        writeCommand(OTACommand.COMMAND_INFO);
    }

    /**
     * This is the initial entry for every restart process
     */
    public void restartProcess(){

        connectionRetryCount = 0;
        currentRetries = 0;
        restartMesh();

        view.step1();
        currentStep = 1;
    }

    /**
     * Resends the chunk at sentChunks, which is not advanced on failure. The limit is checked
     * again because this runs 500 ms later.
     */
    @Background(delay = 500)
    protected void retryMessage(){

        AviOnLogger.e(TAG, "RetryMessage");
        if (shouldRetryCommand()) {

            writeMessage(currentPackage.getChunk(sentChunks));
        } else {

            AviOnLogger.e(TAG, "CANCELLED writeMessage");
            writeRetriesCompleted();
        }
    }

    /**
     * With this flag set, a failed UPGRADE_MODE is resent up to MAX_REBOOT_RETRIES times instead
     * of being treated as acked.
     */
    public void retryUpgrade(){

        isRetryingUpgrade = true;
        // Restart everything once again.
        restartProcess();
    }

    public void startProcess() {

        AviOnLogger.i(TAG, "startProcess");
        view.showMessageLog("startProcess");
        // Starts only with a mesh connection or a device already in DFU status. Otherwise the view
        // waits for the mesh.
        if ( getBLEService().isMeshActive() || isOnDFUStatus()) {

            currentStep = 1;
            view.step1();

            if (mBluetoothAdapter == null) {
                BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {

                    mBluetoothAdapter = bluetoothManager.getAdapter();
                }
            }
            // Packages are reloaded on every start, and configureOTAMode refuses to go on when
            // none are found.
            packages = OTAUFileManager.getPackagesForFirmware(firmware);
            if (packages != null) {
                view.showMessageLog("firmware checksum: "+ OTAUECOParser.checksumForPackages(packages));
            }
            // A battery-powered device that is not in DFU status has to be woken first, so control
            // goes to the view instead of to configureOTAMode.
            if (isBatteryPowered() && !isOnDFUStatus()) {

                view.wakeUpForStart();
            } else {

                // configutate the OTA mode
                configureOTAMode();
            }
        } else {

            view.waitingForMesh();
        }
    }

    /**
     * Clears both flags and all counters for a fresh write pass, then sends the first package. The
     * device is marked SMC_DFU and saved.
     */
    public void startToWriteFirmware() {

        view.showMessageLog("startToWriteFirmware");
        isRetryingUpgrade = false;
        isRebooting = false;
        packagesIterator = packages.iterator();
        sentChunks = 0;
        currentRetries = 0;
        flushRetries = 0;
        sentPackages = 0;
        moveToNextPackage();
        getHardwareDescriptor().setMeshStatus(MeshStatus.SMC_DFU);
        saveStatusChange();
    }

    private void startUpgrade(){

        AviOnLogger.i(TAG, "startUpgrade");
        writeCommand(OTACommand.UPGRADE_MODE);
    }

    /**
     * Marks the app as being in OTA mode and pauses the BLE service. The receiver registered here
     * turns the next connection-state broadcast other than CONNECTED into connectToTarget.
     */
    private void step2(){

        AviOnLogger.i(TAG, "step2");
        view.step2();
        currentStep = 2;
        app.setInOTAUMode(true);

        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(app, mConnectionStateChangedReceived);
        getBLEService().pause();
    }

    private void step3() {

        currentStep = 3;
        view.step3();
    }

    /**
     * Marks the device AVAILABLE again. If the mesh is down, restartMesh brings it back and the
     * receiver then calls disableOtaService.
     */
    public void step4() {

        view.showMessageLog("step 4");
        currentStep = 4;
        view.step4();

        getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);
        saveStatusChange();
        if (! getBLEService().isMeshActive()) {

            view.showMessageLog("mesh not active -> restarting it");
            restartMesh();
        } else {

            view.showMessageLog("mesh is active -> disable ota service now");
            disableOtaService();
        }
    }

    private void writeRetriesCompleted() {

        AviOnLogger.e(TAG, "Write data failed, reached max number of retries");
        processFailWithError();
    }

    /**
     * Runs 400 ms after PROCESS_COMPLETED is acked. It sets isRebooting so that COMMAND_INFO may
     * time out up to MAX_REBOOT_RETRIES times while the device restarts, and the app-mode reply in
     * step 3 then leads to step 4.
     */
    @Background(delay = 400)
    protected void checkFinalReboot() {

        view.showMessageLog("checkFinalReboot");
        isRebooting = true;
        requestInfo();
    }

    /**
     * Called for each FLASH_DATA ack. It advances the chunk index and sends FLUSH once the package
     * has no chunk at the new index.
     */
    private void sendNextMessage() {

        sentChunks++;
        if (currentPackage.hasIndex(sentChunks)) {

            writeMessage(currentPackage.getChunk(sentChunks));
        } else { // all chunks of the package sent, send command FLUSH.

            commitPackage();
        }
    }

    /**
     * When the last package has been flushed, the iterator is empty and PROCESS_COMPLETED follows.
     * Queued startWriteData tasks are cancelled so they cannot run with the new package.
     */
    private void moveToNextPackage() {

        AviOnLogger.i(TAG, "moveToNextPackage");
        if (packagesIterator.hasNext()) {

            currentPackage = packagesIterator.next();
            sentPackages++;
            updateProgress();
            BackgroundExecutor.cancelAll("startWriteData", true);

            startWriteData();
        } else {

            endUpgrade();
        }
    }

    private void retryPackage() {

        AviOnLogger.i(TAG, "retryPackage");
        startWriteData();
    }

    private boolean shouldRetry(int retries) {

        return retries < MAX_RETRIES;
    }

    /**
     * Must pick the same counter as incrementCommandFails. Counters compare against 3 and the
     * reboot counter against 20.
     */
    private boolean shouldRetryCommand() {

        view.showMessageLog("shouldRetryCommand");
        if (OTACommand.FLUSH.equals(lastSentCommand)) {
            view.showMessageLog("flushRetries: " + flushRetries);
            return shouldRetry(flushRetries);
        } else if (OTACommand.COMMAND_INFO.equals(lastSentCommand) && isRebooting) {
            view.showMessageLog("isRebooting, rebootRetries: " + rebootRetries);
            return shouldRetryReboot();
        } else if (OTACommand.UPGRADE_MODE.equals(lastSentCommand) && isRetryingUpgrade){
            view.showMessageLog("retry upgrade rebootRetries: " + rebootRetries);
            return shouldRetryReboot();
        } else {
            view.showMessageLog("currentRetries: " + currentRetries);
            return shouldRetry(currentRetries);
        }
    }

    private boolean shouldRetryReboot() {

        return rebootRetries < MAX_REBOOT_RETRIES;
    }

    private void startCommandTimeout(){

        // Only one command timeout is pending at a time: each new command replaces the previous
        // one.
        cancelCommandTimeout();

        mHandler = new Handler(Looper.getMainLooper());

        commandTimeout = () ->  {

            // The runnable first counts the silence as a failure and then retries it like a failed
            // ack.
            int fails = incrementCommandFails();
            AviOnLogger.e(TAG, "Command " + lastSentCommand + " timeout " + fails +" times");
            view.showMessageLog("Command " + lastSentCommand + " timeout " + fails +" times");
            if (shouldRetryCommand()) {

                // Retry the failed command again
                failMessage(lastSentCommand);
            } else if (OTACommand.COMMAND_INFO.equals(lastSentCommand) && !isRebooting){
                // When COMMAND_INFO goes unanswered three times outside the reboot check, the
                // counters are cleared and UPGRADE_MODE is sent anyway.
                resetRetries();
                startUpgrade();
            } else if (flushRetries == 0 && OTACommand.PROCESS_COMPLETED.equals(lastSentCommand)) {

                // Treat the unanswered completion as a success
                successMessage(OTACommand.PROCESS_COMPLETED, null);
            } else if (OTACommand.FLASH_DATA.equals(lastSentCommand)) {
                AviOnLogger.e(TAG, "CANCELLED BY TIMEOUT FLASH_DATA");
                writeRetriesCompleted();
            } else {

                // All retries failed.
                commandRetriesCompleted();
            }

        };

        mHandler.postDelayed(commandTimeout, COMMAND_TIMEOUT);
    }

    private void startMeshConnectionTimeout(){

        view.showMessageLog("startMeshConnectionTimeout: "+MESH_CONNECTION_TIMEOUT);
        meshConnectionHandlerTimeout.postDelayed(meshConnectionRunnableTimeout,MESH_CONNECTION_TIMEOUT);
    }

    /**
     * Runs 100 ms later under the id that moveToNextPackage cancels. It enters step 3 on the first
     * package. The frame is {3, 3} followed by the address in big-endian order. For example,
     * 0x00012000 is sent as {03 03 00 01 20 00}.
     */
    @Background(delay = 100, id = "startWriteData")
    protected void startWriteData(){

        if (currentStep != 3) {

            step3();
        }

        OTACommand command = OTACommand.FLASH_DATA;

        lastSentCommand = command;
        long address = currentPackage.getInitialMemoryAddress();
        AviOnLogger.i(TAG, "Sending command " + command +" address "+ address  );

        byte firstByte = (byte) ((address >> 24) & 0xFF); // first byte
        byte secondByte = (byte) ((address >> 16) & 0xFF); // Second byte
        byte thirdByte = (byte) ((address >> 8) & 0xFF); // Third byte
        byte fourthByte = (byte) ((address) & 0xFF); // Fourth byte

        byte[] data = {(byte) command.ordinal(),
                (byte) command.ordinal(),
                firstByte,
                secondByte,
                thirdByte,
                fourthByte,
        };
        view.showMessageLog("Sending FLASH: " + DataUtils.bytesToHex(new byte[]{firstByte,secondByte,thirdByte,fourthByte}));

        commandCharacteristic.setValue(data);

        // This write starts no timeout, and the chunk write that follows arms one. A local write
        // failure is counted and retried through a new scheduled call.
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic) ) {

            AviOnLogger.e(TAG, "Failed to write "+ command);

            incrementCommandFails();
            if (shouldRetryCommand()) {

                startWriteData();
            } else {

                failMessage(command);
            }
        } else {

            startWriteMessage();
        }
    }

    /**
     * Runs 500 ms after the address frame and always restarts at chunk 0 of the current package.
     */
    @Background(delay = 500)
    protected void startWriteMessage(){

        sentChunks = 0;
        writeMessage(currentPackage.getChunk(0));
    }

    /**
     * Sends a 2-byte frame of the command code twice, for example {01 01} for COMMAND_INFO.
     * lastSentCommand is set even when the method returns early, and in that case no timeout is
     * armed.
     */
    @Background(delay = 100)
    protected void writeCommand(OTACommand command){

        AviOnLogger.i(TAG, "Sending Command " + command);
        lastSentCommand = command;
        if (mBluetoothAdapter != null && bluetoothGatt != null) {
            if (otaService == null) {
                AviOnLogger.w(TAG, "Custom BLE Service not found");
                return;
            }
            if (commandCharacteristic == null) {
                AviOnLogger.w(TAG, "Custom BLE characteristic not found");
                return;
            }
            startCommandTimeout();
            byte[] data = {(byte) command.ordinal(),(byte) command.ordinal()};
            commandCharacteristic.setValue(data);
            if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {

                AviOnLogger.e(TAG, "Failed to write command characteristic " + command);
            }
        } else {

            AviOnLogger.w(TAG, "BluetoothAdapter not initialized");
        }
    }

    @Background(delay = 100)
    protected void writeMessage(byte[] data){

        view.showMessageLog("writeMessage " + DataUtils.bytesToHex(data));
        // Each chunk gets its own timeout, and the FLASH_DATA ack cancels it in checkData.
        startCommandTimeout();
        dataCharacteristic.setValue(data);

        if (! bluetoothGatt.writeCharacteristic(dataCharacteristic)) {

            AviOnLogger.e(TAG, "Failed to write data characteristic failed");
        }
    }

    private void successMessage(OTACommand message, byte [] data) {

        if (data != null) {
            view.showMessageLog("successMessage: " + message.name() + " value: " + DataUtils.bytesToHex(data));
        } else {
            view.showMessageLog("successMessage: " + message.name() + " value: null");
        }
        // Counters are reset before the dispatch, so the next command starts with a fresh retry
        // budget.
        resetRetries();
        switch (message) {
            case COMMAND_INFO:

                if (lastSentCommand.equals(OTACommand.COMMAND_INFO)) {
                    processInfo(data);
                }
                break;
            case UPGRADE_MODE:
                // A boot-mode COMMAND_INFO reply also arrives here through processInfo, which is
                // why COMMAND_INFO is accepted as the command that was sent.
                if (OTACommand.COMMAND_INFO.equals(lastSentCommand) || OTACommand.UPGRADE_MODE.equals(lastSentCommand)) {
                    startToWriteFirmware();
                }
                break;
            case FLASH_DATA:
                sendNextMessage();
                break;
            case FLUSH:
                moveToNextPackage();
                break;
            case PROCESS_COMPLETED:
                view.showMessageLog("PROCESS_COMPLETED");
                checkFinalReboot();
                break;
            default:
                AviOnLogger.e(TAG, "response unknown command " + message);
                break;
        }
    }

    private void updateCompleted() {

        view.showMessageLog("step 5: just finish");
        // Step 5 is outside every step switch, so later timeouts and fail paths report nothing.
        currentStep = 5;
        markAsResolvedOtaNotification();
        view.stepFinished();
    }

    private void updateProgress() {

        if (packages.size() > 0) {
            // sentPackages is counted before this call. For example, the first of 4 packages shows
            // 25, and 12 of 12 shows 100.
            int porcentage = (sentPackages * 100) / packages.size();
            view.onOtaProgressUpdate(Math.min(porcentage, 100));
        }
    }

}
