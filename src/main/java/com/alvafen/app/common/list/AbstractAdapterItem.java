/*
 * Adapts FlexibleAdapter's item callbacks to two simpler hooks. App list items then only build a
 * holder from the app's own adapter and bind it, without position or payload data. Getting and
 * setting the header stay abstract for subclasses to store.
 */
package com.alvafen.app.common.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.list.IAviOnAdapter;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.List;

public abstract class AbstractAdapterItem<VH extends RecyclerView.ViewHolder, HEADER extends IHeader> extends AbstractFlexibleItem<VH> implements IAviOnAdapter<VH, HEADER> {

    protected abstract VH createViewHolder(AviOnListAdapter adapter, View view);

    protected abstract void bindViewHolder(VH holder);

    /**
     * The cast throws ClassCastException if the item is placed in any adapter other than an
     * AviOnListAdapter.
     */
    @Override
    public VH createViewHolder(final View view, FlexibleAdapter<IFlexible> adapter) {
        return createViewHolder((AviOnListAdapter) adapter, view);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads) {
        bindViewHolder(holder);
    }

    @Override
    public abstract HEADER getHeader();

    @Override
    public abstract void setHeader(HEADER headerItem);
}
