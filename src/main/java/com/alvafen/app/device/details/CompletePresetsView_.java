/*
 * Subclass of CompletePresetsView that fills its manager fields on construction and inflates
 * complete_presets_view into itself once, then binds presetContainer. Inflation and binding happen
 * in onFinishInflate, which either the platform calls after XML inflation or build calls directly.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.PresetManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CompletePresetsView_ extends CompletePresetsView implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice if onFinishInflate runs more than once.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CompletePresetsView_(Context context) {
        super(context);
        init_();
    }

    public CompletePresetsView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CompletePresetsView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Code-created instances never get the platform's onFinishInflate call, so build triggers it
     * to inflate the layout and bind presetContainer before returning.
     */
    public static CompletePresetsView build(Context context) {
        CompletePresetsView_ instance = new CompletePresetsView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static CompletePresetsView build(Context context, AttributeSet parent) {
        CompletePresetsView_ instance = new CompletePresetsView_(context, parent);
        instance.onFinishInflate();
        return instance;
    }

    public static CompletePresetsView build(Context context, AttributeSet parent, int resId) {
        CompletePresetsView_ instance = new CompletePresetsView_(context, parent, resId);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // The swap makes registerOnViewChangedListener attach this view to its own notifier; the
        // previous notifier is restored before init_ returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
        presetManager = PresetManager_.getInstance_(getContext(), null);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterHidesVisibleType"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onFinishInflate() {
        // Only the first call inflates and notifies; later calls skip straight to the parent
        // method.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as root attaches the inflated children to this layout.
            LinearLayout.inflate(getContext(), R.layout.complete_presets_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent runs after binding, so presetContainer is already set when its
        // onFinishInflate executes.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        presetContainer = hasViews.internalFindViewById(R.id.presets_container);
    }
}
