/*
 * Turns a fade-time reply into a FadeTimeMessageResponse by reading one unsigned byte at payload
 * index 3 as a count of tenths of a second.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.FadeTimeMessageResponse;

public class FadeTimeResponseParser extends ResponseParser {

    private long deviceId;

    private int fadeTimeInMillis;

    public FadeTimeResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.deviceId = deviceId;
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected MessageResponse createResponse() {
        return new FadeTimeMessageResponse(deviceId, fadeTimeInMillis);
    }

    @Override
    protected void parse() {
        int convertTime = payload[3] & 0xFF;
        // The byte is unsigned and counts 100 ms steps, so 0x0F gives 15 * 100 = 1500 ms, and the
        // range is 0 to 25500 ms.
        fadeTimeInMillis = convertTime * 100;
    }
}
