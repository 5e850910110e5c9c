/*
 * Pairs a typed response payload with its result code, so callers can check the outcome before
 * reading the payload.
 */
package com.alvafen.app.ble.response;

public class MessageResponseWrapper<T extends MessageResponse> {

    private T messageResponse;
    private MessageResponseCode code;

    public MessageResponseWrapper(T message, MessageResponseCode code) {
        this.messageResponse = message;
        this.code = code;
    }

    public MessageResponseCode getCode() {
        return this.code;
    }

    public T getMessageResponse() {
        return messageResponse;
    }

    /**
     * Delegates to the code, so a wrapper built with a null code throws here.
     */
    public boolean isSuccess() {
        return this.code.isSuccess();
    }
}
