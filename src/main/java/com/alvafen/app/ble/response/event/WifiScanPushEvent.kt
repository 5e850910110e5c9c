/*
 * Push event pairing a Wi-Fi scan message response with the device's aviId.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.app.ble.response.WifiScanMessageResponse

class WifiScanPushEvent(aviId: Long, response: WifiScanMessageResponse): PushEvent<WifiScanMessageResponse>(aviId, response) {

}
