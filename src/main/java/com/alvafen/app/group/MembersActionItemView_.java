/*
 * Concrete form of MembersActionItemView that builds its own content and supplies its fields.
 * Construction runs init_, which registers the view for view-change callbacks on its private
 * notifier and obtains the PermissionsManager. onFinishInflate then inflates
 * item_list_member_action into the view once and fires that notifier, and onViewChanged looks up
 * the three child views. The build factories call onFinishInflate themselves, so their result is
 * ready for bind. An instance made with a constructor alone has null child fields until
 * onFinishInflate runs.
 */
package com.alvafen.app.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MembersActionItemView_
    extends MembersActionItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards onFinishInflate so the layout is added only once, even if both build and the
     * framework call it.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MembersActionItemView_(Context context) {
        super(context);
        init_();
    }

    public MembersActionItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static MembersActionItemView build(Context context, AttributeSet attrs) {
        MembersActionItemView_ instance = new MembersActionItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static MembersActionItemView build(Context context) {
        MembersActionItemView_ instance = new MembersActionItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Swapping in this instance's notifier makes the registration below land on it. The
        // previous notifier is restored afterwards, so other objects being set up are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            LinearLayout.inflate(getContext(), R.layout.item_list_member_action, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        itemName = ((TextView) hasViews.internalFindViewById(R.id.item_name));
        itemNewName = ((EditText) hasViews.internalFindViewById(R.id.item_new_name));
        editButton = ((ImageView) hasViews.internalFindViewById(R.id.edit_button));
    }

}
