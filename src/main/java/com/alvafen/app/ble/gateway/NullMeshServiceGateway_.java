/*
 * Provides one lazily created NullMeshServiceGateway bound to the application context; init_
 * injects nothing and calls no hook, so the instance has only what the superclass sets up itself.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NullMeshServiceGateway_
    extends NullMeshServiceGateway
{

    private static NullMeshServiceGateway_ instance_;
    private Context context_;
    private Object rootFragment_;

    private NullMeshServiceGateway_(Context context) {
        context_ = context;
    }

    /**
     * Creation is skipped once instance_ is set, so the context argument matters only on the first
     * call.
     */
    public static NullMeshServiceGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NullMeshServiceGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    private NullMeshServiceGateway_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

}
