package com.alvafen.app.device.test;

/**
 * Kind of a message in the test list: sent (REQUEST), or answered by the mesh (RESPONSE, ACK).
 */
public enum TestTypeMessage {
    REQUEST,
    RESPONSE,
    ACK
}
