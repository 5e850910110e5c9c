/*
 * Inflates the Wi-Fi list row layout into this LinearLayout and binds the CheckedTextView with id
 * item_ssid to checkSSID. At construction, init_ registers the view as a listener on its own
 * notifier. The first onFinishInflate inflates the layout and fires that notifier, which runs
 * onViewChanged and binds the field. The build factories call onFinishInflate themselves because a
 * view made in code does not get that callback from the framework.
 */
package com.alvafen.app.common.rab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WifiItemView_
        extends WifiItemView
        implements HasViews, OnViewChangedListener
{

    /**
     * Guards against a second inflation when onFinishInflate runs more than once, for example from
     * build and again from the framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WifiItemView_(Context context) {
        super(context);
        init_();
    }

    public WifiItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static WifiItemView build(Context context, AttributeSet attrs) {
        WifiItemView_ instance = new WifiItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static WifiItemView build(Context context) {
        WifiItemView_ instance = new WifiItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Makes this view's notifier current for a moment, registers this view on it, then puts
        // back the previous one, so the registration reaches only this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Adds the layout's children to this view itself (root is this), so findViewById in
            // onViewChanged can reach item_ssid.
            LinearLayout.inflate(getContext(), R.layout.item_list_wifi, this);
            // Runs onViewChanged only once the children exist; notifying before inflation would
            // bind null.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Called on every pass, even after the guard has skipped inflation.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The cast throws ClassCastException if item_ssid in the layout is not a CheckedTextView.
        checkSSID = ((CheckedTextView) hasViews.internalFindViewById(R.id.item_ssid));
    }

}
