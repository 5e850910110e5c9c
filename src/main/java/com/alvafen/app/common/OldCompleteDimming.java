/*
 * A compound control that pairs a custom seek bar with an editable number and keeps the two in
 * sync both ways. Dragging the bar calls onProgressChanged, which writes the value in the mode's
 * units (percent, hue degrees or kelvin) and then passes the event to an outside listener. Typing
 * a number and pressing Done, or a focus change, runs updateValues. That method clamps the number,
 * converts it to progress and moves the bar. The mode comes from XML attributes or from setMode,
 * and it drives both directions and the allowed input length.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.device.details.OnChangeValueListener;
import com.alvafen.event.EventManager;
import com.alvafen.util.OldCustomSeekBar;
import com.alvafen.utilities.misc.ColorsUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

public class OldCompleteDimming extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

	/* ----------------------------------------------------------- */
	/* Attributes */
	/* ----------------------------------------------------------- */
	private static final int NORMAL_LENGTH = 3;
	/**
	 * Four digits fit kelvin values such as 6500, while NORMAL_LENGTH's three fit percentages up
	 * to 100 and hues up to 359.
	 */
	private static final int CCT_LENGTH = 4;
	private EventManager eventManager = new EventManager();
	/**
	 * Outside listener that gets each seek bar callback after this view has updated its text; it
	 * may be null.
	 */
	private SeekBar.OnSeekBarChangeListener eventListener;
	private OldCustomSeekBar customDimming;
	private EditText value;
	private TextView valueSimbol;
	private LinearLayout valueConfigContainer;
	private LinearLayout valueConfigContainerClickable;
	/**
	 * Stays null when built from code alone or when the attribute can't be read, until setMode is
	 * called; while it is null, initComponent and onProgressChanged do nothing.
	 */
	private OldCustomSeekBar.DIM_MODE mode;
	/**
	 * Upper bound for typed values in most modes; only setMode assigns it, so it is 0 until then.
	 */
	private int maxValue;
	/**
	 * True after a typed value moved the bar, and false after a touch drag starts or ends, so
	 * listeners can ask isFromValue where the latest progress came from.
	 */
	private boolean fromValue = false;
	
	/* ----------------------------------------------------------- */
	/* Constructor */
	/* ----------------------------------------------------------- */
	public OldCompleteDimming(Context context) {
		// Without attributes no mode is read here.
		super(context);
		init(context);
	}

	public OldCompleteDimming(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
		init(context);
	}

	public OldCompleteDimming(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
		init(context);
	}
	
	/* ----------------------------------------------------------- */
	/* Principal methods */
	/* ----------------------------------------------------------- */
	private int convertToPercentage(int value) {
		// Integer division truncates: progress 50 of max 200 gives 25, and progress 1 of max 150
		// gives 0.
		return value * 100 / customDimming.getMax();
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the layout to this view, so the children found below belong to it.
		View view = inflater.inflate(R.layout.old_complete_dimming_component, this, true);

		value = (EditText) view.findViewById(R.id.value);
		valueSimbol = (TextView) view.findViewById(R.id.value_symbol);
		customDimming = (OldCustomSeekBar) view.findViewById(R.id.custom_item_dimming);
		valueConfigContainer = (LinearLayout) view.findViewById(R.id.value_config);
		valueConfigContainerClickable = (LinearLayout) view.findViewById(R.id.value_config_container_click);

		GradientDrawable shape = (GradientDrawable) valueConfigContainer.getBackground().getCurrent();
		// Neutral starting tint for the value box; setValueColor and setValueWhite recolor the
		// same shape later.
		shape.setColor(getResources().getColor(R.color.grey_7));

		customDimming.setOnSeekBarChangeListener(this);
		// maxValue is still 0 when the constructors reach this point; initComponent or setMode
		// sets the real max.
		customDimming.setMax(maxValue);

		value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateValues();
				}
			}
		});

		value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					updateValues();
				}
				// Returning false leaves the action unconsumed, so the system's default Done
				// handling still runs.
				return false;
			}
		});

		value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateValues();
			}
		});

		valueConfigContainerClickable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				value.setSelected(true);
				// Moving the cursor to the end before focusing makes typing append to the current
				// value.
				value.setSelection(value.length());
				value.requestFocus();
				KeyboardUtils.showKeyboard(getContext(), value);
			}
		});

		initComponent();
	}
	
	/**
	 * Reads the typed number, clamps it to the mode's range, moves the bar and rewrites the text
	 * in its clamped form. Empty text is replaced with the bar's current progress.
	 */
	private void updateValues(){
		int progressValue;
		if(!value.getText().toString().equals("")){
			int newVal = Integer.parseInt(value.getText().toString());
			if(maxValue != customDimming.getMax()) {
				// Restores the max passed to setMode, which initComponent may have replaced with a
				// mode default such as 100 or 359.
				customDimming.setMax(maxValue);
			}

			// Set before setProgress so the onProgressChanged pass this triggers, and the outside
			// listener, see the change as typed.
			fromValue = true;

			switch (mode) {
				case MODE_WHITE:

					// White mode shows a percentage of the seek bar max, so the typed number is a
					// percentage too.
					if(newVal > 100){
						newVal = 100;
					}
					if(newVal != convertToPercentage(customDimming.getProgress())) {
						// Rounds up so the percentage read back matches the typed one: 33 with max
						// 150 gives (4950 + 99) / 100 = 50, and 50 * 100 / 150 = 33, where plain
						// truncation would give 49 and read back as 32.
						customDimming.setProgress((newVal * customDimming.getMax() + 99) / 100);
					}
					// Rewritten from the bar so the box shows the clamped percentage, so 150 typed
					// becomes 100.
					value.setText(String.valueOf(convertToPercentage(customDimming.getProgress())));
					break;

				case MODE_CCT:

					// In CCT mode the typed number is absolute but progress is an
					// offset from the min white value. With a min of 2700, typing 3000 gives
					// progress 300. Values past the range keep progress at maxValue.
					if((newVal-getMinWhiteValue()) <= maxValue) {
						value.setText( (newVal - customDimming.getMinWhiteValue()) <= maxValue ? String.valueOf(newVal) : String.valueOf(customDimming.getMaxWhiteValue()));
						progressValue = newVal - customDimming.getMinWhiteValue();
					} else {
						progressValue = maxValue;
					}

					// Values at or below the minimum pin the text to the minimum and progress to
					// 0; with a min of 2700, typing 2500 shows 2700.
					if(newVal <= getMinWhiteValue()){
						value.setText(newVal <= customDimming.getMinWhiteValue()? String.valueOf(customDimming.getMinWhiteValue()) : String.valueOf(newVal));
						progressValue = 0;
					}
					customDimming.setProgress(progressValue);
					break;

				case MODE_RGB:

					// A typed hue above maxValue is capped to it, and the text is rewritten so it
					// matches the bar.
					if(newVal >= maxValue){
						newVal = maxValue;
					}

					customDimming.setProgress(newVal);
					value.setText(String.valueOf(newVal));
					break;

				case MODE_DIM:
				case MODE_SAT_VALUE:

					if(newVal >= maxValue){
						newVal = maxValue;
					}

					customDimming.setProgress(newVal);
					value.setText(String.valueOf(newVal));
					break;
			}
		}else{
			value.setText(String.valueOf(customDimming.getProgress()));
		}
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// Reads only the dimMode attribute. Any failure is swallowed and leaves mode unset, and
		// the array is recycled either way.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CompleteDimming, 0, 0);

		try {
			final String modeString = array.getString(R.styleable.CompleteDimming_dimMode);
			mode = OldCustomSeekBar.DIM_MODE.fromDescription(modeString);
		} catch (final Exception e) {

		} finally {
			array.recycle();
		}
	}
	
	/**
	 * Applies the mode: it sets the bar's mode and range and limits the text length. It ends with
	 * the bar disabled, so the bar stays inert until setEnabled(true) is called on this view.
	 */
	private void initComponent() {
		if (mode != null) {
			customDimming.setMode(mode);
			fromValue = false;
			value.setSelection(value.length());

			switch (mode) {
				case MODE_DIM:
					customDimming.setMax(100);

					// TODO set input type
					value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NORMAL_LENGTH)});

					break;
				case MODE_RGB:
					customDimming.setMax(359);

					// TODO set input type
					value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NORMAL_LENGTH)});
					break;

				case MODE_CCT:
					// CCT uses fixed kelvin bounds, overriding the bounds passed to setMode.
					customDimming.setTemperatureBounds(2700, 6500);

					// TODO set input type
					value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CCT_LENGTH)});
					break;

				case MODE_WHITE:
					// White mode re-applies the bounds the bar already holds.
					customDimming.setTemperatureBounds(customDimming.getMinWhiteValue(), customDimming.getMaxWhiteValue());

					// TODO set input type
					value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CCT_LENGTH)});
					break;

				case MODE_SAT_VALUE:
					customDimming.setMax(100);

					// TODO set input type
					value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NORMAL_LENGTH)});

					break;
			}

			customDimming.setEnabled(false);
			customDimming.invalidate();
		}
	}
	
	/* ----------------------------------------------------------- */
	/* Getters */
	/* ----------------------------------------------------------- */
	
	public int getMaxWhiteValue() {
		return customDimming.getMax();
	}
	
	public int getMinWhiteValue() {
		return customDimming.getMinWhiteValue();
	}

	public OldCustomSeekBar getSeekbar() {
		return customDimming;
	}
	
	public int getTemperatureValue() {
		return customDimming.getTemperatureValue();
	}

	/* ----------------------------------------------------------- */
	/* Inherited methods */
	/* ----------------------------------------------------------- */
	
	public boolean isFromValue() {
		return fromValue;
	}

	/**
	 * Progress as a fraction of the max, so 50 of 100 gives 0.5; white mode divides by the minimum
	 * plus the max instead.
	 */
	public float normalizedValue() {
		if(mode == OldCustomSeekBar.DIM_MODE.MODE_WHITE) {
			return (float) customDimming.getProgress() / (customDimming.getMinWhiteValue()+customDimming.getMax());
		}else{
			return (float) customDimming.getProgress() / customDimming.getMax();
		}
	}
	
	/**
	 * Formats progress into the text in the mode's units and sets the unit symbol, then forwards
	 * the event. CCT adds the minimum, so with a min of 2700, progress 300 shows 3000 k and tints
	 * the box for that temperature. RGB tints the box with the hue.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mode != null) {
			switch (mode) {
				case MODE_DIM:
					value.setText(String.valueOf(progress));
					valueSimbol.setText("%");
					break;
				case MODE_RGB:
					value.setText(progress + "");
					valueSimbol.setText("˚");
					setValueColor(progress);
					break;
				case MODE_CCT:
					value.setText((customDimming.getMinWhiteValue() + progress) + "");
					valueSimbol.setText("k");
					setValueWhite(customDimming.getMinWhiteValue() + progress);
					break;
				case MODE_WHITE:
					// White mode shows a percentage of the seek bar max, which updateValues also
					// reads back as a percentage.
					value.setText(convertToPercentage(progress) + "");
					valueSimbol.setText("%");
					break;

				case MODE_SAT_VALUE:
					value.setText(convertToPercentage(progress) + "");
					valueSimbol.setText("%");
					break;
			}

			if (eventListener != null) {
				eventListener.onProgressChanged(seekBar, progress, fromUser);
			}
		}
	}

	@Override 
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (eventListener != null) {
			eventListener.onStartTrackingTouch(seekBar);
		}
		// Touch drags are not typed values.
		fromValue = false;
	}

	@Override 
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (eventListener != null) {
			eventListener.onStopTrackingTouch(seekBar);
		}
		fromValue = false;
	}

	public void setDimSaturationControl(OldCustomSeekBar mDimSaturationControl) {
		customDimming.setDimSaturationControl(mDimSaturationControl);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		customDimming.setEnabled(enabled);
		value.setEnabled(enabled);
		// Keeps the cursor at the end after the enabled state changes.
		value.setSelection(value.length());
	}
	
	/**
	 * Order matters: initComponent runs last and may replace the max and bounds set here, for
	 * example with 100 in dim mode or 2700 to 6500 in CCT.
	 */
	public void setMode(OldCustomSeekBar.DIM_MODE mode, int maxValue, int whiteMinDimming, OnChangeValueListener changeListener) {
		this.mode = mode;
		this.maxValue = maxValue;
		customDimming.setMax(maxValue);
		getSeekbar().setTemperatureBounds(whiteMinDimming, maxValue);
		initComponent();
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener eventListener) {
		this.eventListener = eventListener;
	}

	public void setRGBControl(OldCustomSeekBar controlRGB) {
		customDimming.setRGBControl(controlRGB);
	}
	
	public void setValueColor(int value) {
		// Tints the current drawable of the box background, the same shape that init greyed out.
		GradientDrawable shape = (GradientDrawable) valueConfigContainer.getBackground().getCurrent();
		shape.setColor(ColorsUtils.colorFromHue(value));
		customDimming.setOnSeekBarChangeListener(this);

	}

	public void setValueWhite(int value) {
		GradientDrawable shape = (GradientDrawable) valueConfigContainer.getBackground().getCurrent();
		// Tints the box with the white tone that OldCustomSeekBar gives for this kelvin value.
		shape.setColor(Color.parseColor(OldCustomSeekBar.getColorWhite(value)));
		customDimming.setOnSeekBarChangeListener(this);
	}

	public void setWhitesControl(OldCustomSeekBar controlWhites) {
		customDimming.setWhitesControl(controlWhites);
	}
}
