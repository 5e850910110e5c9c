/*
 * A seek bar that draws a labelled text thumb and a gradient track chosen by a DIM_MODE, and can
 * take an inactive look through an extra drawable state. setMode picks the mode, then
 * initThumbAndBackground builds the thumb and track for it, and setInactiveState rebuilds the
 * thumb in grey. For white temperature the bar keeps progress as an offset from a stored minimum.
 * Seek events reach the bar first and go on to the one listener a caller registers.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;

public class CustomSeekBar extends MultipleStateSeekBar implements SeekBar.OnSeekBarChangeListener {
	
	public enum DIM_MODE {
		MODE_HUE("hue"), MODE_RGB("rgb"), MODE_RGBW("rgbw"), MODE_CCT("cct"), MODE_CCT_2_CH("cct_2_ch"), MODE_WHITE("white"), MODE_DIM("dim"), MODE_R_VALUE("r"), MODE_G_VALUE("g"), MODE_B_VALUE("b"), MODE_W_VALUE("w"), MODE_SATURATION("sat");

		String description;
		DIM_MODE(String description) {
			this.description = description;
		}

		public static DIM_MODE fromDescription(String desc) {
			// Case-insensitive match on the description, first hit in declaration order. Returns
			// null when nothing matches: "CCT" gives MODE_CCT, while "cold" or a null desc gives
			// null.
			return FluentIterable.from(Arrays.asList(values())).firstMatch(m -> m.description.equalsIgnoreCase(desc)).orNull();
		}
	}

    /**
     * Added in onCreateDrawableState while inactiveState is set, so state-list drawables can match
     * on it.
     */
    private final static int[] STATE_INACTIVE = {R.attr.state_inactive};
    /**
     * Shared by the CCT track gradient and getColorFromAvailableRange, so changing these changes
     * both.
     */
    private static int cctStartColor = 0xFFFFE93D;
    private static int cctMiddleColor = 0xFFFFFFFF;
    private static int cctEndColor = 0xFFBAEAF6;

    private int[] hueColors = { 0xFFFC2621, 0xFFFDBE2F, 0xFF2AFD4F, 0xFF3FE8FC, 0xFFEF35FC, 0xFFFD162E };

    private int[] cctColors = { cctStartColor, cctMiddleColor, cctEndColor };

    private int[] saturationColors = { 0xFFFFFFFF, 0xFFFEBF22 };

    private int[] redColors = { 0xFFFFF2F2, 0xFFFF0F2C };
    private int[] greenColors = { 0xFFF0FFF1, 0xFF39CD0B };
    private int[] blueColors = { 0xFFF7F7FF, 0xFF4777FF };
    private int[] whiteColors = { 0xFFFEBF22, 0xFFFFFFFF };

    private int minWhiteValue;

    private int maxWhiteValue;
    private boolean inactiveState;
    
    /**
     * setMode only stores the mode. Nothing is redrawn until initThumbAndBackground or
     * setInactiveState runs.
     */
    private DIM_MODE mode = DIM_MODE.MODE_DIM;
    /**
     * Holds the caller's listener. The bar registers itself with SeekBar and forwards each event
     * here when one is set.
     */
    protected OnSeekBarChangeListener wrappedSeekbarChangeListener;
    private boolean enableState = true;

    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls the superclass setter directly, since this class's override only stores the
        // wrapped listener. Without this call no events would be forwarded.
        super.setOnSeekBarChangeListener(this);
    }

    private Drawable generateThumb(int stringRes) {
        return generateThumb(stringRes, R.color.black, true);
    }

    private Drawable generateThumb(int stringRes, boolean active) {
        return generateThumb(stringRes, R.color.black, active);
    }

    /**
     * Draws the text thumb once into a bitmap. The inflated root is taken as a TextView, measured
     * at its natural size, laid out and drawn, so later label or colour changes need a new thumb.
     * When inactive the text is grey_3 whatever stringColor says.
     */
    private Drawable generateThumb(int stringRes, int stringColor, boolean active) {
        View seekThumb = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_thumb, null, false);
        if (active) {
            ((TextView) seekThumb).setTextColor(getResources().getColor(stringColor, null));
        } else {
            ((TextView) seekThumb).setTextColor(getResources().getColor(R.color.grey_3, null));
        }
        ((TextView) seekThumb).setText(stringRes);
        seekThumb.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap b = Bitmap.createBitmap(seekThumb.getMeasuredWidth(), seekThumb.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        seekThumb.layout(0, 0, seekThumb.getMeasuredWidth(), seekThumb.getMeasuredHeight());
        seekThumb.draw(c);
        return new BitmapDrawable(getResources(), b);
    }


    public static String getColorFromAvailableRange(int min, int max, int value) {
       // No clamping, so a value outside min..max gives a fraction outside 0..1. The format keeps
       // only the low 24 bits, so a colour of 0xFF12AB34 prints as "#12AB34".
       float percent = (value - min) / (float) (max - min);
       
       int color = new TripleArgbEvaluator().evaluate(percent, cctStartColor, cctMiddleColor, cctEndColor);
        return String.format("#%06X", (0xFFFFFF & color));
        
    }
    
    public static String getColorWhite(int temperature) {
        double tmpCalc = 0;
        double red = 0;
        double green = 0;
        double blue = 0;

        // The input is offset by 3100 and then worked in hundreds with integer division. Trace for
        // 3400: it becomes 6500 and tempCalc 65, so red is 255. Green is 99.4708025861 * ln(65) -
        // 161.1195681661 ≈ 254.1, cast to 254. Blue from 55 is 138.5177312231 * ln(55) -
        // 305.0447927307 ≈ 250.0, cast to 250. The result is "#fffefa".
        temperature += 3100;

        // Calculate red
        long tempCalc = (temperature / 100);
        // At exactly 66, red and green use their low branches while blue is already 255.
        if (tempCalc <= 66) {
            red = 255;
        } else {
            tmpCalc = tempCalc - 60;
            tmpCalc = 329.698727446 * (Math.pow(tmpCalc, -0.1332047592));
            red = tmpCalc;

            if (red < 0)
                red = 0;
            if (red > 255)
                red = 255;
        }

        // Calculate green
        if (tempCalc <= 66) {
            tmpCalc = tempCalc;
            // For a tempCalc of 0, Math.log gives negative infinity, which the clamp turns into 0.
            // A negative tempCalc gives NaN, which passes both checks and casts to 0.
            tmpCalc = 99.4708025861 * Math.log(tmpCalc) - 161.1195681661;
            green = tmpCalc;

            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        } else {
            tmpCalc = tempCalc - 60;
            tmpCalc = 288.1221695283 * (Math.pow(tmpCalc, -0.0755148492));
            green = tmpCalc;
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        }

        // Calculate blue
        if (tempCalc >= 66) {
            blue = 255;
        } else if (tempCalc <= 19) {
            blue = 0;
        } else {
            tmpCalc = tempCalc - 10;
            tmpCalc = 138.5177312231 * Math.log(tmpCalc) - 305.0447927307;
            blue = tmpCalc;

            if (blue < 0)
                blue = 0;

            if (blue > 255)
                blue = 255;
        }

        return String.format("#%02x%02x%02x", (int) red, (int) green, (int) blue);
    }

    
    public int getMaxWhiteValue() {
        return maxWhiteValue;
    }

    @Override
    public synchronized int getMin() {
        return super.getMin();
    }

    public int getMinWhiteValue() {
        return minWhiteValue;
    }

    public int getTemperatureValue() {
        // Progress runs from 0 to max - min, so adding the minimum gives the temperature. For
        // example, bounds 2700..6500 with progress 1900 give 4600.
        return getProgress() + minWhiteValue;
    }

    public void initThumbAndBackground() {
        // Needs setMode first. MODE_DIM changes only the thumb and keeps the current track, while
        // MODE_RGB, MODE_RGBW and MODE_WHITE change nothing.
        switch (mode) {
            case MODE_CCT:
                setThumb(generateThumb(R.string.cct_title));
                makeGradientDrawable(cctColors);
                break;
            case MODE_CCT_2_CH:
                setThumb(generateThumb(R.string.color_mode_color));
                makeGradientDrawable(cctColors);
                break;
            case MODE_R_VALUE:
                setThumb(generateThumb(R.string.r, R.color.red, true));
                makeGradientDrawable(redColors);
                break;
            case MODE_G_VALUE:
                setThumb(generateThumb(R.string.g, R.color.green, true));
                makeGradientDrawable(greenColors);
                break;
            case MODE_B_VALUE:
                setThumb(generateThumb(R.string.b, R.color.blue, true));
                makeGradientDrawable(blueColors);
                break;
            case MODE_HUE:
                setThumb(generateThumb(R.string.hue));
                makeGradientDrawable(hueColors);
                break;
            case MODE_DIM:
                setThumb(generateThumb(R.string.dim));
                break;
            case MODE_W_VALUE:
                setThumb(generateThumb(R.string.w));
                makeGradientDrawable(whiteColors);
                break;
            case MODE_SATURATION:
                setThumb(generateThumb(R.string.sat));
                makeGradientDrawable(saturationColors);
                break;
            default:
                break;
        }
    }

    public void makeGradientDrawable(int[] colors) {

        // The gradient spans the width the current track has now, and the same bounds are set
        // again on the new shape after the swap, so it lines up with the old track.
        Rect bounds = getProgressDrawable().getBounds();
        // Null positions spread the colours evenly across the width, and CLAMP repeats the end
        // colours past it.
        LinearGradient lg = new LinearGradient(0, 0, bounds.width(), 0, colors, null, Shader.TileMode.CLAMP);
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setShader(lg);
        shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        shape.getPaint().setPathEffect(new CornerPathEffect(radius));

        setProgressDrawable(shape);
        getProgressDrawable().setBounds(bounds);
        this.invalidate();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (inactiveState) {
            // One extra slot is requested so that STATE_INACTIVE fits in the array the superclass
            // returns.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_INACTIVE);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (wrappedSeekbarChangeListener != null) wrappedSeekbarChangeListener.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (wrappedSeekbarChangeListener != null) wrappedSeekbarChangeListener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (wrappedSeekbarChangeListener != null) wrappedSeekbarChangeListener.onStopTrackingTouch(seekBar);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enableState = enabled;
    }

    public void setInactiveState(boolean inactive) {
        this.inactiveState = inactive;
        // Only the two CCT modes and the R, G and B modes rebuild their thumb here, in grey when
        // inactive. Every mode refreshes the drawable state.
        switch (mode) {
            case MODE_CCT:
                setThumb(generateThumb(R.string.cct_title, !inactiveState));
                break;
            case MODE_CCT_2_CH:
                setThumb(generateThumb(R.string.color_mode_color, !inactiveState));
                break;
            case MODE_R_VALUE:
                setThumb(generateThumb(R.string.r, R.color.red, !inactiveState));
                break;
            case MODE_G_VALUE:
                setThumb(generateThumb(R.string.g, R.color.green, !inactiveState));
                break;
            case MODE_B_VALUE:
                setThumb(generateThumb(R.string.b, R.color.blue, !inactiveState));
                break;
        }
        refreshDrawableState();
    }

    public void setMode(DIM_MODE newMode) {
        mode = newMode;
    }
    
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Does not reach SeekBar. The constructor's own registration stays in place, and a null
        // here just stops forwarding.
        wrappedSeekbarChangeListener = l;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    public void setTemperatureBounds(int minWhiteValue, int maxWhiteValue) {
        this.minWhiteValue = minWhiteValue;
        this.maxWhiteValue = maxWhiteValue;
        // Progress becomes an offset from the minimum, so 2700..6500 gives a maximum of 3800.
        setMax(maxWhiteValue - this.minWhiteValue);
    }
}
