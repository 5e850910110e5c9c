/*
 * Subclass of GenericLumensPresetView that inflates generic_presets_lumens into itself and binds
 * three preset buttons. It has three constructors, one taking a style attribute, each with a
 * matching build factory. Each constructor registers the instance on its own notifier. The first
 * onFinishInflate inflates the layout and triggers onViewChanged, which assigns the buttons.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GenericLumensPresetView_
        extends GenericLumensPresetView
        implements HasViews, OnViewChangedListener
{

    /**
     * Keeps a second onFinishInflate call, from build or from XML, from inflating the layout
     * again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public GenericLumensPresetView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public GenericLumensPresetView_(Context context) {
        super(context);
        init_();
    }

    public GenericLumensPresetView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Registers this instance on its own notifier and then restores the previous global notifier,
     * so other views built at the same time keep theirs.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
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
            // The static View.inflate call attaches the inflated layout to this view as its root.
            RelativeLayout.inflate(getContext(), R.layout.generic_presets_lumens, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Code-created instances need the explicit onFinishInflate call, otherwise the buttons stay
     * null.
     */
    public static GenericLumensPresetView build(Context context, AttributeSet attrs) {
        GenericLumensPresetView_ instance = new GenericLumensPresetView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static GenericLumensPresetView build(Context context) {
        GenericLumensPresetView_ instance = new GenericLumensPresetView_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Passes the style attribute through to the parent constructor before registering.
     */
    public static GenericLumensPresetView build(Context context, AttributeSet attrs, int defStyle) {
        GenericLumensPresetView_ instance = new GenericLumensPresetView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Only assigns the three buttons; no listener setup runs at this point.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        lmPreset1 = ((Button) hasViews.internalFindViewById(R.id.lm_preset_1));
        lmPreset2 = ((Button) hasViews.internalFindViewById(R.id.lm_preset_2));
        lmPreset3 = ((Button) hasViews.internalFindViewById(R.id.lm_preset_3));
    }

}
