/*
 * Converts notification fields between stored strings or integers and domain types. Codes, levels,
 * statuses and target types go through the enums' lookup helpers. Maps are parsed back from their
 * toString text. A single target item becomes an "id;type" string, and a target list becomes Gson
 * JSON. Null or empty input to the to-domain methods yields a default rather than null, but toInt,
 * every toString overload and toTargetItemList pass null through.
 */
package com.alvafen.domain

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class AviOnLocalNotificationConverter {
    private val delimiterForTargetItemString = ";"

    fun toAviOnLocalNotificationCode(integer: Int?): AviOnLocalNotificationCode {
        return integer?.let {
            AviOnLocalNotificationCode.fromCode(it)
        }?:AviOnLocalNotificationCode.NONE
    }

    fun toAviOnLocalNotificationLevel(level: String?) : AviOnLocalNotificationLevel {
        return level?.let {
            if (it.isNotEmpty()) {
                AviOnLocalNotificationLevel.fromLevel(it)
            } else {
                AviOnLocalNotificationLevel.WARNING
            }
        }?:AviOnLocalNotificationLevel.WARNING
    }

    fun toAviOnLocalNotificationStatus(status: String?) : AviOnLocalNotificationStatus {
        return status?.let {
            if (it.isNotEmpty()) {
                AviOnLocalNotificationStatus.fromStatus(it)
            } else {
                AviOnLocalNotificationStatus.CREATED
            }
        }?:AviOnLocalNotificationStatus.CREATED
    }

    fun toInt(code: AviOnLocalNotificationCode?): Int? {
        return code?.codeValue
    }

    fun toMap(serialiedMap: String?) : Map<String, String>{
        return serialiedMap?.let {
            if (it.isNotEmpty() && it != "{}") {
                // Parses text in the shape toString(map) writes. "{a=1, b=2}" splits on ", " into
                // "{a=1" and "b=2}", the braces are stripped, and each piece splits on "=" into a
                // key and a value.
                val kvList = it.split(", ")
                kvList.map {
                    it.replace("{","").replace("}","").split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                }.map {keyValuePair ->
                    try {
                        // A piece without "=" has one element, so index 1 throws and the pair
                        // becomes "type" to "none". A later duplicate key replaces an earlier one
                        // when toMap builds the result.
                        keyValuePair[0] to keyValuePair[1]
                    } catch (exception: IndexOutOfBoundsException) {
                        exception.printStackTrace()
                        "type" to "none"
                    }
                }.toMap()
            } else {
                mapOf()
            }
        }?:mapOf()
    }

    fun toString(level: AviOnLocalNotificationLevel?): String? {
        return level?.level
    }

    fun toString(status: AviOnLocalNotificationStatus?): String? {
        return status?.status
    }

    fun toString(map: Map<String, String>?): String? {
        return map?.toString()
    }

    fun toString(targetItem: TargetItem?): String? {
        // Produces text such as "42;device", which toTargetItem splits at the first delimiter.
        return targetItem?.let { it.targetId.toString() + delimiterForTargetItemString + it.targetType }
    }

    fun toString(targetItemList: List<TargetItem>?): String? {
        // The anonymous TypeToken keeps the List<TargetItem> element type for Gson and matches the
        // one toTargetItemList uses.
        return targetItemList?.let { Gson().toJson(it, object : TypeToken<List<TargetItem>>() {}.type) }
    }

    fun toTargetItem(targetItemTypeStr: String?): TargetItem {
        return targetItemTypeStr?.let {
            if (it.isNotEmpty()) {
                // A non-numeric id part makes toLong throw NumberFormatException. An unrecognised
                // type part maps to LOCATION.
                TargetItem(it.substringBefore(delimiterForTargetItemString).toLong(), AviOnLocalNotificationTargetItemType.fromTargetType(it.substringAfter(delimiterForTargetItemString)))
            } else {
                TargetItem(0, AviOnLocalNotificationTargetItemType.LOCATION)
            }
        }?:TargetItem(0, AviOnLocalNotificationTargetItemType.LOCATION)
    }

    fun toTargetItemList(targetItemListStr: String?): List<TargetItem>? {
        return targetItemListStr?.let { Gson().fromJson(it, object : TypeToken<List<TargetItem>>() {}.type) }
    }
}
