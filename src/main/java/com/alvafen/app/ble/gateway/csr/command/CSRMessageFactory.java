/*
 * Picks the CSRMessage type for a command. It builds a data-stream message when header plus value
 * would exceed the protocol limit, otherwise a slow message for three verbs, otherwise a plain
 * CSRMessage.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.domain.Item;

public class CSRMessageFactory {
    private static int CSR_MESSAGE_HEADER_LENGTH = 5;
    private static int MAX_PROTOCOL_MESSAGE_LENGTH = 10;

    public static CSRMessage create(Verb verb, Noun noun, Item targetItem, byte[] value) {
        return create(verb, noun, targetItem, value, null);
    }

    private static boolean isSlowMessage(Verb verb, Noun noun) {
        return Verb.SCAN_WIFI.equals(verb) ||
            Verb.CANCEL_DATASTREAM.equals(verb) ||
            Verb.TRUNCATE.equals(verb);
    }

    /**
     * With a 5-byte header and a 10-byte limit, any value longer than 5 bytes qualifies; for
     * example, 6 bytes give 11.
     */
    static boolean needDataStream(byte[] value) {
        int messageLength = CSR_MESSAGE_HEADER_LENGTH + value.length;
        return messageLength > MAX_PROTOCOL_MESSAGE_LENGTH;
    }

    public static CSRMessage create(Verb verb, Noun noun, Item targetItem, byte[] value,
        MessageResponseCallback messageResponseCallback) {
        // Length is checked first, so a long SCAN_WIFI command still becomes a data-stream
        // message; isSlowMessage looks only at the verb.
        if (needDataStream(value)) {
            return new CSRDataStreamMessage(verb, noun, targetItem, value, messageResponseCallback);
        }
        if (isSlowMessage(verb, noun)) {
            return new CSRSlowMessage(verb, noun, targetItem, value, messageResponseCallback);
        }
        return new CSRMessage(verb, noun, targetItem, value, messageResponseCallback);
    }

}
