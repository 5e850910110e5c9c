/*
 * Inflates rounded_shadow_image into the RoundedImageViewWithShadow and binds its roundedImageView
 * field. Each of the three constructors registers the view as a listener on its own notifier. The
 * first onFinishInflate inflates the layout and fires the notifier, which sets the field through
 * onViewChanged. Each build factory constructs the view and calls onFinishInflate directly, so
 * views made in code get inflated and bound too.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoundedImageViewWithShadow_
        extends RoundedImageViewWithShadow
        implements HasViews, OnViewChangedListener
{

    /**
     * Keeps a repeated onFinishInflate, from build and later from the framework, from inflating
     * the children twice.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RoundedImageViewWithShadow_(Context context) {
        super(context);
        init_();
    }

    public RoundedImageViewWithShadow_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static RoundedImageViewWithShadow build(Context context, AttributeSet attrs) {
        RoundedImageViewWithShadow_ instance = new RoundedImageViewWithShadow_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static RoundedImageViewWithShadow build(Context context) {
        RoundedImageViewWithShadow_ instance = new RoundedImageViewWithShadow_(context);
        instance.onFinishInflate();
        return instance;
    }

    public RoundedImageViewWithShadow_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Goes through the three-argument constructor so defStyleAttr reaches the RelativeLayout
     * constructor.
     */
    public static RoundedImageViewWithShadow build(Context context, AttributeSet attrs, int defStyleAttr) {
        RoundedImageViewWithShadow_ instance = new RoundedImageViewWithShadow_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Swaps in this instance's notifier just long enough to register the listener, then
        // restores the previous one so no other view's registration changes.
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
            // Inflates into this layout itself, so item_thumbnail becomes a direct descendant that
            // findViewById can find.
            RelativeLayout.inflate(getContext(), R.layout.rounded_shadow_image, this);
            // Fires after inflation so onViewChanged finds the child; before this,
            // roundedImageView is null.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Throws ClassCastException if item_thumbnail in the layout is not a RoundedImageView.
        roundedImageView = ((RoundedImageView) hasViews.internalFindViewById(R.id.item_thumbnail));
    }

}
