/*
 * Kinds of item a notification can target, keyed by lowercase strings. fromTargetType compares
 * ignoring case, so "Device" gives DEVICE. Any unmatched value gives LOCATION, which is also the
 * converter's default target type.
 */
package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

enum class AviOnLocalNotificationTargetItemType(val type: String) {
    DEVICE("device"),
    GROUP("group"),
    SCENE("scene"),
    CONTROLLER("controller"),
    RAB("rab"),
    SCHEDULE("schedule"),
    LOCATION("location"),
    ITEM("item");

    companion object {
        fun fromTargetType(targetItemType: String): AviOnLocalNotificationTargetItemType {
            return Iterables.tryFind(Lists.newArrayList(*AviOnLocalNotificationTargetItemType.values())) { input -> targetItemType.equals(input?.type, ignoreCase = true) }.or(LOCATION)
        }
    }
}
