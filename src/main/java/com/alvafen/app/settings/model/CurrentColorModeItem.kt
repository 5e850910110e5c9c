/*
 * Gson-exposed pair of color mode and candlelight flag; updateValue overwrites both fields on this
 * instance and returns it rather than a copy.
 */
package com.alvafen.app.settings.model

import com.alvafen.app.ble.gateway.csr.command.ColorMode
import com.google.gson.annotations.Expose

data class CurrentColorModeItem(
    @Expose var colorModeItem: ColorMode,
    @Expose var isCandlelightActive: Boolean
) {
    fun updateValue(colorModeItem: ColorMode, isCandlelightActive: Boolean): CurrentColorModeItem {
        this.colorModeItem = colorModeItem
        this.isCandlelightActive = isCandlelightActive
        return this
    }
}
