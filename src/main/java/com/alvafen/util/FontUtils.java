/*
 * Applies the app's fonts to TextViews through Calligraphy. Each Fonts constant returns its asset
 * path from a string resource in toString, and that path is what Calligraphy and
 * Typeface.createFromAsset receive. The resource is read from the application instance at call
 * time, so the application must exist before any method here runs.
 */
package com.alvafen.util;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class FontUtils {

    public static void init() {
        // Registers REGULAR's asset path as Calligraphy's default font.
        CalligraphyConfig.initDefault(getDefaultFont().toString());
    }

    public static void applyFont(final TextView target, final Fonts font, boolean hasSpacing) {
        applyFont(target, font);
        // setLetterSpacing exists only from API 21. On older devices only the font is applied, and
        // 0.25 is measured in ems.
        if(hasSpacing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            target.setLetterSpacing(0.25f);
        }
    }

    public static void applyFont(final TextView target, final Fonts font) {
        CalligraphyUtils.applyFontToTextView(AviOnApplication
                .getInstance().getApplicationContext(), target, font
                .toString());
    }

    /**
     * Varargs version: each view gets the font, and an empty list does nothing.
     */
    public static void applyFont(final Fonts font, TextView... target) {
        for (TextView textView : target) {
            applyFont(textView, font);
        }
    }

    public static void applyDefaultFont(TextView view) {
        applyFont(view, getDefaultFont());
    }

    /**
     * toString is overridden to return an asset path instead of the constant's name, so any string
     * use of a constant yields a font file path.
     */
    public enum Fonts {
        THIN {
            @Override
            public String toString() {
                return AviOnApplication.getInstance().getResources()
                        .getString(R.string.font_thin);
            }
        },
        REGULAR {
            @Override
            public String toString() {
                return AviOnApplication.getInstance().getResources()
                        .getString(R.string.font_regular);
            }
        },
        LIGHT {
            @Override
            public String toString() {
                return AviOnApplication.getInstance().getResources()
                        .getString(R.string.font_light);
            }
        },
        MEDIUM {
            @Override
            public String toString() {
                return AviOnApplication.getInstance().getResources()
                        .getString(R.string.font_medium);
            }
        }
    }

    public static Fonts getDefaultFont() {
        return Fonts.REGULAR;
    }

    public static Typeface getDefaultTypeface() {
        return getTypeface(getDefaultFont());
    }

    /**
     * A new Typeface is created from the asset on every call, and createFromAsset throws if the
     * path does not exist in assets.
     */
    public static Typeface getTypeface(Fonts font) {
        return Typeface.createFromAsset(AviOnApplication
                .getInstance().getAssets(), font.toString());
    }
}
