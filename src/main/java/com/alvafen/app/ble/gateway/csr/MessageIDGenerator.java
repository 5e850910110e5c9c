package com.alvafen.app.ble.gateway.csr;

/**
 * Ids for acknowledged messages, cycling from 1 to 127: replies carry the id as a signed byte, and
 * id 0 marks an unacknowledged message.
 */
public class MessageIDGenerator {

    private static final int MIN_ID = 1;
    private static final int MAX_ID = 127;

    private static final MessageIDGenerator instance = new MessageIDGenerator();

    private int lastId = 0;

    public static MessageIDGenerator getInstance() {
        return instance;
    }

    public synchronized long get() {
        lastId = (lastId >= MAX_ID) ? MIN_ID : lastId + 1;
        return lastId;
    }
}
