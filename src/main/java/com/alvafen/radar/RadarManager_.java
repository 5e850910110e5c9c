/*
 * Subclass of RadarManager that holds an Android Context and an optional root fragment; each
 * getInstance_ call builds a new instance rather than sharing one.
 */
package com.alvafen.radar;

import android.content.Context;

public final class RadarManager_
    extends RadarManager
{

    private Context context;
    private Object rootFragment;

    private RadarManager_(Context context) {
        this.context = context;
        init_();
    }

    private RadarManager_(Context context, Object rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
        init_();
    }

    public static RadarManager_ getInstance_(Context context) {
        return new RadarManager_(context);
    }

    public static RadarManager_ getInstance_(Context context, Object rootFragment) {
        return new RadarManager_(context, rootFragment);
    }

    /**
     * Swaps in a new context and runs init_ again, which has an empty body.
     */
    public void rebind(Context context) {
        this.context = context;
        init_();
    }

    private void init_() {
    }

}
