/*
 * Builds a fresh AppDataManager on every getInstance_ call instead of sharing one, running init_
 * at construction; rebind swaps in a new context and runs init_ again.
 */
package com.alvafen.app.rating;

import android.content.Context;

public final class AppDataManager_
    extends AppDataManager
{

    private Context context_;
    private Object rootFragment_;

    private AppDataManager_(Context context) {
        context_ = context;
        init_();
    }

    private AppDataManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static AppDataManager_ getInstance_(Context context) {
        return new AppDataManager_(context);
    }

    public static AppDataManager_ getInstance_(Context context, Object rootFragment) {
        return new AppDataManager_(context, rootFragment);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Empty, so construction and rebind only store the context.
     */
    private void init_() {
    }

}
