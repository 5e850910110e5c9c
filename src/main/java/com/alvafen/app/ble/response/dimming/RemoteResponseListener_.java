/*
 * Supplies one shared RemoteResponseListener, created on first request from the application
 * context; it has nothing to wire, so init is empty.
 */
package com.alvafen.app.ble.response.dimming;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RemoteResponseListener_
        extends RemoteResponseListener {

    private static RemoteResponseListener_ instance_;

    private Context appContext;
    private Object rootFragment;

    private RemoteResponseListener_(Context context) {
        appContext = context;
    }

    private RemoteResponseListener_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
    }

    public static RemoteResponseListener_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set aside during construction and put back once init
            // has run, as for the other shared instances.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RemoteResponseListener_(context.getApplicationContext());
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init() {
    }
}
