/*
 * Reads an IPv4 address from bytes 3 to 6 of the reply and wraps it as dotted text in a
 * RabIPMessageResponse, reporting success without checking the values.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;

import java.util.Locale;

public class RabIpResponseParser extends ResponseParser {

    private String ip;

    public RabIpResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected MessageResponse createResponse() {
        return new RabIPMessageResponse(ip);
    }

    @Override
    protected void parse() {
        // IP Address is defined into payload as below:
        // 0 1 2 3 4 5 6
        // 0F 02 07 C0 A8 01 13
        // 192.168.1.19
        int octet1 = payload[3] & 0xFF;
        int octet2 = payload[4] & 0xFF;
        int octet3 = payload[5] & 0xFF;
        int octet4 = payload[6] & 0xFF;
        // Masking with 0xFF keeps each octet in 0 to 255, and Locale.US keeps the digits ASCII
        // whatever the device locale. The payload needs at least 7 bytes or the indexing above
        // throws.
        ip = String.format(Locale.US, "%d.%d.%d.%d", octet1, octet2, octet3, octet4);
    }
}
