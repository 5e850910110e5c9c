/*
 * Creates ChangeErrorParser objects for callers; every getInstance_ call returns a new object
 * rather than a shared one. The parser has no dependencies, so init does nothing and rebind only
 * swaps the stored context.
 */
package com.alvafen.app.changes;

import android.content.Context;

public final class ChangeErrorParser_
        extends ChangeErrorParser {

    private Context appContext;
    private Object rootFragment;

    private ChangeErrorParser_(Context context) {
        appContext = context;
        init();
    }

    private ChangeErrorParser_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
        init();
    }

    public static ChangeErrorParser_ getInstance_(Context context) {
        return new ChangeErrorParser_(context);
    }

    public static ChangeErrorParser_ getInstance_(Context context, Object rootFragment) {
        return new ChangeErrorParser_(context, rootFragment);
    }

    private void init() {
    }

    public void rebind(Context context) {
        appContext = context;
        init();
    }
}
