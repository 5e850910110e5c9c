/*
 * Reads a dimming level, one unsigned byte at payload index 3 giving 0 to 255, and builds a
 * ReadDimMessageResponse tagged with the device id. As a push parser it posts the result as an
 * event when notified.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;

public class ReadDimResponseParser extends PushParser<ReadDimMessageResponse> {

    private int dimming;

    public ReadDimResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected MessageResponse createResponse() {
        return createNotificationResponse();
    }

    @Override
    protected void parse() {
        int dimmingHex = payload[3] & 0xFF;
        dimming = dimmingHex;
    }

    @Override
    protected ReadDimMessageResponse createNotificationResponse() {
        // deviceId here is the base field, which is set before parse and createResponse run in the
        // base constructor.
        return new ReadDimMessageResponse(deviceId, dimming);
    }

}
