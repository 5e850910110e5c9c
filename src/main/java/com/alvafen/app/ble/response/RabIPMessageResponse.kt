/*
 * Response carrying an IP address as a string.
 */
package com.alvafen.app.ble.response

class RabIPMessageResponse(val ip: String) : MessageResponse()
