/*
 * Creates ApplyScheduleOperableItemAdapter instances and copies the given Context into the
 * inherited context field. Each getInstance_ call builds a new object; one overload also keeps a
 * root object. rebind swaps the stored context and copies it again.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

public final class ApplyScheduleOperableItemAdapter_
    extends ApplyScheduleOperableItemAdapter
{

    private Object rootFragment_;
    private Context context_;

    private ApplyScheduleOperableItemAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ApplyScheduleOperableItemAdapter_ getInstance_(Context context) {
        return new ApplyScheduleOperableItemAdapter_(context);
    }

    private void init_() {
        // Copies the factory's context into the adapter's inherited context field, which both
        // constructors and rebind depend on.
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static ApplyScheduleOperableItemAdapter_ getInstance_(Context context, Object rootFragment) {
        return new ApplyScheduleOperableItemAdapter_(context, rootFragment);
    }

    private ApplyScheduleOperableItemAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
