/*
 * Subclasses PhoneCodeItemView to inflate the phone_code_item layout into itself and bind its
 * country name, check mark and sort-key views. Each constructor registers the instance with its
 * own notifier. onFinishInflate inflates the layout once and fires that notifier, which calls
 * onViewChanged to look up the child views. The static build methods call onFinishInflate
 * themselves, since no XML inflation will call it for them.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhoneCodeItemView_ extends PhoneCodeItemView implements HasViews, OnViewChangedListener {
	/**
	 * Guards onFinishInflate so the layout is added only once, even if both XML inflation and
	 * build call it.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public PhoneCodeItemView_(Context context) {
		super(context);
		init_();
	}

	public PhoneCodeItemView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static PhoneCodeItemView build(Context context, AttributeSet attrs) {
		PhoneCodeItemView_ instance = new PhoneCodeItemView_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	private void init_() {
		// Swapping in this instance's notifier makes the static register call attach the listener
		// to it; the previous notifier is restored right after.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			LinearLayout.inflate(getContext(), R.layout.phone_code_item, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		countryName = (TextView) hasViews.internalFindViewById(R.id.item_name);
		checked = (ImageView) hasViews.internalFindViewById(R.id.checked);
		sortLayout = hasViews.internalFindViewById(R.id.sort_key_layout);
		sortKey = (TextView) hasViews.internalFindViewById(R.id.sort_key);
	}

	public static PhoneCodeItemView build(Context context) {
		PhoneCodeItemView_ instance = new PhoneCodeItemView_(context);
		instance.onFinishInflate();
		return instance;
	}
}
