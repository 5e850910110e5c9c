/*
 * A CSRMessage variant for payloads too long for one protocol message, with no retries, a
 * 10-second timeout and its own body padding.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.domain.Item;

import java.util.Arrays;

public class CSRDataStreamMessage extends CSRMessage {

    private static int DATASTREAM_PACKAGE_MESSAGE_LENGTH = 8;
    private static int DEFAULT_MESSAGE_TIMEOUT = 10000;
    private static int MAX_RETRY_NUMBER = 0;

    public CSRDataStreamMessage(Verb verb, Noun noun, Item targetItem, byte[] value) {
        super(verb, noun, targetItem, value);
        // These are set after super because the superclass constructor resets both through
        // configureMessage, so the values here win.
        this.retryCount = MAX_RETRY_NUMBER;
        this.timeout = DEFAULT_MESSAGE_TIMEOUT;
    }

    /**
     * This runs from the superclass constructor and grows the body by its length modulo 8; for
     * example, a 14-byte body gets 6 zero bytes and becomes 20 bytes.
     */
    @Override
    protected byte[] padRightWithZeroes(byte[] value) {
        return Arrays.copyOf(value, value.length + value.length % DATASTREAM_PACKAGE_MESSAGE_LENGTH);
    }

    public CSRDataStreamMessage(Verb verb, Noun noun, Item targetItem, byte[] value,
        MessageResponseCallback callback) {
        super(verb, noun, targetItem, value, callback);
        this.retryCount = MAX_RETRY_NUMBER;
        this.timeout = DEFAULT_MESSAGE_TIMEOUT;
    }

}
