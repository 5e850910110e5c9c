package com.alvafen.util;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;

import f.a.a.a.a_2;
import f.a.a.a.f_2;

public class FontUtils {

    public static void init() {
        a_2.d(getDefaultFont().toString());
    }

    public static void applyFont(final TextView target, final Fonts font, boolean hasSpacing) {
        applyFont(target, font);
        if(hasSpacing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            target.setLetterSpacing(0.25f);
        }
    }

    public static void applyFont(final TextView target, final Fonts font) {
        f_2.c(AviOnApplication
                .getInstance().getApplicationContext(), target, font
                .toString());
    }

    public static void applyFont(final Fonts font, TextView... target) {
        for (TextView textView : target) {
            applyFont(textView, font);
        }
    }

    public static void applyDefaultFont(TextView view) {
        applyFont(view, getDefaultFont());
    }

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

    public static Typeface getTypeface(Fonts font) {
        return Typeface.createFromAsset(AviOnApplication
                .getInstance().getAssets(), font.toString());
    }
}
