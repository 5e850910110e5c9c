/*
 * Pairs a mutable target id with its notification target type.
 */
package com.alvafen.domain

data class TargetItem(
    var targetId: Long,
    var targetType: AviOnLocalNotificationTargetItemType
)
