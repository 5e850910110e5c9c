/*
 * Notification severity levels keyed by lowercase strings. fromLevel matches case-sensitively and
 * returns WARNING for anything unmatched, so "Error" becomes WARNING.
 */
package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

enum class AviOnLocalNotificationLevel(val level: String) {
    WARNING("warning"),
    ERROR("error"),
    CRITICAL("critical");

    companion object {
        fun fromLevel(level: String): AviOnLocalNotificationLevel {
            return Iterables.tryFind(Lists.newArrayList(*AviOnLocalNotificationLevel.values())) { input -> level == input?.level }.or(WARNING)
        }
    }
}
