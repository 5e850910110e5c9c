/*
 * Provides the one process-wide push listener and fills in its session dependency. It is built on
 * the first getInstance_ call from the application context, so it never holds on to an Activity,
 * and later calls return the same object.
 */
package com.alvafen.app.ble.response.dimming;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BLEPushMessageResponseListener_
        extends BLEPushMessageResponseListener {

    private static BLEPushMessageResponseListener_ instance_;

    private Context appContext;
    private Object rootFragment;

    private BLEPushMessageResponseListener_(Context context) {
        appContext = context;
    }

    private BLEPushMessageResponseListener_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
    }

    public static BLEPushMessageResponseListener_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set aside while the instance is built and restored
            // afterwards, so construction is not tied to any view.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BLEPushMessageResponseListener_(context.getApplicationContext());
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init() {
        session = AviOnSession_.getInstance_(appContext);
    }
}
