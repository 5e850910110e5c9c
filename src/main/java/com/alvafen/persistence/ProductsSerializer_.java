/*
 * Holds a single ProductsSerializer: getInstance_ creates it on the first call, bound to the
 * application context, and returns that same object on every later call, whatever context is
 * passed.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductsSerializer_
    extends ProductsSerializer
{

    private static ProductsSerializer_ instance_;
    private Context context_;
    private Object rootFragment_;

    private ProductsSerializer_(Context context) {
        context_ = context;
    }

    private ProductsSerializer_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static ProductsSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and init_ runs, then
            // the caller's notifier is put back.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used rather than the caller's, so the long-lived
            // singleton keeps no reference to a shorter-lived context.
            instance_ = new ProductsSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
