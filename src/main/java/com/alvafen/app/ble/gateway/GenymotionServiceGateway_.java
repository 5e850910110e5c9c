/*
 * Supplies the process-wide instance of the Genymotion gateway, creating it on first request from
 * the application context and handing back that same object to every later caller.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GenymotionServiceGateway_
        extends GenymotionServiceGateway {

    private Context context;
    private Object rootFragment;

    private static GenymotionServiceGateway_ instance;

    private GenymotionServiceGateway_(Context context) {
        this.context = context;
    }

    private GenymotionServiceGateway_(Context context, Object rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
    }

    /**
     * Only the first call's context is used; later contexts are ignored. The view-change notifier
     * is cleared during construction and then restored.
     */
    public static GenymotionServiceGateway_ getInstance_(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new GenymotionServiceGateway_(context.getApplicationContext());
            instance.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init_() {
    }

}
