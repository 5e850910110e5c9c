package com.alvafen.domain

/**
 * Sensor sensitivity presets read from a map of hex string values.
 */
class SimplePresets(map: Map<String, *>?) : AvionSensitivityPresets() {

    //////// Sensitivity

    override val highBayDefault: Int
        get() = 0xC0

    override val lowBayDefault: Int
        get() = 0XC8

    override val officeDefault: Int
        get() = 0xEA

    /**
     * Helper for capturing a small "tolerance" range around a set preset value.
     */
    private fun toleranceRange(value: Int): IntRange {
        // Inclusive range of one either side, e.g. 0xC0 (192) gives 191..193.
        return value.minus(1).rangeTo(value.plus(1))
    }

    override fun parseValue(map: Map<String, *>?, key: String, defaultValue: Int): Int {
        map?.let {
            // Prefers an exact key, else matches the first key containing the name, so "unused" also matches "preset_unused".
            // A missing key, non-string value or null parseHex result returns the default.
            (it.keys.firstOrNull { mapKey -> mapKey == key } ?: it.keys.firstOrNull { mapKey -> mapKey.contains(key) })?.apply {
                (it[this] as? String).parseHex()?.let { return it }
            }
        }
        return defaultValue
    }

    override fun isHighBay(value: Int): Boolean {
        // Compares against the parsed preset, not the default.
        return toleranceRange(highBay).contains(value)
    }

    override fun isLowBay(value: Int): Boolean {
        return toleranceRange(lowBay).contains(value)
    }

    override fun isOffice(value: Int): Boolean {
        return toleranceRange(office).contains(value)
    }

    override val office = parseValue(map, "pir_office", officeDefault)

    override val lowBay = parseValue(map, "pir_low_bay", lowBayDefault)

    override val highBay = parseValue(map, "pir_high_bay", highBayDefault)

    val unused = parseValue(map, "unused", 0)

    val offsetSample = parseValue(map, "offset_sample", 10)

    val lpfTune = parseValue(map, "lpf_tune", 40)

    val presetUnused = parseValue(map, "preset_unused", 0)

}
