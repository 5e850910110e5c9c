package com.alvafen.app.ble.response;

/**
 * Receives the end of one mesh request: the parsed response (null when none came) and its code.
 */
public interface MessageResponseCallback<T extends MessageResponse> {
    void onMessageEnd(T response, MessageResponseCode code);
}
