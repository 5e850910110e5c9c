/*
 * Push event pairing a wake-up message response with the device's aviId.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.app.ble.response.WakeUpMessageResponse

class WakeUpPushEvent(aviId: Long, response: WakeUpMessageResponse) : PushEvent<WakeUpMessageResponse>(aviId, response) {

}
