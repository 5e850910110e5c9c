/*
 * Wraps one OperableItem as a list row: it names the base_item_list_item layout to inflate and
 * builds an OperableItemListItemViewHolder for the inflated view.
 */
package com.alvafen.app.device.list;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.common.list.AdapterItem;
import com.alvafen.domain.OperableItem;

/**
 * One device, group or scene row of the item list.
 */
public class OperableItemListAdapterItem
    extends AdapterItem<OperableItem, OperableItemListItemViewHolder>
{
    public OperableItemListAdapterItem(OperableItem model)
    {
        super(model);
    }

    @Override
    protected OperableItemListItemViewHolder createViewHolder(AviOnListAdapter adapter, View itemView)
    {
        // The holder gets the adapter passed in by the caller, while the scene and schedule rows
        // pass their own stored adapter instead.
        return new OperableItemListItemViewHolder(itemView, adapter);
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.base_item_list_item;
    }
}
