/*
 * Colour state for an item in one of several ColorMode values. value holds the hue in RGB, RGBW
 * and HSLCCT, or the kelvin temperature in WHITE, with saturation and a white channel kept
 * alongside. Bounds depend on the mode, and RGB and RGBW turn clamping off. update applies a
 * device ReadColorResponse and reports whether anything changed, and group members receive the
 * mode and value through setValueToGroupMember.
 */
package com.alvafen.domain.operation;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;
import com.google.gson.annotations.Expose;

public class ColorOperation extends BoundedOperation {

	@Expose
	protected int saturationValue;

	@Expose
	protected int whiteRGBWValue;

	@Expose
	protected ColorMode colorMode;

	public ColorOperation(final OperableItem operableItem,
			final ColorMode colorMode) {
		super(OperationType.COLOR, operableItem);
		this.colorMode = colorMode;
		// Assigned directly, so the default is not clamped and no notification is sent.
		this.value = defaultValue(colorMode);
		if (colorMode.equals(ColorMode.RGBW) || colorMode.equals(ColorMode.RGB)) {
			ignoreBounds = true;
		}
	}

	public static int defaultValue(final ColorMode colorMode) {
		switch (colorMode) {
		case WHITE:
			return 0xf0a;
		case RGB:
			return 180;
		default:
			return 0;
		}
	}

	public int getCCT() {
		if (ColorMode.WHITE == colorMode) {
			return this.value;
		} else if (ColorMode.HSLCCT == colorMode) {
			return whiteRGBWValue;
		}
		// if RGB color mode CCT is not updated
		return 0;
	}

	public ColorMode getColorMode() {
		return this.colorMode;
	}

	/**
	 * Hue modes use 0..360. Every other mode, WHITE and HSL included, uses the kelvin range
	 * 1650..8000, so in WHITE set(9000) stores 8000.
	 */
	@Override
	public int getMax() {
		if (isColorModeRGB() || isColorModeRGBW() || isColorModeHSCCT()) {
			// hue range
			return 360;
		}
		return 8000;
	}

	@Override
	public int getMin() {
		if (isColorModeRGB() || isColorModeRGBW() || isColorModeHSCCT()) {
			// hue range
			return 0;
		}
		return 1650;
	}

	public int getSaturationValue() {
		return saturationValue;
	}

	public int getWhiteRGBWValue() {
		return whiteRGBWValue;
	}

	public boolean isColorModeHSCCT() {
		return ColorMode.HSLCCT.equals(colorMode);
	}

	public boolean isColorModeRGB() {
		return ColorMode.RGB.equals(colorMode);
	}

	public boolean isColorModeRGBW() {
		return ColorMode.RGBW.equals(colorMode);
	}

	public boolean isColorModeWhite() {
		return ColorMode.WHITE.equals(colorMode);
	}

	/**
	 * In WHITE this goes through set, so the value is clamped and propagated; in HSLCCT it only
	 * stores the white channel, without clamping or notification.
	 */
	public void setCCT(final int value) {
		if (ColorMode.WHITE == colorMode) {
			set(value);
		} else if (ColorMode.HSLCCT == colorMode) {
			setWhiteRGBWValue(value);
		}
		// If RGB Its not updated
	}

	/**
	 * Only ever turns ignoreBounds on; after leaving RGB or RGBW the flag stays on until update
	 * handles a WHITE response.
	 */
	public void setColorMode(final ColorMode mode) {
		this.colorMode = mode;
		if (mode.equals(ColorMode.RGBW) || this.colorMode.equals(ColorMode.RGB)) {
			ignoreBounds = true;
		}
	}

	public void setSaturationValue(final int saturationValue) {
		this.saturationValue = saturationValue;
	}

	/**
	 * Stores the raw value, skipping clamping, group propagation and notification.
	 */
	public void setValue(final int value) {
		this.value = value;
	}

	/**
	 * Switches a member's mode only when the member supports it and this operation is in that
	 * mode, then sends the value to every member regardless.
	 */
	@Override
	protected void setValueToGroupMember(final Device d, final int value) {

		if (d.supportRGB() && isColorModeRGB()) {
			d.colorMode(ColorMode.RGB);
		} else if (d.supportRGBW() && isColorModeRGBW()) {
			d.colorMode(ColorMode.RGB);
		} else if (d.supportWhite() && isColorModeWhite()) {
			d.colorMode(ColorMode.WHITE);
		}
		// hsl+cct is not handled for a group. We cannot use the cct for all the
		// devices. The slave devices must be able to calculate its own white
		// rgbw from user supported white range.
		d.color(value);
	}

	public void setWhiteRGBWValue(final int whiteRGBWValue) {
		this.whiteRGBWValue = whiteRGBWValue;
	}

	/**
	 * Example: from mode RGB, a WHITE response at 3000 K makes updated true through the mode
	 * change, clears ignoreBounds, and stores 3000 via setCCT, which clamps it to 1650..8000.
	 */
	public boolean update(final ReadColorResponse response) {

		boolean updated = !colorMode.equals(response.getMode());

		final int lastValue = value;

		colorMode = response.getMode();

		if (colorMode.equals(ColorMode.WHITE)) {
			ignoreBounds = false;
			setCCT(response.getKelvins());
		} else if (colorMode.equals(ColorMode.RGB)) {
			ignoreBounds = true;
			set(response.getColor());
		} else if (colorMode.equals(ColorMode.HSL)) {
			set(0);
		} else if (colorMode.equals(ColorMode.RGBW)) {
			ignoreBounds = true;
			set(response.getColor());
			updated |= whiteRGBWValue != response.getWhite();
			setWhiteRGBWValue(response.getWhite());
		} else if (colorMode.equals(ColorMode.HSLCCT)) {
			// Compared before the update below, since afterwards both would equal the response.
			updated |= saturationValue != response.getSaturation()
					|| getCCT() != response.getKelvins();
			updateHSCCTFromResponse(response.getHue(), response.getSaturation(),
					response.getKelvins());
		} else {
			set(-1);
		}

		updated |= value != lastValue;

		return updated;
	}

	/**
	 * Example: device hue 128 becomes round(128 / 255.0 * 360) = 181.
	 */
	public void updateHSCCTFromResponse(final int hue, final int saturation,
			final int kelvins) {
		setColorMode(ColorMode.HSLCCT);
		// Message from device 0-255, app consumes 0-360
		set((int) Math.round(hue / 255.0 * 360));
		setSaturationValue(saturation);
		setCCT(kelvins);
	}

}
