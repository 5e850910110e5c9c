package com.alvafen.app.ble.gateway.csr.command;

/**
 * Last byte of a schedule row: bit 0 turns on (1) or off (0), bit 1 follows sunrise and bit 2
 * sunset instead of the given time.
 */
public enum ScheduleFlags {
    OFF((byte) 0x00),
    ON((byte) 0x01),
    SUNRISE_OFF((byte) 0x02),
    SUNRISE_ON((byte) 0x03),
    SUNSET_OFF((byte) 0x04),
    SUNSET_ON((byte) 0x05);

    private final byte code;

    ScheduleFlags(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
