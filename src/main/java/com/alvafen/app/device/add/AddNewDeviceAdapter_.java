/*
 * Creates the adapter, making a new instance on every getInstance_ call, and copies the given
 * Context into the superclass's context field; rebind swaps in a different Context later.
 */
package com.alvafen.app.device.add;

import android.content.Context;

public final class AddNewDeviceAdapter_
    extends AddNewDeviceAdapter
{

    private Context context_;
    private Object rootFragment_;

    private AddNewDeviceAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static AddNewDeviceAdapter_ getInstance_(Context context, Object rootFragment) {
        return new AddNewDeviceAdapter_(context, rootFragment);
    }

    private AddNewDeviceAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static AddNewDeviceAdapter_ getInstance_(Context context) {
        return new AddNewDeviceAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    /**
     * Reassigns through init_ so the superclass field follows the new Context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
