/*
 * Subclass of SaveCancelHelper whose disableEditMode is queued to the main thread instead of
 * running on the caller's thread. Each getInstance_ call creates a new instance. init_ is empty,
 * so rebind only swaps the stored context.
 */
package com.alvafen.app.common;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class SaveCancelHelper_
        extends SaveCancelHelper {

    private Context context_;
    private Object rootFragment_;

    private SaveCancelHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static SaveCancelHelper_ getInstance_(Context context) {
        return new SaveCancelHelper_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static SaveCancelHelper_ getInstance_(Context context, Object rootFragment) {
        return new SaveCancelHelper_(context, rootFragment);
    }

    private SaveCancelHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    @Override
    public void disableEditMode() {
        // The task is posted to the main-thread handler with no delay, so it runs after the
        // current message even when called from the main thread. Right after this call,
        // isInEditMode can still return true.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SaveCancelHelper_.super.disableEditMode();
            }
        }, 0L);
    }

}
