/*
 * Binds the add-device list row view to its layout, string resources and permissions manager. The
 * constructors call init_, which briefly swaps in this view's own OnViewChangedNotifier so that
 * registering the listener attaches this view to it, loads the two strings and the manager, then
 * restores the previous notifier. onFinishInflate inflates item_list_add_device into this view
 * only once, and the notifier then calls onViewChanged to fill the child view fields before the
 * superclass hook runs.
 */
package com.alvafen.app.device.add;

import android.content.Context;
import android.content.res.Resources;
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

public final class AddNewDeviceItemView_
    extends AddNewDeviceItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against a second inflation, since onFinishInflate can run both from build and from
     * the framework after XML inflation.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AddNewDeviceItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A view built in code is not inflated from XML, so onFinishInflate is called here to inflate
     * the layout and bind the children.
     */
    public static AddNewDeviceItemView build(Context context, AttributeSet attrs) {
        AddNewDeviceItemView_ instance = new AddNewDeviceItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // The previous notifier is kept so it can be put back once this view has registered,
        // leaving any outer registration untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        tapToStart = resources_.getString(R.string.tap_to_start);
        tapToAdd = resources_.getString(R.string.tap_to_add);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            RelativeLayout.inflate(getContext(), R.layout.item_list_add_device, this);
            // Triggers onViewChanged, so the child fields are set before super.onFinishInflate
            // runs.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup gives null if the id is absent from the inflated layout.
        imageView = ((ImageView) hasViews.internalFindViewById(R.id.item_device_thumbnail));
        itemName = ((TextView) hasViews.internalFindViewById(R.id.item_name));
        itemAction = ((TextView) hasViews.internalFindViewById(R.id.item_action));
        macAddress = ((TextView) hasViews.internalFindViewById(R.id.item_device_mac));
        checkItem = ((CheckedTextView) hasViews.internalFindViewById(R.id.item_selected));
        bgLayout = hasViews.internalFindViewById(R.id.bg_layout);
    }

    public static AddNewDeviceItemView build(Context context) {
        AddNewDeviceItemView_ instance = new AddNewDeviceItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public AddNewDeviceItemView_(Context context) {
        super(context);
        init_();
    }

}
