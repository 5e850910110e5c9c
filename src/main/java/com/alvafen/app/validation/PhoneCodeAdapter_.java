/*
 * Subclass of PhoneCodeAdapter that supplies its context: both getInstance_ overloads build an
 * instance whose init_ copies the given context into the inherited field, and rebind repeats that
 * with a new context.
 */
package com.alvafen.app.validation;

import android.content.Context;

public final class PhoneCodeAdapter_
    extends PhoneCodeAdapter
{

    private Context context_;
    private Object rootFragment_;

    private PhoneCodeAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PhoneCodeAdapter_ getInstance_(Context context) {
        return new PhoneCodeAdapter_(context);
    }

    private void init_() {
        context = this.context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static PhoneCodeAdapter_ getInstance_(Context context, Object rootFragment) {
        return new PhoneCodeAdapter_(context, rootFragment);
    }

    private PhoneCodeAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
