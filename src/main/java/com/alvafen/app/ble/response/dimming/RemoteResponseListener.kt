/*
 * Singleton listener that applies remote dimming and color notifications to the operable item each
 * event carries. It does the work through update helpers inherited from ResponseListener.
 */
package com.alvafen.app.ble.response.dimming

import com.alvafen.app.ble.response.event.ColorRemoteNotificationEvent
import com.alvafen.app.ble.response.event.DimmingRemoteNotificationEvent
import org.androidannotations.annotations.EBean

/**
 * AndroidAnnotations provides one shared instance, so every injection point receives the same
 * listener.
 */
@EBean(scope = EBean.Scope.Singleton)
open class RemoteResponseListener : ResponseListener() {

    companion object {
        private val TAG = RemoteResponseListener::class.java.simpleName
    }

    /**
     * The dimming value and group are forwarded exactly as received, with no range check here.
     */
    fun onEvent(event: DimmingRemoteNotificationEvent) {
        event.operableItem?.let { operableItem ->
            updateOperableItemDimState(
                    operableItem,
                    event.dimmingValue,
                    event.dimmingGroup
            )
        }
    }

    /**
     * Color notifications pass the whole read color response to the update helper.
     */
    fun onEvent(event: ColorRemoteNotificationEvent) {
        event.operableItem?.let { operableItem ->
            updateOperableItemColorState(operableItem, event.readColorResponse)
        }
    }

}
