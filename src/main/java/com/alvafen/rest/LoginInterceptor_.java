/*
 * Keeps one LoginInterceptor per process: getInstance_ builds it on the first call and returns
 * that same object to every later call. init_ has an empty body, so nothing beyond the
 * constructor's context field is set.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginInterceptor_
        extends LoginInterceptor
{

    private Context context_;
    private Object rootFragment_;

    private LoginInterceptor_(Context context) {
        context_ = context;
    }

    private LoginInterceptor_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static LoginInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and then restored, so
            // building the instance is not tied to the caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the shared instance
            // holds no activity; the argument of later calls is ignored.
            instance_ = new LoginInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static LoginInterceptor_ instance_;

    private void init_() {
    }

}
