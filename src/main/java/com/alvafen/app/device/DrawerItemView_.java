/*
 * Extends DrawerItemView to inflate the drawer_row layout into itself once and bind its child
 * views. The constructors register the view with its own notifier. onFinishInflate inflates the
 * layout and notifies, which calls onViewChanged to fill the fields. The build factories call
 * onFinishInflate themselves for views created in code.
 */
package com.alvafen.app.device;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrawerItemView_ 
    extends DrawerItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards onFinishInflate so the row layout is inflated only once, even if both build and the
     * framework call the method.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DrawerItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            LinearLayout.inflate(getContext(), R.layout.drawer_row, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this view's notifier just long enough to register, then restores the previous
        // one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rowText = ((TextView) hasViews.internalFindViewById(R.id.rowText));
        rowIcon = ((ImageView) hasViews.internalFindViewById(R.id.rowIcon));
        topDivider = hasViews.internalFindViewById(R.id.top_divider);
        bottomDivider = hasViews.internalFindViewById(R.id.bottom_divider);
        switchOption = ((SwitchCompat) hasViews.internalFindViewById(R.id.check_option));
        unreadIcon = ((ImageView) hasViews.internalFindViewById(R.id.unread_icon));
    }

    @Override
    public <T extends View>
    T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * A view created in code gets no onFinishInflate from the layout inflater, so it is called
     * here to inflate and bind.
     */
    public static DrawerItemView build(Context context, AttributeSet attrs) {
        DrawerItemView_ instance = new DrawerItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static DrawerItemView build(Context context) {
        DrawerItemView_ instance = new DrawerItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public DrawerItemView_(Context context) {
        super(context);
        init_();
    }

}
