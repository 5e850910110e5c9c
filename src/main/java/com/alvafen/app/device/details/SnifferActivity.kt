package com.alvafen.app.device.details

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb

/**
 * Needs at least two bytes. Bytes 0 and 1 are yellow and the rest blue, e.g. [01,02,0A] gives
 * yellow "01:02:" then blue "0A".
 */
fun enhanceBleDataToPrettyFormat(bleData: ByteArray): String {
    val coloredCode = "<font color='#EEDD11'>${String.format("%02X:", bleData[0])}${String.format("%02X:", bleData[1])}</font>"
    var coloredData = coloredCode

    bleData.drop(2).forEach {
        coloredData += "<font color='#0000EE'>${String.format("%02X:", it)}</font>"
    }

    // strip the trailing ":</font>" and close the last tag again
    return coloredData.dropLast(8)+"</font>"
}

fun getSenderVerbNounOnPrettyFormat(senderLong: Long, bleData: ByteArray): String {
    // Needs at least two bytes: byte 0 is read as the verb code and byte 1 as the noun code.
    return "Sender: ${senderLong} / <font color='#EE1122'> VERB: ${Verb.fromCode(bleData[0])} </font> / <font color='#11EE22'>NOUN: ${Noun.fromCode(bleData[1])}</font>"
}
