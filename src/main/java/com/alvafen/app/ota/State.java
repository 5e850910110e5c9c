/*
 * Keeps the current values of four state machines (OTA update, scanning, connection and
 * configuration-block reading) in static fields shared by the whole process. Any class can read
 * them, but only this package can change them. Each enum ties its constants to an int code that
 * valueOf() returns. Only the OTA state getter and setter lock the class. Every field stays null
 * until its setter is first called.
 */
package com.alvafen.app.ota;

public class State {

    /**
     * Read and written only under the State.class lock, through the synchronized
     * getOtaState/setOtaState pair.
     */
    private static OtaState mOtaState;
    /**
     * These three fields are read and written without the class lock, unlike mOtaState.
     */
    private static ScanState mScanState;
    private static ConnectionState mConnectionState;
    private static ReadCsBlockState mReadCsBlockState;

    /**
     * Codes follow declaration order except STATE_OTA_INIT_READ_BOOTLOADER_VERSION_FROM_BL, which
     * is 0x100 and sits before 0x19. So ordinal() and valueOf() differ from that point on.
     */
    public enum OtaState {
        STATE_OTA_IDLE(0),
        STATE_OTA_INIT_READ_DATABASE(0x1),
        STATE_OTA_INIT_READ_VERSION(0x2),
        STATE_OTA_INIT_CONFIGURING_CCD(0x3),
        STATE_OTA_INIT_READ_BT_ADDRESS(0x4),
        STATE_OTA_INIT_READ_XTAL_TRIM(0x5),
        STATE_OTA_INIT_READ_CHALLENGE(0x6),
        STATE_OTA_INIT_READ_CURRENT_APP(0x7),
        STATE_OTA_INIT_SET_CURRENT_APP(0x8),
        STATE_OTA_DATA_TRANSFER(0x9),
        STATE_OTA_PAUSE_DATA_TRANSFER(0xa),
        STATE_OTA_RESET_TRANSFER_CTRL(0xb),
        STATE_OTA_ABORT_DATA_TRANSFER(0xc),
        STATE_OTA_SET_MODE(0xd),
        STATE_OTA_SET_CURRENT_APP(0xe),
        STATE_OTA_GET_CURRENT_APP(0xf),
        STATE_OTA_WRITE_RESPONSE(0x10),
        STATE_OTA_SET_TRANSFER_CTRL(0x11),
        STATE_OTA_SET_TRANSFER_COMPLETE(0x12),
        STATE_OTA_INIT_READ_IDENTITY_ROOT(0x13),
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT(0x14),
        STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL(0x15),
        STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL(0x16),
        STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL(0x17),
        STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL(0x18),
        STATE_OTA_INIT_READ_BOOTLOADER_VERSION_FROM_BL(0x100),
        STATE_OTA_INIT_READ_CS_BLOCK(0x19),
        STATE_OTA_READ_CS_BLOCK(0x1a),
        STATE_OTA_READ_CS_BLOCK_PENDING(0x1b),
        STATE_OTA_REFRESH_ATTRIBUTES(0x1c),
        STATE_OTA_RECONNECT_GATT(0x1d);

        private final int index;

        OtaState(int index) {
            this.index = index;
        }

        /**
         * Returns the declared code, not the ordinal. This is a no-argument instance method and
         * does not replace the static valueOf(String) that looks up a constant by name.
         */
        public int valueOf() {
            return index;
        }
    }

    /**
     * Codes jump from 0x02 to 0x11 and then to 0x64, so callers step through these by getNext(),
     * not by code arithmetic.
     */
    public enum ReadCsBlockState {

        READ_CS_BLOCK_BUILD_ID(0x00),
        READ_CS_BLOCK_BT_ADDRESS(0x01),
        READ_CS_BLOCK_XLST(0x02),
        READ_CS_BLOCK_IDENTITY_ROOT(0x11),
        READ_CS_BLOCK_ENCRYPTION_ROOT(0x12),
        READ_CS_BLOCK_BOOTLOADER_VERSION(0x64);

        /**
         * Not final, but nothing shown assigns it after the constructor.
         */
        private int index;

        ReadCsBlockState(int index) {
            this.index = index;
        }

        /**
         * Moves by declaration order, not by code. For example, READ_CS_BLOCK_XLST (0x02) gives
         * READ_CS_BLOCK_IDENTITY_ROOT (0x11), and READ_CS_BLOCK_BOOTLOADER_VERSION returns null to
         * mark the end.
         */
        public ReadCsBlockState getNext() {
            return this.ordinal() < ReadCsBlockState.values().length - 1
                    ? ReadCsBlockState.values()[this.ordinal() + 1]
                    : null;
        }

        public int valueOf() {
            return index;
        }

    }

    public enum ScanState {

        STATE_SCAN_IDLE(0x00),
        STATE_SCAN_SCANNING(0x01),
        STATE_SCAN_CANCEL(0x02);

        private final int index;

        ScanState(int index) {
            this.index = index;
        }

        public int valueOf() {
            return index;
        }
    }

    public enum ConnectionState {

        STATE_INVALID(0x00),
        STATE_INIT(0x01),
        STATE_IDLE(0x02),
        STATE_CONNECTING(0x03),
        STATE_CONNECTED(0x04),
        STATE_DISCONNECTING(0x05),
        STATE_CANCEL_CONNECTING(0x06);

        private final int index;

        ConnectionState(int index) {
            this.index = index;
        }

        public int valueOf() {
            return index;
        }
    }

    /**
     * Synchronized on State.class, matching setOtaState.
     */
    public static synchronized OtaState getOtaState() {
        return mOtaState;
    }

    public static ReadCsBlockState getReadCsBlockState() {
        return mReadCsBlockState;
    }

    public static ScanState getScanState() {
        return mScanState;
    }

    /**
     * 获取蓝牙状态
     */
    public static ConnectionState getState() {
        // Null until setState has been called once.
        return mConnectionState;
    }

    /**
     * Setters are package-private, so only classes in com.alvafen.app.ota can change state.
     */
    static synchronized void setOtaState(OtaState state) {
        // Holds the same class lock as getOtaState.
        mOtaState = state;
    }

    static void setReadCsBlockState(ReadCsBlockState rcbs) {
        mReadCsBlockState = rcbs;
    }

    static void setScanState(ScanState ss) {
        mScanState = ss;
    }

    static void setState(ConnectionState state) {
        mConnectionState = state;
    }
}
