/*
 * Contract for collecting timestamped byte chunks, signalling completion and sending
 * notifications.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

interface DataStreamResponse {

    abstract fun appendNewData(data: ByteArray, timestamp: Int)

    abstract fun dataStreamCompleted()

    abstract fun notifyIfNeed()


}
