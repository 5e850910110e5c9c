/*
 * Data record for a stored local notification tied to a location and target, with aviId defaulting
 * to the current time.
 */
package com.alvafen.domain

import com.alvafen.util.DateUtils

data class AviOnLocalNotification(

    var id: Int = 0,

    var aviId: Long = DateUtils.get().now().time,

    var locationId: Long,

    var code: AviOnLocalNotificationCode,

    var level: AviOnLocalNotificationLevel = AviOnLocalNotificationLevel.WARNING,

    var action: Map<String, String> = emptyMap(),

    var status: AviOnLocalNotificationStatus = AviOnLocalNotificationStatus.CREATED,

    var target: TargetItem,

    var targets: List<TargetItem>? = emptyList()
) {

    /**
     * Null when targets is null; duplicate target ids collapse into one set entry.
     */
    fun targetsToIds(): Set<Long>? =
        targets?.map { it.targetId }?.toSet()

    companion object {
        const val TABLE_NAME = "local_notification"
    }
}
