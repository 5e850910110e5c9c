/*
 * Base for events that tie a push response, which must be both a MessageResponse and a
 * PushMessage, to the aviId it concerns.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.PushMessage;

public abstract class PushEvent<T extends MessageResponse & PushMessage> extends EntityEvent{

    protected T response;

    public PushEvent(long aviId, T response) {
        setAviId(aviId);
        this.response = response;
    }

    public T getResponse() {
        return response;
    }
}
