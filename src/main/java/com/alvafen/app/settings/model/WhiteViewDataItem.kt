/*
 * Mutable, Gson-exposed single color Int; updateValue sets it and returns this.
 */
package com.alvafen.app.settings.model

import com.google.gson.annotations.Expose

data class WhiteViewDataItem(@Expose  var color: Int  = 0) {
    fun updateValue(color: Int): WhiteViewDataItem {
        this.color = color
        return this
    }
}
