/*
 * Response carrying an unparsed payload as a string.
 */
package com.alvafen.app.ble.response

class RawMessageResponse(val raw: String) : MessageResponse()
