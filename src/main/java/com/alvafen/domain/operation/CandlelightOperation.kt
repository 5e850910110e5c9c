/*
 * Holds a candlelight on/off flag for an operable item and applies that flag to group member
 * devices.
 */
package com.alvafen.domain.operation

import com.alvafen.domain.Device
import com.alvafen.domain.OperableItem
import com.google.gson.annotations.Expose

class CandlelightOperation(operableItem: OperableItem) :
    BoundedOperation(Operation.OperationType.CANDLELIGHT, operableItem) {
    @Expose
    var isCandlelightActive: Boolean = false

    /**
     * Ignores value, and devices without candlelight support are left unchanged.
     */
    override fun setValueToGroupMember(device: Device, value: Int) {
        if (device.supportCandlelight()) {
            device.setCandlelightIsActive(isCandlelightActive)
        }
    }

    /**
     * Stores the flag either way and returns true only if it differed.
     */
    fun update(isCandlelightActive: Boolean): Boolean {
        var changed = false
        if (this.isCandlelightActive != isCandlelightActive) {
            changed = true
        }
        this.isCandlelightActive = isCandlelightActive
        return changed
    }
}
