/*
 * Mutable, Gson-exposed high-end trim value with a user-origin flag.
 */
package com.alvafen.app.settings.model

import com.google.gson.annotations.Expose

data class TrimViewDataItem (
    @Expose var highEndTrim: Int = 0,
    @Expose var fromUser: Boolean = false) {

    /**
     * fromUser defaults to false; mutates and returns this.
     */
    fun updateValue(highEndTrim: Int, fromUser: Boolean = false): TrimViewDataItem {
        this.highEndTrim = highEndTrim
        this.fromUser = fromUser
        return this
    }
}
