/*
 * Links an item by avid to a type kept as a raw string, with a typed view through the nested Type
 * enum.
 */
package com.alvafen.domain

import com.google.gson.annotations.Expose

data class RelatedItem(
    @Expose
    val avid: Long,
    @Expose
    val type: String
) {
    enum class Type(val type: String) {
        GROUP("group"),
        DEVICE("device"),
        CONTROLLER("controller"),
        RAB("rab"),
        SCENE("scene"),
        UNDEFINED("");

        companion object {
            /**
             * Unrecognized strings map to UNDEFINED, so getType never returns null.
             */
            fun fromValue(type: String) = values().firstOrNull { it.type == type } ?: UNDEFINED
        }
    }

    constructor(avid: Long, type: Type) : this(avid, type.type)

    fun getType(): Type = Type.fromValue(type)
}
