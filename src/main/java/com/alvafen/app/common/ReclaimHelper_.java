/*
 * Builds ReclaimHelper instances whose app and notification-centre fields are filled from the
 * application singleton and the given context. Each getInstance_ call returns a new instance.
 * rebind replaces the context and reruns init_, which also replaces the notification centre.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;

public final class ReclaimHelper_
        extends ReclaimHelper {

    private Context context_;
    private Object rootFragment_;

    private ReclaimHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static ReclaimHelper_ getInstance_(Context context) {
        return new ReclaimHelper_(context);
    }

    /**
     * Called from every constructor and from rebind, so both fields are set before any caller gets
     * the instance.
     */
    private void init_() {
        app = AviOnApplication_.getInstance();
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static ReclaimHelper_ getInstance_(Context context, Object rootFragment) {
        return new ReclaimHelper_(context, rootFragment);
    }

    private ReclaimHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
