/*
 * Mesh command verbs with one-byte codes, looked up by integer with NONE as the fallback.
 */
package com.alvafen.app.ble.gateway.csr.command

enum class Verb(code: Int) {

    WRITE(0x00),
    READ(0x01),
    INSERT(0x02),
    TRUNCATE(0x03),
    COUNT(0x04),
    DELETE(0x05),
    PING(0x06),
    SYNC(0x07),
    OTA(0x08),
    PUSH(0x0B),
    SCAN_WIFI(0x0C),
    CANCEL_DATASTREAM(0x0D),
    UPDATE(0x10),
    TRIM(0x11),
    DISCONNECT_OTA(0x12),
    UNREGISTER(0x14),
    MARK(0x15),
    REBOOT(0x16),
    RESTART(0x17),
    OPEN_SSH(0x20),
    NONE(0xFF);

    /**
     * The code of the verb.
     */
    val code: Byte = code.toByte()

    companion object {

        // The comparison uses the sign-extended byte, so every listed code below 0x80 matches
        // directly, and 0xFF reaches NONE only through the fallback.
        fun fromCode(code: Int) = Verb.values().find { it.code.toInt() == code } ?: NONE

    }

}
