/*
 * Subclass that creates DiscoverHelper instances only through static getInstance_ factories,
 * storing the Context and optionally a root fragment object, and filling the inherited application
 * field.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;

public final class DiscoverHelper_
    extends DiscoverHelper
{
    private Context context_;
    private Object rootFragment_;

    private DiscoverHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static DiscoverHelper_ getInstance_(Context context) {
        return new DiscoverHelper_(context);
    }

    /**
     * Runs from every constructor and from rebind, so application is set to the current
     * application singleton each time.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static DiscoverHelper_ getInstance_(Context context, Object rootFragment) {
        return new DiscoverHelper_(context, rootFragment);
    }

    private DiscoverHelper_(Context context, Object rootFragment) {
        rootFragment_ = rootFragment;
        context_ = context;
        init_();
    }
}
