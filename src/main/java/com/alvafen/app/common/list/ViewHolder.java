package com.alvafen.app.common.list;

import android.view.View;

import d.a.b.b_2;

public abstract class ViewHolder<T> extends b_2 implements View.OnClickListener, View.OnLongClickListener {

    protected T item;

    protected ViewHolder(View itemView, d.a.a.b_2 adapter) {
        super(itemView, adapter);
    }

    public abstract T getItem();

    /**
     * Called on every bind with the item to render in full.
     */
    public abstract void showItem(final T item);
}
