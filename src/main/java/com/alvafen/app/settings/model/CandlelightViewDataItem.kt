/*
 * Gson-exposed candlelight state; updateValue mutates this instance, resets fromUser to false
 * unless it is passed, and returns the same object for chaining.
 */
package com.alvafen.app.settings.model

import com.google.gson.annotations.Expose

data class CandlelightViewDataItem(
    @Expose var isActive: Boolean = false,
    @Expose var fromUser: Boolean = false
) {
    fun updateValue(isActive: Boolean, fromUser: Boolean = false): CandlelightViewDataItem {
        this.isActive = isActive
        this.fromUser = fromUser
        return this
    }
}
