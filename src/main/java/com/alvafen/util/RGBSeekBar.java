/*
 * A hue slider whose track is a full-spectrum rainbow gradient and whose thumb is tinted to the
 * chosen hue. Progress 0–359 maps directly to hue degrees. Enabling the slider rebuilds the
 * gradient track and tint, and disabling it swaps in static drawables.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.alvafen.R;
import com.alvafen.utilities.misc.ColorsUtils;

public class RGBSeekBar extends SeekBarWithText {

    private boolean hueScaleDrawableCreated;

    public RGBSeekBar(Context context) {
        this(context, null);
    }

    public RGBSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RGBSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A max of 359 gives 360 steps, one per hue degree, so progress passes unchanged to
        // colorFromHue.
        setMax(359);
        hueScaleDrawableCreated = false;
    }


    /**
     * is the color progress drawable created?
     */
    public boolean isHueScaleDrawableCreated() {
        return hueScaleDrawableCreated;
    }


    /**
     * Make the hue gradient progress drawable
     */
    public void makeHUEScaleDrawable() {

        // The replacement drawable starts without the old bounds, so they are saved here and
        // restored after the swap; otherwise the track would not draw until the next layout.
        Rect originalBounds = getProgressDrawable().getBounds();

        int[] colors = new int[360];
        for (int h = 0; h < 360; h++) {
            colors[h] = ColorsUtils.colorFromHue(h);
        }

        // A null positions array spreads the 360 colors evenly across the view's current width.
        // For example, on a 720-pixel view each hue takes about 2 pixels, so the track only
        // matches once the view has been laid out.
        LinearGradient gradient = new LinearGradient(0, 0, this.getWidth(), 0, colors, null, Shader.TileMode.CLAMP);
        Shape shape = new RectShape();
        ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
        shapeDrawable.getPaint().setShader(gradient);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        // Corner rounding of 4dp, converted to pixels for the current screen density.
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        PathEffect effect = new CornerPathEffect(pixel);
        shapeDrawable.getPaint().setPathEffect(effect);

        setProgressDrawable(shapeDrawable);

        getProgressDrawable().setBounds(originalBounds);

        hueScaleDrawableCreated = true;
        invalidate();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);
        int color = ColorsUtils.colorFromHue(progress);
        // mutate() gives this thumb its own state, so the tint does not spread to other views
        // drawing the same resource. MULTIPLY tints the thumb image with the hue.
        getThumb().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled) {
            // Enabling reloads the active thumb, so the tint for the current progress is applied
            // again before the gradient is rebuilt.
            setThumb(getResources().getDrawable(R.drawable.slider__on));
            int progress = getProgress();
            int color = ColorsUtils.colorFromHue(progress);
            getThumb().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            makeHUEScaleDrawable();
        } else {
            Rect originalBounds = getProgressDrawable().getBounds();
            setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_disabled));
            setThumb(getResources().getDrawable(R.drawable.slider_off));
            getProgressDrawable().setBounds(originalBounds);
        }
        invalidate();
    }

}
