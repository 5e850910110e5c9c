/*
 * Keeps one LoggingInterceptor per process: getInstance_ builds it on the first call and returns
 * that same object to every later call. init_ has an empty body, so nothing beyond the
 * constructor's context field is set.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoggingInterceptor_
        extends LoggingInterceptor
{

    private Context context_;
    private Object rootFragment_;

    private LoggingInterceptor_(Context context) {
        context_ = context;
    }

    private LoggingInterceptor_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static LoggingInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and restored
            // afterwards, so construction is not tied to the caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored instead of the caller's, so the long-lived
            // instance keeps no activity alive; later calls ignore their context argument.
            instance_ = new LoggingInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static LoggingInterceptor_ instance_;

    private void init_() {
    }

}
