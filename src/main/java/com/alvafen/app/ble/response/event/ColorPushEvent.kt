/*
 * Push event pairing a color read response with the device's aviId.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.app.ble.response.ReadColorResponse

class ColorPushEvent(aviId: Long, response: ReadColorResponse) : PushEvent<ReadColorResponse>(aviId, response) {

}
