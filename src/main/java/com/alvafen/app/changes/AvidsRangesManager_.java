/*
 * Supplies one shared AvidsRangesManager, built from the application context on first request with
 * the view notifier set aside during construction. Its init wires in the shared session and a new
 * REST client. context is assigned before the client is created because the client is built from
 * it.
 */
package com.alvafen.app.changes;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AvidsRangesManager_
        extends AvidsRangesManager {

    private static AvidsRangesManager_ instance_;

    private Context appContext;
    private Object rootFragment;

    private AvidsRangesManager_(Context context) {
        appContext = context;
    }

    private AvidsRangesManager_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
    }

    public static AvidsRangesManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AvidsRangesManager_(context.getApplicationContext());
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init() {
        session = AviOnSession_.getInstance_(appContext);
        context = appContext;
        myRestClient = new RestAPI_(context);
    }
}
