/*
 * Keeps one process-wide serializer, created lazily on first request and tied to the application
 * Context rather than the caller's.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppVersionSerializer_
    extends AppVersionSerializer
{

    /**
     * Once set, every later getInstance_ call returns this object and ignores its Context
     * argument.
     */
    private static AppVersionSerializer_ instance_;
    private Context context_;
    private Object rootFragment_;

    private AppVersionSerializer_(Context context) {
        context_ = context;
    }

    public static AppVersionSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and init_, then restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppVersionSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    private AppVersionSerializer_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

}
