/*
 * Provides one shared RadarSerializer_ per process, created on the first request.
 */
package com.alvafen.radar;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RadarSerializer_
    extends RadarSerializer
{

    private Context context;
    private Object rootFragment;
    private static RadarSerializer_ instance_;

    private RadarSerializer_(Context context) {
        this.context = context;
    }

    /**
     * The instance is built with the application context rather than the caller's. The view-change
     * notifier is set to null while the instance is constructed and initialized, then restored to
     * the previous notifier.
     */
    public static RadarSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RadarSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private RadarSerializer_(Context context, Object rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
    }

    private void init_() {
    }

}
