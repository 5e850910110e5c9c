/*
 * Declares the callbacks through which an OTA update reports the values it reads from the device
 * (versions, address, crystal trim, root keys, CS block data) together with its progress, state
 * and transfer status.
 */
package com.alvafen.app.ota;

/**
 * Receives what the OTA update reads from the device and how the update goes.
 */
public interface IOtaMessageListener {

    void onApplicationVersionUpdate(String ver);

    void onBondStateUpdate(int bondState);

    void onBootloaderVersionUpdate(String ver);

    void onBtAddressUpdate(String addr);

    void onConnectionStateUpdate(int state);

    void onCrystalTrimUpdate(int value);

    void onEncryptionRootUpdate(String rootKey);

    void onIdentityRootUpdate(String rootKey);

    void onCsrOtaVersionUpdate(String version);

    void onCsBlockData(byte[] blockData);

    void onOtaMessageUpdate(int messageID);

    /**
     * As OtaUpdateManager calls it, percentage is sent*100/total over the image bytes and remain
     * is total minus sent; for example, 45 of 200 bytes gives 22 and 155.
     */
    void onOtaProgressUpdate(int percentage, int total, int remain);

    void onOtaStateUpdate(State.OtaState st);

    void onOtaTransferControlStatus(short status);

    void onOtauEnabled(boolean result);

    void onOtauStarted();

    void onSoftwareVersionUpdate(String ver);
}
