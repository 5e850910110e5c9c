/*
 * Acknowledgement holding a result code and a mutable set of failed ids, empty by default.
 */
package com.alvafen.app.ble.response

open class AcknowledgeMessageResponse(var code: MessageResponseCode) : MessageResponse() {
    var failIds: MutableSet<Long> = HashSet()
}
