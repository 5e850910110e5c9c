/*
 * Color reading stored as named integer components in a map, tagged with a ColorMode. Each static
 * factory sets the mode and fills only the keys that belong to that mode. Getters unbox straight
 * from the map, so a caller should check getMode() first and call only the getters that match it.
 */
package com.alvafen.app.ble.response;

import android.graphics.Color;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.event.ColorPushEvent;
import com.google.common.collect.Maps;

import java.util.HashMap;

public class ReadColorResponse extends MessageResponse implements PushMessageResponse<ColorPushEvent> {

    private static String RED_KEY = "red";
    private static String GREEN_KEY = "green";
    private static String BLUE_KEY = "blue";

    private static String WHITE_KEY = "white";

    private static String HUE_KEY = "hue";
    private static String SAT_KEY = "saturation";
    private static String KELVINS_KEY = "kelvins";

    /**
     * Each instance has its own map, and the factories are the only places in this class that fill
     * it.
     */
    private HashMap<String,Integer> components = Maps.newHashMap();
    private ColorMode mode;

    public static ReadColorResponse createRGB(int red, int green, int blue){
        ReadColorResponse response = new ReadColorResponse();
        response.mode = ColorMode.RGB;
        response.components.put(RED_KEY,red);
        response.components.put(GREEN_KEY,green);
        response.components.put(BLUE_KEY,blue);

        return response;
    }

    public static ReadColorResponse createRGBW(int red, int green, int blue, int white){
        ReadColorResponse response = new ReadColorResponse();
        response.mode = ColorMode.RGBW;
        response.components.put(RED_KEY,red);
        response.components.put(GREEN_KEY,green);
        response.components.put(BLUE_KEY,blue);
        response.components.put(WHITE_KEY,white);

        return response;
    }

    public static ReadColorResponse createHSCCT(int hue, int sat, int kelvins){
        ReadColorResponse response = new ReadColorResponse();
        // Note that the mode set here is HSLCCT, while the keys stored are hue, saturation and
        // kelvins.
        response.mode = ColorMode.HSLCCT;
        response.components.put(HUE_KEY,hue);
        response.components.put(SAT_KEY,sat);
        response.components.put(KELVINS_KEY,kelvins);

        return response;
    }

    public static ReadColorResponse createCCT(int kelvins){
        ReadColorResponse response = new ReadColorResponse();
        // The CCT factory stores only kelvins, so on this response getRed(), getHue() and every
        // getter except getKelvins() find no entry.
        response.mode = ColorMode.WHITE;
        response.components.put(KELVINS_KEY,kelvins);

        return response;
    }

    /**
     * A missing key gives a null Integer, and unboxing it to int throws a NullPointerException.
     * For example, createCCT(2700).getBlue() throws.
     */
    public int getBlue() {
        return components.get(BLUE_KEY);
    }

    public int getGreen() {
        return components.get(GREEN_KEY);
    }

    /**
     * This works only for the RGB and RGBW modes. Alpha is fixed at 0xFF, so createRGB(255, 0,
     * 0).getColor() returns 0xFFFF0000.
     */
    public int getColor(){
        return Color.argb(0xFF,getRed(),getGreen(),getBlue());
    }

    public int getHue() {
        return components.get(HUE_KEY);
    }

    public int getKelvins() {
        return components.get(KELVINS_KEY);
    }

    public ColorMode getMode() {
        return mode;
    }

    public int getRed() {
        return components.get(RED_KEY);
    }

    public int getSaturation() {
        return components.get(SAT_KEY);
    }

    public int getWhite() {
        return components.get(WHITE_KEY);
    }


    @Override
    public ColorPushEvent createEvent(long deviceId) {
        return new ColorPushEvent(deviceId, this);
    }
}
