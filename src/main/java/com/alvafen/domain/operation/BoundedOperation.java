/*
 * Base for operations whose integer value is kept within getMin..getMax, which is 0 to 255 unless
 * overridden. set clamps the value and can push it to every device of a group through
 * setValueToGroupMember. It then runs the doBeforeNotifyStateChange hook while the old value is
 * still held, stores the new value and notifies the item.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;

public abstract class BoundedOperation extends Operation {

	protected boolean ignoreBounds;

	public BoundedOperation(final OperationType type,
			final OperableItem operableItem) {
		super(type, operableItem);
		ignoreBounds = false;
	}

	public void set(final int value) {
		set(value, true);
	}

	public void set(final int value, final boolean updateGroup) {

		int newValue = value;
		if (!ignoreBounds) {
			// Example: with bounds 0..255, set(300) stores 255 and set(-5) stores 0; ignoreBounds
			// skips this step.
			newValue = Math.min(getMax(), Math.max(getMin(), value));
		}
		if (updateGroup && Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
			for (final Device d : ((Group) operableItem).getDevices()) {
				setValueToGroupMember(d, newValue);
			}
		}
		doBeforeNotifyStateChange(newValue);
		this.value = newValue;
		operableItem.notifyStateChange();
	}

	protected abstract void setValueToGroupMember(Device d, int value);

	protected void doBeforeNotifyStateChange(final int newValue) {}

	public int getMax() {
		return 255;
	}

	public int getMin() {
		return 0;
	}
}
