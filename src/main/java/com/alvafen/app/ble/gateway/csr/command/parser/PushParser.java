/*
 * Base for parsers of messages the device can send unasked. The payload becomes a response that
 * also implements PushMessage. Notifying without a request posts that response's event to an
 * EventManager instead of ending a pending request.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PushMessage;
import com.alvafen.event.EventManager;

public abstract class PushParser<T extends MessageResponse & PushMessage> extends ResponseParser {

    private EventManager eventManager;

    public PushParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        // Created after the base constructor has already run parse() and createResponse(), so
        // those hooks cannot use it.
        eventManager = new EventManager();
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected MessageResponse createResponse() {
        return createNotificationResponse();
    }

    @Override
    public final void notifyMessage() {
        PushMessage pushResponse = (PushMessage) response;
        eventManager.post(pushResponse.createEvent(deviceId));
    }

    protected abstract T createNotificationResponse();

    @Override
    public boolean shouldValidateExistence() {
        return false;
    }
}
