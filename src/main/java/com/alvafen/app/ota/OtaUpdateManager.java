package com.alvafen.app.ota;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.calterex.btsmart.BtSmartService;
import com.calterex.btsmart.BtSmartService.BtSmartUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Drives the CSR over-the-air update of one device through the BtSmartService GATT client: it reads
 * the device's CS keys (one by one or block by block), answers the bootloader's challenge, merges
 * the keys into the firmware image and sends the image in chunks. Replies to each request reach
 * OtaMessageHandler, connection events reach ConnectionHandler; both call back in here.
 */
public class OtaUpdateManager {

    private static final String TAG = "Ota" + OtaUpdateManager.class.getSimpleName();

    /**
     * A user key file on storage overrides the bundled raw/userkey.
     */
    public static final String USER_KEYS_CONFIGURATION = AviOnApplication.getInstance().getFilesDir().getPath() + "/avion/userkey.xml";

    /**
     * Shared secret of the host validation: the bootloader's challenge is AES-encrypted with it.
     */
    public static byte[] mSharedSecretKeySdk = new byte[16];

    // Request ids, as OtaMessageHandler tells the replies apart.
    private static final int REQUEST_ENABLE_OTA_MODE = 7;
    private static final int REQUEST_READ_DATA_TRANSFER = 9;
    private static final int REQUEST_WRITE_DATA_TRANSFER = 10;
    private static final int REQUEST_READ_BOOTLOADER_VERSION = 11;
    private static final int REQUEST_SET_APPLICATION_ONCHIP = 12;
    private static final int REQUEST_GET_APPLICATION_ONCHIP = 13;
    private static final int REQUEST_SET_TRANSFER_CONTROL_IN_PROGRESS = 15;
    private static final int REQUEST_WRITE_IMAGE_CHUNK = 16;
    private static final int REQUEST_SET_TRANSFER_COMPLETE = 17;
    private static final int REQUEST_ABORT_TRANSFER = 19;
    private static final int REQUEST_READ_CS_BLOCK = 20;
    private static final int REQUEST_READ_TRANSFER_CONTROL_STATUS = 25;
    private static final int REQUEST_READ_BL_SOFTWARE_VERSION = 27;
    private static final int REQUEST_READ_CSR_OTA_VERSION = 28;
    private static final int REQUEST_READ_DEVICE_SOFTWARE_VERSION = 29;
    private static final int REQUEST_SERVICE_CHANGED_INDICATION = 30;
    private static final int REQUEST_DATA_TRANSFER_NOTIFICATION = 31;

    // Transfer control values of the bootloader.
    private static final byte TRANSFER_CONTROL_IN_PROGRESS = 2;
    private static final byte TRANSFER_CONTROL_COMPLETED = 4;
    private static final byte TRANSFER_CONTROL_ABORTED = 6;

    /**
     * Bytes per image write, the payload of one default-size GATT write.
     */
    private static final int CHUNK_SIZE = 20;

    private static OtaUpdateManager instance;

    private Context context;
    private BtSmartService service;
    private BluetoothDevice device;
    private boolean pendingConnect = false;
    private boolean pendingRefreshAttributes = false;
    private IOtaMessageListener listener;
    private final Handler messageHandler;
    private final ConnectionHandler connectionHandler;

    private boolean csBlockSupported = false;
    private boolean readCskeyFromBootloader = false;
    private boolean bootloaderSoftwareVersionSupported = false;
    private boolean refreshAttributesDone = false;
    private boolean csrOtaVersion = false;
    private boolean hostValidation = false;
    /**
     * Every device this app updates is a node of its mesh.
     */
    private boolean isMeshDevice = true;

    private List<CskeyItem> cskeyList = new ArrayList<>();
    private final List<CskeyItem> mergedCskeyItems = new ArrayList<>();

    private byte[] imageData;
    private int sentBytes = 0;
    private int lastChunkSize = 0;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BtSmartService.LocalBinder) binder).getService();
            // A connect asked for before the service was bound runs now.
            if (pendingConnect) {
                pendingConnect = false;
                boolean refreshAttributes = pendingRefreshAttributes;
                pendingRefreshAttributes = false;
                connect(refreshAttributes);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private OtaUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        messageHandler = new OtaMessageHandler(TAG).getHandler();
        connectionHandler = new ConnectionHandler(TAG);
        this.context.bindService(new Intent(this.context, BtSmartService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must run on a thread with a Looper, which the connection handler is bound to.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new OtaUpdateManager(context);
        }
    }

    public static synchronized OtaUpdateManager getInstance() {
        return instance;
    }

    public void destroy(Context context) {
        disconnect();
        listener = null;
        try {
            this.context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            AviOnLogger.w(TAG, "service was not bound");
        }
        synchronized (OtaUpdateManager.class) {
            instance = null;
        }
    }

    public IOtaMessageListener getListener() {
        return listener;
    }

    //region Connection

    /**
     * Starts a new update of the device: the key reads, the transfer and the block reads start
     * over.
     */
    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        this.device = device;
        this.listener = listener;
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);
        State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
        mergedCskeyItems.clear();
        sentBytes = 0;
        connect();
    }

    /**
     * Connects again to the same device, keeping the update where it is.
     */
    public void connect() {
        connect(false);
    }

    /**
     * With refreshAttributes, the device's attributes are discovered anew once connected, as
     * they change when the new firmware starts.
     */
    public void connect(boolean refreshAttributes) {
        if (device == null) {
            return;
        }
        if (service == null) {
            pendingConnect = true;
            pendingRefreshAttributes |= refreshAttributes;
            return;
        }
        State.setState(State.ConnectionState.STATE_CONNECTING);
        service.connectAsClient(device, connectionHandler, refreshAttributes);
    }

    public void disconnect() {
        if (service != null) {
            State.setState(State.ConnectionState.STATE_DISCONNECTING);
            service.disconnect();
        }
    }

    public void refreshAttribute() {
        if (service != null) {
            service.refreshAttribute();
        }
    }

    public boolean isBonded() {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    //endregion

    //region Flags

    public void setCsBlockSupported(boolean csBlockSupported) {
        this.csBlockSupported = csBlockSupported;
    }

    public boolean getCsBlockSupported() {
        return csBlockSupported;
    }

    public void setReadCskeyFromBootloader(boolean readCskeyFromBootloader) {
        this.readCskeyFromBootloader = readCskeyFromBootloader;
    }

    public boolean getReadCskeyFromBootloader() {
        return readCskeyFromBootloader;
    }

    public void setReadBootloaderSoftwareVersion(boolean supported) {
        this.bootloaderSoftwareVersionSupported = supported;
    }

    public boolean getBootloaderSoftwareVersionSupported() {
        return bootloaderSoftwareVersionSupported;
    }

    public void setRefreshAttributesDone(boolean refreshAttributesDone) {
        this.refreshAttributesDone = refreshAttributesDone;
    }

    public boolean getRefreshAttributesDone() {
        return refreshAttributesDone;
    }

    public void setCsrOtaVersion(boolean csrOtaVersion) {
        this.csrOtaVersion = csrOtaVersion;
    }

    public void setHostValidation(boolean hostValidation) {
        this.hostValidation = hostValidation;
    }

    public boolean getHostValidation() {
        return hostValidation;
    }

    public boolean getIsMeshDevice() {
        return isMeshDevice;
    }

    //endregion

    //region Reads and writes

    private UUID application() {
        return BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid();
    }

    private UUID bootloader() {
        return BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid();
    }

    private void read(int requestId, UUID serviceUuid, BtSmartUuid characteristic) {
        if (service != null) {
            service.requestCharacteristicValue(requestId, serviceUuid, characteristic.getUuid(), messageHandler);
        }
    }

    private void write(int requestId, UUID serviceUuid, BtSmartUuid characteristic, byte[] value) {
        if (service != null) {
            service.writeCharacteristicValue(requestId, value, serviceUuid, characteristic.getUuid(), messageHandler);
        }
    }

    /**
     * Reads the software version of the running application and, where the device has one, the
     * CSR OTA version, which tells whether the keys can be read as blocks.
     */
    public void getSoftwareVersion() {
        if (service != null) {
            service.requestCharacteristicValue(REQUEST_READ_DEVICE_SOFTWARE_VERSION,
                    BtSmartUuid.DEVICE_INFORMATION_SERVICE.getUuid(), BtSmartUuid.SOFTWARE_REVISION.getUuid(), messageHandler);
        }
        if (csrOtaVersion) {
            read(REQUEST_READ_CSR_OTA_VERSION, application(), BtSmartUuid.OTAU_CSR_OTA_VERSION);
        }
    }

    public void readAuthenticatedCharacteristicInApp() {
        read(REQUEST_GET_APPLICATION_ONCHIP, application(), BtSmartUuid.OTAU_CURRENT_APP);
    }

    /**
     * An authenticated read makes a device that is not bonded start pairing.
     */
    public void readAuthenticatedCharacteristic() {
        read(REQUEST_GET_APPLICATION_ONCHIP, bootloader(), BtSmartUuid.OTAU_CURRENT_APP);
    }

    public void registerServiceChangedIndication() {
        if (service != null) {
            service.requestCharacteristicIndication(REQUEST_SERVICE_CHANGED_INDICATION,
                    BtSmartUuid.GATT_SERVICE.getUuid(), BtSmartUuid.SERVICE_CHANGED.getUuid(), messageHandler);
        }
    }

    /**
     * The key values that the device sends back arrive as notifications of the data transfer
     * characteristic.
     */
    public void registerDataTransferNotification(UUID serviceUuid) {
        if (service != null) {
            service.requestCharacteristicNotification(REQUEST_DATA_TRANSFER_NOTIFICATION,
                    serviceUuid, BtSmartUuid.OTAU_DATA_TRANSFER.getUuid(), messageHandler);
        }
    }

    public void registerBootloaderTransferControlNotifiocation() {
        if (service != null) {
            service.requestCharacteristicNotification(REQUEST_READ_TRANSFER_CONTROL_STATUS,
                    bootloader(), BtSmartUuid.OTAU_TRANSFER_CONTROL.getUuid(), messageHandler);
        }
    }

    /**
     * Asks the running application for one CS key; requestId tells which key the answer is.
     */
    public void readCSKeys(int requestId, int keyId) {
        write(requestId, application(), BtSmartUuid.OTAU_APPLICATION_READCSKEY, new byte[]{(byte) keyId});
    }

    /**
     * Asks the bootloader for one CS key; the value is then read from the data transfer
     * characteristic.
     */
    public void readCSKeysFromBootloaderService(int requestId, int keyId) {
        write(requestId, bootloader(), BtSmartUuid.OTAU_APPLICATION_READCSKEY, new byte[]{(byte) keyId});
    }

    public void readDataTransferCharacteristic() {
        read(REQUEST_READ_DATA_TRANSFER, bootloader(), BtSmartUuid.OTAU_DATA_TRANSFER);
    }

    public void writeDataTransferCharacteristic(byte[] value) {
        write(REQUEST_WRITE_DATA_TRANSFER, bootloader(), BtSmartUuid.OTAU_DATA_TRANSFER, value);
    }

    public void readBootloadVersion() {
        read(REQUEST_READ_BOOTLOADER_VERSION, bootloader(), BtSmartUuid.OTAU_VERSION);
    }

    public void readBootloaderSoftwareVersion() {
        read(REQUEST_READ_BL_SOFTWARE_VERSION, bootloader(), BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION);
    }

    public void readTransferControlStatus() {
        read(REQUEST_READ_TRANSFER_CONTROL_STATUS, bootloader(), BtSmartUuid.OTAU_TRANSFER_CONTROL);
    }

    /**
     * Application 0 is the bootloader: the device restarts into it and the link drops.
     */
    public void enableOTAMode() {
        write(REQUEST_ENABLE_OTA_MODE, application(), BtSmartUuid.OTAU_CURRENT_APP, new byte[]{0});
    }

    public void setApplicationOnChip(int applicationId) {
        write(REQUEST_SET_APPLICATION_ONCHIP, bootloader(), BtSmartUuid.OTAU_CURRENT_APP, new byte[]{(byte) applicationId});
    }

    public void setTransferControlInProgress() {
        write(REQUEST_SET_TRANSFER_CONTROL_IN_PROGRESS, bootloader(), BtSmartUuid.OTAU_TRANSFER_CONTROL,
                new byte[]{TRANSFER_CONTROL_IN_PROGRESS});
    }

    /**
     * Stops a transfer that is under way; nothing is sent when none is.
     */
    public void cancelDownload() {
        if (State.getOtaState() == State.OtaState.STATE_OTA_DATA_TRANSFER) {
            write(REQUEST_ABORT_TRANSFER, bootloader(), BtSmartUuid.OTAU_TRANSFER_CONTROL, new byte[]{TRANSFER_CONTROL_ABORTED});
        }
        imageData = null;
        resetSentNum();
    }

    /**
     * AES encrypts the bootloader's challenge with the shared secret; null when that fails.
     */
    public byte[] encryptData(byte[] challenge) {
        try {
            byte[] block = new byte[mSharedSecretKeySdk.length];
            System.arraycopy(challenge, 0, block, 0, Math.min(challenge.length, block.length));
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mSharedSecretKeySdk, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            AviOnLogger.e(TAG, "challenge encryption failed: " + e);
            return null;
        }
    }

    //endregion

    //region CS keys

    public void setCskeyList(List<CskeyItem> cskeyList) {
        this.cskeyList = cskeyList;
    }

    public List<CskeyItem> getCskeyList() {
        return cskeyList;
    }

    /**
     * A key read again replaces the value read before.
     */
    public void addMergedCskeyItem(CskeyItem item) {
        for (int i = 0; i < mergedCskeyItems.size(); i++) {
            if (mergedCskeyItems.get(i).id == item.id) {
                mergedCskeyItems.set(i, item);
                return;
            }
        }
        mergedCskeyItems.add(item);
    }

    public void setNextReadCsBlockState() {
        State.ReadCsBlockState current = State.getReadCsBlockState();
        State.setReadCsBlockState(current == null ? State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID : current.getNext());
    }

    /**
     * Asks the application for the CS block of the current read state: the build id first, then
     * each key the key database places. After the last block the device is sent to OTA mode.
     */
    public void readNextCsBlock() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state == null) {
            enableOTAMode();
            return;
        }
        int offset = 0;
        int length = 1;
        if (state != State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
            CskeyItem key = findCskey(cskeyList, state.valueOf());
            if (key == null) {
                // The database of this build has no such key: go on with the next one.
                setNextReadCsBlockState();
                readNextCsBlock();
                return;
            }
            offset = key.offset;
            length = key.length;
        }
        State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_CS_BLOCK);
        write(REQUEST_READ_CS_BLOCK, application(), BtSmartUuid.OTAU_APPLICATION_READCSBLOCK,
                new byte[]{(byte) (offset & 0xff), (byte) ((offset >> 8) & 0xff), (byte) (length * 2)});
    }

    private static CskeyItem findCskey(List<CskeyItem> items, int id) {
        if (items != null) {
            for (CskeyItem item : items) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    //endregion

    //region Image transfer

    /**
     * Keeps the image to send, with the device's own CS keys written into it: the values read as
     * blocks where there are some, otherwise the ones read key by key.
     */
    public void setImageData(byte[] data, String btAddress, int crystalTrim, String identityRoot,
                             String encryptionRoot, String bootloaderVersionHex) {
        for (CskeyItem key : cskeyList) {
            CskeyItem merged = findCskey(mergedCskeyItems, key.id);
            byte[] value = merged != null ? merged.value : keyValue(key.id, btAddress, crystalTrim,
                    identityRoot, encryptionRoot, bootloaderVersionHex);
            if (value == null) {
                continue;
            }
            int start = key.offset * 2;
            int count = Math.min(Math.min(value.length, key.length * 2), data.length - start);
            if (start >= 0 && count > 0) {
                System.arraycopy(value, 0, data, start, count);
            }
        }
        imageData = data;
        resetSentNum();
    }

    private static byte[] keyValue(int keyId, String btAddress, int crystalTrim, String identityRoot,
                                   String encryptionRoot, String bootloaderVersionHex) {
        if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf() && btAddress != null) {
            // The address is shown most significant byte first; the key holds it the other way.
            byte[] shown = hexToBytes(btAddress);
            byte[] value = new byte[shown.length];
            for (int i = 0; i < shown.length; i++) {
                value[i] = shown[shown.length - 1 - i];
            }
            return value;
        } else if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf() && crystalTrim >= 0) {
            return new byte[]{(byte) (crystalTrim & 0xff), (byte) ((crystalTrim >> 8) & 0xff)};
        } else if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf() && identityRoot != null) {
            return hexToBytes(identityRoot);
        } else if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf() && encryptionRoot != null) {
            return hexToBytes(encryptionRoot);
        } else if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_BOOTLOADER_VERSION.valueOf() && bootloaderVersionHex != null) {
            return hexToBytes(bootloaderVersionHex);
        }
        return null;
    }

    /**
     * Hex digits in pairs; separators such as ':' are skipped.
     */
    private static byte[] hexToBytes(String hex) {
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Sends the next chunk of the image; once all of it went, tells the bootloader the transfer
     * is complete. Each write's acknowledgement moves on to the next chunk.
     */
    public void sendNextImageChunk() {
        if (imageData == null) {
            return;
        }
        if (sentBytes < imageData.length) {
            lastChunkSize = Math.min(CHUNK_SIZE, imageData.length - sentBytes);
            byte[] chunk = new byte[lastChunkSize];
            System.arraycopy(imageData, sentBytes, chunk, 0, lastChunkSize);
            write(REQUEST_WRITE_IMAGE_CHUNK, bootloader(), BtSmartUuid.OTAU_DATA_TRANSFER, chunk);
        } else {
            lastChunkSize = 0;
            write(REQUEST_SET_TRANSFER_COMPLETE, bootloader(), BtSmartUuid.OTAU_TRANSFER_CONTROL,
                    new byte[]{TRANSFER_CONTROL_COMPLETED});
        }
    }

    /**
     * Counts the chunk whose write was acknowledged.
     */
    public void increment() {
        sentBytes += lastChunkSize;
        lastChunkSize = 0;
    }

    public void resetSentNum() {
        sentBytes = 0;
        lastChunkSize = 0;
    }

    public void updateProgressbar() {
        if (listener == null || imageData == null || imageData.length == 0) {
            return;
        }
        int total = imageData.length;
        int sent = Math.min(sentBytes + lastChunkSize, total);
        listener.onOtaProgressUpdate(sent * 100 / total, total, total - sent);
    }

    //endregion
}
