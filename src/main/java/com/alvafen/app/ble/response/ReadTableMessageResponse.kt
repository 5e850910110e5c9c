package com.alvafen.app.ble.response

/**
 * One row read from a device table: the row key and up to four values.
 */
class ReadTableMessageResponse(val key: Int, val value1: Int, val value2: Int, val value3: Int, val value4: Int) : MessageResponse()
