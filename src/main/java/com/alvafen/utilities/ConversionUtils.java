/*
 * Converts between device levels (0 to 255) and percentages (0 to 100), rounding each way, and
 * formats a level as a percentage string in the user's first locale.
 */
package com.alvafen.utilities;

import android.content.Context;

import java.util.Locale;

/**
 * Conversions between device levels (0 to 255) and percentages (0 to 100).
 */
public class ConversionUtils {

    private static final int MAX_VALUE = 255;
    private static final int MAX_PERCENTAGE = 100;

    public static int convertValueFrom0to255toPercentage(int value) {
        // The float cast keeps the fraction for Math.round: level 128 gives 12800 / 255 = 50.2, so
        // 50%.
        return Math.round(value * (float) MAX_PERCENTAGE / MAX_VALUE);
    }

    public static int convertPercentageToValue0to255(int percentage) {
        // 50% gives 127.5, which rounds to 128, so levels 127 and 128 both map to 50% and come
        // back as 128.
        return Math.round(percentage * (float) MAX_VALUE / MAX_PERCENTAGE);
    }

    /**
     * The percentage written for the user's locale, e.g. "50%".
     */
    public static String convertValueFrom0to255toPercentageString(Context context, int value) {
        // Takes the first locale in the configuration's list.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return String.format(locale, "%d%%", convertValueFrom0to255toPercentage(value));
    }
}
