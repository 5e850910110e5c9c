/*
 * Mutable holder for an association record; every field starts at zero until assigned.
 */
package com.alvafen.app.ble.response

class ReadAssociationMessageResponse : MessageResponse() {
    var val1 = 0
    var val2 = 0
    var val3 = 0
    var val4 = 0
    var val5 = 0
    var action = 0
    var identifier: Long = 0
    var destination: Long = 0
}
