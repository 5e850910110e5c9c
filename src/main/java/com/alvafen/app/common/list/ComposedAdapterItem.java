/*
 * A list item whose holder is built from two views: the row view the adapter supplies, and a
 * separate content layout named by getItemContent(). Subclasses combine the two in their
 * three-argument createViewHolder. Binding passes the wrapped object to showItem, and the header
 * is stored per item.
 */
package com.alvafen.app.common.list;

import android.view.LayoutInflater;
import android.view.View;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.list.BasicHeader;

public abstract class ComposedAdapterItem<I, VH extends ViewHolder> extends AbstractAdapterItem<VH, BasicHeader> {

    protected I item;

    protected BasicHeader header;

    public ComposedAdapterItem(I item) {
        this.item = item;
    }

    protected abstract VH createViewHolder(View itemView, View contentView, AviOnListAdapter adapter);

    public abstract int getItemContent();

    @Override
    public void bindViewHolder(VH holder) {
        holder.showItem(item);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ComposedAdapterItem)
                && (getLayoutRes() == ((ComposedAdapterItem<?, ?>) o).getLayoutRes());
    }

    /**
     * The content layout is inflated with the application context and no parent, so it arrives
     * detached from any view group and the subclass places it.
     */
    @Override
    public VH createViewHolder(final AviOnListAdapter adapter, final View view) {
        return createViewHolder(view,
                LayoutInflater.from(AviOnApplication.getInstance()).inflate(getItemContent(), null), adapter);
    }

    @Override
    public BasicHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(BasicHeader headerItem) {
        header = headerItem;
    }
}
