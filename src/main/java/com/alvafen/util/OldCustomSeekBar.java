/*
 * A SeekBar that registers itself as its own change listener and forwards every callback to an
 * optional wrapped listener. The current mode sets its range and its thumb and track drawables,
 * and decides what colour a change produces: a hue, a colour-temperature white, or a blend of the
 * two. Each computed colour is posted as an OnChangeSeekbarEvent on the bar's own EventManager.
 * Hue, temperature and saturation bars are linked through setters, and saturation mode reads the
 * other two. Call setTemperatureBounds after setMode(MODE_CCT), because setMode resets the maximum
 * to 6500.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.graphics.ColorUtils;

import com.alvafen.R;
import com.alvafen.bus.OnChangeSeekbarEvent;
import com.alvafen.event.EventManager;
import com.alvafen.utilities.misc.ColorsUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;

public class OldCustomSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Each mode carries a short description so it can be looked up from text.
     */
    public static enum DIM_MODE {
        MODE_WHITE("white"), MODE_RGB("rgb"), MODE_CCT("cct"), MODE_DIM("dim"), MODE_R_VALUE("r"),
        MODE_G_VALUE("g"), MODE_B_VALUE("b"), MODE_SAT_VALUE("sat");

        private String description;

        private DIM_MODE(String description) {
            this.description = description;
        }

        /**
         * Matches the description case-insensitively and returns null when nothing matches, e.g.
         * "RGB" gives MODE_RGB and "xyz" gives null.
         */
        public static DIM_MODE fromDescription(final String description) {
            return FluentIterable.from(Arrays.asList(DIM_MODE.values())).firstMatch(new Predicate<DIM_MODE>() {
                @Override
                public boolean apply(DIM_MODE input) {
                    return input.description.equalsIgnoreCase(description);
                }
            }).orNull();
        }
    }

    public interface CompleteDimmingInterface {
        public boolean isColorSelected();
    }

    private boolean hueScaleDrawableCreated;
    /**
     * Holds the caller's listener, because the overridden setOnSeekBarChangeListener stores it
     * here instead of replacing this bar's own listener.
     */
    protected OnSeekBarChangeListener wrappedSeekbarChangeListener;
    private DIM_MODE mode = DIM_MODE.MODE_DIM;
    private CompleteDimmingInterface owner;
    /**
     * The temperature bounds; progress counts upward from minWhiteValue, so progress 0 means the
     * minimum.
     */
    private int minWhiteValue;
    private int maxWhiteValue;
    /**
     * The last colour set by a user change in RGB or CCT mode, or by the component setters.
     */
    private int selectedColor;
    /**
     * Linked bars. The saturation branches in onProgressChanged dereference dimCCTControl and
     * dimRGBControl without a null check, so both must be set before a saturation bar's progress
     * changes.
     */
    private OldCustomSeekBar dimRGBControl;
    private OldCustomSeekBar dimCCTControl;
    private OldCustomSeekBar dimSaturationControl;

    /**
     * Each bar owns its own EventManager instance, and every colour event is posted there.
     */
    EventManager eventManager = new EventManager();

    public OldCustomSeekBar(Context context) {
        this(context, null);
    }

    public OldCustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OldCustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers through super because this class's override would only store the listener in
        // the wrapped field.
        super.setOnSeekBarChangeListener(this);
    }

    // Approximates the RGB colour of white light at (1700 + aktualTemp) Kelvin, as "#rrggbb".
    public static String getColorWhite(int aktualTemp) {
        // Worked example: aktualTemp 0 gives 1700 K and temp 17, so red 255, green about 120 and
        // blue 0, giving "#ff7800"; aktualTemp 4800 gives 6500 K and temp 65.
        int kelvinTemp = 1700 + aktualTemp;
        // Integer division truncates, so 6599 K also gives temp 65.
        long temp = kelvinTemp / 100;
        double red, green, blue;

        // Calculate red
        if (temp <= 66) {
            red = 255;
        } else {
            // For temp 70 this gives 329.70 * 10^-0.1332, about 242.6, which the cast later
            // truncates to 242.
            red = temp - 60;
            red = 329.698727446 * Math.pow(red, -0.1332047592);
            if (red < 0) {
                red = 0;
            }
            if (red > 255) {
                red = 255;
            }
        }

        // calculate green
        if (temp <= 66) {
            // For temp 65 this gives 99.47 * ln 65 - 161.12, about 254.1.
            green = temp;
            green = 99.4708025861 * Math.log(green) - 161.1195681661;
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        } else {
            green = temp - 60;
            green = 288.1221695283 * Math.pow(green, -0.0755148492);
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        }

        // calculate blue
        if (temp >= 66) {
            blue = 255;
        } else if (temp <= 19) {
            blue = 0;
        } else {
            // For temp 65 this gives 138.52 * ln 55 - 305.04, about 250.0.
            blue = temp - 10;
            blue = 138.5177312231 * Math.log(blue) - 305.0447927307;
            if (blue < 0) {
                blue = 0;
            }
            if (blue > 255) {
                blue = 255;
            }
        }

        // Each channel is clamped to 0..255 and cast down, so each always fits two hex digits.
        return String.format("#%02x%02x%02x", (int) red, (int) green, (int) blue);

    }

    public int getMaxWhiteValue() {
        return maxWhiteValue;
    }

    public int getMinWhiteValue() {
        return minWhiteValue;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public int getTemperatureValue() {
        // Adds the offset back, e.g. min 2700 and progress 800 give 3700.
        return getProgress() + minWhiteValue;
    }

    /**
     * Replaces the track with a left-to-right gradient through hues 0..359, matching the 0..359
     * range that setMode gives MODE_RGB.
     */
    public void makeHUEScaleDrawable() {
        Rect bounds = getProgressDrawable().getBounds();
        int colors[] = new int[360];
        for (int i = 0; i < 360; i += 1) {
            colors[i] = ColorsUtils.colorFromHue(i);
        }
        Shader hueShader = new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP);
        ShapeDrawable sdHue = new ShapeDrawable(new RectShape());
        sdHue.getPaint().setShader(hueShader);
        sdHue.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        // Converts a 4 dp corner radius to pixels for the current display density.
        float px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        sdHue.getPaint().setPathEffect(new CornerPathEffect(px4));
        setProgressDrawable(sdHue);
        // Copies the old bounds onto the new drawable so it draws in place straight away instead
        // of waiting for the next layout.
        getProgressDrawable().setBounds(bounds);
        hueScaleDrawableCreated = true;
        invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }

        // For programmatic changes, only saturation mode posts a colour, so a setProgress call on
        // the saturation bar still refreshes the blend; every other mode stops here.
        if (!fromUser) {
            if (mode == DIM_MODE.MODE_SAT_VALUE) {
                // The blend ratio is progress / 100: 0 gives the pure CCT white, 100 the pure hue,
                // and 50 the midpoint.
                int satColor = ColorUtils.blendARGB(Color.parseColor(getColorWhite(dimCCTControl.getTemperatureValue())),
                        ColorsUtils.colorFromHue(dimRGBControl.getProgress()), progress / 100.f);
                eventManager.post( new OnChangeSeekbarEvent(satColor));
            }
            return;
        }
        switch (mode) {
            case MODE_DIM:
                // no parallel change for white temperature or rgb
                break;
            case MODE_RGB:
                // In RGB mode, progress is the hue in degrees.
                selectedColor = ColorsUtils.colorFromHue(progress);
                eventManager.post(new OnChangeSeekbarEvent(ColorsUtils.colorFromHue(progress)));
                // When both other bars are linked, a second event carries the hue blended with the
                // current white at the current saturation, so one drag step can post two colours.
                if (dimSaturationControl != null && dimCCTControl != null) {
                    eventManager.post(new OnChangeSeekbarEvent(ColorUtils.blendARGB(Color.parseColor(getColorWhite(dimCCTControl.getTemperatureValue())),
                            ColorsUtils.colorFromHue(progress), dimSaturationControl.getProgress()/ 100.f)));
                }
                break;
            case MODE_CCT:
                // The temperature value is passed to getColorWhite, which adds 1700, e.g. bounds
                // from 0 and progress 4800 give 6500 K.
                selectedColor = Color.parseColor(getColorWhite(getTemperatureValue()));
                eventManager.post(new OnChangeSeekbarEvent((Color.parseColor(getColorWhite(getTemperatureValue())))));
                if (dimSaturationControl != null && dimRGBControl != null) {
                    eventManager.post(new OnChangeSeekbarEvent(ColorUtils.blendARGB(Color.parseColor(getColorWhite(getTemperatureValue())),
                            ColorsUtils.colorFromHue(dimRGBControl.getProgress()), dimSaturationControl.getProgress() / 100.f)));
                }
                break;
            case MODE_WHITE:
                // no parallel change for white mode
                break;
            case MODE_SAT_VALUE:
                int satColor = ColorUtils.blendARGB(Color.parseColor(getColorWhite(dimCCTControl.getTemperatureValue())),
                        ColorsUtils.colorFromHue(dimRGBControl.getProgress()), progress / 100.f);
                eventManager.post( new OnChangeSeekbarEvent(satColor));
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touch start and stop are only forwarded, with no handling of their own.
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * The view's current background drawable must be a GradientDrawable, or the cast throws
     * ClassCastException. Its fill becomes the hue for progress, which is also stored and
     * returned.
     */
    public int setColorToComponent(View componentView, int progress) {
        GradientDrawable gdToChange = (GradientDrawable) componentView.getBackground().getCurrent();
        Integer selectc = ColorsUtils.colorFromHue(progress);
        gdToChange.setColor(selectc.intValue());
        selectedColor = selectc;
        return selectc;
    }

    public void setDimSaturationControl(OldCustomSeekBar dimSaturationControl) {
        this.dimSaturationControl = dimSaturationControl;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            switch (mode) {
                case MODE_R_VALUE:
                    setThumb(getResources().getDrawable(R.drawable.r));
                    Rect bounds = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(bounds);
                    break;

                case MODE_G_VALUE:
                    setThumb(getResources().getDrawable(R.drawable.g));
                    Rect bounds2 = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(bounds2);
                    break;
                case MODE_B_VALUE:
                    setThumb(getResources().getDrawable(R.drawable.b));
                    Rect bounds3 = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(bounds3);
                    break;

                case MODE_SAT_VALUE:
                    setThumb(getResources().getDrawable(R.drawable.sat));
                    Rect bounds12 = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(bounds12);
                    break;

                // RGB builds its gradient in code instead of loading a track resource.
                case MODE_RGB:
                    setThumb(getResources().getDrawable(R.drawable.hue));
                    makeHUEScaleDrawable();
                    invalidate();
                    break;
                case MODE_CCT:
                    setThumb(getResources().getDrawable(R.drawable.cct));
                    Rect boundsTemp = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(boundsTemp);
                    break;

                case MODE_DIM:
                    setThumb(getResources().getDrawable(R.drawable.dim));
                    Rect boundsLed = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_selector));
                    getProgressDrawable().setBounds(boundsLed);
                    break;
                case MODE_WHITE:
                    setThumb(getResources().getDrawable(R.drawable.w));
                    Rect boundsTemp2 = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_selector));
                    getProgressDrawable().setBounds(boundsTemp2);
                    break;
                default:
                    break;
            }
        } else {
            Rect boundsLedDisabled = getProgressDrawable().getBounds();
            setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_disabled));
            getProgressDrawable().setBounds(boundsLedDisabled);
        }
    }

    /**
     * Sets the range for the mode, then calls setEnabled(true), which both enables the bar and
     * applies the mode's drawables. Modes without a case keep their previous maximum.
     */
    public void setMode(DIM_MODE mode) {
        this.mode = mode;
        switch (mode) {
            case MODE_DIM:
                setMax(100);
                break;
            case MODE_RGB:
                setMax(359);
                hueScaleDrawableCreated = false;
                break;
            case MODE_CCT:
                setMax(6500);
                break;
            case MODE_SAT_VALUE:
                setMax(100);
                break;
            default:
        }
        setEnabled(true);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        // Only stores the listener; this bar stays registered with super and forwards each
        // callback.
        wrappedSeekbarChangeListener = onSeekBarChangeListener;
    }

    public void setOwner(CompleteDimmingInterface owner) {
        this.owner = owner;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);

    }

    public void setRGBControl(OldCustomSeekBar dimRGBControl) {
        this.dimRGBControl = dimRGBControl;
    }

    /**
     * The bar's range is the span, e.g. 2700..6500 gives max 3800.
     */
    public void setTemperatureBounds(int min, int max) {
        minWhiteValue = min;
        maxWhiteValue = max;
        setMax(max - min);
    }

    /**
     * Inverse of getTemperatureValue; the SeekBar clamps results outside 0..max.
     */
    public void setTemperatureValue(int temperature) {
        int aktualTemp = temperature - minWhiteValue;
        setProgress(aktualTemp);
    }

    /**
     * Colours the view's GradientDrawable background with the white for the current temperature,
     * and stores that colour as the selection.
     */
    public void setWhiteToComponent(View componentView) {
        GradientDrawable gdToChange = (GradientDrawable) componentView.getBackground().getCurrent();
        selectedColor = Color.parseColor(getColorWhite(getTemperatureValue()));
        gdToChange.setColor(selectedColor);
    }

    public void setWhitesControl(OldCustomSeekBar dimCCTControl) {
        this.dimCCTControl = dimCCTControl;
    }

}
