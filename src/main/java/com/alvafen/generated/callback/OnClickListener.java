/*
 * Forwards each click to a shared Listener together with the sourceId given at construction, so
 * one listener can serve several views and tell them apart by that id.
 */
package com.alvafen.generated.callback;

/**
 * A callback receiving notifications when various View built-in events occur.
 */
public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener mListener;
    final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View view) {
        mListener._internalCallbackOnClick(mSourceId, view);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View view);
    }
}
