/*
 * Base row holder that gets click and long-click handling through FlexibleViewHolder and shows one
 * typed object, which subclasses render in showItem and return from getItem.
 */
package com.alvafen.app.common.list;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public abstract class ViewHolder<T> extends FlexibleViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected T item;

    protected ViewHolder(View itemView, FlexibleAdapter adapter) {
        super(itemView, adapter);
    }

    public abstract T getItem();

    public abstract void showItem(final T item);
}
