package com.alvafen.app.common.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.list.IAviOnAdapter;

import d.a.a.b_2;
import d.a.a.j.a_2;
import d.a.a.j.e_2;
import d.a.a.j.f_2;

import java.util.List;

/**
 * Base for list items. The generic adapter callbacks are routed to two narrower abstract hooks
 * that subclasses implement.
 */
public abstract class AbstractAdapterItem<VH extends RecyclerView.b0, HEADER extends f_2> extends a_2<VH> implements IAviOnAdapter<VH, HEADER> {

    protected abstract VH createViewHolder(AviOnListAdapter adapter, View view);

    protected abstract void bindViewHolder(VH holder);

    @Override
    public VH createViewHolder(final View view, b_2 adapter) {
        // Throws ClassCastException if the adapter is not an AviOnListAdapter.
        return createViewHolder((AviOnListAdapter) adapter, view);
    }

    @Override
    public void bindViewHolder(b_2<e_2> adapter, VH holder, int position, List<Object> payloads) {
        // Position and payloads are ignored, so every bind redraws the whole holder.
        bindViewHolder(holder);
    }

    @Override
    public abstract HEADER getHeader();

    @Override
    public abstract void setHeader(HEADER headerItem);
}
