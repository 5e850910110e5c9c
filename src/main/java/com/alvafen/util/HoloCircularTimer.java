package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A circular timer: the ring fills clockwise from 12 o'clock as the progress goes from 0 to 1,
 * over a ring of a settable colour.
 */
public class HoloCircularTimer extends HoloCircularProgressBar {

    public HoloCircularTimer(Context context) {
        this(context, null);
    }

    public HoloCircularTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelected(true);
    }

    public void setProgressBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }
}
