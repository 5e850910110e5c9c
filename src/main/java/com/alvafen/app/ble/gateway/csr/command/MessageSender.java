package com.alvafen.app.ble.gateway.csr.command;

/**
 * Puts a built message on the air.
 */
public interface MessageSender {
    void send(CSRMessage message);
}
