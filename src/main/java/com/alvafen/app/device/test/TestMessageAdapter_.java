/*
 * Creates TestMessageAdapter instances and copies the given Context into the inherited context
 * field, which getView uses to build item views.
 */
package com.alvafen.app.device.test;

import android.content.Context;

public final class TestMessageAdapter_ extends TestMessageAdapter {
    private Context context_;
    private Object rootFragment_;

    private TestMessageAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static TestMessageAdapter_ getInstance_(Context context) {
        return new TestMessageAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    /**
     * Lets the same adapter switch to another Context; item views built from then on use the new
     * one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static TestMessageAdapter_ getInstance_(Context context, Object rootFragment) {
        return new TestMessageAdapter_(context, rootFragment);
    }

    private TestMessageAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }


}
