/*
 * Creates ChangesExecutorHelper objects; each getInstance_ call builds a fresh one holding the
 * given context and optional root fragment. There is nothing to wire, so init is empty and rebind
 * just replaces the context.
 */
package com.alvafen.app.changes;

import android.content.Context;

public final class ChangesExecutorHelper_
        extends ChangesExecutorHelper {

    private Context appContext;
    private Object rootFragment;

    private ChangesExecutorHelper_(Context context) {
        appContext = context;
        init();
    }

    private ChangesExecutorHelper_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
        init();
    }

    public static ChangesExecutorHelper_ getInstance_(Context context) {
        return new ChangesExecutorHelper_(context);
    }

    public static ChangesExecutorHelper_ getInstance_(Context context, Object rootFragment) {
        return new ChangesExecutorHelper_(context, rootFragment);
    }

    private void init() {
    }

    public void rebind(Context context) {
        appContext = context;
        init();
    }
}
