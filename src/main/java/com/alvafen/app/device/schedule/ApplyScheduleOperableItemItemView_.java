/*
 * Builds the row view for one operable item in the apply-schedule list on top of the hand-written
 * base view. Each constructor calls init_, which injects the permissions manager while this
 * instance's own notifier is active. The build factories then call onFinishInflate, which inflates
 * the row layout into this view once and fires the notifier. That notification reaches
 * onViewChanged, which copies the child views into the inherited fields, so those fields are only
 * set after onFinishInflate has run.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ApplyScheduleOperableItemItemView_
    extends ApplyScheduleOperableItemItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards inflation so the layout is added only once even if onFinishInflate runs more than
     * once, for example through build and again through the framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ApplyScheduleOperableItemItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A view made in code is not inflated from XML, so the framework does not call
     * onFinishInflate; build calls it so the child fields get bound.
     */
    public static ApplyScheduleOperableItemItemView build(Context context, AttributeSet attrs) {
        ApplyScheduleOperableItemItemView_ instance = new ApplyScheduleOperableItemItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // replaceNotifier makes this instance's notifier the current one, so the following
        // registration attaches this view to its own notifier; restoring the previous notifier
        // afterwards leaves any enclosing construction's notifier untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type the caller assigns to decides T, so a wrong id or type shows up
        // as a ClassCastException at the caller.
        return ((T) findViewById(id));
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The layout's children are attached directly to this view, which is why the lookups
            // in onViewChanged can find them on this.
            RelativeLayout.inflate(getContext(), R.layout.item_list_add_device, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id missing from the inflated layout, so any of these
        // fields can be null if the layout lacks that id.
        imageView = ((ImageView) hasViews.internalFindViewById(R.id.item_device_thumbnail));
        itemName = ((TextView) hasViews.internalFindViewById(R.id.item_name));
        macAddress = ((TextView) hasViews.internalFindViewById(R.id.item_device_mac));
        checkItem = ((CheckedTextView) hasViews.internalFindViewById(R.id.item_selected));
        bgLayout = hasViews.internalFindViewById(R.id.bg_layout);
    }

    public static ApplyScheduleOperableItemItemView build(Context context) {
        ApplyScheduleOperableItemItemView_ instance = new ApplyScheduleOperableItemItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public ApplyScheduleOperableItemItemView_(Context context) {
        super(context);
        init_();
    }

}
