/*
 * Concrete subclass that fills the base view model's injected fields from a Context, and
 * optionally a root fragment, through private constructors reached via the getInstance_ factories.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.OperableItem;
import com.alvafen.persistence.FirmwareManager_;

public final class OperableItemViewModel_<T extends OperableItem, V extends ViewModelContext> extends OperableItemViewModel<T, V> {

	private Context context_;

	private Object rootFragment_;

	private OperableItemViewModel_(Context context) {
		context_ = context;
		init_();
	}

	public static <T extends OperableItem, V extends ViewModelContext> OperableItemViewModel_<T, V> getInstance_(Context context_) {
		return new OperableItemViewModel_<T, V>(context_);
	}

	/**
	 * Only the five inherited collaborators are set here; the hardware descriptor utils and
	 * firmware manager also get the root fragment, which is null when the one-argument factory was
	 * used.
	 */
	private void init_() {
		application = AviOnApplication_.getInstance();
		session = AviOnSession_.getInstance_(context_);
		locationService = LocationService_.getInstance_(context_);
		hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
		firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
	}

	/**
	 * Rebinds to a new context but keeps the root fragment from construction.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	public static <T extends OperableItem, V extends ViewModelContext> OperableItemViewModel_<T, V> getInstance_(Context context_, Object rootFragment_) {
		return new OperableItemViewModel_<T, V>(context_, rootFragment_);
	}

	private OperableItemViewModel_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
		init_();
	}
}
