/*
 * Keeps one ReqResLoggingInterceptor per process: getInstance_ builds it on the first call and
 * returns that same object later. After construction, init_ fills the parent's application and
 * requestFactory fields, so the interceptor shares the process-wide request factory with the REST
 * clients.
 */
package com.alvafen.rest;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReqResLoggingInterceptor_
        extends ReqResLoggingInterceptor
{

    private Context context_;
    private Object rootFragment_;

    private ReqResLoggingInterceptor_(Context context) {
        context_ = context;
    }

    private ReqResLoggingInterceptor_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static ReqResLoggingInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while building and restored afterwards, so construction is
            // not tied to the caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ReqResLoggingInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static ReqResLoggingInterceptor_ instance_;

    /**
     * Runs after the constructor, so context_ is already the application context when the request
     * factory singleton is requested.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        requestFactory = AviOnRequestFactory_.getInstance_(context_);
    }

}
