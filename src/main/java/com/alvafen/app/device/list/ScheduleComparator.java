package com.alvafen.app.device.list;

import com.alvafen.domain.schedule.Schedule;

import java.util.Comparator;

/**
 * Single-instance comparator; the ordering is delegated to compareByName in the view model.
 */
public enum ScheduleComparator implements Comparator<Schedule> {
    INSTANCE;

    @Override
    public int compare(Schedule schedule1, Schedule schedule2) {
        return ScheduleListFragmentViewModel.compareByName(schedule1, schedule2);
    }
}
