/*
 * Builds TestMessageItemView rows that inflate their own layout. Each instance registers itself on
 * a private notifier and inflates item_test_message once; the notifier then calls onViewChanged,
 * which binds messageText. The build factories are the intended way to get a row that is ready to
 * use.
 */
package com.alvafen.app.device.test;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TestMessageItemView_ extends TestMessageItemView implements HasViews, OnViewChangedListener {
    /**
     * Makes sure the layout is added only once, even if onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public TestMessageItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TestMessageItemView build(Context context, AttributeSet attrs) {
        TestMessageItemView_ instance = new TestMessageItemView_(context, attrs);
        // A view created in code never has onFinishInflate called by an inflater, so build calls
        // it to inflate and bind before returning the row.
        instance.onFinishInflate();
        return instance;
    }

    public TestMessageItemView_(Context context) {
        super(context);
        init_();
    }

    public static TestMessageItemView build(Context context) {
        TestMessageItemView_ instance = new TestMessageItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Makes the private notifier current just long enough to register this view, then restores
        // the previous notifier.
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
            LinearLayout.inflate(getContext(), R.layout.item_test_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent call runs on every invocation, after the one-time inflation.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        messageText = hasViews.internalFindViewById(R.id.message_raw);
    }

}
