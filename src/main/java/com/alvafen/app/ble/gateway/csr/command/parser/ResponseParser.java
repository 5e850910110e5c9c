/*
 * Base for turning a received CSR payload into a MessageResponse. The constructor parses the
 * bytes, builds the response and attaches the raw payload as its body. The message id at byte 2,
 * together with verb and noun, forms a key through CSRMessage.generateKey.
 * notifyMessage(CSRMessage) hands the response and code to that message.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.CSRMessage;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.util.DataUtils;

public abstract class ResponseParser {

    protected long deviceId;

    protected Verb verb;

    protected Noun noun;

    protected byte[] payload;

    protected MessageResponseCode code;

    protected int messageId;

    protected MessageResponse response;

    public ResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        this.deviceId = deviceId;
        this.verb = verb;
        this.noun = noun;
        this.payload = payload;
        // Starts as FAIL, and subclasses set SUCCESS in their own constructors after this one
        // returns.
        this.code = MessageResponseCode.FAIL;
        // The byte is sign-extended, so 0x85 becomes -123. A payload shorter than 3 bytes throws
        // here.
        this.messageId = payload[2];
        // parse() must run before createResponse(), and both run before any subclass field
        // initializer or constructor body.
        parse();
        this.response = createResponse();
        response.setBody(payload);
    }

    public MessageResponseCode getCode() {
        return code;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getKey() {
        return CSRMessage.generateKey(verb, noun, messageId);
    }

    public Noun getNoun() {
        return noun;
    }

    public Verb getVerb() {
        return verb;
    }

    public void notifyMessage() {
        notifyMessage(null);
    }

    public boolean shouldValidateExistence() {
        switch (verb) {
            case PUSH:
                return false;
            default:
                return true;
        }
    }

    @Override
    public String toString() {
        return DataUtils.bytesToHex(payload);
    }

    public void notifyMessage(CSRMessage message) {
        if (message != null) {
            // A null response is reported as FAIL whatever the code holds, and a null message
            // makes this do nothing.
            message.onMessageEnd(response, response != null ? code : MessageResponseCode.FAIL);
        }
    }

    protected abstract MessageResponse createResponse();

    protected abstract void parse();
}
