/*
 * Notification statuses keyed by lowercase strings. fromStatus matches the text exactly, case
 * included, and returns CREATED for anything else, so "Resolved" becomes CREATED.
 */
package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

enum class AviOnLocalNotificationStatus(val status: String) {
    CREATED("created"),
    RESOLVED("resolved");

    companion object {
        fun fromStatus(status: String): AviOnLocalNotificationStatus {
            return Iterables.tryFind(Lists.newArrayList(*AviOnLocalNotificationStatus.values())) { input -> status == input?.status }.or(AviOnLocalNotificationStatus.CREATED)
        }
    }
}
