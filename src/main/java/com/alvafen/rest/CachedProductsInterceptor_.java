/*
 * Singleton holder for CachedProductsInterceptor: the first getInstance_ call builds the instance
 * from the application context, and later calls return that same instance. init_ has nothing to
 * inject, so the context is kept only in context_.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CachedProductsInterceptor_ extends CachedProductsInterceptor {

    private static CachedProductsInterceptor_ instance_;
    private Context context_;
    private Object rootFragment_;

    private CachedProductsInterceptor_(Context context) {
        context_ = context;
    }

    private CachedProductsInterceptor_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static CachedProductsInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is swapped for null during construction and put back once the instance
            // exists.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CachedProductsInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }
}
