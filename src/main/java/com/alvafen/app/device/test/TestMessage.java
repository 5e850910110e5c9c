/*
 * Holds one logged test exchange: the raw message text, its TestTypeMessage kind, the verb, the
 * noun, the response code and the device id.
 */
package com.alvafen.app.device.test;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponseCode;

public class TestMessage {
    String rawMessage;
    TestTypeMessage testTypeMessage;
    Verb verb;
    Noun noun;
    MessageResponseCode code;
    String deviceID;

    public TestMessage(String rawMessage,
                       TestTypeMessage testTypeMessage,
                       long deviceID,
                       Verb verb,
                       Noun noun,
                       MessageResponseCode code) {
        this.rawMessage = rawMessage;
        this.testTypeMessage = testTypeMessage;
        // The id is stored as decimal text, so 42 becomes "42".
        this.deviceID = String.valueOf(deviceID);
        this.verb = verb;
        this.noun = noun;
        this.code = code;
    }

    public MessageResponseCode getCode() {
        return code;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public Noun getNoun() {
        return noun;
    }

    public TestTypeMessage getTestTypeMessage() {
        return testTypeMessage;
    }

    public Verb getVerb() {
        return verb;
    }

    /**
     * Returns the raw message, which TestMessageItemView.bind splits into spaced two-character
     * groups for display.
     */
    @Override
    public String toString() {
        return rawMessage;
    }
}
