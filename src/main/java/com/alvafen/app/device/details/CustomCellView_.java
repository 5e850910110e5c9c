/*
 * Subclass that inflates text_action_cell into the cell, binds every child view field, resolves
 * the four color fields and then calls configure. Each constructor lets the parent read XML
 * attributes first; init_ then registers this object for view-change callbacks and loads the
 * colors, so both are ready before configure runs. Inflation happens in onFinishInflate, which the
 * framework calls after XML inflation and which the static build methods call themselves for cells
 * created in code.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomCellView_ extends CustomCellView implements HasViews, OnViewChangedListener {

	/**
	 * Makes sure the layout is inflated and bound only once, even if onFinishInflate runs again.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public CustomCellView_(Context context) {
		super(context);
		init_();
	}

	/**
	 * A cell constructed in code is never finished by the framework, so this call is what
	 * inflates, binds and configures it.
	 */
	public static CustomCellView build(Context context) {
		CustomCellView_ instance = new CustomCellView_(context);
		instance.onFinishInflate();
		return instance;
	}

	private void init_() {
		// Temporarily makes this instance's notifier the current one so that the registration
		// below lands on it, then restores the previous notifier so other views under construction
		// are unaffected.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		blackColor = ContextCompat.getColor(getContext(), R.color.black);
		mainColor = ContextCompat.getColor(getContext(), R.color.main);
		disabledColor = ContextCompat.getColor(getContext(), R.color.grey_5);
		errorColor = ContextCompat.getColor(getContext(), R.color.red_error);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View>T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_  = true;
			// Adds the layout's children to this view; the notification that follows binds them
			// and runs configure, so configure always sees bound views.
			inflate(getContext(), R.layout.text_action_cell, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		containerLl = (LinearLayout) hasViews.internalFindViewById(R.id.container);
		headerTv = (TextView) hasViews.internalFindViewById(R.id.header);
		labelTv = (TextView) hasViews.internalFindViewById(R.id.label);
		titleTv = (TextView) hasViews.internalFindViewById(com.alvafen.R.id.title);
		valueTv = (TextView) hasViews.internalFindViewById(R.id.value);
		arrowIv = (ImageView) hasViews.internalFindViewById(R.id.arrow_image);
		dividerView = hasViews.internalFindViewById(R.id.divider);
		colorSelectedView = hasViews.internalFindViewById(R.id.color_selected);
		toggleSwitch = (Switch) hasViews.internalFindViewById(R.id.toggle);
		checkbox = (CheckedTextView) hasViews.internalFindViewById(R.id.checkbox);

		configure();
	}

	public static CustomCellView build(Context context, AttributeSet attrs) {
		CustomCellView_ instance = new CustomCellView_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public CustomCellView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static CustomCellView build(Context context, AttributeSet attrs, int defStyle) {
		CustomCellView_ instance = new CustomCellView_(context, attrs, defStyle);
		instance.onFinishInflate();
		return instance;
	}

	public CustomCellView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

}
