/*
 * Matches a notification against a reference action when both targets share the same avid and
 * type; a missing notification or target compares as null.
 */
package com.alvafen.app.changes

import com.alvafen.rest.PushChangesResponse.LocalNotificationAction

import java.util.function.Predicate

internal class ApplyChangesFilter<T>(private val notificationAction: LocalNotificationAction) : Predicate<LocalNotificationAction> {
    override fun test(notification: LocalNotificationAction) = notification.localNotification?.target?.avid == notificationAction.localNotification?.target?.avid &&
                                                               notification.localNotification?.target?.type == notificationAction.localNotification?.target?.type
}
