/*
 * Maps stored integer notification codes to enum constants. fromCode scans every constant with a
 * Guava search and falls back to NONE when no codeValue matches.
 */
package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

enum class AviOnLocalNotificationCode(val codeValue: Int) {
    NONE(0) ,
    SCHEDULE_ERROR(1),
    WIFI_UNCONFIGURED(2),
    CONTROLLER_NOT_ASSOCIATED(3),
    SCHEDULE_NOT_APPLIED(4),
    FIRMWARE_UPDATE(5),
    GROUP_ERROR(7),
    ITEM_NOT_IN_CLOUD(8),
    ITEM_NOT_IN_ACCOUNT(9),
    SENSOR_CONFIG_ERROR(12);

    companion object {
        fun fromCode(code: Int): AviOnLocalNotificationCode {
            // The codes are not contiguous: 6 has no constant, so fromCode(6) returns NONE, just
            // as fromCode(0) does.
            return Iterables.tryFind(Lists.newArrayList(*AviOnLocalNotificationCode.values())) { input ->
                input?.let {
                    code == it.codeValue
                }?:false
            }.or(NONE)
        }
    }
}
