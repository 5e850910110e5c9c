/*
 * Sensitivity presets that answer zero for every preset and default value, zero from parseValue
 * whatever the map, and false from every classification check, so no sensitivity counts as high
 * bay, low bay or office.
 */
package com.alvafen.domain

class EmptyPresets: AvionSensitivityPresets() {
    override val highBay: Int
        get() = 0
    override val lowBay: Int
        get() = 0
    override val office: Int
        get() = 0
    override val highBayDefault: Int
        get() = 0
    override val lowBayDefault: Int
        get() = 0
    override val officeDefault: Int
        get() = 0

    override fun parseValue(map: Map<String, *>?, key: String, defaultValue: Int): Int {
        return 0
    }

    override fun isHighBay(sensitivity: Int): Boolean {
        return false
    }

    override fun isLowBay(sensitivity: Int): Boolean {
        return false
    }

    override fun isOffice(sensitivity: Int): Boolean {
        return false
    }
}
