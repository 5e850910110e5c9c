/*
 * Mesh command nouns with one-byte codes, looked up by integer with NONE as the fallback.
 */
package com.alvafen.app.ble.gateway.csr.command

enum class Noun(code: Int) {
    DIMMING(0x0A),
    FADE_TIME(0x19),
    COUNTDOWN(0x09),
    DATE(0x15),
    TIME(0x16),
    SCHEDULE(0x07),
    GROUPS(0x03),
    SUNRISE_SUNSET(0x06),
    ASSOCIATION(0x1B),
    WAKE_STATUS(0x1C),
    COLOR(0x1D),
    CONFIG(0x1E),
    WIFI_NETWORKS(0x1F),
    DIMMING_TABLE(0x11),
    ASSOCIATED_WIFI_NETWORK(0x20),
    ASSOCIATED_WIFI_NETWORK_STATUS(0x21),
    SCENES(0x22),
    SCHEDULE_2(0x23),
    RAB_IP(0x24),
    RAB_ENV(0x25),
    RAB_CONFIG(0x26),
    THERMOMETER(0x27),
    FIRMWARE_VERSION(0x28),
    LUX_VALUE(0x29),
    TEST_MODE(0x2A),
    HARCODED_STRING(0x2B),
    RAB_MARKS(0x2C),
    MOTION_SENSOR(0x2D),
    ALS_DIMMING(0x2E),
    ASSOCIATION_2(0x30),
    RTC_SUN_RISE_SET_TABLE(0x47),
    RTC_DATE(0x48),
    RTC_TIME(0x49),
    RTC_DAYLIGHT_SAVING_TIME_TABLE(0x4A),
    AVION_SENSOR(0x5B),
    /**
     * 0xFF becomes the Byte -1, so fromCode(0xFF) does not match this entry but still returns NONE
     * through the fallback, while fromCode(-1) matches it.
     */
    NONE(0xFF);

    /**
     * The code of the noun.
     */
    val code: Byte = code.toByte()

    companion object {

        // code.toInt() sign-extends, so an integer from 0 to 255 matches only entries below 0x80;
        // for example, 0x5B gives AVION_SENSOR.
        fun fromCode(code: Int) = Noun.values().find { it.code.toInt() == code } ?: NONE

    }

}
