/*
 * Fills a LinearLayout with one TextView per character of ALPHABET, building the index in code
 * rather than from a layout resource. Each of the three constructors calls createLetters right
 * after super, so every instance starts with 27 letter children styled from dimension and colour
 * resources.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

public class AlphabetIndexView extends LinearLayout {
    /**
     * Child order follows this string: child 0 is '#', then A to Z, 27 characters in all.
     */
    public static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public AlphabetIndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLetters();
    }

    private void createLetters() {
        for (int index = 0; index < ALPHABET.length(); index++) {
            TextView textView = new TextView(getContext());
            textView.setText(String.valueOf(ALPHABET.charAt(index)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.phone_index_text_size));
            textView.setGravity(17);
            textView.setTextColor(getResources().getColor(R.color.grey_7));
            // Fixed width from the resource, zero height and weight 1: in a vertical orientation
            // the letters share the height equally, e.g. 540 px of height gives each of the 27
            // letters 20 px.
            textView.setLayoutParams(
                    new LayoutParams(
                            (int) getResources().getDimension(R.dimen.phone_index_width),
                            0, 1));
            textView.setPadding(ViewUtils.dpToPixels(getContext(), 2), 0,
                    ViewUtils.dpToPixels(getContext(), 2), 0);
            addView(textView);
        }
    }

    public AlphabetIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLetters();
    }

    public AlphabetIndexView(Context context) {
        super(context);
        createLetters();
    }
}
