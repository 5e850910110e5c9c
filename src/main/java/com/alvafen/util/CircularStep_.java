/*
 * Inflates the step's layout into the view and binds the progress bar, text and image fields once
 * that layout exists. Binding runs through a per-instance OnViewChangedNotifier. The constructor
 * registers the view with it, and onFinishInflate fires it after inflating.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CircularStep_
    extends CircularStep
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CircularStep_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Meant for views made in code. onFinishInflate is called here by hand, since no layout
     * inflater will call it.
     */
    public static CircularStep build(Context context, AttributeSet attrs) {
        CircularStep_ instance = new CircularStep_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Swaps in this instance's notifier so the static register call adds the listener to it,
        // then puts back whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps the layout from being inflated and bound twice if onFinishInflate runs
        // again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            HorizontalScrollView.inflate(getContext(), R.layout.circular_step, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        image = ((RoundedImageView) hasViews.internalFindViewById(R.id.image));
        text = ((TextView) hasViews.internalFindViewById(R.id.text));
        progress = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.progress));
    }

}
