/*
 * Holds a single UserSerializer: the first getInstance_ call builds it on the application context,
 * and later calls return that same instance whatever context they pass.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserSerializer_
    extends UserSerializer
{

    private static UserSerializer_ instance_;
    private Context context_;
    private Object rootFragment_;

    private UserSerializer_(Context context) {
        context_ = context;
    }

    private UserSerializer_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static UserSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set to null while the instance is built and init_ runs,
            // then the caller's notifier is restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
