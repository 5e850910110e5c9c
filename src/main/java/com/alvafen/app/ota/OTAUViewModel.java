/*
 * Runs the over-the-air firmware update of one mesh item as a view model that moves through
 * numbered steps kept in currentStep. Step 1 pings the item and sends it an OTA message. Step 2
 * finds its Bluetooth device and connects over GATT with a retrying timeout. Step 3 hands the
 * firmware image, merged with the key values read from the chip, to the view. Step 4 waits for the
 * item to rejoin the mesh, then migrates schedules and scenes if needed. OtaUpdateManager
 * callbacks arrive through IOtaMessageListener, mesh connection changes through EventManager, and
 * most transitions run later on the UI thread through delayed @UiThread methods.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.LogType;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.MeshStatus;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.util.analytics.AvionEventStatus;
import com.alvafen.util.analytics.OTAEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.BackgroundExecutor;

/**
 * currentStep runs 0 (idle), 1 (entering DFU), 2 (GATT connect and key read), 3 (image transfer),
 * 4 (waiting for the mesh) and 5 (done). Several callbacks test this value, so each step method
 * must set it before it starts its work.
 */
@EBean
public class OTAUViewModel extends OTAUBaseViewModel implements IOtaMessageListener, Subscriber {

    /**
     * wrongBootloader compares the parsed bootloaderVersionHex against this number. For example,
     * "4A" parses to 74 and passes, while "49" parses to 73 and fails for firmware that
     * needsNewBootloader accepts.
     */
    public static final int MIN_BOOTLOADER_VERSION_REQUIRED_FOR_113_114 = 74;
    /**
     * step2 resets the attempt count to 0, and each connectTimeout adds one. Timeouts 1 and 2
     * retry because 1 < 3 and 2 < 3, but the third gives 3, which fails the step, so there are
     * three connection attempts in all.
     */
    public static final int RETRY_CONNECT_OTA = 3;

    /**
     * The seconds value is derived from the milliseconds value, so 30 * 1000 / 1000 gives 30, and
     * the two cannot drift apart.
     */
    public static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000,
                            CONNECT_TIMEOUT_SECONDS = CONNECT_TIMEOUT_MILLIS/1000;
    /**
     * This is the fallback wait in step 4 before checkForConnection runs without a mesh
     * ConnectionEvent: 60 * 1000 / 1000 gives 60 seconds.
     */
    public static final int REBOOT_TIMEOUT_MILLIS = 60 * 1000,
                            REBOOT_TIMEOUT_SECONDS = REBOOT_TIMEOUT_MILLIS/1000;
    /**
     * This id links checkForConnectionDelayed to BackgroundExecutor.cancelAll in onEvent, so an
     * early mesh connection cancels the 60-second fallback.
     */
    public static final String REBOOT_TIMEOUT_ID = "checkForConnection";
    /**
     * dfuModeDelayed waits this long for an item already in DFU status before it sends the OTA
     * message.
     */
    private static final int RESTART_DEVICE_DELAY = 10*1000; // ms
    private static final String TAG = "OTAUViewModel";
    /**
     * onConnectionStateUpdate compares against this value, and the log there treats it as "OTA not
     * supported".
     */
    private static final int MESSAGE_UNKNOWN = -1;
    /**
     * Zero means no build id has been read on this connection. onCsBlockData accepts any build id
     * while mCSVersion is zero, and every connection state change resets it.
     */
    private static final int DEFAULT_CS_VERSION = 0;
    /**
     * This handler is static, so every instance shares it, and it runs the connect and restart
     * timeouts. Callbacks must be removed from the same Handler instance they were posted on,
     * which is why waitAndConnectOTA removes connectTimeout before it replaces the handler.
     */
    private static Handler mHandler = new Handler();

    @Bean
    protected BLEIssuesSolver bleIssuesSolver;

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;

    @RootContext
    protected Context context;

    /**
     * connectTimeout sets this flag. While it is true, startDownloading cancels the timeout but
     * does not start step 3. step2 clears it, and so does a retry.
     */
    private boolean step2Timeout = false;
    private BluetoothDevice mBleDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    private String mBtAddress;
    private String mIdentityRoot;
    private String mEncryptionRoot;
    private String mFilePath = null;
    /**
     * -1 means the crystal trim has not been read yet. startDownloading will not continue until
     * onCrystalTrimUpdate or a CS block supplies a value.
     */
    private int mCrystalTrim = -1;
    private UserKeyConfiguration mUserConfig;
    /**
     * This field holds hex digits, not decimal. The default "0" parses to 0, and a value that is
     * not hex makes Integer.parseInt throw in getBootloaderVersion and startDownloading.
     */
    public String bootloaderVersionHex = "0";
    /**
     * This flag becomes false only when startDownloading finds the bootloader too old, so
     * isBootloaderOK lets the view tell that failure apart from other step 2 failures.
     */
    private boolean bootloaderOK = true;
    private String firmwareFilepath = "";
    /**
     * The default is true. initialConfiguration replaces it with the product's setting only for
     * items that carry a hardware descriptor.
     */
    private boolean needOTAPowerCycle = true;
    /**
     * This is set only when the item is a Device. It stays null otherwise, and
     * needScheduleMigration then returns false.
     */
    private Device deviceToMigrate;
    /**
     * This value is captured before the update and records whether the device already had scenes
     * firmware. needScheduleMigration uses it after the update to decide whether migration is
     * needed.
     */
    private boolean deviceSupportedV2Schedules = true;
    /**
     * onBondStateUpdate and a connected GATT state set this flag. Once it is true, connectTimeout
     * acts only while currentStep is still 2.
     */
    private boolean deviceBonded = false;
    /**
     * When set by doIt for battery items, fetchToTarget skips failStep1 if the device address
     * cannot be resolved. The flag is cleared after every fetch.
     */
    protected boolean dfuCheck = false;
    /**
     * This manager delivers ConnectionEvent to onEvent. initialConfiguration registers it, and
     * both OTACompleted and leaveOTA unregister it.
     */
    private EventManager eventManager = new EventManager();

    /**
     * This is the single success exit, used by checkForConnection, finishOTAProcess and
     * insertItemInScenes. It marks the mesh status available, clears the mandatory-OTA flag, saves
     * the session, notifies listeners and the changes service, and moves to step 5.
     */
    private void OTACompleted(){
        getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);
        getHardwareDescriptor().setMandatoryOta(null);
        getSession().save();
        ChangesListener.getInstance().notifyChanges(getItem());
        application.getChangesService().itemUpdated(getItem());
        // Step 5 makes checkForConnection return at once, and onEvent has no case for it, so later
        // mesh events cannot finish the update a second time.
        currentStep = 5;
        markAsResolvedOtaNotification();
        view.stepFinished();

        AviOnApplication.logEvent(new OTAEvent(AvionEventStatus.OK, getRetryOTAAttempt(), null), context);
        // Unregistering here stops ConnectionEvent delivery once the update is done, while
        // leaveOTA covers the exit paths that do not succeed.
        eventManager.unregister(this);
    }

    /**
     * This runs CONNECT_TIMEOUT_MILLIS after waitAndConnectOTA unless startDownloading or another
     * waitAndConnectOTA removes it first. It always marks the timeout and counts the attempt, then
     * retries or fails the step.
     */
    private Runnable connectTimeout = () -> {
        step2Timeout = true;
        setRetryOTAAttempt(getRetryOTAAttempt() + 1);
        AviOnLogger.i(TAG, "connect timeout: " + getRetryOTAAttempt());

        // After bonding has been seen, a timeout reaching step 3 or 4 is ignored apart from the
        // flag and the counter. The transfer and the reboot have their own failure paths.
        if(!deviceBonded || currentStep == 2) {

            // Worked trace: with attempt 1 or 2 it disconnects and calls startOta again. With
            // attempt 3 it fails step 3 if currentStep is 3, and step 2 otherwise.
            if(getRetryOTAAttempt() < RETRY_CONNECT_OTA) {
                AviOnLogger.e(TAG, "retry: " + getRetryOTAAttempt());
                OtaUpdateManager.getInstance().disconnect();
                startOta();
                // startOta only schedules waitAndConnectOTA with a delay, so clearing the flag
                // here happens before the new connection can reach startDownloading.
                step2Timeout = false; // set to allow the next step 2 download data
            }else if(currentStep == 3) {
                FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step3: connect timeout after fail and return to screen"));
                view.failStep3();
            }else {
                FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step2: Reached max number of connection retries"));
                view.failStep2();
            }

        }
    };

    public static final String ENCRYPTION_ROOT = "mEncryptionRoot";
    public static final String IDENTITY_ROOT = "mIdentityRoot";
    public static final String CRYSTAL_TRIM = "mCrystalTrim";
    public static final String BOOTLOADER_VERSION_HEX = "bootloaderVersionHex";
    public static final String BT_ADDRESS = "mBtAddress";
    public static final String CSKEYIMAGEWORKER_ERROR = "CSKEYIMAGEWORKER_ERROR";
    public static final String MERGECSKEYERROR = "MERGECSKEYERROR";
    public static final String OTA_IMAGE_PATH = "OTA_IMG_PATH";
    public static final String BUILD_ID = "buildID";
    /**
     * This holds the build id decoded from the last READ_CS_BLOCK_BUILD_ID block. A later build id
     * block that is higher than this non-zero value is dropped.
     */
    private int mCSVersion = DEFAULT_CS_VERSION;

    private static final int MAX_CS_KEY_NUMBER = 100;

    /**
     * The value parses as base 16, so "4A" returns 74 and "004A" also returns 74. An empty or
     * non-hex string throws NumberFormatException.
     */
    public int getBootloaderVersion(){
        return Integer.parseInt(bootloaderVersionHex, 16);
    }

    @Override
    public void initialConfiguration( Firmware firmware ) {

        eventManager.register(this);

        super.initialConfiguration( firmware );

        // Only hardware-describable items get a firmware path and a product power-cycle setting.
        // For other items, firmwareFilepath keeps its default.
        if(isHardwareDescriptorable()){       
            firmwareFilepath = FirmwareManager.getFirmwarePath(firmware);
            needOTAPowerCycle = hardwareDescriptorUtils.getProduct().needOtaPowerCycle();
        }

        AviOnLogger.i(TAG, "MAC address: "+getMacAddress());

        OtaUpdateManager.initialize(app);

        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        // When the file is missing, the view is asked to finish, but this method still runs to the
        // end. mFilePath stays null, so startDownloading later returns early.
        try {
            AviOnLogger.i(TAG, "get firmware from: "+firmwareFilepath, LogType.LOCAL);
            File fileFirmware = new File(firmwareFilepath);
            if(!fileFirmware.exists()){
                throw new Exception("firmware not found");
            }
            mFilePath = fileFirmware.getPath();
        } catch (Exception e) {
            AviOnLogger.i("OTA", "File not found");
            view.finish();
        }

        // The key configuration comes from the file at USER_KEYS_CONFIGURATION if that file
        // exists, and from the bundled raw resource otherwise. It has to be loaded before
        // loadUserKeyConfiguration and setApplicaitonId read it.
        mUserConfig = new UserKeyConfiguration();
        String userKeyConfiguration = OtaUpdateManager.USER_KEYS_CONFIGURATION;

        File userCfg = new File(userKeyConfiguration);
        if(userCfg.exists()){
            mUserConfig.load(userKeyConfiguration);
        } else {
            mUserConfig.load(app.getResources().openRawResource(R.raw.userkey));
        }
        loadUserKeyConfiguration();

        // The receiver listens on the application context for Bluetooth pairing requests, so it
        // can confirm pairing with the OTA target without user input.
        IntentFilter intentFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
        app.registerReceiver(mPairingRequestReceiver, intentFilter);

        // The device and its scenes-firmware flag are captured before the update, so the migration
        // check after the update sees the old capability, not the new one.
        if (isDevice()) {
            deviceToMigrate = getDeviceItem();
            deviceSupportedV2Schedules = deviceToMigrate.hasScenesFirmware();
        }
    }

    /**
     * Host validation is turned on when the configured confirmation method is 2 or 4, and off for
     * any other value. Each call sets the flag explicitly, so an earlier session's setting is
     * overwritten.
     */
    private void loadUserKeyConfiguration() {
        int method = mUserConfig.getConfirmationMethod();

        if(method == 2 || method == 4){
            OtaUpdateManager.getInstance().setHostValidation(true);
        }
        else{
            OtaUpdateManager.getInstance().setHostValidation(false);
        }
    }

    /**
     * This returns the flow to step 1. It leaves OTAU mode and restarts the mesh service, then
     * arms a 60-second failStep1. doIt cancels that timer once the mesh is active or the item is
     * in DFU.
     */
    public void restartProcess(){
        resetCurrentStep();
        app.setInOTAUMode(false);
        app.getBLEService().pauseAndResume();
        view.step1();
        retryConnectionTimeout = () -> {
            view.failStep1();
        };
        mHandler.postDelayed( retryConnectionTimeout, 60 * 1000);
    }

    /**
     * This runs 3 seconds after being called and does something only in step 4. Battery items are
     * not pinged: their new firmware version is forced into the session and the update completes.
     * Other items must answer a ping before finishOTAProcess runs, and a failed ping fails step 4.
     */
    @UiThread(delay = 3000)
    protected void checkForConnection() {

        AviOnLogger.i(TAG, "checkForConnection");

        // Both onEvent and checkForConnectionDelayed can call this method. The step check means
        // that a call arriving after OTACompleted has set step 5 does nothing.
        if (currentStep != 4) {
            return;
        }

        if (app.getBLEService().isMeshActive()) {

            if(isBatteryPowered()){
                forceUpdateVersion();
                OTACompleted();
            } else {
                AviOnLogger.i(TAG, "ping "+getAviId());
                app.getBLEService().ping(getAviId(), (response, code) -> {
                    if(code.isSuccess()){
                        finishOTAProcess();
                    }else{
                        FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step4: Ping fails"));
                        view.failStep4();
                    }
                });
            }
        } else {
            // If the mesh is still inactive when this check runs, step 4 fails at once. No ping is
            // attempted.
            FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step4: Mesh is not available"));
            view.failStep4();
        }
    }

    /**
     * This records the target firmware on the item in the session without any version report from
     * the device. It is used only for battery items, which are not pinged.
     */
    private void forceUpdateVersion(){
        getSession().forceUpdateToFirmware(getItem(), getFirmware());
    }

    /**
     * This sends the current date to the item first, then either completes at once or migrates
     * schedules and scenes before completing.
     */
    @UiThread
    protected void finishOTAProcess() {
        app.getBLEService().setCurrentDateToDevice(getAviId());

        if (needScheduleMigration()) {
            // The callback ignores its result code, so scene insertion, and then completion,
            // follow even when the schedule migration reports failure.
            scheduleAndScenesHelper.migrateDeviceSchedules(itemLocator, (response, code) -> migrateGroupsInScenes());
        } else {
            OTACompleted();
        }
    }

    /**
     * Migration is needed only for a Device that lacked scenes firmware before the update, can be
     * scheduled, and uses V2 schedules. All four conditions must hold.
     */
    private boolean needScheduleMigration() {
        return deviceToMigrate != null
                && !deviceSupportedV2Schedules
                && deviceToMigrate.isScheduleable()
                && deviceToMigrate.usesSchedulesV2();
    }

    /**
     * Scenes are gathered from every group of the device into a HashSet. A scene reached through
     * two groups is therefore counted once, as far as Scene equality allows, before the item is
     * added to each scene.
     */
    private void migrateGroupsInScenes() {
        List<Group> groups = deviceToMigrate.getGroups();
        Set<Scene> scenes = new HashSet<>();

        for (Group g : groups) {
            scenes.addAll(g.getScenes());
        }

        // The current item is cast to OperableItem, so an item of any other type throws
        // ClassCastException here.
        SceneMember sceneMember = new SceneMember((OperableItem) item);

        insertItemInScenes(scenes.iterator(), sceneMember);
    }

    /**
     * This walks the iterator one scene at a time. Each async addSceneMember callback calls this
     * method again for the next scene, so requests never overlap. An empty iterator completes the
     * update at once, and a failed add still moves on because the code is not checked.
     */
    private void insertItemInScenes(Iterator<Scene> scenesIterator, SceneMember sceneMember) {
        if (scenesIterator.hasNext()) {
            Scene scene = scenesIterator.next();

            scheduleAndScenesHelper.addSceneMember(scene, sceneMember, (response, code) -> insertItemInScenes(scenesIterator, sceneMember));
        } else {
            OTACompleted();
        }
    }

    /**
     * This is the step 4 fallback. If no connected ConnectionEvent arrives within 60 seconds, the
     * connection is checked anyway, and onEvent cancels this by REBOOT_TIMEOUT_ID when one does
     * arrive.
     */
    @UiThread(delay = REBOOT_TIMEOUT_MILLIS, id = REBOOT_TIMEOUT_ID)
    protected void checkForConnectionDelayed() {
        checkForConnection();
    }

    /**
     * An item reported in DFU status gets RESTART_DEVICE_DELAY, 10 seconds, before the OTA message
     * is sent again.
     */
    @UiThread(delay = RESTART_DEVICE_DELAY)
    protected void dfuModeDelayed(){
        AviOnLogger.i(TAG, "dfuModeDelayed");
        startDFUMode();
    }

    /**
     * Runs one second after the call. The pending connect timeout is removed first, so only one
     * timeout is ever armed; then a fresh 30-second one is posted before the GATT connect starts,
     * with this object as the message listener.
     */
    @UiThread(delay = 1000)
    protected void waitAndConnectOTA() {
        AviOnLogger.i(TAG, "waitAndConnectOTA 1 seg");
        mHandler.removeCallbacks(connectTimeout);
        mHandler = new Handler();
        mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MILLIS);
        OtaUpdateManager.getInstance().connect(mBleDevice, this);
    }

    /**
     * This runs 500 ms after the call. The MAC address is converted to the form BluetoothAdapter
     * expects, which checkBluetoothAddress requires to be upper-case and colon separated. A valid
     * address is resolved, any old bond is removed, and step 2 starts.
     */
    @UiThread(delay = 500)
    protected void fetchToTarget() {
        AviOnLogger.i(TAG, "fetchToTarget "+getAviId());
        String macAddress = MACAddressSanitizer.changeOriginalFormat(getMacAddress());
        BluetoothDevice bluetoothDevice = null;
        if (mBtAdapter != null && BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            AviOnLogger.i(TAG, "Fetch Device "+macAddress);
            bluetoothDevice = mBtAdapter.getRemoteDevice(macAddress);
            mBleDevice = bluetoothDevice;
            unpairDevice(bluetoothDevice);
            step2();
        }
        // This is reached with a null device when the adapter is missing or the address is
        // invalid. Step 1 fails then, unless dfuCheck marks a battery item that is still waking
        // up.
        if (bluetoothDevice == null) {
            AviOnLogger.i(TAG, "device not found "+getAviId());
            if(!dfuCheck) {
                view.failStep1();
            }
        }
        // dfuCheck excuses only one fetch, so it is cleared whichever branch ran.
        dfuCheck = false;
    }

    @UiThread
    protected void refreshCacheAfterOTA() {
        bleIssuesSolver.refreshBLEDeviceCache(mBleDevice);
    }

    /**
     * This sends the OTA message through the mesh service, marks the app as in OTAU mode, and
     * then, 2.5 seconds later, checks whether the item has left the mesh.
     */
    private void startDFUMode() {
        AviOnLogger.i(TAG, "Send OTA msg");
        app.getBLEService().ota(getAviId());
        app.setInOTAUMode(true);
        pauseBLEServiceOnBackground();
    }

    /**
     * A failed ping is the expected result here: the item has stopped answering on the mesh after
     * the OTA message. So failure pauses the mesh service and moves on, while a successful ping
     * means the item ignored the message, and step 1 fails.
     */
    @UiThread(delay = 2500)
    protected void pauseBLEServiceOnBackground() {
        AviOnLogger.i(TAG, "Pause BLE service");
        app.getBLEService().ping(getAviId(), (response, code) -> {
                    if(!code.isSuccess()) {
                        app.getBLEService().pause();
                        checkNeedForPowerCycle();
                    } else {
                        view.failStep1();
                    }
                });
    }

    /**
     * For products that need a power cycle, this disables the Bluetooth adapter as part of
     * checkNeedForPowerCycle.
     */
    @UiThread
    protected void turnOffBLE() {
        AviOnLogger.i(TAG, "turnOffBLE");
        mBtAdapter.disable();
    }

    /**
     * Three seconds after the call, the OTA GATT link is dropped and the same power-cycle choice
     * is applied as after entering DFU mode.
     */
    @UiThread(delay = 3000)
    protected void disconnectGatAndTurnOffBle(){
        AviOnLogger.i(TAG, "disconnectGatAndTurnOffBle");
        OtaUpdateManager.getInstance().disconnect();
        checkNeedForPowerCycle();
    }

    /**
     * Products that need a power cycle get the adapter turned off. Otherwise unpairAndExecute
     * continues directly with the current step.
     */
    protected void checkNeedForPowerCycle(){
        AviOnLogger.i(TAG, "checkNeedForPowerCycle");
        if(needOTAPowerCycle){
            AviOnLogger.i(TAG, "OTA PowerCycle needed");
            turnOffBLE();
        }else{
            AviOnLogger.i(TAG, "dont need OTA PowerCycle");
            unpairAndExecute();
        }
    }

    @UiThread(delay = 3000)
    protected void unpairAndReconnect() {
        AviOnLogger.i(TAG, "unpairAndReconnect");
        unpairDevice(mBleDevice);
        refreshCacheAfterOTA();
        app.setInOTAUMode(false);
        app.getBLEService().pauseAndResume();

        checkForConnectionDelayed();
    }

    @UiThread
    protected void unpairAndFetch() {
        AviOnLogger.i(TAG, "unpairAndFetch");
        fetchToTarget();
    }

    /**
     * This dispatches on the current step: step 1 goes on to fetch the target device, and step 4
     * goes on to reconnect to the mesh. Any other step does nothing.
     */
    public void unpairAndExecute() {
        AviOnLogger.i(TAG, "unpairAndExecute");

        if (currentStep == 1) {
            AviOnLogger.i(TAG, "onBLEActivated currentStep 1");
            unpairAndFetch();
        }

        if (currentStep == 4) {
            unpairAndReconnect();
        }
    }

    /**
     * removeBond is not part of the public BluetoothDevice API, so it is reached through
     * reflection. Any failure, including the NullPointerException from a null device, is only
     * logged, and the flow continues.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            AviOnLogger.i(TAG, "unpairDevice: " + device.getAddress());
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            view.showMessageLog("BOND removed!");
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Unpair error: " + e.toString(), LogType.LOCAL);
        }
    }

    /**
     * This tears down the session: it destroys the OTA manager, leaves OTAU mode, resumes the mesh
     * service if it is not active, and drops the bond. It must follow initialConfiguration,
     * because unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    public void leaveOTA(){
        OtaUpdateManager.getInstance().destroy(app);
        app.setInOTAUMode(false);
        if(!app.getBLEService().isMeshActive()){
            app.getBLEService().pauseAndResume();
        }

        unpairDevice(mBleDevice);
        app.unregisterReceiver(mPairingRequestReceiver);
        eventManager.unregister(this);
    }

    /**
     * Pairing variant 3 is left to the system. For any other variant the request is taken only if
     * it is for the OTA target: the broadcast is aborted, which has effect only for ordered
     * broadcasts, and confirmation follows 500 ms later.
     */
    private final BroadcastReceiver mPairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                        BluetoothDevice.ERROR);
                AviOnLogger.w(TAG, "Pairing type: "+pairingVariant);

                switch (pairingVariant) {
                    case 3:
                        break;
                    default:
                        if (isOtaTarget(device)) {
                            abortBroadcast();
                            acceptPairRequest(device);
                        }
                        break;
                }
            }
        }
    };

    /**
     * The addresses are compared without regard to case. A null device, a null address, or no
     * target chosen yet gives false, so pairing requests that arrive before fetchToTarget sets
     * mBleDevice are ignored.
     */
    private boolean isOtaTarget(BluetoothDevice device) {
        BluetoothDevice target = mBleDevice;
        return device != null && target != null
                && device.getAddress() != null
                && device.getAddress().equalsIgnoreCase(target.getAddress());
    }

    /**
     * setPairingConfirmation needs a privileged permission on many phones. When a
     * SecurityException is thrown, it is only recorded, and pairing is left to the user.
     */
    @UiThread(delay = 500)
    protected void acceptPairRequest(BluetoothDevice device) {
        try {
            device.setPairingConfirmation(true);
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step2: SecurityException on setPairingConfirmation(), BLUETOOTH_PRIVILEGED not allowed on this phone"));
        }
    }

    public boolean isOnDFUStatus(){
        return getHardwareDescriptor().isOnDFUStatus();
    }

    public void startStep1DFU(){
        step1();
    }

    /**
     * This runs 500 ms after the call. It waits for the mesh unless the item is already in DFU,
     * then cancels the restart timer. Battery items set dfuCheck and ask the user to wake the
     * item; other items go to step1dfu if in DFU status, and to step1 otherwise.
     */
    @UiThread(delay = 500)
    public void doIt() {
        if(!getBLEService().isMeshActive() && !isOnDFUStatus()){
            view.waitingForMesh();
            return;
        }

        mHandler.removeCallbacks(retryConnectionTimeout);
        retryConnectionTimeout = null;

        if(isBatteryPowered()){
            AviOnLogger.i(TAG, "DFU check");
            dfuCheck = true;
            view.wakeUpForStart();
        } else {
            if(((HardwareDescriptorable)getItem()).getHardwareDescriptor().isOnDFUStatus()){
                AviOnLogger.i(TAG, "step1dfu()");
                step1dfu();
            } else {
                step1();
            }
        }
    }

    /**
     * Only connected events are handled, and only while the process has not failed. Step 0 starts
     * the update. Step 4 cancels the 60-second fallback and checks the connection at once; other
     * steps ignore the event.
     */
    public void onEvent(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected() + " - step: " + currentStep);

        if (event.isConnected() && !isProcessFail()) {
            AviOnLogger.i(TAG, "ConnectionEvent isConnected && !isProcessFail");
            switch (currentStep) {
                case 0:
                    doIt();
                    break;
                case 4:
                    if (event.isConnected()) {
                        BackgroundExecutor.cancelAll(REBOOT_TIMEOUT_ID, false);
                        checkForConnection();
                    }
                    break;
            }
        }
    }

    /**
     * Clearing dfuCheck means that, for a battery item that has been found, a later address
     * failure in fetchToTarget reports failStep1 as usual.
     */
    public void batteryDeviceFound(){
        dfuCheck = false;
    }

    /**
     * This sets step 1 before acting. An item in DFU status goes straight to dfuModeDelayed.
     * Otherwise the ping response's version decides: firmware newer than the reported version
     * enters DFU mode, and anything else skips the transfer and goes straight to the finishing
     * path.
     */
    private void step1() {

        AviOnLogger.i(TAG, "step 1");

        currentStep = 1;
        view.step1();
        if(isOnDFUStatus()) { // if avion is in DFU wait some time for go out and procede
            dfuModeDelayed();
        } else { // if is not in DFU send message and wait for response
            app.getBLEService().ping( getAviId(), (response, code) -> {
                if (code.isSuccess()) {

                    PingMessageResponse pingMessageResponse = (PingMessageResponse) response;

                    if(firmware.isNewerThanVersion(pingMessageResponse.getVersion())) {
                        startDFUMode();
                    } else {
                        view.step4();
                        finishOTAProcess();
                    }

                }else{
                    view.failStep1();
                }
            } );
        }
    }

    private void step1dfu() {
        view.step1dfu();
    }

    /**
     * This resets the attempt counter, the timeout flag and the bootloader result, so a retried
     * step 2 starts clean before the first connect.
     */
    private void step2() {

        currentStep = 2;
        setRetryOTAAttempt(0);
        step2Timeout = false;
        bootloaderOK = true;
        view.step2();

        // Only synchronous exceptions from startOta are caught here. The connection itself starts
        // later in waitAndConnectOTA, and connectTimeout covers its failures.
        try {
            startOta();
        }catch (Exception e){
            e.printStackTrace();
            AviOnLogger.e(TAG, "Error starting OTA");
            FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step2: Unexpected error starting OTA process: "+e.getLocalizedMessage()));
            view.failStep2();
        }
    }


    /**
     * startDownloading enters this step once the keys are available and the bootloader is
     * acceptable.
     */
    private void step3() {
        currentStep = 3;
        view.step3();
    }

    /**
     * Step 4 is entered when the transfer completes. Setting currentStep to 4 is what lets onEvent
     * and checkForConnection act.
     */
    private void step4() {
        currentStep = 4;
        view.step4();
    }
    /////////////////////////////////////////////////////////////////////////
    //  Control callbacks
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onApplicationVersionUpdate(String ver) {
        view.showMessageLog(
                getString(R.string.ble_csr_ota_version_desc) +
                        getString(R.string.ble_ota_success));
    }

    /**
     * Bond state 17 marks the session as bonded, which narrows connectTimeout to step 2. State 16
     * and all other values only update the log.
     */
    @Override
    public void onBondStateUpdate(int bondState) {

        AviOnLogger.e(TAG, "onBondStateUpdate:" + bondState);
        try {
            if (bondState == 17) {
                view.showMessageLog(getString(R.string.ble_bonded_state_desc));
                deviceBonded = true;

            } else if (bondState == 16) {
                view.showMessageLog(getString(R.string.ble_bonding_desc));
            } else {
                view.showMessageLog(getString(R.string.ble_nobond_desc));
            }
        }catch (Exception e)
        {
            AviOnLogger.e(TAG, "onBondStateUpdate error");
            e.printStackTrace();
        }

    }

    /**
     * This stores the reported string as is, so it must be hex for the later base-16 parse. It
     * replaces any value decoded earlier from a CS block.
     */
    @Override
    public void onBootloaderVersionUpdate(String ver) {

        bootloaderVersionHex = ver;


        view.showMessageLog(
                getString(R.string.ble_read_boot_loader_version_desc)+
                        getString(R.string.ble_ota_success)+ ": "+ bootloaderVersionHex
                        );

    }

    @Override
    public void onBtAddressUpdate(String addr) {
        mBtAddress = addr;
        view.showMessageLog(
                getString(R.string.ble_read_btaddress) +
                        getString(R.string.ble_ota_success));
    }

    /**
     * State 2 is logged as connected and counts as bonded. Every branch that matches resets
     * mCSVersion, so the first build id block on a new connection is always accepted.
     */
    @Override
    public void onConnectionStateUpdate(int state) {
        AviOnLogger.i(TAG, "onConnectionStateUpdate: " + state);
        if(state == 2) {
            AviOnLogger.i(TAG, "onConnectionStateUpdate: MESSAGE_CONNECTED");
            view.showMessageLog(getString(R.string.gatt_connected_desc));
            mCSVersion = DEFAULT_CS_VERSION;
            deviceBonded = true;
        } else if(state == 3) {
            AviOnLogger.i(TAG, "onConnectionStateUpdate: MESSAGE_DISCONNECTED");
            view.showMessageLog(getString(R.string.menu_disconnect));
            mCSVersion = DEFAULT_CS_VERSION;
        }else if(state == MESSAGE_UNKNOWN ){
            AviOnLogger.e(TAG, "onConnectionStateUpdate: MESSAGE_UNKNOWN: OTA NOT SUPPORTED !");

            view.showMessageLog(getString(R.string.ble_not_support_ota_feature));
            mCSVersion = DEFAULT_CS_VERSION;
        }
    }

    @Override
    public void onCrystalTrimUpdate(int value) {
        mCrystalTrim = value;
        view.showMessageLog(
                getString(R.string.ble_read_xlst) +
                        getString(R.string.ble_ota_success));
    }

    @Override
    public void onEncryptionRootUpdate(String rootKey) {
        mEncryptionRoot = rootKey;
        view.showMessageLog(
                getString(R.string.ble_encryption_root_value) +
                        mEncryptionRoot);
    }

    @Override
    public void onIdentityRootUpdate(String rootKey) {
        mIdentityRoot = rootKey;
        view.showMessageLog(
                getString(R.string.ble_identity_root_value) +
                        mIdentityRoot);
    }

    /**
     * Versions above 4 start the chain of CS block reads: "5" starts reading, while "4" does not.
     * A non-numeric string is logged and ignored.
     */
    @Override
    public void onCsrOtaVersionUpdate(String version) {
        view.showMessageLog(
                getString(R.string.ble_csr_ota_version_desc) +
                        getString(R.string.ble_ota_success));

        try {
            int value = Integer.parseInt(version);
            if (value > 4) {
                //start to read cs block
                readNextCsBlock();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call decodes one block according to the OTA manager's current read state, stores the
     * decoded value, adds a merged key item, then advances the state and asks for the next block.
     * The chain stops on empty data, on a null state, on a dropped build id, or after the build id
     * block.
     */
    @Override
    public void onCsBlockData(byte[] blockData) {
        // At least two bytes are required, because the numeric cases read blockData[0] and
        // blockData[1].
        if (blockData == null || blockData.length == 0 || blockData.length == 1) {
            return;
        }

        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state == null) {
            return;
        }

        // The two bytes are little-endian, so {0x0A, 0x00} gives 10. If mCSVersion is 8 and this
        // is 10, the block is dropped and the chain does not advance. If mCSVersion is 0, or this
        // value is 8 or lower, the block is accepted.
        if (state == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
            int cskeyVersion = (blockData[1] & 0xFF) << 8 | (blockData[0] & 0xFF);
            if (mCSVersion < cskeyVersion && mCSVersion != DEFAULT_CS_VERSION) {
                return;
            }
        }

        String blockDataString = "";

        switch(state) {
            case READ_CS_BLOCK_BT_ADDRESS:
                // The address bytes are read in reverse, each followed by a colon, and the last
                // colon is then cut off. For example, {0x01, 0x02, 0x03} gives "03:02:01:" and
                // then "03:02:01".
                for (int i = blockData.length -1; i >=0 ; i--) {
                    String cb = String.format("%02X:", blockData[i]);
                    blockDataString = blockDataString + cb;
                }
                mBtAddress = blockDataString.substring(0, blockDataString.length() -1);
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), blockData);
                break;
            case READ_CS_BLOCK_XLST:
                // This value is little-endian, so {0x34, 0x12} gives 0x1234, which is 4660.
                mCrystalTrim = (blockData[1] & 0xFF) << 8 | (blockData[0] & 0xFF);
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), blockData);
                break;
            case READ_CS_BLOCK_IDENTITY_ROOT:
                // The identity root keeps byte order and uses lower-case hex without separators,
                // so {0xAB, 0x01} gives "ab01".
                for (byte cb : blockData) {
                    String id = String.format("%02x", cb);
                    blockDataString = blockDataString + id;
                }
                mIdentityRoot = blockDataString;
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), blockData);
                break;
            case READ_CS_BLOCK_ENCRYPTION_ROOT:
                for (byte cb : blockData) {
                    String id = String.format("%02x", cb);
                    blockDataString = blockDataString + id;
                }
                mEncryptionRoot = blockDataString;
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), blockData);
                break;
            // The build id goes to the view for key loading, and the method returns before
            // setNextReadCsBlockState, so the read chain does not advance here.
            case READ_CS_BLOCK_BUILD_ID:
                int cskeyVersion = (blockData[1] & 0xFF) << 8 | (blockData[0] & 0xFF);
                mCSVersion = cskeyVersion;
                view.loadCskeysFromXmlFileTask(cskeyVersion);
                return;
            case READ_CS_BLOCK_BOOTLOADER_VERSION:
                // The bootloader version bytes are read in reverse and written as upper-case hex,
                // so {0x4A, 0x00} gives "004A", which getBootloaderVersion parses as 74.
                for (int i = blockData.length -1; i >=0 ; i--) {
                    String cb = String.format("%02X", blockData[i]);
                    blockDataString = blockDataString + cb;
                }
                bootloaderVersionHex = blockDataString;
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BOOTLOADER_VERSION.valueOf(), blockData);
                break;
            default:
                view.showMessageLog(getString(R.string.invalid_csblock_id));
                break;
        }

        // The state advances before the next read, so the next block that arrives is decoded under
        // the new state, not the one just handled.
        OtaUpdateManager.getInstance().setNextReadCsBlockState();
        readNextCsBlock();
    }

    /**
     * This copies the raw block into a new item built from the first list entry with the same id,
     * and adds it to the merged list. Unknown ids add nothing. A null list is skipped, and any
     * exception, such as a block longer than the item's value array, finishes the view.
     */
    private void setMergedCskeyValue(int cskeyId, byte[] value) {
        try {
            List<CskeyItem> cskeyList = OtaUpdateManager.getInstance().getCskeyList();
            if (cskeyList == null) {
                return;
            }

            for(CskeyItem cskeyItem : cskeyList){
                if(cskeyItem.id == cskeyId){
                    CskeyItem mergedCskeyItem = new CskeyItem(cskeyItem.name, cskeyItem.id, cskeyItem.offset, cskeyItem.length );
                    System.arraycopy(value, 0, mergedCskeyItem.value, 0, value.length);
                    OtaUpdateManager.getInstance().addMergedCskeyItem(mergedCskeyItem);
                    return;
                }
            }
        }catch (Exception e){
            AviOnLogger.e(TAG, "Error with cskey on setMergedCskeyValue");
            view.finish();
        }

    }

    /**
     * The next CS block read is always requested from the UI thread, both from
     * onCsrOtaVersionUpdate and from each decoded block.
     */
    @UiThread
    protected void readNextCsBlock() {
        OtaUpdateManager.getInstance().readNextCsBlock();
    }

    /**
     * This maps message ids to log text. Id 7 also fails step 3, and ids 7 and 9 are recorded with
     * Crashlytics. Ids not listed show as "Error id:=" followed by the number.
     */
    @Override
    public void onOtaMessageUpdate(int messageID) {

        AviOnLogger.i(TAG, "onOtaMessageUpdate: errorMessageId: "+messageID);

        String msg = "Error id:="+messageID;

        switch (messageID) {
            case 1:
                msg = getString(R.string.error_message_id_readcskey_btaddress);
                break;
            case 2:
                msg = getString(R.string.error_message_id_readcskey_xlst);
                break;
            case 3:
                msg = getString(R.string.error_message_id_readcskey_idroot);
                break;
            case 4:
                msg = getString(R.string.error_message_id_readcskey_encroot);
                break;
            case 5:
                msg = getString(R.string.error_message_id_challenge_response);
                break;
            case 6:
                msg = getString(R.string.error_message_id_enable_ota);
                break;
            case 7:
                msg = getString(R.string.error_message_id_write_to_target);
                FirebaseCrashlytics.getInstance().recordException(new InterruptedException("ota message failed"+msg));
                view.failStep3();
                break;
            case 9:
                msg = getString(R.string.error_message_id_null_characteristic);
                FirebaseCrashlytics.getInstance().recordException(new InterruptedException("ota message failed"+msg));
                break;

            case 8:
                msg = getString(R.string.error_message_id_bl_transfercontrol_notification);
                break;
            case 10:
                msg = getString(R.string.error_message_id_null_service);
                break;
            case 12:
                msg = getString(R.string.error_message_id_set_application_id);
                break;

            case 13:
                msg = "REQUEST_GET_APPLCATION_ONCHIP";
                break;
            case 30:
                msg = "REQUEST_READ_AUTHENTICATED_CHARACTERISTIC";
                break;
            default:
                break;
        }

        if(msg != null){
            view.showMessageLog(msg);
        }

    }

    /**
     * Only the percentage is passed to the view. The total and remain values are dropped.
     */
    @Override
    public void onOtaProgressUpdate(int percentage, int total, int remain) {
        view.onOtaProgressUpdate( percentage );
    }

    /**
     * Three states drive the flow: SET_MODE reconnects after the chip switches to its bootloader,
     * SET_TRANSFER_CTRL starts downloading, and SET_TRANSFER_COMPLETE enters step 4. All other
     * states only add a log line, and states not listed are ignored.
     */
    @Override
    public void onOtaStateUpdate(State.OtaState st) {
        AviOnLogger.i(TAG, "onOtaStateUpdate OtaState: "+st.toString());
        switch (st) {
            case STATE_OTA_SET_MODE:
                view.showMessageLog(getString(R.string.ble_boot_loader_mode));

                AviOnLogger.w(TAG, "onOtaStateUpdate STATE_OTA_SET_MODE, disconnect and connect");
                OtaUpdateManager.getInstance().disconnect();
                waitAndConnectOTA();

                break;
            case STATE_OTA_INIT_READ_BT_ADDRESS:
                view.showMessageLog(getString(R.string.ble_read_btaddress));
                break;
            case STATE_OTA_INIT_READ_XTAL_TRIM:
                view.showMessageLog(getString(R.string.ble_read_xlst));
                break;
            case STATE_OTA_INIT_READ_IDENTITY_ROOT:
                view.showMessageLog(getString(R.string.ble_read_identity_root));
                break;
            case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
                view.showMessageLog(getString(R.string.ble_read_encryption_root));
                AviOnLogger.i(TAG, "onOtaStateUpdate STATE_OTA_INIT_READ_ENCRYPTION_ROOT for v4 bootloader");
                view.showMessageLog(getString(R.string.ota_started));
                break;

            case STATE_OTA_SET_CURRENT_APP:
                view.showMessageLog(getString(R.string.ble_set_onchip_application_desc));
                break;
            case STATE_OTA_SET_TRANSFER_CTRL:
                view.showMessageLog(getString(R.string.ble_downloading_desc));
                startDownloading();
                break;
            case STATE_OTA_SET_TRANSFER_COMPLETE:
                view.showMessageLog(getString(R.string.ble_download_complete_desc));

                step4();

                break;
            case STATE_OTA_PAUSE_DATA_TRANSFER:
                view.showMessageLog(getString(R.string.ble_download_paused_desc));
                break;
            case STATE_OTA_ABORT_DATA_TRANSFER:
                view.showMessageLog(getString(R.string.ble_download_cancelled_desc));
                break;
            case STATE_OTA_INIT_READ_CHALLENGE:
                view.showMessageLog(getString(R.string.ble_read_challenge_key));
                break;
            case STATE_OTA_WRITE_RESPONSE:
                view.showMessageLog(getString(R.string.ble_respond_challenge_key));
                break;
            case STATE_OTA_RECONNECT_GATT:
                view.showMessageLog(getString(R.string.reconnect_gatt));
                break;
            case STATE_OTA_READ_CS_BLOCK:
                view.showMessageLog(getString(R.string.ble_read_cs_block));
                break;
        }
    }

    /**
     * Nothing happens without an image path. With the address and crystal trim known, the connect
     * timeout is cancelled. Unless step2Timeout has already marked this attempt as timed out, the
     * bootloader is checked against the first firmware, and then step 3 starts with the merge
     * task, or step 2 fails.
     */
    @UiThread
    protected void startDownloading() {
        AviOnLogger.i(TAG, "startDownloading: btAdd: "+mBtAddress+" cytrim: "+mCrystalTrim+"mEncryptionRoot: "+mEncryptionRoot+"mIdentityRoot: "+mIdentityRoot);
        if (!( mFilePath != null)) {
            return;
        }
        if (mBtAddress != null && mCrystalTrim != -1) {

            mHandler.removeCallbacks(connectTimeout);
            if(!step2Timeout) {
                if (!wrongBootloader(hardwareDescriptorUtils.getFirmware(0), Integer.parseInt(bootloaderVersionHex,16))) {
                    bootloaderOK = true;
                    AviOnLogger.i(TAG, "step 3 starting");
                    step3();
                    view.mergeCSKeysToImageTask(mFilePath, mCrystalTrim, bootloaderVersionHex, mBtAddress, mIdentityRoot, mEncryptionRoot);
                    // The item is saved with DFU mesh status once the image task has been handed
                    // to the view.
                    getHardwareDescriptor().setMeshStatus(MeshStatus.DFU);
                    saveStatusChange();
                } else {
                    bootloaderOK = false;
                    view.failStep2();
                }
            }
        } else {
            view.showMessageLog(getString(R.string.null_btaddress_xlst));
        }
    }

    /**
     * Only the target device is needed to proceed. A missing image with a missing device only adds
     * a prompt to the log, and a missing device fails step 2.
     */
    public void startOta() {
        AviOnLogger.i(TAG, "start OTA");
        if (mFilePath == null && mBleDevice == null) {
            view.showMessageLog(getString(R.string.choose_image_or_target_prompt));
        }
        if (mBleDevice != null) {
            waitAndConnectOTA();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step2: Lost target device reference"));
            view.failStep2();
        }
    }

    /**
     * A null firmware is never rejected. Otherwise the bootloader is wrong only when
     * needsNewBootloader accepts the firmware and the bootloader number is below 74.
     */
    protected boolean wrongBootloader( Firmware version, int bootLoaderVersion ){
        return (
                version != null &&
                needsNewBootloader( version ) &&
                bootLoaderVersion < MIN_BOOTLOADER_VERSION_REQUIRED_FOR_113_114
        );
    }

    /**
     * This accepts "1.13.0" and versions newer than it that are not newer than "1.13.100", plus
     * "1.14.0" and anything newer than it. So "1.13.5" and "1.15.0" are accepted, and "1.12.9" is
     * not.
     */
    protected boolean needsNewBootloader( Firmware version ) {
        return (
                ( ( version.getVersion().equals( "1.13.0" ) ) ||
                  version.isNewerThanVersion( "1.13.0" )
                ) && ! version.isNewerThanVersion( "1.13.100" )
        ) || version.getVersion().equals( "1.14.0" ) ||
                version.isNewerThanVersion("1.14.0");
    }

    @Override
    public void onOtaTransferControlStatus( final short status ) {
        if (status != 0) {
            if (status == 1) {
                AviOnLogger.i(TAG, "SET_TRANSFER_CONTROL_READY");
                OtaUpdateManager ota = OtaUpdateManager.getInstance();
                if(ota.getBootloaderSoftwareVersionSupported()) {
                    AviOnLogger.i(TAG, "getBootloaderSoftwareVersionSupported");
                    AviOnLogger.i(TAG, "onOtaTransferControlStatus SET_TRANSFER_CONTROL_READY");
                    ota.registerBootloaderTransferControlNotifiocation();
                    ota.readBootloadVersion();
                    ota.readBootloaderSoftwareVersion();
                    if(ota.getReadCskeyFromBootloader()) {
                        // Each bootloader key read with its fixed argument pair is followed by a
                        // read of the data transfer characteristic, and that order is kept for all
                        // four reads.
                        ota.readCSKeysFromBootloaderService(21, 1);
                        ota.readDataTransferCharacteristic();
                        ota.readCSKeysFromBootloaderService(22, 2);
                        ota.readDataTransferCharacteristic();
                        ota.readCSKeysFromBootloaderService(23, 17);
                        ota.readDataTransferCharacteristic();
                        ota.readCSKeysFromBootloaderService(24, 18);
                        ota.readDataTransferCharacteristic();
                        AviOnLogger.i(TAG, "getBootloaderSoftwareVersionSupported from V5 onwards");
                    }
                    onOtauStarted();
                }
            } else {
                switch ( status ) {
                    case 15:
                        view.showMessageLog(getString(R.string.bl_contransfer_control_inprogress));
                        break;
                    case 4:
                        view.showMessageLog(getString(R.string.bl_contransfer_control_completed));
                        break;
                    case 3:
                        view.showMessageLog(getString(R.string.bl_contransfer_control_paused));
                        break;
                    case 6:
                        view.showMessageLog(getString(R.string.bl_contransfer_control_aborted));
                        break;
                    case 5:
                        view.showMessageLog(getString(R.string.bl_contransfer_control_failed));
                        break;
                    default:
                        view.showMessageLog(getString(R.string.bl_contransfer_control_unknown));
                        break;
                }
            }
        } else {
            OtaUpdateManager ota = OtaUpdateManager.getInstance();
            if(ota.getBootloaderSoftwareVersionSupported()) {
                AviOnLogger.i(TAG, "onOtaTransferControlStatus SET_TRANSFER_CONTROL_INIT");

                ota.readDataTransferCharacteristic();
            }
        }
    }

    /**
     * The result flag is not checked, so OTA mode is enabled on every call.
     */
    @Override
    public void onOtauEnabled(boolean result) {
        AviOnLogger.i(TAG, "onOtauStarted");
        view.showMessageLog(getString(R.string.ota_started));
        OtaUpdateManager.getInstance().enableOTAMode();
    }

    @UiThread
    @Override
    public void onOtauStarted() {
        AviOnLogger.i(TAG, "onOtauStarted");
        setApplicaitonId();
        OtaUpdateManager.getInstance().setTransferControlInProgress();
    }

    public boolean isBootloaderOK() {
        return bootloaderOK;
    }

    /**
     * Sets the on-chip application id when the user key configuration asks for it.
     */
    private void setApplicaitonId() {
        AviOnLogger.i(TAG, "setApplicaitonId");
        // Behaviour values 1 and 4 both select on-chip application 1. For any other value, no
        // application id is sent.
        if(mUserConfig.getUpgradeBehaviour() == 1 || mUserConfig.getUpgradeBehaviour() == 4){
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
    }

    @Override
    public void onSoftwareVersionUpdate( String ver ) {
        view.showMessageLog(getString(R.string.btloader_software_version) + ver);
    }

    /**
     * This receiver confirms pairing for whatever device its intent carries, and it does no target
     * or pairing-variant check. mPairingRequestReceiver, not this class, is the one that
     * initialConfiguration registers.
     */
    static class PairingRequest extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_PAIRING_REQUEST")) {
                ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
                        .setPairingConfirmation(true);
            }
        }
    }
}
