/*
 * Handles Bluetooth connection and bond messages for over-the-air updates, driving the
 * OtaUpdateManager singleton and the static State. On a connect message (what 2) it reads service
 * and characteristic UUID arrays from the message bundle. It classifies the link as refresh,
 * application, bootloader or unknown mode and records capability flags on the manager. It then
 * issues that mode's fixed sequence of reads and registrations. A disconnect message (what 3) may
 * reconnect depending on the OTA state, and codes 16 to 18 are forwarded to the listener as bond
 * states; every method fetches the manager afresh through a WeakReference.
 */
package com.alvafen.app.ota;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.alvafen.app.logger.AviOnLogger;
import com.calterex.btsmart.BtSmartService;

import java.lang.ref.WeakReference;

class ConnectionHandler extends Handler {
    private final static String TAG = "Ota" + ConnectionHandler.class.getSimpleName();

    /**
     * Return codes of checkServices; handleMessage compares the result against these to pick the
     * per-mode handler.
     */
    private final static byte UNKNOWN_SERVICE_MODE = 0x00;
    private final static byte APPLICATION_SERVICE_MODE = 0x01;
    private final static byte BOOTLOADER_SERVICE_MODE = 0x02;
    private final static byte REFRESH_SERVICE_MODE = 0x03;

    /**
     * Set by initConnectionHandler to a second handler built on the given looper; the String
     * constructor stores one here.
     */
    private ConnectionHandler mHandler;

    /**
     * Binds the handler to the supplied looper; reached only through initConnectionHandler.
     */
    private ConnectionHandler(Looper looper) {
        super(looper);
    }

    /**
     * Refresh takes precedence over service detection, and otherwise the first matching service in
     * array order decides the mode. For example, an array of [bootloader, application] yields
     * BOOTLOADER_SERVICE_MODE.
     */
    private byte checkServices(final Message msg) {
        WeakReference<OtaUpdateManager> myReference = new WeakReference<>(OtaUpdateManager.getInstance());

        byte mode = UNKNOWN_SERVICE_MODE;

        Bundle bundle = msg.getData();
        ParcelUuid[] serviceParcelableArray = (ParcelUuid[]) bundle.getParcelableArray("SERVUUID_ARRAY");

        boolean isRefreshAttribute = bundle.getBoolean("REFRESH_ATTRIBUTE");
        boolean isRefreshAttributeCmpleted = bundle.getBoolean("REFRESH_ATTRIBUTE_DONE");

        // Clear all capability flags first, so only characteristics found in this message can set
        // them; the refresh-done flag takes the bundle's value instead.
        myReference.get().setCsBlockSupported(false);
        myReference.get().setReadCskeyFromBootloader(false);
        myReference.get().setReadBootloaderSoftwareVersion(false);
        myReference.get().setCsrOtaVersion(false);
        myReference.get().setRefreshAttributesDone(isRefreshAttributeCmpleted);

        /* Check services if any service is found for refresh attribute*/
        if (isRefreshAttribute) {
            // A refresh request starts the refresh and returns at once, leaving the capability
            // flags cleared and the service array unscanned.
            AviOnLogger.i(TAG, "refreshAttribute");
            myReference.get().refreshAttribute();
            mode = REFRESH_SERVICE_MODE;
            return mode;
        }

        /* Check service for Application and Bootloader  */
        for (ParcelUuid service : serviceParcelableArray) {
            /* If application Service is found */
            if (service.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid()) == 0) {
                // Characteristics are inspected only once the application service matches. A
                // missing characteristic array still yields application mode, with the block-read
                // and OTA-version flags left false.
                ParcelUuid[] charaParcelableArray = (ParcelUuid[]) bundle.getParcelableArray("CHARAUUID_ARRAY");
                if (charaParcelableArray != null) {
                    for (ParcelUuid chara : charaParcelableArray) {
                        if (chara.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSBLOCK.getUuid()) == 0) {
                            myReference.get().setCsBlockSupported(true);
                        }
                        if (chara.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_CSR_OTA_VERSION.getUuid()) == 0) {
                            myReference.get().setCsrOtaVersion(true);
                        }
                    }
                }
                AviOnLogger.i(TAG, "APPLICATION_SERVICE_MODE");
                // Returning here ignores any later services in the array, including a bootloader
                // service.
                mode = APPLICATION_SERVICE_MODE;
                return mode;
            }
            /* If bootloader Service is found */
            if (service.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid()) == 0) {
                // In bootloader mode the READCSKEY characteristic marks CS keys as readable from
                // the bootloader, and the software-version characteristic sets its own flag.
                ParcelUuid[] charaParcelableArray = (ParcelUuid[]) bundle.getParcelableArray("CHARAUUID_ARRAY");
                if (charaParcelableArray != null) {
                    for (ParcelUuid chara : charaParcelableArray) {
                        if (chara.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSKEY.getUuid()) == 0) {
                            myReference.get().setReadCskeyFromBootloader(true);
                        }

                        if (chara.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION.getUuid()) == 0) {
                            myReference.get().setReadBootloaderSoftwareVersion(true);
                        }
                    }
                }
                AviOnLogger.i(TAG, "BOOTLOADER_SERVICE_MODE");
                mode = BOOTLOADER_SERVICE_MODE;
                return mode;
            }
        }
        // Reached when the array is empty or holds neither the application nor the bootloader
        // service.
        AviOnLogger.i(TAG, "UNKNOWN_SERVICE_MODE");
        return mode;
    }

    /**
     * Marks the link connected and OTA idle before the manager is touched, so State reflects
     * application mode even if the manager is gone.
     */
    private void handleApplicationService() {
        WeakReference<OtaUpdateManager> myReference = new WeakReference<>(OtaUpdateManager.getInstance());
        final IOtaMessageListener listener = myReference.get() != null ? myReference.get().getListener() : null;
        AviOnLogger.i(TAG, "handleApplicationService");
        State.setState(State.ConnectionState.STATE_CONNECTED);
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);
        if (myReference.get() != null) {
            if (myReference.get().getRefreshAttributesDone()) {
                // Clearing the flag sends the next application-mode connect down the full path
                // below. This pass only re-reads the version and authenticated characteristic and
                // moves OTA state to refresh-attributes.
                myReference.get().setRefreshAttributesDone(false);

                myReference.get().getSoftwareVersion();
                myReference.get().readAuthenticatedCharacteristicInApp();

                State.setOtaState(State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES);
                AviOnLogger.i("OTA Connectionhander handleApplicationService", "getRefreshAttributesDone");

                return;
            }
            if (listener != null) {
                AviOnLogger.i("OTA Connectionhander handleApplicationService", "MESSAGE_CONNECTED");
                // The listener receives 2, the same code as the connect message, only on the full
                // path and not after a refresh.
                listener.onConnectionStateUpdate(2);
            }
            myReference.get().getSoftwareVersion();
            myReference.get().readAuthenticatedCharacteristicInApp();
            myReference.get().registerServiceChangedIndication();
            myReference.get().registerDataTransferNotification(BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid());
            // Without block-read support, four CS keys are read one by one in this fixed order,
            // then OTA mode is enabled; with support, the next CS block is read instead.
            if (!myReference.get().getCsBlockSupported()) {
                myReference.get().readCSKeys(3, 1);
                myReference.get().readCSKeys(4, 2);
                myReference.get().readCSKeys(5, 17);
                myReference.get().readCSKeys(6, 18);
                myReference.get().enableOTAMode();
                AviOnLogger.i(TAG, "getCsBlockSupported");
            } else {
                myReference.get().readNextCsBlock();
                AviOnLogger.i(TAG, "no CsBlockSupported");
            }
        }
    }

    /**
     * The listener is told the link is connected before any bootloader reads start. The branch
     * taken then depends on the manager's bootloader software-version support, host validation and
     * CS-key capability.
     */
    private void handleBootloaderService() {
        WeakReference<OtaUpdateManager> weakRef = new WeakReference<>(OtaUpdateManager.getInstance());
        final IOtaMessageListener listener = weakRef.get() != null ? weakRef.get().getListener() : null;
        if (listener != null) {
            listener.onConnectionStateUpdate(2);
            AviOnLogger.i("OTA Connectionhander handleBootloaderService", "MESSAGE_CONNECTED");
        }
        if (weakRef.get() != null) {
            if (!weakRef.get().getBootloaderSoftwareVersionSupported()) {
                AviOnLogger.i("OTA Connectionhander handleBootloaderService", "for V4/V5");
                // With host validation, only the data-transfer characteristic is read;
                // onOtauStarted is not called on this path.
                if (weakRef.get().getHostValidation()) {
                    weakRef.get().readDataTransferCharacteristic();
                    AviOnLogger.i("OTA Connectionhander handleBootloaderService", "getHostValidation");
                } else {
                    weakRef.get().registerBootloaderTransferControlNotifiocation();
                    weakRef.get().readBootloadVersion();
                    AviOnLogger.i("OTA Connectionhander handleBootloaderService", "non HostValidation");
                    if (weakRef.get().getReadCskeyFromBootloader()) {
                        AviOnLogger.i("OTA Connectionhander handleBootloaderService", "for V5 onwards");
                        // Each CS-key read from the bootloader is followed by a data-transfer
                        // read, issued in this order, before the listener hears onOtauStarted.
                        weakRef.get().readCSKeysFromBootloaderService(21, 1);
                        weakRef.get().readDataTransferCharacteristic();
                        weakRef.get().readCSKeysFromBootloaderService(22, 2);
                        weakRef.get().readDataTransferCharacteristic();
                        weakRef.get().readCSKeysFromBootloaderService(23, 17);
                        weakRef.get().readDataTransferCharacteristic();
                        weakRef.get().readCSKeysFromBootloaderService(24, 18);
                        weakRef.get().readDataTransferCharacteristic();
                        weakRef.get().readCSKeysFromBootloaderService(100, 100);
                        weakRef.get().readDataTransferCharacteristic();
                    }

                    if (listener != null) {
                        listener.onOtauStarted();
                    }
                }
            } else {
                // An unbonded device first gets an authenticated-characteristic read, which the
                // log notes is meant to trigger temporary pairing.
                if (!weakRef.get().isBonded()) {
                    weakRef.get().readAuthenticatedCharacteristic();
                    AviOnLogger.i(TAG, "non-bonding on-chip applications to trigger temporary pairing");
                }
                // A fresh main-looper handler delays the transfer-control status read by 500 ms
                // after the steps above have been requested.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        weakRef.get().readTransferControlStatus();
                        AviOnLogger.i(TAG, " Auto detect challenge response setting");
                    }
                }, 500);
            }
        }
    }

    /**
     * Creates a new handler on the given looper, keeps it in this instance's mHandler and returns
     * it.
     */
    private ConnectionHandler initConnectionHandler(Looper looper) {
        mHandler = new ConnectionHandler(looper);

        return mHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        WeakReference<OtaUpdateManager> myReference = new WeakReference<>(OtaUpdateManager.getInstance());
        final IOtaMessageListener listener = myReference.get() != null ? myReference.get().getListener() : null;

        switch (msg.what) {
            case 2:
                // The mode comes from checkServices, which has already updated the manager's flags
                // and, in refresh mode, started the refresh.
                byte mode = checkServices(msg);
                if (mode == APPLICATION_SERVICE_MODE) {
                    AviOnLogger.i(TAG, "in application mode");
                    handleApplicationService();
                } else if (mode == BOOTLOADER_SERVICE_MODE) {
                    AviOnLogger.i(TAG, "in bootloader mode");
                    handleBootloaderService();
                } else if (mode == REFRESH_SERVICE_MODE) {
                    // Nothing more is done in refresh mode, because checkServices already asked
                    // the manager to refresh.
                    AviOnLogger.i(TAG, "Refresh Service mode");
                } else {
                    // An unrecognised service set marks the connection invalid and reports -1 to
                    // the listener.
                    State.setState(State.ConnectionState.STATE_INVALID);
                    AviOnLogger.i(TAG, "in unknown mode");
                    if (listener != null) {
                        listener.onConnectionStateUpdate(-1);
                    }
                }
                break;
            case 3:
                if (myReference.get() != null) {
                    // The manager disconnects first. It reconnects normally if OTA was setting the
                    // mode, or calls connect(true) after a completed transfer on a mesh device.
                    myReference.get().disconnect();
                    if (State.getOtaState() == State.OtaState.STATE_OTA_SET_MODE) {
                        myReference.get().connect();
                    } else if (State.getOtaState() == State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE
                            && myReference.get().getIsMeshDevice()) {
                        myReference.get().connect(true);
                    }
                }
                if (listener != null) {
                    // Code 3 is reported whether or not a reconnect was started and even when the
                    // manager is gone.
                    listener.onConnectionStateUpdate(3);
                }
                AviOnLogger.i(TAG, "MESSAGE_DISCONNECTED");
                break;

            // Bond messages 16, 17 and 18 are passed to the listener unchanged as the bond state.
            case 16:
                if (listener != null) {
                    listener.onBondStateUpdate(16);
                }
                AviOnLogger.i(TAG, "MESSAGE_DEVICE_BONDING");
                break;

            case 17:
                if (listener != null) {
                    AviOnLogger.i(TAG, "MESSAGE_DEVICE_BONDED listener: " + listener.toString());
                    listener.onBondStateUpdate(17);
                }
                AviOnLogger.i(TAG, "MESSAGE_DEVICE_BONDED");
                break;

            case 18:
                if (listener != null) {
                    listener.onBondStateUpdate(18);
                }
                AviOnLogger.i(TAG, "MESSAGE_DEVICE_BONDNONE");
                break;
            default:
                break;
        }
    }

    /**
     * The String argument is ignored. The implicit no-argument Handler constructor and
     * Looper.myLooper() both use the calling thread's looper, so that thread must have one.
     */
    protected ConnectionHandler(String s) {
        initConnectionHandler(Looper.myLooper());
    }
}
