/*
 * Base for sensitivity preset sets. Subclasses supply low bay, high bay and office values with
 * their defaults, classify a sensitivity against them, and read values from a map through
 * parseValue.
 */
package com.alvafen.domain

import java.io.Serializable

abstract class AvionSensitivityPresets : Serializable {

    protected fun String?.parseHex(): Int? {
        // Lowercases the text, then strips every "0x", so "0x1F" gives 31. Null gives null, and
        // non-hex text makes toInt throw NumberFormatException.
        val hexValue = this?.toLowerCase()?.replace(HEX_PREFIX, "")
        return hexValue?.toInt(HEX_RADIX)
    }

    abstract fun isLowBay(sensitivity: Int): Boolean
    abstract fun isHighBay(sensitivity: Int): Boolean
    abstract fun isOffice(sensitivity: Int): Boolean

    protected abstract fun parseValue(map: Map<String, Any?>?, key: String, default: Int): Int

    abstract val lowBay: Int
    abstract val highBay: Int
    abstract val office: Int
    abstract val lowBayDefault: Int
    abstract val highBayDefault: Int
    abstract val officeDefault: Int

    companion object {
        const val HEX_PREFIX = "0x"
        const val HEX_RADIX = 16
    }
}
