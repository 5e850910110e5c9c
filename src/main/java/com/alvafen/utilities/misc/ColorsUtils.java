package com.alvafen.utilities.misc;

import android.graphics.Color;

/**
 * Colour conversions. Hues are degrees, 0 to 359.
 */
public class ColorsUtils {

    /**
     * The fully saturated, full brightness colour of a hue.
     */
    public static Integer colorFromHue(int hue) {
        return Color.HSVToColor(new float[]{hue, 1f, 1f});
    }

    public static Integer hueFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return Math.round(hsv[0]) % 360;
    }

    /**
     * The colour's hue at full saturation and brightness.
     */
    public static int hsvFromColor(int color) {
        return colorFromHue(hueFromColor(color));
    }

    /**
     * A colour from its red, green and blue (0 to 255) with an opacity of 0 (clear) to 1 (opaque).
     */
    public static Integer rgbColor(int opacity, int red, int green, int blue) {
        return Color.argb(opacity * 255, red, green, blue);
    }
}
