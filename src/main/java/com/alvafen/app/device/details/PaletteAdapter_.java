/*
 * Creates PaletteAdapter instances and fills in their context and session; each getInstance_ call
 * returns a new adapter rather than a shared one. rebind swaps the context and fetches the session
 * again.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

public final class PaletteAdapter_
    extends PaletteAdapter
{

    private Context context_;
    private Object rootFragment_;

    private PaletteAdapter_(Context context) {
        context_ = context;
        init_();
    }

    private PaletteAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static PaletteAdapter_ getInstance_(Context context) {
        return new PaletteAdapter_(context);
    }

    public static PaletteAdapter_ getInstance_(Context context, Object rootFragment) {
        return new PaletteAdapter_(context, rootFragment);
    }

    /**
     * The session is fetched with the stored context, so both fields follow the latest context.
     */
    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
