/*
 * Keeps the whole payload, header bytes included, as a hex string in a RawMessageResponse and
 * reports success without looking at the content.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RawMessageResponse;
import com.alvafen.util.DataUtils;

public class RawResponseParser extends ResponseParser {

    String rawData;

    public RawResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected MessageResponse createResponse() {
        return new RawMessageResponse(rawData);
    }

    @Override
    protected void parse() {
        // Runs inside the base constructor before this class's constructor body, so rawData is set
        // before createResponse reads it.
        rawData = DataUtils.bytesToHex(payload);
    }
}
