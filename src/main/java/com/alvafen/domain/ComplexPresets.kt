/*
 * Builds three sensitivity presets (office, low bay, high bay) from an optional nested map, and
 * falls back to fixed hex values when a preset is absent. Each preset's range adjust becomes the
 * base class's sensitivity level. Keys are matched by substring, so the first key in the map's
 * iteration order that contains the text wins. getPreset and the is... checks compare a raw value
 * against those range adjust numbers.
 */
package com.alvafen.domain

import java.io.Serializable

class ComplexPresets(map: Map<String, *>?) : AvionSensitivityPresets() {

    data class ComplexPreset(
        val rangeAdjust: Int,
        val freq: Int,
        val revgain: Int,
        val powerThres: Int,
        val threshold: Int
    ) : Serializable

    /**
     * A preset missing from the map gets these defaults, while a preset that is present but lacks
     * a field gets 0 for that field instead.
     */
    val officePreset: ComplexPreset = getPresetMap(map, "uWave_office")?.let { parsePreset(it) }
        ?: ComplexPreset(0x10, 0x78, 0x22, 0x02, 0xB3)
    val lowBayPreset: ComplexPreset = getPresetMap(map, "uWave_low_bay")?.let { parsePreset(it) }
        ?: ComplexPreset(0x20, 0x79, 0x22, 0x02, 0xB3)
    val highBayPreset: ComplexPreset = getPresetMap(map, "uWave_high_bay")?.let { parsePreset(it) }
        ?: ComplexPreset(0x30, 0x7A, 0x22, 0x02, 0xB3)

    /**
     * The sensitivity levels are the range adjusts, so by default office is 0x10 = 16, low bay is
     * 0x20 = 32 and high bay is 0x30 = 48, matching the ...Default getters.
     */
    override val office: Int = officePreset.rangeAdjust
    override val lowBay: Int = lowBayPreset.rangeAdjust
    override val highBay: Int = highBayPreset.rangeAdjust

    private fun getPresetMap(map: Map<String, *>?, key: String): Map<String, String>? {
        if (map == null) return null
        val presetKey = map.keys.firstOrNull { it.contains(key) } ?: return null
        return map[presetKey] as? Map<String, String>
    }

    private fun parsePreset(map: Map<String, String>): ComplexPreset {
        val rangeAdjust =
            map.keys.firstOrNull { it.contains("range_adjust") }?.let { map[it].parseHex() } ?: 0
        val freq =
            map.keys.firstOrNull { it.contains("frequency") }?.let { map[it].parseHex() } ?: 0
        val revgain =
            map.keys.firstOrNull { it.contains("revgain_method") }?.let { map[it].parseHex() } ?: 0
        val powerThres =
            map.keys.firstOrNull { it.contains("power_thres") }?.let { map[it].parseHex() } ?: 0
        val threshold =
            map.keys.firstOrNull { it.contains("threshold") }?.let { map[it].parseHex() } ?: 0

        return ComplexPreset(rangeAdjust, freq, revgain, powerThres, threshold)
    }

    /**
     * Maps a sensitivity level back to its full preset. If two presets share a range adjust, the
     * earlier branch wins: with office and low bay both at 0x10, getPreset(0x10) returns the
     * office preset. Unknown values give null.
     */
    fun getPreset(value: Int): ComplexPreset? {
        return when (value) {
            office -> officePreset
            lowBay -> lowBayPreset
            highBay -> highBayPreset
            else -> null
        }
    }

    override fun isHighBay(value: Int): Boolean = value == highBay

    override fun isLowBay(value: Int): Boolean = value == lowBay

    override fun isOffice(value: Int): Boolean = value == office

    // Reads the hex "range_adjust" entry of the preset whose key contains the given key
    override fun parseValue(map: Map<String, *>?, key: String, defaultValue: Int): Int {
        // Unlike getPresetMap, this accepts maps with non-String keys and reads only range_adjust.
        // Any missing or unparseable step returns defaultValue.
        if (map == null) return defaultValue
        val presetKey = map.keys.firstOrNull { it.contains(key) } ?: return defaultValue
        val preset = map[presetKey] as? Map<*, *> ?: return defaultValue
        val rangeAdjustKey =
            preset.keys.firstOrNull { it is String && it.contains("range_adjust") }
                ?: return defaultValue
        val rangeAdjustValue = preset[rangeAdjustKey] as? String
        val rangeAdjustParsed = rangeAdjustValue.parseHex()
            ?: return defaultValue
        return rangeAdjustParsed
    }

    override val highBayDefault: Int
        get() = 48

    override val lowBayDefault: Int
        get() = 32

    override val officeDefault: Int
        get() = 16

}
