/*
 * Subclass of FanControlsView that inflates layout_fan_controls into itself and binds the parent's
 * view fields. On the first onFinishInflate it inflates, looks up each child by id and then calls
 * initListeners. The constructors register the instance on its own notifier, and the build
 * factories call onFinishInflate themselves for views created in code.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FanControlsView_ extends FanControlsView
implements HasViews, OnViewChangedListener {

	/**
	 * Guards against inflating twice, since onFinishInflate can be reached both from XML inflation
	 * and from build.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public FanControlsView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public FanControlsView_(Context context) {
		super(context);
		init_();
	}

	/**
	 * Swaps in this instance's notifier so that the registration lands on it, then restores the
	 * previous notifier so other views are not affected.
	 */
	private void init_() {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.layout_fan_controls, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		// The parent's onFinishInflate runs on every call, including after the first inflation.
		super.onFinishInflate();
	}

	/**
	 * For views created in code: no XML inflater will call onFinishInflate, so build calls it to
	 * inflate and bind.
	 */
	public static FanControlsView build(Context context, AttributeSet attrs) {
		FanControlsView_ instance = new FanControlsView_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public static FanControlsView build(Context context) {
		FanControlsView_ instance = new FanControlsView_(context);
		instance.onFinishInflate();
		return instance;
	}

	/**
	 * All fields are assigned before initListeners, because the listeners it installs reference
	 * them.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		fanModeToggleLayout = (LinearLayout) hasViews
				.internalFindViewById(R.id.fan_mode_toggle);
		modeDownButton = (Button) hasViews.internalFindViewById(R.id.mode_down);
		modeUpButton = (Button) hasViews.internalFindViewById(R.id.mode_up);
		fanDimLayout = (LinearLayout) hasViews
				.internalFindViewById(R.id.fan_dim_layout);
		fanOffImage = (ImageView) hasViews
				.internalFindViewById(R.id.fan_off_image);
		fanOnImage = (ImageView) hasViews
				.internalFindViewById(R.id.fan_on_image);
		fanSpeedSeekbar = (SeekBar) hasViews
				.internalFindViewById(R.id.fan_item_dim);
		initListeners();
	}

}
