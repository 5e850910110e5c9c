/*
 * Builds managers whose inherited session field is filled from AviOnSession_ for the given
 * Context, both at construction and again on rebind.
 */
package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

public final class AppVersionManager_
    extends AppVersionManager
{

    private Context context_;
    private Object rootFragment_;

    private AppVersionManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Nothing is cached: each call builds a new manager.
     */
    public static AppVersionManager_ getInstance_(Context context) {
        return new AppVersionManager_(context);
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
    }

    /**
     * Replaces the context and reruns init_, so session is fetched again for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static AppVersionManager_ getInstance_(Context context, Object rootFragment) {
        return new AppVersionManager_(context, rootFragment);
    }

    private AppVersionManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
