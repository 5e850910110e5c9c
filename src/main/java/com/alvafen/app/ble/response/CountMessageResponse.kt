/*
 * Response carrying a count together with its max value.
 */
package com.alvafen.app.ble.response

class CountMessageResponse(val count: Int, val max: Int) : MessageResponse()
