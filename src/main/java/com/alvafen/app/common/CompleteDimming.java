/*
 * A compound slider control that pairs a seek bar with an editable number box and min/max labels,
 * and reads both according to a dim mode (brightness, saturation, hue, colour temperature or a
 * single colour channel). Items arriving through the observed dimming LiveData are written into
 * the box, and updateValues then turns the box text into seek-bar progress. When the user drags
 * the bar or commits the box, onProgressChanged writes the progress back into that same item and
 * posts it, so it returns through the observer. A second LiveData of colour mode makes the control
 * inactive or disabled. observe must run before build or setMode(mode), because initComponent
 * reads the observed item.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.settings.common.MultipleObjectObserver;
import com.alvafen.app.settings.model.CurrentColorModeItem;
import com.alvafen.app.settings.model.DimmingViewDataItem;
import com.alvafen.app.settings.model.PresetViewDataItem;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.CustomSeekBar;
import com.alvafen.utilities.ConversionUtils;
import com.alvafen.utilities.misc.ColorsUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

import org.jetbrains.annotations.NotNull;

public class CompleteDimming extends RelativeLayout implements SeekBar.OnSeekBarChangeListener,
                                                               MultipleObjectObserver<DimmingViewDataItem, CurrentColorModeItem>
{
    /**
     * Maximum digits the box accepts in MODE_CCT, where it shows an absolute temperature rather
     * than an offset.
     */
    private static final int CCT_LENGTH = 4;

    /**
     * Hue values at or above this are not written into the box by updateViewWithItem.
     */
    private static final int HUE_VAL_MAX = 359;

    /**
     * Maximum digits the box accepts in every mode other than MODE_CCT.
     */
    private static final int NORMAL_LENGTH = 3;

    private static final int PERCENTAGE_MAX = 100;

    private static final int PERCENTAGE_MIN = 0;

    /**
     * Seek-bar maximum and upper clamp for typed values. It starts at 100 and is replaced by
     * setMode(int, int).
     */
    private int maxValue = PERCENTAGE_MAX;

    private MutableLiveData<CurrentColorModeItem> currentColorModeDataObservable;

    private CustomSeekBar customDimming;

    private TextView customDimmingMaxIndicator;

    private TextView customDimmingMinIndicator;

    private MutableLiveData<DimmingViewDataItem> dimmingDataObservable;

    private SeekBar.OnSeekBarChangeListener eventListener;

    private boolean isMixedGroup;

    private CustomSeekBar.DIM_MODE mode;

    private boolean enableByCapability = true;

    protected PermissionsManager permissionsManager = new PermissionsManager();

    /**
     * Only used for the min indicator label and the temperature bounds passed to the seek bar.
     */
    private int minValue;

    private EditText value;

    private TextView valueSymbol;

    private View valueConfigContainerClickable;

    /**
     * Set when the user commits the box, by losing focus or pressing Done. It makes the next
     * onProgressChanged publish the value as a user change, and is cleared there after posting.
     */
    private boolean updatingBox;

    /**
     * Last item received from the observer. While it is null, updateValues resets the control to
     * its minimum instead of parsing the box.
     */
    DimmingViewDataItem workingDimingItem;

    /**
     * The mode must be set before init so later calls see it. enableByCapability is unboxed, so
     * passing null throws.
     */
    public CompleteDimming(Context mContext, CustomSeekBar.DIM_MODE mode, Boolean enableByCapability)
    {
        super(mContext);
        this.mode = mode;
        init(mContext);
        this.enableByCapability = enableByCapability;
    }

    private void checkActiveCandlelight(ColorMode colorModeItem, boolean isCandlelightActive)
    {
        // Disables the control only for white colour mode with candlelight active. Any other
        // combination re-enables it, subject to the capability flag.
        setDisabledState(colorModeItem == ColorMode.WHITE && isCandlelightActive);
    }

    private void checkExclusiveRGBCCT(ColorMode colorModeItem, boolean isCandlelightActive)
    {
        boolean isRGBW = colorModeItem == ColorMode.RGBW;
        boolean isRGB = colorModeItem == ColorMode.RGB;
        boolean isCCT = colorModeItem == ColorMode.WHITE;

        // Other colour modes leave the inactive state as it is.
        if (isRGBW || isRGB || isCCT)
        {
            switch (mode)
            {
                case MODE_B_VALUE:
                case MODE_G_VALUE:
                case MODE_R_VALUE:
                case MODE_RGBW:
                    // Channel sliders go inactive while the light is in white mode.
                    setInactiveState(isCCT);
                    break;

                case MODE_CCT:
                case MODE_CCT_2_CH:
                case MODE_WHITE:
                    // Temperature and white sliders go inactive while the light is in a colour
                    // mode or candlelight is on.
                    setInactiveState(isRGB || isRGBW || isCandlelightActive);
                    break;
            }
        }
    }

    private void checkInactiveStateView(ColorMode colorModeItem, boolean isCandlelightActive)
    {
        // Order matters: setDisabledState also sets the inactive flag, and the exclusive check
        // that follows may overwrite it for RGB, RGBW and white modes.
        checkActiveCandlelight(colorModeItem, isCandlelightActive);
        checkExclusiveRGBCCT(colorModeItem, isCandlelightActive);
    }

    private int convertToPercentage(float fullValue)
    {
        return OperableItem.getPercentDimFromFullValue(fullValue);
    }

    private String getTemperaturePercentage(int dimming)
    {
        // Integer maths maps a temperature onto 0–100 across the white range. For example, with
        // min 2700 and max 6500 (diff 3800), a value of 4600 gives 1900*100/3800 = 50. An empty or
        // inverted range yields an empty string.
        int diff = customDimming.getMaxWhiteValue() - getMinWhiteValue();
        if (diff > 0)
        {
            return String.valueOf((dimming - getMinWhiteValue()) * PERCENTAGE_MAX / diff);
        }

        return "";
    }

    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout attached to this view, so the child lookups below search this
        // control's own subtree.
        View v = inflater.inflate(R.layout.complete_dimming_component, this, true);
        value = v.findViewById(R.id.value);
        valueSymbol = v.findViewById(R.id.value_symbol);
        customDimming = (CustomSeekBar) v.findViewById(R.id.custom_item_dimming);

        valueConfigContainerClickable = v.findViewById(R.id.value_config_container_click);

        customDimmingMinIndicator = (TextView) v.findViewById(R.id.dim_min_indicator);
        customDimmingMaxIndicator = (TextView) v.findViewById(R.id.dim_max_indicator);

        customDimming.setOnSeekBarChangeListener(this);
        customDimming.setSelected(true);
        customDimming.setMax(maxValue);

        value.setOnFocusChangeListener((view, hasFocus) ->
                                       {
                                           if (!hasFocus)
                                           {
                                               updatingBox = true;
                                               // Losing focus commits whatever is in the box, and
                                               // an empty box counts as 0.
                                               updateValues();
                                           }
                                           value.setCursorVisible(hasFocus);
                                       });

        value.setOnEditorActionListener((view, actionId, keyEvent) ->
                                        {
                                            // Done commits only non-empty text. Returning false
                                            // leaves the action unconsumed, so the default IME
                                            // handling still runs.
                                            if (actionId == EditorInfo.IME_ACTION_DONE && !value.getText().toString().isEmpty())
                                            {
                                                updatingBox = true;
                                                updateValues();
                                                value.setCursorVisible(false);
                                            }
                                            else
                                            {
                                                value.setCursorVisible(true);
                                            }
                                            return false;
                                        });

        // Tapping the surrounding area focuses the box, puts the cursor at the end and opens the
        // keyboard.
        valueConfigContainerClickable.setOnClickListener((e) ->
                                                         {
                                                             value.setSelected(true);
                                                             value.setSelection(value.length());
                                                             value.requestFocus();
                                                             KeyboardUtils.showKeyboard(getContext(), value);
                                                         });

    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        // An unreadable or unknown dimMode attribute is swallowed and the mode stays null. recycle
        // in finally releases the TypedArray on both paths.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompleteDimming, 0, 0);
        String dimMode = null;
        try
        {
            dimMode = a.getString(R.styleable.CompleteDimming_dimMode);
            mode = CustomSeekBar.DIM_MODE.fromDescription(dimMode);
        }
        catch (Exception e)
        {
        }
        finally
        {
            a.recycle();
        }
    }

    private void initComponent()
    {
        // Without a mode nothing is configured, and the control keeps the layout defaults.
        if (this.mode != null)
        {
            this.customDimming.setMode(this.mode);
            value.setSelection(value.length());
            customDimmingMinIndicator.setVisibility(VISIBLE);
            customDimmingMaxIndicator.setVisibility(VISIBLE);

            switch (this.mode)
            {
                case MODE_CCT:
                    // Temperature modes pass the bar's own white range as the temperature bounds.
                    customDimming.setTemperatureBounds(customDimming.getMinWhiteValue(), customDimming.getMaxWhiteValue());
                    value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CCT_LENGTH)});
                    // These labels show the bounds given to setMode(int, int), so that call must
                    // come before build to show real values.
                    customDimmingMinIndicator.setText(String.valueOf(minValue));
                    customDimmingMaxIndicator.setText(String.valueOf(maxValue));
                    break;
                case MODE_CCT_2_CH:
                    customDimming.setTemperatureBounds(customDimming.getMinWhiteValue(), customDimming.getMaxWhiteValue());
                    value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NORMAL_LENGTH)});
                    customDimmingMinIndicator.setText(getContext().getString(R.string.warm));
                    customDimmingMaxIndicator.setText(getContext().getString(R.string.cool));
                    valueSymbol.setText("%");
                    break;

                case MODE_HUE:
                    value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NORMAL_LENGTH)});
                    customDimmingMinIndicator.setText(String.valueOf(minValue));
                    customDimmingMaxIndicator.setText(String.valueOf(maxValue));
                    break;

                case MODE_DIM:
                case MODE_SATURATION:
                    value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NORMAL_LENGTH)});
                    // Brightness and saturation hide the end labels but keep their space, since
                    // INVISIBLE does not collapse the layout.
                    customDimmingMinIndicator.setVisibility(INVISIBLE);
                    customDimmingMaxIndicator.setVisibility(INVISIBLE);
                    break;

                case MODE_R_VALUE:
                case MODE_G_VALUE:
                case MODE_B_VALUE:
                case MODE_W_VALUE:
                    customDimmingMinIndicator.setText(String.valueOf(minValue));
                    customDimmingMaxIndicator.setText(String.valueOf(maxValue));
                    value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NORMAL_LENGTH)});
                    break;
            }
            // Requires observe to have run first, because dimmingDataObservable is dereferenced
            // here. The bar is enabled only when the item reports power on and the capability flag
            // allows it.
            if (dimmingDataObservable.getValue() != null)
            {
                setEnabled(dimmingDataObservable.getValue().getPowerOnOff() && enableByCapability);
            }


            // Thumb and background setup waits for the first layout pass. The listener then
            // removes itself so later layouts do not repeat it, though each call to initComponent
            // registers a new one.
            customDimming.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            customDimming.initThumbAndBackground();
                            customDimming.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    private void updateValues()
    {

        if (workingDimingItem != null)
        {
            // An empty box is treated as 0 before parsing.
            String valueText = value.getText().toString().isEmpty() ? "0" : value.getText().toString();
            int val = Integer.parseInt(valueText);

            int diff = maxValue - getMinWhiteValue();
            // The bar's max is reset to maxValue whenever it differs from maxValue minus the
            // minimum white value.
            if (diff != customDimming.getMax())
            {
                customDimming.setMax(maxValue);
            }

            int progressValue;
            switch (mode)
            {
                case MODE_CCT:
                    // The box holds an absolute temperature and the bar holds the offset from the
                    // minimum white value. For example, with a minimum of 2700 and maxValue 3800,
                    // typing 3000 gives progress 300. Typing 2000 shows 2700 and progress 0.
                    // Typing more than 3800 shows 3800 and sets progress to maxValue.
                    if (val > getMinWhiteValue())
                    {
                        if (val > maxValue)
                        {
                            value.setText(String.valueOf(maxValue));
                            progressValue = maxValue;
                        }
                        else
                        {
                            progressValue = val - customDimming.getMinWhiteValue();
                            int diffValue = val - customDimming.getMinWhiteValue();
                            value.setText(String.valueOf(diffValue > maxValue ? customDimming.getMaxWhiteValue() : val));
                        }
                    }
                    else
                    {
                        value.setText(String.valueOf(val <= customDimming.getMinWhiteValue() ? customDimming.getMinWhiteValue() : val));
                        progressValue = 0;
                    }

                    customDimming.setProgress(progressValue);
                    break;
                case MODE_CCT_2_CH:
                    // The box holds a percentage of the white range
                    if (val < 0)
                    {
                        value.setText(String.valueOf(PERCENTAGE_MIN));
                        progressValue = 0;
                    }
                    else if (val > PERCENTAGE_MAX)
                    {
                        value.setText(String.valueOf(PERCENTAGE_MAX));
                        progressValue = maxValue;
                    }
                    else
                    {
                        // Percent to offset: for example, 50% with maxValue 6500 and a minimum
                        // white of 2700 gives 50*3800/100 = 1900.
                        progressValue = (val * (maxValue - getMinWhiteValue())) / PERCENTAGE_MAX;
                    }

                    customDimming.setProgress(progressValue);
                    break;
                case MODE_DIM:
                    // The product is divided as integers before widening to float. For example, 40
                    // with maxValue 255 gives 10200/100 = 102.
                    float v = (val * maxValue) / PERCENTAGE_MAX;

                    if (v >= maxValue)
                    {
                        v = maxValue;
                        // After clamping, the percentage shown is recomputed from the full-scale
                        // maximum rather than kept as typed.
                        val = convertToPercentage(v);
                    }

                    // A mixed group that is not being edited from the box shows the mixed state
                    // and a fixed 50, and the bar is not moved.
                    if (isMixedGroup && !updatingBox)
                    {
                        customDimming.setMixedValuesState(true);
                        value.setText(String.valueOf(50));
                    }
                    else
                    {
                        customDimming.setMixedValuesState(false);
                        progressValue = Math.round(v);
                        customDimming.setProgress(progressValue);
                        value.setText(String.valueOf(val));
                    }
                    break;
                case MODE_SATURATION:
                    // Clamped to maxValue, not to 100, even though the box is a percentage.
                    if (val > maxValue)
                    {
                        val = maxValue;
                    }

                    if (updatingBox)
                    {
                        // Percent to 0–255 using integer division before the round, so 50 gives
                        // 127.
                        int valueToSet = Math.round((val * 255) / PERCENTAGE_MAX);
                        customDimming.setProgress(valueToSet);
                    }
                    else
                    {
                        // When not editing, both bar and box come from the stored item, and the
                        // text is converted to a percentage.
                        customDimming.setProgress(workingDimingItem.getDimming());
                        value.setText(String.valueOf(convertToPercentage(workingDimingItem.getDimming())));
                    }
                    break;
                case MODE_HUE:
                    if (val > maxValue)
                    {
                        val = maxValue;
                    }

                    // Hue text is used directly as progress, clamped only from above.
                    customDimming.setProgress(val);
                    break;
                case MODE_R_VALUE:
                case MODE_G_VALUE:
                case MODE_B_VALUE:
                case MODE_W_VALUE:
                    if (val > maxValue)
                    {
                        val = maxValue;
                    }

                    // A box edit moves the bar to the typed value. Otherwise both bar and box are
                    // refreshed from the stored item's raw value.
                    if (updatingBox)
                    {
                        customDimming.setProgress(val);
                    }
                    else
                    {
                        customDimming.setProgress(workingDimingItem.getDimming());
                        value.setText(String.valueOf(workingDimingItem.getDimming()));
                    }
                    break;

            }
        }
        else
        {
            // No item yet: temperature modes show the minimum white value at zero offset, and
            // other modes show the bar's minimum.
            if (mode == CustomSeekBar.DIM_MODE.MODE_CCT || mode == CustomSeekBar.DIM_MODE.MODE_CCT_2_CH)
            {
                value.setText(String.valueOf(customDimming.getMinWhiteValue()));
                customDimming.setProgress(0);
            }
            else
            {
                value.setText(String.valueOf(customDimming.getMin()));
                customDimming.setProgress(customDimming.getMin());
            }
        }

    }

    private void updateViewWithItem(DimmingViewDataItem dimmingViewDataItem)
    {
        // Null items are ignored and the previous state is kept.
        if (dimmingViewDataItem == null)
        {
            return;
        }
        workingDimingItem = dimmingViewDataItem;
        // Here the enabled state follows only the capability flag, unlike initComponent, which
        // also checks power.
        setEnabled(enableByCapability);
        if (mode != null)
        {
            switch (mode)
            {
                case MODE_CCT:
                case MODE_R_VALUE:
                case MODE_G_VALUE:
                case MODE_B_VALUE:
                case MODE_W_VALUE:
                    value.setText(String.valueOf(workingDimingItem.getDimming()));
                    break;
                case MODE_CCT_2_CH:
                    value.setText(getTemperaturePercentage(workingDimingItem.getDimming()));
                    break;
                case MODE_DIM:
                    value.setText(String.valueOf(convertToPercentage(dimmingViewDataItem.getDimming())));
                    // The mixed display applies only to updates that did not originate from the
                    // user, so a user change clears it.
                    isMixedGroup = !dimmingViewDataItem.getFromUser() && dimmingViewDataItem.getDimmingGroupIsMixed();
                    break;
                case MODE_SATURATION:
                    value.setText(String.valueOf(convertToPercentage(dimmingViewDataItem.getDimming())));
                    break;
                case MODE_HUE:
                    // Positive hues below 359 are shown as they are. Zero or negative values go
                    // through hueFromColor. Values of 359 or more leave the box untouched.
                    if (dimmingViewDataItem.getDimming() < HUE_VAL_MAX)
                    {
                        if (dimmingViewDataItem.getDimming() > 0)
                        {
                            value.setText(Integer.toString(dimmingViewDataItem.getDimming()));
                        }
                        else
                        {
                            value.setText(String.valueOf(ColorsUtils.hueFromColor(dimmingViewDataItem.getDimming())));
                        }
                    }
                    break;
            }

            // The box text written above is what updateValues parses to position the bar.
            updateValues();
        }

    }

    public View build()
    {
        // initComponent reads the observed item, so observe must be called before build.
        initComponent();
        return this;
    }

    public int getMinWhiteValue()
    {
        return customDimming.getMinWhiteValue();
    }

    public CustomSeekBar getSeekbar()
    {
        return customDimming;
    }

    public int getTemperatureValue()
    {
        return customDimming.getTemperatureValue();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The external listener is notified before the box is rewritten and before the item is
        // posted.
        if (eventListener != null)
        {
            eventListener.onProgressChanged(seekBar, progress, fromUser);
        }

        if (mode != null)
        {
            switch (mode)
            {
                case MODE_CCT:
                    // The CCT offset becomes an absolute temperature here. This adjusted progress
                    // is also what gets stored in the item below.
                    progress += getMinWhiteValue();
                    this.value.setText(String.valueOf(progress));
                    valueSymbol.setText("k");
                    break;
                case MODE_R_VALUE:
                case MODE_G_VALUE:
                case MODE_B_VALUE:
                case MODE_W_VALUE:
                    this.value.setText(String.valueOf(progress));
                    break;
                case MODE_CCT_2_CH:
                    // Also offsets progress for storage, while the box shows the bar's temperature
                    // value as a percentage of the white range.
                    progress += getMinWhiteValue();
                    this.value.setText(getTemperaturePercentage(getTemperatureValue()));
                    break;
                case MODE_DIM:
                case MODE_SATURATION:

                    // Brightness and saturation progress is on a 0–255 scale, so it is converted
                    // to a percentage for the box.
                    this.value.setText(String.valueOf(ConversionUtils.convertValueFrom0to255toPercentage(progress)));
                    valueSymbol.setText("%");
                    break;
                case MODE_HUE:
                    this.value.setText(String.valueOf(progress));
                    valueSymbol.setText("˚");
                    break;
            }

            // Only user drags and committed box edits publish. Programmatic setProgress calls from
            // updateValues do not, which stops the observer loop from feeding itself.
            if (fromUser || updatingBox)
            {
                if (dimmingDataObservable != null)
                {
                    DimmingViewDataItem dimmingItem = dimmingDataObservable.getValue();
                    if (dimmingItem != null)
                    {
                        // The observed item is changed in place, so the posted object is the same
                        // instance the observer last received.
                        dimmingItem.setDimming(progress);
                        dimmingItem.setDimmingGroupIsMixed(false);
                        dimmingItem.setFromUser(fromUser || updatingBox);

                        // postValue delivers on the main thread later, so the observer's redraw of
                        // this item happens after this method returns.
                        dimmingDataObservable.postValue(dimmingItem);

                    }
                }

                updatingBox = false;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        if (eventListener != null)
        {
            eventListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (eventListener != null)
        {
            eventListener.onStopTrackingTouch(seekBar);
        }
    }

    public void setDisabledState(boolean value)
    {
        // With the capability flag false, the inactive flag is never set, and the bar and tap area
        // stay disabled whatever the argument.
        setInactiveState(value && enableByCapability);
        customDimming.setEnabled(!value && enableByCapability);
        valueConfigContainerClickable.setEnabled(!value && enableByCapability);
    }

    @Override
    public void setEnabled(boolean value)
    {
        // Propagates only to the bar. The value box and its tap area keep their own enabled state.
        super.setEnabled(value);
        customDimming.setEnabled(value);
    }

    public void setInactiveState(boolean value)
    {
        customDimming.setInactiveState(value);
    }

    /**
     * Sets the numeric bounds used for clamping, labels and temperature. Call it before build so
     * initComponent labels the ends with these values.
     */
    public CompleteDimming setMode(int maxValue, int minValue)
    {
        this.maxValue = maxValue;
        this.minValue = minValue;
        customDimming.setMax(maxValue);
        getSeekbar().setTemperatureBounds(minValue, maxValue);
        return this;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener eventListener)
    {
        this.eventListener = eventListener;
    }

    @NotNull
    @Override
    public CompleteDimming observe(@NotNull MutableLiveData<DimmingViewDataItem> dimmingViewDataItemObservable)
    {
        dimmingDataObservable = dimmingViewDataItemObservable;
        // The context must be an AppCompatActivity because it is cast to serve as the lifecycle
        // owner.
        dimmingDataObservable.observe((AppCompatActivity) getContext(), (dimmingViewDataItem) ->
        {

            // A negative dimming value is treated as a colour int and replaced in the item by its
            // hue before display.
            if (dimmingViewDataItem.getDimming() < 0)
            {
                int color = dimmingViewDataItem.getDimming();
                int hue = ColorsUtils.hueFromColor(color);
                dimmingViewDataItem.setDimming(hue);
            }
            updateViewWithItem(dimmingViewDataItem);
        });

        return this;
    }

    @NotNull
    @Override
    public CompleteDimming observeColorMode(@NotNull MutableLiveData<CurrentColorModeItem> currentColorModeItemObservable)
    {
        this.currentColorModeDataObservable = currentColorModeItemObservable;
        this.currentColorModeDataObservable.observe((AppCompatActivity) getContext(), (currentColorModeItem) ->
        {
            // Null colour-mode items are ignored.
            if (currentColorModeItem != null)
            {
                checkInactiveStateView(currentColorModeItem.getColorModeItem(), currentColorModeItem.isCandlelightActive());
            }
        });

        return this;
    }

    @NotNull
    @Override
    public View observeCCT(@NotNull MutableLiveData<DimmingViewDataItem> observable)
    {
        return null;
    }

    @NotNull
    @Override
    public View observeDimming(@NotNull MutableLiveData<DimmingViewDataItem> observable)
    {
        return null;
    }

    @NotNull
    @Override
    public View observePreset(@NotNull MutableLiveData<PresetViewDataItem> observable)
    {
        return null;
    }

    @NotNull
    @Override
    public View observeSaturation(@NotNull MutableLiveData<DimmingViewDataItem> observable)
    {
        return null;
    }

    public CompleteDimming setMode(CustomSeekBar.DIM_MODE mode)
    {
        // Re-runs the whole setup, including the filters, labels and a new one-shot layout
        // listener, under the same requirement that observe was called first.
        this.mode = mode;
        this.initComponent();
        return this;
    }

    /**
     * enableByCapability stays true on this path, so no capability disables the control.
     */
    public CompleteDimming(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes are read before init so the mode from XML is known. Configuration still needs
        // build or setMode.
        initAttributes(context, attrs);
        init(context);
    }

    public CompleteDimming(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
        init(context);
    }
}
