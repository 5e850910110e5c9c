/*
 * Fan speed on the inherited 0..255 bounds plus a direction, which is DOWN by default. For groups,
 * only devices that report supportFanDemo receive this operation's direction and the clamped
 * speed; other members are left unchanged.
 */
package com.alvafen.domain.operation;

import com.alvafen.app.ble.gateway.csr.command.FanMode;
import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;
import com.google.gson.annotations.Expose;

public class FanOperation extends BoundedOperation {

	@Expose
	private FanMode fanMode;

	public FanOperation(final OperableItem operableItem) {
		super(OperationType.FAN_SPEED, operableItem);

		this.fanMode = FanMode.DOWN;
	}

	public boolean isFanModeDown() {
		return FanMode.DOWN.equals(fanMode);
	}

	public boolean isFanModeUp() {
		return FanMode.UP.equals(fanMode);
	}

	public void setFanMode(final FanMode fanMode) {
		this.fanMode = fanMode;
	}

	@Override
	protected void setValueToGroupMember(final Device d, final int value) {

		if (d.supportFanDemo() && isFanModeDown()) {
			d.fanSpeed().setFanMode(FanMode.DOWN);
			d.fanSpeed().set(value);
		} else if (d.supportFanDemo() && isFanModeUp()) {
			d.fanSpeed().setFanMode(FanMode.UP);
			d.fanSpeed().set(value);
		}
	}

}
