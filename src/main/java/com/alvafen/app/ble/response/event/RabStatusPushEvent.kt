/*
 * Push event binding a RabStatusMessageResponse to the aviId passed to PushEvent.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.app.ble.response.RabStatusMessageResponse

class RabStatusPushEvent(aviId: Long, response: RabStatusMessageResponse) : PushEvent<RabStatusMessageResponse>(aviId, response) {

}
