/*
 * Keeps one MyAuthInterceptor per process: getInstance_ builds it on the first call and returns
 * that same object to every later call. init_ has an empty body, so nothing beyond the stored
 * context is set.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyAuthInterceptor_
        extends MyAuthInterceptor
{

    private Context context_;
    private Object rootFragment_;

    private MyAuthInterceptor_(Context context) {
        context_ = context;
    }

    private MyAuthInterceptor_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static MyAuthInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while the instance is constructed and restored afterwards,
            // so construction is not tied to the caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the shared instance holds no activity; later
            // calls ignore their context argument.
            instance_ = new MyAuthInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static MyAuthInterceptor_ instance_;

    private void init_() {
    }

}
