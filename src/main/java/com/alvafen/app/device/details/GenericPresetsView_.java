/*
 * Turns a linear layout into a row of five preset buttons, each with its own selection image, and
 * routes each button's click to the matching inherited preset method. Each constructor registers
 * this view as a listener on its own notifier. onFinishInflate then inflates the generic_presets
 * layout into the view once and fires that notifier. The notifier calls onViewChanged, which looks
 * up the ten child views, stores them in the inherited fields and attaches the click listeners.
 * The build factories exist because a view made in code never gets onFinishInflate from the
 * framework.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GenericPresetsView_
        extends GenericPresetsView
        implements HasViews, OnViewChangedListener
{

    /**
     * Holds only this view's listener, so notifying it after inflation reaches onViewChanged on
     * this instance alone.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set on the first onFinishInflate, so a second call from the framework or from build does not
     * inflate the layout twice.
     */
    private boolean alreadyInflated_ = false;

    public GenericPresetsView_(Context context) {
        super(context);
        init_();
    }

    public GenericPresetsView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public GenericPresetsView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        // Registration goes to whichever notifier is current, so this one is swapped in briefly
        // and the previous one restored, leaving any enclosing notifier unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            LinearLayout.inflate(getContext(), R.layout.generic_presets, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Calls onFinishInflate itself, because without it the layout would never be inflated and the
     * preset fields would stay null.
     */
    public static GenericPresetsView build(Context context) {
        GenericPresetsView_ instance = new GenericPresetsView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static GenericPresetsView build(Context context, AttributeSet attrs) {
        GenericPresetsView_ instance = new GenericPresetsView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static GenericPresetsView build(Context context, AttributeSet attrs, int defStyle) {
        GenericPresetsView_ instance = new GenericPresetsView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // result is assigned, not here.
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null if the inflated layout has no view with that id, which the null
        // checks below rely on.
        preset1 = ((android.widget.Button) hasViews.internalFindViewById(R.id.preset_1));
        preset2 = ((android.widget.Button) hasViews.internalFindViewById(R.id.preset_2));
        preset3 = ((android.widget.Button) hasViews.internalFindViewById(R.id.preset_3));
        preset4 = ((android.widget.Button) hasViews.internalFindViewById(R.id.preset_4));
        preset5 = ((android.widget.Button) hasViews.internalFindViewById(R.id.preset_5));
        preset1Selected = ((android.widget.ImageView) hasViews.internalFindViewById(R.id.preset_1_selected));
        preset2Selected = ((android.widget.ImageView) hasViews.internalFindViewById(R.id.preset_2_selected));
        preset3Selected = ((android.widget.ImageView) hasViews.internalFindViewById(R.id.preset_3_selected));
        preset4Selected = ((android.widget.ImageView) hasViews.internalFindViewById(R.id.preset_4_selected));
        preset5Selected = ((android.widget.ImageView) hasViews.internalFindViewById(R.id.preset_5_selected));
        // A missing button gets no listener, and onViewChanged does not fail on it.
        if (preset1 != null) {
            preset1.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset1();
                }

            });
        }
        if (preset2 != null) {
            preset2.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset2();
                }

            });
        }
        if (preset3 != null) {
            preset3.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset3();
                }

            });
        }
        if (preset4 != null) {
            preset4.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset4();
                }

            });
        }
        if (preset5 != null) {
            preset5.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset5();
                }

            });
        }
    }

}
