/*
 * Subclass of HelpAdapter created through getInstance_, which passes the context to the parent
 * constructor and records it with an optional root fragment. init_ has nothing to inject, so
 * rebind only replaces context_ and leaves the parent's mContext and inflater as they were.
 */
package com.alvafen.app.help;

import android.content.Context;

public final class HelpAdapter_
    extends HelpAdapter
{

    private HelpAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    ;
    private HelpAdapter_(Context context, Object rootFragment) {
        super(context);
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    ;
    private Context context_;
    private Object rootFragment_;

    public static HelpAdapter_ getInstance_(Context context) {
        return new HelpAdapter_(context);
    }

    ;

    public static HelpAdapter_ getInstance_(Context context, Object rootFragment) {
        return new HelpAdapter_(context, rootFragment);
    }

    ;

    private void init_() {

    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
