/*
 * Supplies the base adapter's context field from the context given to getInstance_ or rebind. The
 * constructors are private, so the two factories are the only way in, and the root fragment is
 * stored but never read.
 */
package com.alvafen.app.common.rab;

import android.content.Context;

public final class WifiItemAdapter_
        extends WifiItemAdapter
{

    private Context context_;
    private Object rootFragment_;

    private WifiItemAdapter_(Context context) {
        super();
        context_ = context;
        init_();
    }

    public static WifiItemAdapter_ getInstance_(Context context) {
        return new WifiItemAdapter_(context);
    }

    @SuppressWarnings("all")
    public static WifiItemAdapter_ getInstance_(Context context, Object rootFragment) {
        return new WifiItemAdapter_(context, rootFragment);
    }

    private void init_() {
        // Copies the stored context into the inherited field the base adapter uses.
        context = context_;
    }

    /**
     * Replaces the context and copies it again, so the adapter uses the new one from then on.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private WifiItemAdapter_(Context context, Object rootFragment) {
        super();
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
