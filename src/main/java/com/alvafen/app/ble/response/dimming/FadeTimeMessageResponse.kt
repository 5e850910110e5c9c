/*
 * Response data holding a device id and a fade time in milliseconds.
 */
package com.alvafen.app.ble.response.dimming

import com.alvafen.app.ble.response.MessageResponse

open class FadeTimeMessageResponse(val deviceId: Long, val fadeTimeInMillis: Int): MessageResponse()
