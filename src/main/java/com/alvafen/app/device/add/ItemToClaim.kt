package com.alvafen.app.device.add

import com.alvafen.domain.HardwareDescriptor
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.util.DateUtils

import java.util.Date

class ItemToClaim<T>
/**
 * Pairs a discovered item with its claiming status and MAC address.
 *
 * @param item
 * @param claimStatus
 * @param macAddress
 */
(var item: T, var claimStatus: ClaimStatus, var macAddress: String) where T : Item, T : HardwareDescriptorable {
    var lastDateSeen: Date

    val hardwareDescriptor: HardwareDescriptor
        get() = item.hardwareDescriptor

    init {
        // Starts at creation time from the DateUtils clock; the property is mutable so it can be
        // refreshed later.
        this.lastDateSeen = DateUtils.get().now()
    }

    /**
     * Equality uses only the MAC string, ignoring the item and claim status.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (other !is ItemToClaim<*>) false else this.macAddress == other.macAddress
    }

    override fun hashCode(): Int {
        return macAddress.hashCode()
    }
}
