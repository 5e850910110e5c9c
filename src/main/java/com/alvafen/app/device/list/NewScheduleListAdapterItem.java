/*
 * Wraps one Schedule for the generic list, picking the new_item_list_schedule layout and building
 * view holders that are tied to the concrete schedule adapter.
 */
package com.alvafen.app.device.list;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.common.list.AdapterItem;
import com.alvafen.domain.schedule.Schedule;

public class NewScheduleListAdapterItem
    extends AdapterItem<Schedule, NewScheduleListItemViewHolder>
{
    private NewScheduleListAdapter adapter;

    public NewScheduleListAdapterItem(Schedule model, NewScheduleListAdapter adapter)
    {
        super(model);
        this.adapter = adapter;
    }

    @Override
    protected NewScheduleListItemViewHolder createViewHolder(AviOnListAdapter adapter,
                                                                       View itemView)
    {
        // Uses the stored NewScheduleListAdapter rather than the raw AviOnListAdapter parameter,
        // because the holder calls schedule-adapter methods such as getBinderHelper and
        // getPosition.
        return new NewScheduleListItemViewHolder(itemView, this.adapter);
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.new_item_list_schedule;
    }

}
