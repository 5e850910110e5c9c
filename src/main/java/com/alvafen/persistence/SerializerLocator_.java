/*
 * Creates a new SerializerLocator on every getInstance_ call. Because init_ has an empty body,
 * construction and rebind only record the context and the fragment.
 */
package com.alvafen.persistence;

import android.content.Context;

public final class SerializerLocator_
    extends SerializerLocator
{

    private Context context_;
    private Object rootFragment_;

    private SerializerLocator_(Context context) {
        context_ = context;
        init_();
    }

    private SerializerLocator_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static SerializerLocator_ getInstance_(Context context) {
        return new SerializerLocator_(context);
    }

    public static SerializerLocator_ getInstance_(Context context, Object rootFragment) {
        return new SerializerLocator_(context, rootFragment);
    }

    private void init_() {
    }

    /**
     * Replaces the stored context and reruns init_, which does nothing.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
