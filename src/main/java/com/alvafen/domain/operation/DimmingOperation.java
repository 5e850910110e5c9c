/*
 * Brightness on the inherited 0..255 bounds, with a remembered lastValue so that toggling off and
 * on can restore the previous level. set records lastValue through doBeforeNotifyStateChange. The
 * toggle methods change value directly, bypassing clamping and group propagation, and notify the
 * item themselves.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;

public class DimmingOperation extends BoundedOperation {

	public static final int MIN_DIM_VALUE_PERCENT = 0;
	public static final int MAX_DIM_VALUE_PERCENT = 100;

	protected int lastValue = getMax();

	public DimmingOperation(final OperableItem operableItem) {

		this(OperationType.DIMMING, operableItem);
	}

	/**
	 * Runs before value is replaced, so value still holds the old level: from 40, set(80) leaves
	 * lastValue 40. Setting min makes lastValue max, and setting max makes it min.
	 */
	@Override
	protected void doBeforeNotifyStateChange(final int newValue) {

		super.doBeforeNotifyStateChange(newValue);

		if (newValue == getMin()) {
			lastValue = getMax();
		} else if (newValue == getMax()) {
			lastValue = getMin();
		} else {
			lastValue = value;
		}
	}

	public int getLastValue() {
		return this.lastValue;
	}

	public boolean isOff() {
		return !isOn();
	}

	public boolean isOn() {
		return get() > getMin();
	}

	public void off() {
		set(getMin());
	}

	public void on() {
		set(getMax());
	}

	public void setLastValue(final int lastValue) {
		this.lastValue = lastValue;
	}

	/**
	 * Example: at 100, toggle stores lastValue 100 and value 0; toggling again restores 100 and
	 * resets lastValue to 0. When off with lastValue 0, toggle turns on at max.
	 */
	public void toggle() {
		if (isOff()) {
			if (this.lastValue == getMin()) {
				value = getMax();
			} else if (value == getMin()) {
				value = this.lastValue;
				this.lastValue = getMin();
			}
		} else {
			this.lastValue = value;
			value = getMin();
		}
		operableItem.notifyStateChange();
	}

	public void toggleOff() {
		this.lastValue = (value == 0) ? getMax() : value;
		value = getMin();
		operableItem.notifyStateChange();
	}

	public void toggleOn() {
		if (this.lastValue == getMin()) {
			value = getMax();
		} else if (value == getMin()) {
			value = this.lastValue;
			this.lastValue = getMin();
		}
		operableItem.notifyStateChange();
	}

	protected DimmingOperation(final OperationType type,
			final OperableItem operableItem) {
		super(type, operableItem);

		this.value = getMin();
	}

	@Override
	protected void setValueToGroupMember(final Device d, final int value) {

	}

}
