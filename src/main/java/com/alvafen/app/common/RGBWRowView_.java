/*
 * A subclass of RGBWRowView that inflates the rgbw_row_view layout into itself once. It then finds
 * the slider container, the name and value text views and the seek bar, assigns them to the
 * parent's fields and calls afterViews. Instances inflated from XML reach onFinishInflate through
 * the framework. The build factories construct an instance and call onFinishInflate directly so
 * that code-created rows get the same setup.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RGBWRowView_
        extends RGBWRowView
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RGBWRowView_(Context context) {
        super(context);
        init_();
    }

    public RGBWRowView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public RGBWRowView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    private void init_() {
        // The global notifier is swapped for this instance's own notifier so that the registration
        // lands there, and the previous notifier is restored at once so that other views are
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Guards against inflating the layout twice, because the build factories call onFinishInflate
     * themselves.
     */
    private boolean alreadyInflated_ = false;

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            LinearLayout.inflate(getContext(), R.layout.rgbw_row_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Returns a row that is already inflated and bound, with its fields set and afterViews already
     * called.
     */
    public static RGBWRowView build(Context context) {
        RGBWRowView_ instance = new RGBWRowView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields must be filled before afterViews runs, since the parent's afterViews can use
        // them.
        colorSliderContainer = (LinearLayout) hasViews.internalFindViewById(R.id.color_slider_container);
        colorName = (TextView) hasViews.internalFindViewById(R.id.color_name);
        colorValue = (TextView) hasViews.internalFindViewById(R.id.color_value);
        colorSlider = (SeekBar) hasViews.internalFindViewById(R.id.dimming_color);
        afterViews();
    }

    public static RGBWRowView build(Context context, AttributeSet attrs) {
        RGBWRowView_ instance = new RGBWRowView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static RGBWRowView build(Context context, AttributeSet attrs, int defStyleAttr) {
        RGBWRowView_ instance = new RGBWRowView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }
}
