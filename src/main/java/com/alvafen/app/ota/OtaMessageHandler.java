/*
 * Turns messages about device characteristic reads and request results into OTA progress: it
 * decodes payloads, advances the shared OTA state and reports to the listener. Each message
 * carries a request id under "CLIENTREQUESTID" and, for values, a byte payload under "CVALUE".
 * msg.what picks the kind: 4 is a characteristic value, 5 a failed request, 11 a successful one,
 * and 19, 14 and 15 are handled separately. The global State is read and written through its
 * static methods, and the OtaUpdateManager singleton is fetched again for every message. Value
 * decoding often branches on the state that an earlier success message set, so success messages
 * must arrive before the values they prepare for.
 */
package com.alvafen.app.ota;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvafen.app.logger.AviOnLogger;

import java.lang.ref.WeakReference;

/**
 * Owns one SmHandler bound to the main looper, so every OTA message is handled one at a time on
 * the main thread.
 */
class OtaMessageHandler {

    // delay between OTA packets
    public static final int OTA_PACKET_DELAY_MS = 10; // Milliseconds

    private static final String TAG = "OtaMessageHandler";
    /**
     * Created once in the constructor. Callers post messages to it through getHandler.
     */
    private SmHandler mSmHandler;

    /**
     * The name argument is not used. The handler is always bound to the main looper, whatever
     * thread calls this.
     */
    protected OtaMessageHandler(String name) {
        initStateMachine(Looper.getMainLooper());
    }

    /**
     * Stores the new handler in mSmHandler and also returns it.
     */
    private SmHandler initStateMachine(Looper looper) {
        mSmHandler = new SmHandler(looper);
        return mSmHandler;
    }

    /**
     * Callers send their request results and characteristic values through this handler.
     */
    public final Handler getHandler() {
        return mSmHandler;
    }


    /**
     * Declared static, so it holds no reference to the enclosing OtaMessageHandler. It keeps no
     * OTA state of its own apart from the last CS block payload.
     */
    private static class SmHandler extends Handler {

        /**
         * Kept across messages. It is overwritten by every CS block read, even one whose payload
         * is too long to be forwarded.
         */
        byte[] csblockNotificationValue = null;

        @Override
        public final void handleMessage(Message msg) {
            // Fetched on every message rather than cached, so each message sees the singleton as
            // it is at that moment.
            OtaUpdateManager otaUpdateManager = OtaUpdateManager.getInstance();
            WeakReference<OtaUpdateManager> otaUpdateManagerWeakReference = new WeakReference<OtaUpdateManager>(otaUpdateManager);

            // The listener stays null when the manager is missing or has no listener. Value
            // messages are then dropped entirely, but success messages still change the state.
            IOtaMessageListener listener = null;
            if (otaUpdateManagerWeakReference.get() != null) {
                listener = otaUpdateManagerWeakReference.get().getListener();
            }
            // Bundle.getInt returns 0 when the key is absent. Such a message then takes each
            // switch's default branch; a failure message, for example, reports code 0.
            int requestId = msg.getData().getInt("CLIENTREQUESTID");
            AviOnLogger.i(TAG, "handleMessage " + msg.what + " requestId " + requestId);
            switch (msg.what) {
                // The same request id can carry different payloads, so most decoding below looks
                // at the current State rather than only at the id.
                case 4: // characteristic value
                    if (listener != null) {
                        AviOnLogger.i(TAG, "MESSAGE_CHARACTERISTIC_VALUE " + requestId);
                        switch (requestId) {
                            case 11: // read bootloader version
                                AviOnLogger.i(TAG, "REQUEST_READ_BOOTLOADER_VERSION");
                                byte[] bootloaderVersion = msg.getData().getByteArray("CVALUE");
                                // Assumes a payload of at least one byte. Only the first byte is
                                // used.
                                byte bootloaderVersionByte = bootloaderVersion[0];
                                // %d on a byte gives a signed decimal, so 0x05 becomes "5" and
                                // 0xC8 becomes "-56".
                                listener.onBootloaderVersionUpdate(String.format("%d", bootloaderVersionByte));
                                break;
                            case 25: // read transfer control status
                                byte[] responseValue = msg.getData().getByteArray("CVALUE");
                                // Widening the byte to short keeps its sign, so 0xFF arrives as
                                // -1.
                                short bootLoaderVersionTransfer = responseValue[0];
                                listener.onOtaTransferControlStatus(
                                        bootLoaderVersionTransfer);
                                AviOnLogger.i(TAG, "REQUEST_READ_TRANSFER_CONTROL_STATUS" + bootLoaderVersionTransfer);
                                break;
                            case 29: // read device software version
                                AviOnLogger.i(TAG, "REQUEST_READ_DEVICE_SOFTWARE_VERSION");
                                byte[] appVersion = msg.getData().getByteArray("CVALUE");
                                // Decodes the raw bytes as text in the platform default charset.
                                String applicationVersion = new String(appVersion);
                                listener.onApplicationVersionUpdate(applicationVersion);
                                break;
                            case 28: // read CSR OTA version
                                AviOnLogger.i(TAG, "REQUEST_READ_CSR_OTA_VERSION");
                                byte[] csrOtaVersionbyte = msg.getData().getByteArray("CVALUE");
                                byte csrOtaVersion = csrOtaVersionbyte[0];
                                listener.onCsrOtaVersionUpdate(csrOtaVersion + "");
                                break;
                            case 27: // read bootloader software version
                                AviOnLogger.i(TAG, "REQUEST_READ_BL_SOFTWARE_VERSION");
                                byte[] bootLoaderSwVersion = msg.getData().getByteArray("CVALUE");
                                String boodLoaderSoftwareVersion = new String(bootLoaderSwVersion);
                                listener.onSoftwareVersionUpdate(boodLoaderSoftwareVersion);
                                break;
                            case 9: // read data transfer
                                AviOnLogger.i(TAG, "REQUEST_READ_DATA_TRANSFER");
                                // A data transfer read returns a different bootloader value
                                // depending on which key read the state says is pending. These
                                // states are set by success messages for requests 21 to 24 and
                                // 100.
                                if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL) {
                                    byte[] otaBluetoothAddress = msg.getData().getByteArray("CVALUE");
                                    String bleAddress = "";

                                    // Walks the bytes from last to first, so the bootloader's byte
                                    // order is reversed for display. For example, 11 22 33 44 55
                                    // 66 becomes "66:55:44:33:22:11".
                                    for (int i = otaBluetoothAddress.length - 1; i >= 0; i--) {
                                        bleAddress = bleAddress + String.format("%02X:", otaBluetoothAddress[i]);
                                    }
                                    // Drops the trailing colon left by the loop. This assumes at
                                    // least one byte was received.
                                    bleAddress = bleAddress.substring(0, bleAddress.length() - 1);
                                    listener.onBtAddressUpdate(bleAddress);
                                    AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL" + bleAddress);

                                } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL) {
                                    byte[] otaXtaltrimEncrypted = msg.getData().getByteArray("CVALUE");
                                    byte otaXtaltrim = otaXtaltrimEncrypted[0];
                                    // Masking with 0xFF gives the unsigned value, so the byte 0xC8
                                    // is reported as 200 rather than -56.
                                    listener.onCrystalTrimUpdate(otaXtaltrim & 0xFF);
                                    AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL" + otaXtaltrim);

                                } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL) {
                                    byte[] identityRootEncrypted = msg.getData().getByteArray("CVALUE");
                                    int length = identityRootEncrypted.length;
                                    String identityRoot = "";
                                    // Builds lowercase hex with no separators, two digits per
                                    // byte. For example, 0A FF becomes "0aff"; negative bytes
                                    // still print as two digits because %x treats a byte as
                                    // unsigned.
                                    for (int i = 0; i < length; i++) {
                                        identityRoot = identityRoot + String.format("%02x", identityRootEncrypted[i]);
                                    }
                                    listener.onIdentityRootUpdate(identityRoot);
                                    AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL" + identityRoot);
                                } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL) {
                                    byte[] encryptionRootEncrypted = msg.getData().getByteArray("CVALUE");
                                    int length = encryptionRootEncrypted.length;
                                    String encryptionRoot = "";
                                    for (int i = 0; i < length; i++) {
                                        encryptionRoot = encryptionRoot + String.format("%02x", encryptionRootEncrypted[i]);
                                    }
                                    listener.onEncryptionRootUpdate(encryptionRoot);
                                    AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL" + encryptionRoot);
                                } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_BOOTLOADER_VERSION_FROM_BL) {
                                    byte[] bootloaderVersionFromBl = msg.getData().getByteArray("CVALUE");
                                    int length = bootloaderVersionFromBl.length;
                                    String bootloaderSoftwareVersion = "";
                                    for (int i = 0; i < length; i++) {
                                        bootloaderSoftwareVersion = bootloaderSoftwareVersion + String.format("%02x", bootloaderVersionFromBl[i]);
                                    }
                                    listener.onBootloaderVersionUpdate(bootloaderSoftwareVersion);
                                    AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_BOOTLOADER_VERSION_FROM_BL" + bootloaderSoftwareVersion);
                                } else {
                                    // Any data transfer value read outside the bootloader key
                                    // states is treated as the authentication challenge. The state
                                    // is moved to READ_CHALLENGE before the payload is checked.
                                    State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
                                    listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);

                                    byte[] challengeEncrypted = msg.getData().getByteArray("CVALUE");
                                    // A null payload leaves the state at READ_CHALLENGE with
                                    // nothing written back.
                                    if (challengeEncrypted != null) {
                                        if (otaUpdateManagerWeakReference.get() != null) {
                                            // A challenge longer than the shared secret key is
                                            // reported as message 5, the same code a failed
                                            // request 9 produces. The return also skips the
                                            // state-based decoding after this switch.
                                            if (challengeEncrypted.length > OtaUpdateManager.mSharedSecretKeySdk.length) {
                                                listener.onOtaMessageUpdate(5);
                                                return;
                                            }
                                            //response to the challenge is the encrypted version of the challenge.
                                            byte[] response = otaUpdateManagerWeakReference.get().encryptData(challengeEncrypted);

                                            // A null result from encryptData sends nothing.
                                            // Otherwise the encrypted challenge is written back to
                                            // the data transfer characteristic as the response.
                                            if (response != null) {
                                                otaUpdateManagerWeakReference.get().writeDataTransferCharacteristic(response);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 13: // get application on chip
                                // Only in the refresh-attributes state does this schedule a
                                // disconnect 10000 ms later. In any other state the value is just
                                // logged.
                                if (State.getOtaState() == State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES) {
                                    OtaUpdateManager manager = otaUpdateManagerWeakReference.get();
                                    // new Handler() binds to the current thread's looper, which is
                                    // the main looper here. The manager is captured as a strong
                                    // reference when the task is posted.
                                    new Handler().postDelayed(() -> {
                                        if (manager != null) {
                                            manager.disconnect();
                                        }
                                        AviOnLogger.i(TAG, "STATE_OTA_REFRESH_ATTRIBUTES 10000");
                                    }, 10000);
                                }
                                AviOnLogger.i(TAG, "REQUEST_GET_APPLCATION_ONCHIP");
                                break;
                            // After any case of this switch, including ones that already decoded a
                            // value, the state-based decoding below still runs on the same
                            // payload. For example, a FROM_BL value matches none of its states and
                            // ends in the logging branch.
                            default:
                                break;
                        }
                        //lets convert the  array byte to string of bytes
                        if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS) {
                            // Unlike the bootloader variant above, this keeps the bytes in
                            // received order, so 11 22 33 becomes "11:22:33".
                            byte[] otaBluetoothAddress = msg.getData().getByteArray("CVALUE");
                            String bleAddress = "";
                            int length = otaBluetoothAddress.length;
                            for (int i = 0; i < length; i++) {
                                bleAddress = bleAddress + String.format("%02X:", otaBluetoothAddress[i]);
                            }
                            // Like the bootloader path, this assumes a non-empty payload before
                            // the trailing colon is dropped.
                            bleAddress = bleAddress.substring(0, bleAddress.length() - 1);
                            listener.onBtAddressUpdate(bleAddress);
                            AviOnLogger.i(TAG, "STATE_OTA_INIT_READ_BT_ADDRESS");

                        } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM) {
                            byte[] otaXtaltrimEncrypted = msg.getData().getByteArray("CVALUE");
                            byte otaXtaltrim = otaXtaltrimEncrypted[0];
                            // The same unsigned conversion as the bootloader trim read, so 0xC8
                            // becomes 200.
                            listener.onCrystalTrimUpdate(otaXtaltrim & 0xFF);

                        } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT) {
                            byte[] identityRootEncrypted = msg.getData().getByteArray("CVALUE");
                            int length = identityRootEncrypted.length;
                            String identityRoot = "";
                            for (int i = 0; i < length; i++) {
                                identityRoot = identityRoot + String.format("%02x", identityRootEncrypted[i]);
                            }
                            listener.onIdentityRootUpdate(identityRoot);
                        } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT) {
                            byte[] encryptionRootEncrypted = msg.getData().getByteArray("CVALUE");
                            int length = encryptionRootEncrypted.length;
                            String encryptionRoot = "";
                            for (int i = 0; i < length; i++) {
                                encryptionRoot = encryptionRoot + String.format("%02x", encryptionRootEncrypted[i]);
                            }
                            listener.onEncryptionRootUpdate(encryptionRoot);
                        } else if ((State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_CS_BLOCK) || (State.getOtaState() == State.OtaState.STATE_OTA_READ_CS_BLOCK)) {
                            // The payload is stored in the field before its length is checked.
                            csblockNotificationValue = msg.getData().getByteArray("CVALUE");
                            AviOnLogger.i(TAG, "STATE_OTA_READ_CS_BLOCK");
                            // Only payloads of 1 to 16 bytes reach the listener. Null or longer
                            // payloads are kept in the field but not forwarded.
                            if ((csblockNotificationValue != null) && (csblockNotificationValue.length <= 16)) {
                                listener.onCsBlockData(csblockNotificationValue);
                                AviOnLogger.i(TAG, "csblockNotificationValue.length >16");
                            }
                        } else if (State.getOtaState() == State.OtaState.STATE_OTA_SET_TRANSFER_CTRL) {
                            // While transfer control is being set, values are only logged and not
                            // decoded.
                            AviOnLogger.i("OtaMessagehandler", "Set Boot loader transfer control in progress");
                        } else {
                            byte[] response = msg.getData().getByteArray("CVALUE");

                            // Payloads of two bytes or fewer are dropped silently. Longer ones are
                            // logged with their first two bytes.
                            if (response.length > 2) {
                                AviOnLogger.i("OtaMessageHandler", "onNotify was ignored," + "state :=" + State.getOtaState().valueOf() + ",value[0]=" + response[0] + ",value[1]=" + response[1]);
                            }
                        }
                    }
                    break;

                case 5: // request failed, translate the request id into an OTA message
                    // Translates the failed request id into the listener's message code: 3→1, 4→2,
                    // 5→3, 6→4, 7→6, 8→8, 9→5, 12→12, 15→11, 16→7. Any other id is passed through
                    // unchanged.
                    switch (requestId) {
                        case 12:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(12);
                            }
                            break;
                        case 15:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(11);
                            }
                            break;
                        case 16:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(7);
                            }
                            break;
                        case 3:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(1);
                            }
                            break;
                        case 4:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(2);
                            }
                            break;
                        case 5:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(3);
                            }
                            break;
                        case 6:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(4);
                            }
                            break;
                        case 7:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(6);
                            }
                            break;
                        case 8:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(8);
                            }
                            break;
                        case 9:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(5);
                            }
                            break;
                        // Unmapped ids, including 0 from a missing request id, reach the listener
                        // as their own value.
                        default:
                            if (listener != null) {
                                listener.onOtaMessageUpdate(requestId);
                            }
                            break;
                    }
                    break;

                case 11: // request succeeded, move the OTA state machine on
                    // Each successful request moves State to the step that handles its result.
                    // Request ids with no case here leave the state unchanged.
                    switch (requestId) {
                        case 3:
                            // Moving to READ_BT_ADDRESS lets the next characteristic value be
                            // decoded as the device address in the block after the value switch.
                            // Requests 4, 5 and 6 prepare the trim and key reads in the same way.
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
                            }
                            break;
                        case 4:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
                            }
                            break;
                        case 5:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
                            }
                            break;
                        case 6:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
                            }
                            break;
                        case 7:
                            State.setOtaState(State.OtaState.STATE_OTA_SET_MODE);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
                            }
                            AviOnLogger.i(TAG, "REQUEST_ENABLE_OTA_MODE");
                            break;
                        case 10:
                            // Here the listener is told before State is updated, so during this
                            // callback State.getOtaState still returns the earlier state.
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_WRITE_RESPONSE);
                            }
                            AviOnLogger.i(TAG, "STATE_OTA_WRITE_RESPONSE");
                            State.setOtaState(State.OtaState.STATE_OTA_WRITE_RESPONSE);
                            if (otaUpdateManagerWeakReference.get() != null) {
                                // Starts the bootloader reads in this order: the transfer control
                                // notification, then the bootloader version, then the optional
                                // software version and key reads.
                                otaUpdateManagerWeakReference.get().registerBootloaderTransferControlNotifiocation();
                                otaUpdateManagerWeakReference.get().readBootloadVersion();
                                // The software version read happens only when the manager reports
                                // that the bootloader supports it.
                                if (otaUpdateManagerWeakReference.get().getBootloaderSoftwareVersionSupported()) {
                                    otaUpdateManagerWeakReference.get().readBootloaderSoftwareVersion();
                                    AviOnLogger.i(TAG, "STATE_OTA_WRITE_RESPONSE for V6 onwards");
                                }
                                // Each key read is paired with a data transfer read. Its first
                                // argument, 21 to 24, is one of the request ids that this switch
                                // maps to the FROM_BL states, so the following data transfer value
                                // is decoded by the matching branch above.
                                if (otaUpdateManagerWeakReference.get().getReadCskeyFromBootloader()) {
                                    // each CS key read from the bootloader is followed by a read of the data transfer characteristic
                                    otaUpdateManagerWeakReference.get().readCSKeysFromBootloaderService(21, 1);
                                    otaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                                    otaUpdateManagerWeakReference.get().readCSKeysFromBootloaderService(22, 2);
                                    otaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                                    otaUpdateManagerWeakReference.get().readCSKeysFromBootloaderService(23, 17);
                                    otaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                                    otaUpdateManagerWeakReference.get().readCSKeysFromBootloaderService(24, 18);
                                    otaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                                    AviOnLogger.i(TAG, "STATE_OTA_WRITE_RESPONSE for V5 only");
                                }
                                // onOtauStarted fires only when the manager is present, after all
                                // of these reads have been started.
                                if (listener != null) {
                                    listener.onOtauStarted();
                                }
                            }
                            break;
                        case 12:
                            State.setOtaState(State.OtaState.STATE_OTA_SET_CURRENT_APP);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
                            }
                            AviOnLogger.i(TAG, "STATE_OTA_SET_CURRENT_APP");
                            break;
                        case 100:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BOOTLOADER_VERSION_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BOOTLOADER_VERSION_FROM_BL);
                            }
                            break;
                        // Requests 14 and 15 both lead to the transfer control step.
                        case 14:
                        case 15:
                            State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                            }
                            break;
                        case 16:
                            // Every successful chunk write schedules the next one, which keeps the
                            // image transfer going until another state stops the chain.
                            State.setOtaState(State.OtaState.STATE_OTA_DATA_TRANSFER);
                            //update progress
                            if (otaUpdateManagerWeakReference.get() != null) {
                                otaUpdateManagerWeakReference.get().updateProgressbar();
                                OtaUpdateManager finalOtaUpdateManagerWeakReference = otaUpdateManagerWeakReference.get();
                                // The manager is captured as a strong reference. After
                                // OTA_PACKET_DELAY_MS it advances its position with increment and
                                // then sends the next chunk, in that order.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(() -> {
                                    finalOtaUpdateManagerWeakReference.increment();
                                    finalOtaUpdateManagerWeakReference.sendNextImageChunk();
                                }, OTA_PACKET_DELAY_MS);
                            }
                            break;
                        case 17:
                            // Progress is updated one last time before the listener hears that the
                            // transfer is complete.
                            State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                            if (otaUpdateManagerWeakReference.get() != null) {
                                //update progress
                                otaUpdateManagerWeakReference.get().updateProgressbar();
                            }
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                            }
                            break;
                        case 18:
                            if (otaUpdateManagerWeakReference.get() != null) {
                                // The sent count is reset before the state changes, so a later
                                // transfer starts counting again.
                                otaUpdateManagerWeakReference.get().resetSentNum();
                            }
                            State.setOtaState(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
                            }
                            break;
                        // Abort resets the sent count in the same way as pause, but ends in the
                        // abort state.
                        case 19:
                            if (otaUpdateManagerWeakReference.get() != null) {
                                otaUpdateManagerWeakReference.get().resetSentNum();
                            }
                            State.setOtaState(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                            }
                            break;
                        case 20:
                            // Puts the state into READ_CS_BLOCK, so the next characteristic value
                            // is decoded as a CS block.
                            State.setOtaState(State.OtaState.STATE_OTA_READ_CS_BLOCK);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_READ_CS_BLOCK);
                            }
                            break;
                        case 21:
                            // Requests 21 to 24 each set the FROM_BL state that tells the data
                            // transfer branch which bootloader value the next read returns.
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
                            }
                            break;
                        case 22:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
                            }
                            break;
                        case 23:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
                            }
                            break;
                        case 24:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
                            if (listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 19:
                    // Only request 15 is handled for this message kind. It leads to the same
                    // transfer control state that a successful request 15 reaches.
                    if (requestId == 15) {
                        State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                        if (listener != null) {
                            listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                        }
                    }
                    break;

                // Reported to the listener as message 9, whatever the request id.
                case 14:
                    if (listener != null) {
                        listener.onOtaMessageUpdate(9);
                    }
                    break;

                // Reported to the listener as message 10, whatever the request id.
                case 15:
                    if (listener != null) {
                        listener.onOtaMessageUpdate(10);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Private, so instances are made only by initStateMachine, which always passes the main
         * looper.
         */
        private SmHandler(Looper looper) {
            super(looper);
        }
    }
}
