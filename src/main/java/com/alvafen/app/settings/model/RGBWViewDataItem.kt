/*
 * Mutable, Gson-exposed color value with separate r, g, b and w Ints, all zero by default.
 */
package com.alvafen.app.settings.model

import com.google.gson.annotations.Expose

data class RGBWViewDataItem(
    @Expose  var color: Int = 0,
    @Expose  var r: Int  = 0,
    @Expose  var g: Int  = 0,
    @Expose  var b: Int  = 0,
    @Expose  var w: Int  = 0) {

    /**
     * Overwrites every field in place and returns this instance.
     */
    fun updateValue(color: Int, r: Int, g: Int, b: Int, w: Int): RGBWViewDataItem {
        this.color = color
        this.r = r
        this.g = g
        this.b = b
        this.w = w
        return this
    }

}
