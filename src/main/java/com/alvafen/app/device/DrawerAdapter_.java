/*
 * Subclass of DrawerAdapter that stores the given context and copies it into the parent's context
 * field through init_. Each getInstance_ call builds a new adapter, and rebind swaps another
 * context into an existing one.
 */
package com.alvafen.app.device;

import android.content.Context;

public final class DrawerAdapter_
    extends DrawerAdapter
{

    private Context context_;
    private Object rootFragment_;

    private DrawerAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static DrawerAdapter_ getInstance_(Context context) {
        return new DrawerAdapter_(context);
    }

    public static DrawerAdapter_ getInstance_(Context context, Object rootFragment) {
        return new DrawerAdapter_(context, rootFragment);
    }

    private DrawerAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    private void init_() {
        context = context_;
    }

}
