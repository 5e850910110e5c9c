/*
 * Creates a fresh MembersActionAdapter on each getInstance_ call and fills its session,
 * permissionsManager and context from the given context; rebind repeats that filling for a new
 * context.
 */
package com.alvafen.app.group;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;

public final class MembersActionAdapter_
    extends MembersActionAdapter
{

    private Context context_;
    private Object rootFragment_;

    private MembersActionAdapter_(Context context) {
        context_ = context;
        init_();
    }

    private MembersActionAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static MembersActionAdapter_ getInstance_(Context context) {
        return new MembersActionAdapter_(context);
    }

    public static MembersActionAdapter_ getInstance_(Context context, Object rootFragment) {
        return new MembersActionAdapter_(context, rootFragment);
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        context = context_;
    }

    /**
     * Refetches the session and permissions for the new context, and also swaps the context used
     * to build rows.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
