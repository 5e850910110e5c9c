/*
 * Response carrying a MAC address as a string.
 */
package com.alvafen.app.ble.response

class MacAddressMessageResponse(val macAddress: String) : MessageResponse()
