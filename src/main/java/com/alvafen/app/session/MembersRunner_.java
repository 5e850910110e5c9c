/*
 * Subclass of MembersRunner that sets its activity field from the given Context. Only an
 * AviOnActivity is assigned; any other context logs a warning and leaves the field null, and
 * rebind repeats this check for a new context. Each getInstance_ call builds a new instance.
 */
package com.alvafen.app.session;

import android.content.Context;
import android.util.Log;

import com.alvafen.app.AviOnActivity;

public final class MembersRunner_
    extends MembersRunner
{

    private Context context_;
    private Object rootFragment_;

    private MembersRunner_(Context context) {
        context_ = context;
        init_();
    }

    public static MembersRunner_ getInstance_(Context context) {
        return new MembersRunner_(context);
    }

    private void init_() {
        if (context_ instanceof AviOnActivity) {
            aviOnActivity = ((AviOnActivity) context_);
        } else {
            Log.w("MembersRunner_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext AviOnActivity won't be populated"));
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static MembersRunner_ getInstance_(Context context, Object rootFragment) {
        return new MembersRunner_(context, rootFragment);
    }

    private MembersRunner_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
