/*
 * Mutable, Gson-exposed active flag with a marker for user-originated changes.
 */
package com.alvafen.app.settings.model

import com.google.gson.annotations.Expose

data class SensorSettingDataItem(
    @Expose var isActive: Boolean = false,
    @Expose var fromUser: Boolean = false) {

    /**
     * fromUser resets to false unless passed; returns this.
     */
    fun updateValue(isActive: Boolean, fromUser: Boolean = false): SensorSettingDataItem {
        this.isActive = isActive
        this.fromUser = fromUser
        return this
    }
}
