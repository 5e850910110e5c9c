/*
 * Subclass of LocationsSerializer that supplies one process-wide instance bound to the application
 * context. getInstance_ builds it on first use with the view-change notifier cleared and then
 * restored.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationsSerializer_
    extends LocationsSerializer
{

    private Context context_;
    private Object rootFragment_;
    private static LocationsSerializer_ instance_;

    private LocationsSerializer_(Context context) {
        context_ = context;
    }

    private LocationsSerializer_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static LocationsSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LocationsSerializer_(context.getApplicationContext());
            instance_ .init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Runs afterInject, so the serializing Gson is ready before getInstance_ returns the
        // instance.
        afterInject();
    }

}
