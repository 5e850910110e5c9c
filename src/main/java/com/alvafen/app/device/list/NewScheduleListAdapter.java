/*
 * Backs the schedule list: each Schedule is wrapped in a NewScheduleListAdapterItem that is handed
 * this adapter, so its view holder can reach the shared ViewBinderHelper, the selection state and
 * the operable item. The adapter keeps a selection-mode flag and a list of selected schedules that
 * callers change through the add and remove methods. Both constructors apply the same
 * setOpenOnlyOne setting to the helper, so rows behave the same whichever constructor is used.
 */
package com.alvafen.app.device.list;

import com.alvafen.app.common.list.ViewBinderHelper;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NewScheduleListAdapter
    extends AviOnListAdapter<NewScheduleListAdapterItem, Schedule>
{
    private boolean selectionMode = false;
    /**
     * Starts as an empty list, but the three-argument constructor replaces it with the caller's
     * list.
     */
    private List<Schedule> schedulesSelection = new ArrayList<>();
    private ViewBinderHelper binderHelper = new ViewBinderHelper();
    /**
     * Stays null unless the three-argument constructor supplies it.
     */
    private OperableItem operableItem;

    public NewScheduleListAdapter(Collection<Schedule> items)
    {
        super(items);
        binderHelper.setOpenOnlyOne(true);
    }

    @Override
    public NewScheduleListAdapterItem createAdapterItem(Schedule model)
    {
        return new NewScheduleListAdapterItem(model, this);
    }

    public void addScheduleToSelection(Schedule schedule)
    {
        // No duplicate check is made, so with the default ArrayList, adding the same schedule
        // twice stores it twice.
        this.schedulesSelection.add(schedule);
    }

    public ViewBinderHelper getBinderHelper()
    {
        return binderHelper;
    }

    public OperableItem getOperableItem()
    {
        return operableItem;
    }

    public List<Schedule> getSelectedSchedules()
    {
        // Returns the live list rather than a copy, so callers see later add and remove calls and
        // can change it themselves.
        return schedulesSelection;
    }

    public boolean isSelectionMode()
    {
        return selectionMode;
    }

    public void removeScheduleToSelection(Schedule schedule)
    {
        // With the default ArrayList, this removes only the first equal entry, so a schedule added
        // twice stays selected once.
        this.schedulesSelection.remove(schedule);
    }

    public void setSelectionMode(boolean selectionMode)
    {
        this.selectionMode = selectionMode;
    }

    public NewScheduleListAdapter(List<Schedule> schedules,
                                  List<Schedule> selectedSchedules,
                                  OperableItem operableItem)
    {
        super(schedules);
        this.operableItem = operableItem;
        // The given list is stored as is, so selection changes made here also show up in the
        // caller's list.
        this.schedulesSelection = selectedSchedules;
        binderHelper.setOpenOnlyOne(true);
    }
}
