/*
 * Push event carrying a firmware version response, keyed by the aviId passed to PushEvent.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.app.ble.response.FirmwareVersionMessageResponse

class FirmwareVersionPushEvent(aviId: Long, response: FirmwareVersionMessageResponse) : PushEvent<FirmwareVersionMessageResponse>(aviId, response) {

}
