/*
 * Lists operable items, marking every row draggable and giving the fast-scroll bar a section label
 * for each position.
 */
package com.alvafen.app.device.list;

import com.alvafen.domain.OperableItem;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.Collection;

public class OperableItemListAdapter
        extends AviOnListAdapter<OperableItemListAdapterItem, OperableItem>
        implements FastScrollRecyclerView.SectionedAdapter
{
    public OperableItemListAdapter(Collection<OperableItem> items)
    {
        super(items);
    }

    @Override
    public OperableItemListAdapterItem createAdapterItem(OperableItem model)
    {
        OperableItemListAdapterItem item = new OperableItemListAdapterItem(model);
        item.setDraggable(true);
        return item;
    }

    @Override
    public String getSectionName(int position)
    {
        // The label stays empty when no model exists at the position or its name is empty;
        // otherwise it is the upper-cased first character, so a name like "lamp" gives "L".
        String sectionName = "";

        if (getModelItem(position).isPresent())
        {
            if (getModelItem(position).get().getName().length() > 0)
            {
                sectionName =
                        getModelItem(position).get().getName().substring(0, 1).toUpperCase();
            }
        }

        return sectionName;
    }
}
