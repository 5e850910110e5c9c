/*
 * Gson-exposed dimming state for views that satisfies DimmableViewDataItem by reporting powerOnOff
 * as its power status. Because updateValue mutates the object, every holder of the same reference
 * sees the new values at once.
 */
package com.alvafen.app.settings.model

import com.google.gson.annotations.Expose

data class DimmingViewDataItem(
    @Expose var dimming: Int = 0,
    @Expose var powerOnOff: Boolean = false,
    @Expose var dimmingGroupIsMixed: Boolean = false,
    @Expose var fromUser: Boolean = false
) : DimmableViewDataItem {
    override val powerOnOffStatus : Boolean
        get() = powerOnOff

    /**
     * Updates all values in place and returns this item.
     */
    fun updateValue(
        dimming: Int,
        powerOnOff: Boolean,
        dimmingGroupIsMixed: Boolean = false,
        fromUser: Boolean = false
    ): DimmingViewDataItem {
        this.dimming = dimming
        // Omitted flags reset to false instead of keeping their earlier values.
        this.dimmingGroupIsMixed = dimmingGroupIsMixed
        this.powerOnOff = powerOnOff
        this.fromUser = fromUser
        return this
    }
}
