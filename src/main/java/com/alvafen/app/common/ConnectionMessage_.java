/*
 * A connection-message view that inflates the connection_message layout into itself and forces
 * four display methods onto the main thread. Each constructor calls init_, which registers this
 * view as the listener of its own notifier. The build factories construct the view and then call
 * onFinishInflate. That call inflates the layout once and notifies the listener, so onViewChanged
 * looks up messageView and messageImage. Both fields stay unset until that first onFinishInflate.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.ble.Bridge.BLEBridge;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class ConnectionMessage_
    extends ConnectionMessage
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice when onFinishInflate runs both from a build
     * factory and again later.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ConnectionMessage_(Context context) {
        super(context);
        init_();
    }

    /**
     * Code that creates the view without XML goes through these factories, which call
     * onFinishInflate themselves so the child views are bound before the instance is returned.
     */
    public static ConnectionMessage build(Context context, AttributeSet attrs) {
        ConnectionMessage_ instance = new ConnectionMessage_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ConnectionMessage build(Context context) {
        ConnectionMessage_ instance = new ConnectionMessage_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static ConnectionMessage build(Context context, AttributeSet attrs, int defStyleAttr) {
        ConnectionMessage_ instance = new ConnectionMessage_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            LinearLayout.inflate(getContext(), R.layout.connection_message, this);
            // Must come after the inflate call, because onViewChanged looks up ids that only exist
            // once the layout is attached.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to whichever notifier is current, so this view's own notifier is
        // swapped in, the listener is registered, and the previous notifier is put back so views
        // built afterwards are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public ConnectionMessage_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ConnectionMessage_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both lookups are scoped to this view through internalFindViewById.
        messageView = hasViews.internalFindViewById(R.id.messageView);
        messageImage = hasViews.internalFindViewById(R.id.messageImage);
    }

    @Override
    protected void showConnectionViaBle(@NotNull final BLEBridge.LogicType logicType) {
        // The parent's logic is handed to UiThreadExecutor with zero delay so that it runs on the
        // main thread. logicType is final so the Runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ConnectionMessage_.super.showConnectionViaBle(logicType);
            }

        }, 0);
    }

    @Override
    protected void showConnectionViaRab() {
        // Same main-thread hand-off as showConnectionViaBle.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ConnectionMessage_.super.showConnectionViaRab();
            }

        }, 0);
    }

    @Override
    protected void showMessage() {
        // Same main-thread hand-off as showConnectionViaBle.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ConnectionMessage_.super.showMessage();
            }

        }, 0);
    }

    @Override
    public void showSceneAction(final boolean isSceneActionEnabledForCurrentDevice) {
        // Same main-thread hand-off, and the flag is captured the same way.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ConnectionMessage_.super.showSceneAction(isSceneActionEnabledForCurrentDevice);
            }

        }, 0);
    }

}
