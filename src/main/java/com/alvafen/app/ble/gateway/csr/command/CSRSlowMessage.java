package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.domain.Item;

/**
 * A message whose work takes the device longer (Wi-Fi scan, stream cancel, table truncate), so its
 * answer is awaited longer.
 */
public class CSRSlowMessage extends CSRMessage {

    private static int DEFAULT_MESSAGE_TIMEOUT = 10000;

    /**
     * The timeout is set after super() because configureMessage in the base class resets it.
     */
    public CSRSlowMessage(Verb verb, Noun noun, Item targetItem, byte[] value,
        MessageResponseCallback callback) {
        super(verb, noun, targetItem, value, callback);
        this.timeout = DEFAULT_MESSAGE_TIMEOUT;
    }
}
