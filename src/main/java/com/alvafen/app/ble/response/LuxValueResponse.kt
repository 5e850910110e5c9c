/*
 * Response carrying a single lux reading as an integer.
 */
package com.alvafen.app.ble.response

class LuxValueResponse(val luxValue: Int) : MessageResponse()
