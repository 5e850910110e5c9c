/*
 * Subclass that builds PaletteItemView from the item_palette layout and binds its child views.
 * build constructs the view and calls onFinishInflate itself, which inflates the layout once and
 * notifies onViewChanged to fill numberText, background and border. bind may be called only after
 * that, because it uses those fields.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PaletteItemView_
    extends PaletteItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice when the framework also calls onFinishInflate.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PaletteItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static PaletteItemView build(Context context, AttributeSet attrs) {
        PaletteItemView_ instance = new PaletteItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public PaletteItemView_(Context context) {
        super(context);
        init_();
    }

    public static PaletteItemView build(Context context) {
        PaletteItemView_ instance = new PaletteItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // This view's notifier is current only while the listener is registered and the bean
        // injected; the previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates with this view as the parent, so the layout's children become this view's
            // children.
            inflate(getContext(), R.layout.item_palette, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookups search this view's own children, which the inflate call added.
        numberText = ((TextView) hasViews.internalFindViewById(R.id.item_number));
        background = hasViews.internalFindViewById(R.id.bg_layout);
        border = hasViews.internalFindViewById(R.id.bg_border);
    }

}
