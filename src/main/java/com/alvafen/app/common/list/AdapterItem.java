/*
 * A list item that wraps one model object and a section header, and binds by handing the object to
 * the holder's showItem. Two items are equal when they use the same layout resource and hold equal
 * objects; two null objects count as equal.
 */
package com.alvafen.app.common.list;

import android.view.View;

import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.list.BasicHeader;

public abstract class AdapterItem<I, VH extends ViewHolder<I>> extends AbstractAdapterItem<VH, BasicHeader> {

    protected I item;

    protected BasicHeader header;

    public AdapterItem(I item) {
        this.item = item;
    }

    protected abstract VH createViewHolder(AviOnListAdapter adapter, View view);

    /**
     * Every bind reapplies the whole object, because position and payloads are dropped by the
     * parent class.
     */
    @Override
    public void bindViewHolder(VH holder) {
        holder.showItem(item);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof AdapterItem)
                && (getLayoutRes() == ((AdapterItem<?, ?>) o).getLayoutRes())
                && (item == null ? ((AdapterItem<?, ?>) o).item == null
                        : item.equals(((AdapterItem<?, ?>) o).item));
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
