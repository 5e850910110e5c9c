/*
 * Wraps one Schedule as a list row with the item_list_schedule layout, and builds its
 * ScheduleListItemViewHolder with the ScheduleListAdapter given to the constructor.
 */
package com.alvafen.app.device.list;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.common.list.AdapterItem;
import com.alvafen.domain.schedule.Schedule;

/**
 * One schedule row; its holder gets the ScheduleListAdapter for the selection state.
 */
public class ScheduleListAdapterItem
    extends AdapterItem<Schedule, ScheduleListItemViewHolder>
{
    private ScheduleListAdapter adapter;

    public ScheduleListAdapterItem(Schedule model, ScheduleListAdapter adapter)
    {
        super(model);
        this.adapter = adapter;
    }

    @Override
    protected ScheduleListItemViewHolder createViewHolder(AviOnListAdapter adapter, View itemView)
    {
        // Passes the stored ScheduleListAdapter rather than the AviOnListAdapter argument, so the
        // holder works with the schedule adapter's own type.
        return new ScheduleListItemViewHolder(itemView, this.adapter);
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.item_list_schedule;
    }
}
