/*
 * Base view model for switchable items, passing toggle, on and candlelight queries straight to the
 * item and exposing a hardware descriptor only for devices.
 */
package com.alvafen.app.common;

import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.OperableItem;
import com.google.common.base.Optional;

import org.androidannotations.annotations.EBean;

@EBean public class OperableItemViewModel<T extends OperableItem, V extends ViewModelContext> extends ItemViewModel<T, V> {

	/**
	 * Refreshes the view after the base class has updated the picture.
	 */
	public void changePicture(String filePath) {
		super.changePicture(filePath);
		view.refresh();
	}

	/**
	 * Absent for groups, scenes and other non-devices; for a device the item is cast to
	 * HardwareDescriptorable.
	 */
	@SuppressWarnings("unchecked") public Optional<HardwareDescriptor> getHardwareDescriptor() {
		Optional<HardwareDescriptor> hardwareDescriptor = Optional.absent();

		if (isDevice()) {
			T item = getItem();
			hardwareDescriptor = Optional.of(((HardwareDescriptorable) item).getHardwareDescriptor());
		}

		return hardwareDescriptor;
	}

	public boolean isCandlelightActive() {
		return getItem().isCandlelightActive();
	}

	public boolean isOn() {
		return getItem().isOn();
	}

	/**
	 * Unchecked cast: a mismatching runtime type only shows up later where the item is used as T.
	 */
	@SuppressWarnings("unchecked") protected void setOperableItem(OperableItem operableItem) {
		this.item = (T) operableItem;
	}

	@SuppressWarnings("unchecked") public void toggle() {
		getItem().toggle();
	}

	@Override public T getItem() {
		return super.getItem();
	}

}
