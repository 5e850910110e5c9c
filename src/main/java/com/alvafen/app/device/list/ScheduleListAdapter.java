/*
 * List adapter over Schedule objects that wraps each one in a ScheduleListAdapterItem holding a
 * reference back to this adapter. It also keeps the selection-mode flag and the list of selected
 * schedules that the row view holders query while binding.
 */
package com.alvafen.app.device.list;

import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ScheduleListAdapter extends AviOnListAdapter<ScheduleListAdapterItem, Schedule>
{
    private boolean selectionMode = false;
    /**
     * With the three-argument constructor, this field is the caller's own list, so adding and
     * removing here change that list; the single-argument constructor keeps a new empty list.
     */
    private List<Schedule> schedulesSelection = new ArrayList<>();
    private OperableItem operableItem;

    @SuppressWarnings("unused")
    public ScheduleListAdapter(Collection<Schedule> dataset)
    {
        super(dataset);
    }

    public ScheduleListAdapter(List<Schedule> schedules, List<Schedule> schedulesSelection, OperableItem operableItem)
    {
        super(schedules);
        this.operableItem = operableItem;
        this.schedulesSelection = schedulesSelection;
    }

    public void addScheduleToSelection(Schedule schedule)
    {
        // Duplicates are allowed, and remove drops only the first equal entry.
        schedulesSelection.add(schedule);
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public List<Schedule> getSelectedSchedules() {
        return schedulesSelection;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void removeScheduleToSelection(Schedule schedule)
    {
        schedulesSelection.remove(schedule);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public ScheduleListAdapterItem createAdapterItem(Schedule item)
    {
        // Passes this adapter so each item can reach the shared selection state.
        return new ScheduleListAdapterItem(item, this);
    }

}
