/*
 * Parses a color reply whose byte 3 selects a ColorMode. The remaining bytes are read only when
 * the response is built, with a layout that depends on the mode: RGB channels, RGBW channels, hue
 * and saturation plus a color temperature, or a color temperature alone. As a push parser it posts
 * the result as an event when notified.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;

import java.math.BigInteger;
import java.util.Arrays;

public class ReadColorResponseParser extends PushParser<ReadColorResponse> {

    private ColorMode mode;

    private int red;

    private int green;

    private int blue;

    private int white;

    private int kelvins;

    public ReadColorResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // The signed byte is widened and then cast back, so the original byte value reaches
        // fromMode unchanged.
        int modeCode = Integer.valueOf(payload[3]);
        mode = ColorMode.Companion.fromMode((byte) modeCode);
    }

    @Override
    protected ReadColorResponse createNotificationResponse() {
        ReadColorResponse response;
        if (ColorMode.RGB.equals(mode)) {
            red = payload[4] & 0xFF;
            green = payload[5] & 0xFF;
            blue = payload[6] & 0xFF;
            response = ReadColorResponse.createRGB(red, green, blue);
        } else if (ColorMode.RGBW.equals(mode)) {
            red = payload[4] & 0xFF;
            green = payload[5] & 0xFF;
            blue = payload[6] & 0xFF;
            white = payload[7] & 0xFF;
            response = ReadColorResponse.createRGBW(red, green, blue, white);
        } else if (ColorMode.HSLCCT.equals(mode)) {
            int hsHex = payload[4] & 0xFF;
            int saturationHex = payload[5] & 0xFF;
            // Reads the two bytes as a signed big-endian number, so 0x0A 0x8C gives 2700.
            kelvins = new BigInteger(Arrays.copyOfRange(payload, 6, 8)).intValue();
            response = ReadColorResponse.createHSCCT(hsHex, saturationHex, kelvins);
        }
        else {
            // Any other mode is treated as a plain color temperature, read from bytes 4 and 5 in
            // the same way.
            kelvins = new BigInteger(Arrays.copyOfRange(payload, 4, 6)).intValue();
            response = ReadColorResponse.createCCT(kelvins);
        }
        return response;
    }

}
