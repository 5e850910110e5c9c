/*
 * Adapts a list of local notifications by wrapping each one in a NotificationListAdapterItem that
 * keeps this adapter.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.AviOnLocalNotification

class NotificationListAdapter(aviOnLocalNotifications: List<AviOnLocalNotification>) : AviOnListAdapter<NotificationListAdapterItem, AviOnLocalNotification>(aviOnLocalNotifications) {
    override fun createAdapterItem(item: AviOnLocalNotification) = NotificationListAdapterItem(item, this)
}
