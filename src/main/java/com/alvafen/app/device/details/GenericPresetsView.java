/*
 * Shows five preset buttons for a lighting device and keeps a marker on whichever preset matches
 * the current slider values. init loads each preset's name, background color and target value from
 * a list, and reads the value by mode: a hue for RGB, a packed color plus a white level for RGBW,
 * and kelvins otherwise. A click animates that mode's slider or sliders to the target over 500 ms,
 * then sends the value to the ItemViewModel and resets the other mode's slider to its default.
 * updateStatus and the two setPresetValues overloads check the sliders against the stored values
 * to move or hide the marker, and they share the slider references that clicks animate.
 */
package com.alvafen.app.device.details;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alvafen.R;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.PresetType;
import com.alvafen.bus.PresetUpdateEvent;
import com.alvafen.domain.Preset;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.event.EventManager;
import com.alvafen.util.RGBSeekBar;
import com.alvafen.util.WhiteSeekBar;
import com.alvafen.utilities.misc.ColorsUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * State is one set of fields per preset slot, and presetType, fixed by init, decides how those
 * fields are read in clicks and in marker matching.
 */
@EViewGroup(R.layout.generic_presets)
public class GenericPresetsView extends LinearLayout {

	/**
	 * Receives the chosen preset values and may be null, in which case a click only moves the
	 * sliders.
	 */
	private ItemViewModel itemViewModel;

	/**
	 * Set by updateStatus; while it is false, clickPreset does nothing, so no animation runs and
	 * no command is sent.
	 */
	private boolean deviceIsOn;
	private WhiteSeekBar whiteSeekBar;
	private RGBSeekBar rgbSeekBar;
	@ViewById(R.id.preset_1)
	protected Button preset1;
	/**
	 * Value compared against the sliders: a hue in RGB mode, a packed color in RGBW mode, kelvins
	 * otherwise. It stays 0 if init received fewer than five presets. Slots 2 to 5 use the same
	 * three fields.
	 */
	private int preset1Value;
	/**
	 * Packed color that a click sends in RGB and RGBW modes; only those modes fill it.
	 */
	private int preset1Color;
	/**
	 * White level, loaded only in RGBW mode, checked exactly against the RGBW white slider and
	 * sent along with the color.
	 */
	private int preset1WhiteValue;
	@ViewById(R.id.preset_2)
	protected Button preset2;
	private int preset2Value;
	private int preset2Color;
	private int preset2WhiteValue;
	@ViewById(R.id.preset_3)
	protected Button preset3;
	private int preset3Value;
	private int preset3Color;
	private int preset3WhiteValue;
	@ViewById(R.id.preset_4)
	protected Button preset4;
	private int preset4Value;
	private int preset4Color;
	private int preset4WhiteValue;
	@ViewById(R.id.preset_5)
	protected Button preset5;
	private int preset5Value;
	private int preset5Color;
	private int preset5WhiteValue;

	@ViewById(R.id.preset_1_selected)
	protected ImageView preset1Selected;
	@ViewById(R.id.preset_2_selected)
	protected ImageView preset2Selected;
	@ViewById(R.id.preset_3_selected)
	protected ImageView preset3Selected;
	@ViewById(R.id.preset_4_selected)
	protected ImageView preset4Selected;
	@ViewById(R.id.preset_5_selected)
	protected ImageView preset5Selected;

	/**
	 * Set only by the four-slider setPresetValues; setPresetRGBW skips matching while red, green
	 * or blue is still null.
	 */
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;
	private SeekBar RGBWWhiteSeekBar;

	/**
	 * Starting value of lastRGBWPresetValue before any three-argument setPresetValues call.
	 */
	public static final int DEFAULT_RGBW_VALUE = 0;
	/**
	 * Half-width of the hue match window; both bounds are strict, so a preset hue of 120 matches
	 * progress 111 to 129.
	 */
	public static final int PRESET_RGB_TOLERANCE = 10;
	/**
	 * Half-width of the white match window in kelvins; a 3000 K preset matches readings 2901 to
	 * 3099.
	 */
	public static final int PRESET_CCT_TOLERANCE = 100;

	/**
	 * Only stored here and handed back to setPresetValues by updateStatus, so a status change
	 * reuses the last value passed in.
	 */
	private int lastRGBWPresetValue = GenericPresetsView.DEFAULT_RGBW_VALUE;

	private EventManager eventManager = new EventManager();

	/**
	 * Stays RGB until init sets it; every branch in clicks, animation and matching reads it.
	 */
	private PresetType presetType = PresetType.RGB;

	/**
	 * A list shorter than five leaves every slot value at 0 and the button texts as the layout set
	 * them, yet the styling and updateStatus still run.
	 */
	public void init(final WhiteSeekBar whiteSeekBar, final RGBSeekBar rgbSeekBar, final ItemViewModel itemViewModel,
			final boolean deviceIsOn, final List<Preset> presetList, final PresetType presetType) {
		this.whiteSeekBar = whiteSeekBar;
		this.rgbSeekBar = rgbSeekBar;
		this.itemViewModel = itemViewModel;
		this.presetType = presetType;

		// Color modes get white 9.5 sp text over the colored backgrounds; other modes get 11 sp
		// grey text with a white shadow of radius 4 offset by (1, 1).
		for (final Button button : Lists.newArrayList(preset1, preset2, preset3, preset4, preset5)) {
			if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
				button.setTextColor(getResources().getColor(R.color.white));
				button.setTextSize(9.5f);
			} else {
				button.setTextColor(getResources().getColor(R.color.grey_1));
				button.setTextSize(11f);
				button.setShadowLayer(4, 1, 1, getResources().getColor(R.color.white));
			}
		}
		// Only the first five entries are read, and any further ones are ignored.
		if (presetList.size() >= 5) {
			// RGBW keeps the packed color as the value so that setPresetRGBW can split it into
			// red, green and blue components.
			if (PresetType.RGBW.equals(presetType)) {
				preset1Value = presetList.get(0).getColor();
				preset2Value = presetList.get(1).getColor();
				preset3Value = presetList.get(2).getColor();
				preset4Value = presetList.get(3).getColor();
				preset5Value = presetList.get(4).getColor();
				preset1WhiteValue = presetList.get(0).getWhite();
				preset2WhiteValue = presetList.get(1).getWhite();
				preset3WhiteValue = presetList.get(2).getWhite();
				preset4WhiteValue = presetList.get(3).getWhite();
				preset5WhiteValue = presetList.get(4).getWhite();
			}
			// RGB reduces the color to a hue because the RGB seek bar's progress is compared with
			// and animated to a hue; clickPreset applies the same conversion, so the animation
			// target and the match window agree.
			if (PresetType.RGB.equals(presetType)) {
				preset1Value = ColorsUtils.hueFromColor(presetList.get(0).getColor());
				preset2Value = ColorsUtils.hueFromColor(presetList.get(1).getColor());
				preset3Value = ColorsUtils.hueFromColor(presetList.get(2).getColor());
				preset4Value = ColorsUtils.hueFromColor(presetList.get(3).getColor());
				preset5Value = ColorsUtils.hueFromColor(presetList.get(4).getColor());
			}
			// Both color modes store the color; any other mode stores only kelvins in the value
			// and leaves the color fields at 0.
			if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
				preset1Color = presetList.get(0).getColor();
				preset2Color = presetList.get(1).getColor();
				preset3Color = presetList.get(2).getColor();
				preset4Color = presetList.get(3).getColor();
				preset5Color = presetList.get(4).getColor();
			} else {
				preset1Value = presetList.get(0).getKelvins();
				preset2Value = presetList.get(1).getKelvins();
				preset3Value = presetList.get(2).getKelvins();
				preset4Value = presetList.get(3).getKelvins();
				preset5Value = presetList.get(4).getKelvins();
			}
			// Every mode tints the button background with the preset's color, white mode included.
			preset1.setText(presetList.get(0).getName());
			updateBgColor(preset1, presetList.get(0).getColor());
			preset2.setText(presetList.get(1).getName());
			updateBgColor(preset2, presetList.get(1).getColor());
			preset3.setText(presetList.get(2).getName());
			updateBgColor(preset3, presetList.get(2).getColor());
			preset4.setText(presetList.get(3).getName());
			updateBgColor(preset4, presetList.get(3).getColor());
			preset5.setText(presetList.get(4).getName());
			updateBgColor(preset5, presetList.get(4).getColor());
		}
		// This runs after the preset values above are loaded, so the markers are matched against
		// them. It needs the injected buttons and the seek bar for the current mode to be non-null.
		updateStatus(deviceIsOn);
	}

	/**
	 * The constructors only call LinearLayout's; the layout content is added later by the subclass
	 * that AndroidAnnotations generates.
	 */
	public GenericPresetsView(final Context context) {
		super(context);
	}

	public GenericPresetsView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GenericPresetsView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Color modes pass the packed color and other modes pass the kelvin value. The white level is
	 * passed in every mode but is 0 unless init loaded RGBW presets. Presets 2 to 5 follow the
	 * same pattern.
	 */
	@Click(R.id.preset_1)
	void preset1() {
		if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
			clickPreset(preset1Color, preset1WhiteValue, preset1Selected);
		} else {
			clickPreset(preset1Value, preset1WhiteValue, preset1Selected);
		}
	}

	@Click(R.id.preset_2)
	void preset2() {
		if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
			clickPreset(preset2Color, preset2WhiteValue, preset2Selected);
		} else {
			clickPreset(preset2Value, preset2WhiteValue, preset2Selected);
		}
	}

	@Click(R.id.preset_3)
	void preset3() {
		if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
			clickPreset(preset3Color, preset3WhiteValue, preset3Selected);
		} else {
			clickPreset(preset3Value, preset3WhiteValue, preset3Selected);
		}
	}

	@Click(R.id.preset_4)
	void preset4() {
		if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
			clickPreset(preset4Color, preset4WhiteValue, preset4Selected);
		} else {
			clickPreset(preset4Value, preset4WhiteValue, preset4Selected);
		}
	}

	@Click(R.id.preset_5)
	void preset5() {
		if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
			clickPreset(preset5Color, preset5WhiteValue, preset5Selected);
		} else {
			clickPreset(preset5Value, preset5WhiteValue, preset5Selected);
		}
	}

	/**
	 * The marker is shown first, then the animation starts, then the event is posted at once, so
	 * the event goes out before the view model receives the value.
	 */
	private void clickPreset(final int value, final int whiteValue, final ImageView selectedView) {
		if (deviceIsOn) {
			// In RGBW mode the same listener is attached to four animators, so setPresetValue runs
			// once as each of them ends.
			final Animator.AnimatorListener listener = new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(final Animator animation) {

				}

				@Override
				public void onAnimationEnd(final Animator animation) {
					setPresetValue(value, whiteValue);
				}

				// A cancelled animation still applies the value, so the device is set even if the
				// slider stops early.
				@Override
				public void onAnimationCancel(final Animator animation) {
					setPresetValue(value, whiteValue);
				}

				@Override
				public void onAnimationRepeat(final Animator animation) {

				}
			};
			setPreset(selectedView);

			// RGB converts the packed color to a hue again, which matches the hue that init stored
			// as the value.
			if (PresetType.RGB.equals(presetType)) {
				animateTempDimming(ColorsUtils.hueFromColor(value), listener);
			} else if (PresetType.RGBW.equals(presetType)) {
				animateRGBSliders(value, whiteValue, listener);
			} else {
				animateTempDimming(value, listener);
			}
			eventManager.post(new PresetUpdateEvent());
		}
	}

	/**
	 * Each channel animates from its slider's current progress to the color's 0 to 255 component;
	 * all four start together with the same 500 ms duration.
	 */
	private void animateRGBSliders(final int color, final int whiteValue, final Animator.AnimatorListener listener) {
		final ObjectAnimator redAnimation = ObjectAnimator.ofInt(redSeekBar, "progress",
				Color.red(color));
		redAnimation.setDuration(500);
		redAnimation.addListener(listener);
		redAnimation.start();

		final ObjectAnimator greenAnimation = ObjectAnimator.ofInt(greenSeekBar, "progress",
				Color.green(color));
		greenAnimation.setDuration(500);
		greenAnimation.addListener(listener);
		greenAnimation.start();

		final ObjectAnimator blueAnimation = ObjectAnimator.ofInt(blueSeekBar, "progress",
				Color.blue(color));
		blueAnimation.setDuration(500);
		blueAnimation.addListener(listener);
		blueAnimation.start();

		final ObjectAnimator whiteAnimation = ObjectAnimator.ofInt(RGBWWhiteSeekBar, "progress",
				whiteValue);
		whiteAnimation.setDuration(500);
		whiteAnimation.addListener(listener);
		whiteAnimation.start();
	}

	/**
	 * The target is chosen by presetType: in RGB mode the value is a hue for rgbSeekBar's
	 * progress; otherwise it is kelvins, written through WhiteSeekBar's temperatureValue property
	 * by name.
	 */
	private void animateTempDimming(final int value, final Animator.AnimatorListener listener) {
		if (PresetType.RGB.equals(presetType)) {
			final ObjectAnimator animation = ObjectAnimator.ofInt(rgbSeekBar, "progress",
					value);
			animation.setDuration(500);
			animation.addListener(listener);
			animation.start();
		} else {
			final ObjectAnimator animation = ObjectAnimator.ofInt(whiteSeekBar, "temperatureValue",
					value);
			animation.setDuration(500);
			animation.addListener(listener);
			animation.start();
		}
	}

	/**
	 * Color modes call setRGBW when the model supportsRGBW and setRGB with the packed color
	 * otherwise; white mode calls setWhite with kelvins. Afterwards the slider of the unused mode
	 * returns to its ColorOperation default.
	 */
	private void setPresetValue(final int value, final int whiteValue) {
		if (itemViewModel != null) {
			if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
				if (itemViewModel.supportsRGBW()) {
					itemViewModel.setRGBW(value, whiteValue);
				} else {
					itemViewModel.setRGB(value);
				}
			} else {
				itemViewModel.setWhite(value);
			}
		}

		if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
			if (whiteSeekBar != null) {
				whiteSeekBar.setTemperatureValue(ColorOperation.defaultValue(ColorMode.WHITE));
			}
		} else {
			if (rgbSeekBar != null) {
				rgbSeekBar.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
			}
		}
	}

	/**
	 * All five markers are hidden before the chosen one is shown, so at most one is visible; when
	 * several presets match in one pass, the last one checked wins.
	 */
	private void setPreset(final View selected) {
		preset1Selected.setVisibility(View.GONE);
		preset2Selected.setVisibility(View.GONE);
		preset3Selected.setVisibility(View.GONE);
		preset4Selected.setVisibility(View.GONE);
		preset5Selected.setVisibility(View.GONE);
		selected.setVisibility(View.VISIBLE);
	}

	private void hidePresetSelected() {
		preset1Selected.setVisibility(View.GONE);
		preset2Selected.setVisibility(View.GONE);
		preset3Selected.setVisibility(View.GONE);
		preset4Selected.setVisibility(View.GONE);
		preset5Selected.setVisibility(View.GONE);
	}

	/**
	 * Enables all five buttons, which undoes disablePreset2700 and disablePreset5000, so those
	 * must be called again after each updateStatus.
	 */
	public void updateStatus(final boolean deviceIsOn) {
		this.deviceIsOn = deviceIsOn;
		preset1.setEnabled(deviceIsOn);
		preset2.setEnabled(deviceIsOn);
		preset3.setEnabled(deviceIsOn);
		preset4.setEnabled(deviceIsOn);
		preset5.setEnabled(deviceIsOn);
		preset1.setAlpha(deviceIsOn ? 1.0f : 0.5f);
		preset2.setAlpha(deviceIsOn ? 1.0f : 0.5f);
		preset3.setAlpha(deviceIsOn ? 1.0f : 0.5f);
		preset4.setAlpha(deviceIsOn ? 1.0f : 0.5f);
		preset5.setAlpha(deviceIsOn ? 1.0f : 0.5f);
		// Matching reruns with the stored slider references, so rgbSeekBar must be non-null in RGB
		// mode and whiteSeekBar must be non-null in white mode.
		setPresetValues(rgbSeekBar, whiteSeekBar, lastRGBWPresetValue);
		// Passing the fields back stores them unchanged and repeats the RGBW check, which hides
		// the marker in that mode when nothing matches.
		setPresetValues(redSeekBar, greenSeekBar, blueSeekBar, RGBWWhiteSeekBar); // RGBW
	}

	/**
	 * Disables and dims only the first button; its marker and its stored value are left as they
	 * are.
	 */
	public void disablePreset2700() {
		preset1.setEnabled(false);
		preset1.setAlpha(0.5f);
	}

	public void disablePreset5000() {
		preset5.setEnabled(false);
		preset5.setAlpha(0.5f);
	}

	/**
	 * Stores the RGBW white value for later updateStatus calls, then tests the given seek bars
	 * against each slot. These bars serve only this call; clicks animate the ones given to init.
	 */
	public void setPresetValues(final RGBSeekBar rgbSeekBar, final WhiteSeekBar whiteSeekBar, final int rgbwWhiteValue) {
		boolean selectFound = false;
		lastRGBWPresetValue = rgbwWhiteValue;

		if (PresetType.RGB.equals(presetType)) {
			// A slot matches when progress lies strictly within its hue plus or minus
			// PRESET_RGB_TOLERANCE. If init loaded nothing, every value is 0, so progress 0 to 9
			// matches all five slots and preset 5 ends up marked.
			if (rgbSeekBar.getProgress() > getPreset1Value() - PRESET_RGB_TOLERANCE && rgbSeekBar.getProgress() < getPreset1Value() + PRESET_RGB_TOLERANCE) {
				setPreset(preset1Selected);
				selectFound = true;
			}
			if (rgbSeekBar.getProgress() > getPreset2Value() - PRESET_RGB_TOLERANCE && rgbSeekBar.getProgress() < getPreset2Value() + PRESET_RGB_TOLERANCE) {
				setPreset(preset2Selected);
				selectFound = true;
			}
			if (rgbSeekBar.getProgress() > getPreset3Value() - PRESET_RGB_TOLERANCE && rgbSeekBar.getProgress() < getPreset3Value() + PRESET_RGB_TOLERANCE) {
				setPreset(preset3Selected);
				selectFound = true;
			}
			if (rgbSeekBar.getProgress() > getPreset4Value() - PRESET_RGB_TOLERANCE && rgbSeekBar.getProgress() < getPreset4Value() + PRESET_RGB_TOLERANCE) {
				setPreset(preset4Selected);
				selectFound = true;
			}
			if (rgbSeekBar.getProgress() > getPreset5Value() - PRESET_RGB_TOLERANCE && rgbSeekBar.getProgress() < getPreset5Value() + PRESET_RGB_TOLERANCE) {
				setPreset(preset5Selected);
				selectFound = true;
			}
		} else if (PresetType.RGBW.equals(presetType)) {
			selectFound = setPresetRGBW();
		} else {
			// Progress is an offset from getMinWhiteValue, so the sum is the reading in kelvins.
			// With a minimum of 2700 and progress 300 the reading is 3000, which matches a 3000 K
			// preset but not a 3100 K one, whose window runs from 3001 to 3199.
			if (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() > getPreset1Value() - PRESET_CCT_TOLERANCE &&
					whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() < getPreset1Value() + PRESET_CCT_TOLERANCE) {
				setPreset(preset1Selected);
				selectFound = true;
			}
			if (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() > getPreset2Value() - PRESET_CCT_TOLERANCE &&
					whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() < getPreset2Value() + PRESET_CCT_TOLERANCE) {
				setPreset(preset2Selected);
				selectFound = true;
			}
			if (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() > getPreset3Value() - PRESET_CCT_TOLERANCE &&
					whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() < getPreset3Value() + PRESET_CCT_TOLERANCE) {
				setPreset(preset3Selected);
				selectFound = true;
			}
			if (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() > getPreset4Value() - PRESET_CCT_TOLERANCE &&
					whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() < getPreset4Value() + PRESET_CCT_TOLERANCE) {
				setPreset(preset4Selected);
				selectFound = true;
			}
			if (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() > getPreset5Value() - PRESET_CCT_TOLERANCE &&
					whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue() < getPreset5Value() + PRESET_CCT_TOLERANCE) {
				setPreset(preset5Selected);
				selectFound = true;
			}
		}

		// When no slot matched, every marker is hidden so that no earlier marker stays visible.
		if (!selectFound) {
			hidePresetSelected();
		}
	}

	/**
	 * Stores the sliders that animateRGBSliders drives and setPresetRGBW reads, so it must run
	 * before any RGBW click.
	 */
	public void setPresetValues(final SeekBar redSeekBar, final SeekBar greenSeekBar, final SeekBar blueSeekBar, final SeekBar whiteSeekBar) {
		this.redSeekBar = redSeekBar;
		this.greenSeekBar = greenSeekBar;
		this.blueSeekBar = blueSeekBar;
		RGBWWhiteSeekBar = whiteSeekBar;

		// only the RGBW mode is matched against the RGBW sliders
		if (PresetType.RGBW.equals(presetType) && !setPresetRGBW()) {
			hidePresetSelected();
		}
	}

	/**
	 * Returns true if any slot matched, after marking the last slot that matched.
	 */
	private boolean setPresetRGBW() {
		boolean selectFound = false;
		// Outside RGBW mode, or before the color sliders are set, it reports no match and leaves
		// the markers as they are.
		if (PresetType.RGBW.equals(presetType) && redSeekBar != null && greenSeekBar != null && blueSeekBar != null) {
			// Each pair of <= and >= tests for equality, so red, green, blue and white must all
			// equal the preset exactly: a color of 255, 128, 0 with white 40 matches only those
			// four progress values.
			if (redSeekBar.getProgress() <= Color.red(getPreset1Value()) && redSeekBar.getProgress() >= Color.red(getPreset1Value()) &&
					greenSeekBar.getProgress() <= Color.green(getPreset1Value()) && greenSeekBar.getProgress() >= Color.green(getPreset1Value()) &&
					blueSeekBar.getProgress() <= Color.blue(getPreset1Value()) && blueSeekBar.getProgress() >= Color.blue(getPreset1Value()) &&
					RGBWWhiteSeekBar.getProgress() <= preset1WhiteValue && RGBWWhiteSeekBar.getProgress() >= preset1WhiteValue) {
				setPreset(preset1Selected);
				selectFound = true;
			}
			if (redSeekBar.getProgress() <= Color.red(getPreset2Value()) && redSeekBar.getProgress() >= Color.red(getPreset2Value()) &&
					greenSeekBar.getProgress() <= Color.green(getPreset2Value()) && greenSeekBar.getProgress() >= Color.green(getPreset2Value()) &&
					blueSeekBar.getProgress() <= Color.blue(getPreset2Value()) && blueSeekBar.getProgress() >= Color.blue(getPreset2Value()) &&
					RGBWWhiteSeekBar.getProgress() <= preset2WhiteValue && RGBWWhiteSeekBar.getProgress() >= preset2WhiteValue) {
				setPreset(preset2Selected);
				selectFound = true;
			}
			if (redSeekBar.getProgress() <= Color.red(getPreset3Value()) && redSeekBar.getProgress() >= Color.red(getPreset3Value()) &&
					greenSeekBar.getProgress() <= Color.green(getPreset3Value()) && greenSeekBar.getProgress() >= Color.green(getPreset3Value()) &&
					blueSeekBar.getProgress() <= Color.blue(getPreset3Value()) && blueSeekBar.getProgress() >= Color.blue(getPreset3Value()) &&
					RGBWWhiteSeekBar.getProgress() <= preset3WhiteValue && RGBWWhiteSeekBar.getProgress() >= preset3WhiteValue) {
				setPreset(preset3Selected);
				selectFound = true;
			}
			if (redSeekBar.getProgress() <= Color.red(getPreset4Value()) && redSeekBar.getProgress() >= Color.red(getPreset4Value()) &&
					greenSeekBar.getProgress() <= Color.green(getPreset4Value()) && greenSeekBar.getProgress() >= Color.green(getPreset4Value()) &&
					blueSeekBar.getProgress() <= Color.blue(getPreset4Value()) && blueSeekBar.getProgress() >= Color.blue(getPreset4Value()) &&
					RGBWWhiteSeekBar.getProgress() <= preset4WhiteValue && RGBWWhiteSeekBar.getProgress() >= preset4WhiteValue) {
				setPreset(preset4Selected);
				selectFound = true;
			}
			if (redSeekBar.getProgress() <= Color.red(getPreset5Value()) && redSeekBar.getProgress() >= Color.red(getPreset5Value()) &&
					greenSeekBar.getProgress() <= Color.green(getPreset5Value()) && greenSeekBar.getProgress() >= Color.green(getPreset5Value()) &&
					blueSeekBar.getProgress() <= Color.blue(getPreset5Value()) && blueSeekBar.getProgress() >= Color.blue(getPreset5Value()) &&
					RGBWWhiteSeekBar.getProgress() <= preset5WhiteValue && RGBWWhiteSeekBar.getProgress() >= preset5WhiteValue) {
				setPreset(preset5Selected);
				selectFound = true;
			}
		}
		return selectFound;
	}

	/**
	 * Only a GradientDrawable background is recolored; any other kind of background keeps its
	 * look.
	 */
	private void updateBgColor(final Button button, final int color) {
		final Drawable background = button.getBackground();
		if (background instanceof GradientDrawable) {
			((GradientDrawable) background).setColor(color);
		}
	}

	/**
	 * The setters change only the value used for marker matching and, in white mode, the click
	 * target; in color modes a click still sends the stored color, and no marker moves until the
	 * next matching call.
	 */
	public int getPreset1Value() {
		return preset1Value;
	}

	public void setPreset1Value(final int preset1Value) {
		this.preset1Value = preset1Value;
	}

	public int getPreset2Value() {
		return preset2Value;
	}

	public void setPreset2Value(final int preset2Value) {
		this.preset2Value = preset2Value;
	}

	public int getPreset3Value() {
		return preset3Value;
	}

	public void setPreset3Value(final int preset3Value) {
		this.preset3Value = preset3Value;
	}

	public int getPreset4Value() {
		return preset4Value;
	}

	public void setPreset4Value(final int preset4Value) {
		this.preset4Value = preset4Value;
	}

	public int getPreset5Value() {
		return preset5Value;
	}

	public void setPreset5Value(final int preset5Value) {
		this.preset5Value = preset5Value;
	}

}
