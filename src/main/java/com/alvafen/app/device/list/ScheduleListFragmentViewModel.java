/*
 * View model for the schedule list. It reads the current location's schedules sorted by name and
 * computes the remaining schedule slots, capped at 15 once a claimed sensor has schedules. It
 * deletes a schedule over BLE, from the location, from storage and through the changes service.
 * Completion is reported to the view set by initialize, so initialize must come before delete.
 * checkSharedSchedulesLimit runs off the main thread and reports through LiveData.
 */
package com.alvafen.app.device.list;

import androidx.lifecycle.MutableLiveData;

import com.alvafen.app.device.schedule.ScheduleViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.SchedulesLimitHelper;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class ScheduleListFragmentViewModel extends ScheduleViewModel
{

    private static String TAG = "ScheduleListFragmentViewModel";
    /**
     * Cap applied by getRemainingSchedules while limitSchedules is true.
     */
    private static int MAX_SCHEDULES_WITH_AVI_ON_SENSOR = 15;

    @Bean
    protected SchedulesLimitHelper schedulesLimitHelper;
    /**
     * Updated with postValue because checkSharedSchedulesLimit runs on a background thread.
     */
    public MutableLiveData<List<Schedule>> excessSchedules = new MutableLiveData<>();
    /**
     * Starts as false, so getRemainingSchedules can unbox it before any check has run.
     */
    public MutableLiveData<Boolean> limitSchedules = new MutableLiveData<>(false);

    static int compareByName(Schedule schedule, Schedule schedule2)
    {
        return schedule.getName().compareToIgnoreCase(schedule2.getName());
    }

    @Background
    public void checkSharedSchedulesLimit()
    {

        // Excess schedules are posted whenever a sensor is claimed. limitSchedules is only ever
        // set to true here and never reset.
        if(schedulesLimitHelper.hasAviOnSensorClaimed()) {
            excessSchedules.postValue(schedulesLimitHelper.getExcessDeviceSchedules());
            if(schedulesLimitHelper.hasAviOnSensorSchedules()) {
                limitSchedules.postValue(true);
            }
        }
    }

    public void delete(Schedule schedule)
    {
        AviOnLogger.i(TAG, "delete");
        // Fetches the instance stored in the location that equals the given schedule, so later
        // updates act on the stored copy.
        Schedule schedule2 = session.getCurrentLocation()
                .getSchedules().get(session.getCurrentLocation().getSchedules().indexOf(schedule));
        if (schedule2.getOperableItems() != null && !schedule2.getOperableItems().isEmpty()) {
            // Order: send the BLE delete, set it as the current schedule, then detach it from each
            // operable item found in the location.
            deleteScheduleBLE(schedule2);
            setSchedule(schedule2);
            if (schedule2.getOperableItems() != null) {
                for (OperableItem operableItem : schedule2.getOperableItems()) {
                    session.getCurrentLocation().findOperableItem(operableItem.getLocator()).removeSchedule(schedule2);
                }
            }
        } else {
            // A schedule with no operable items completes immediately with Sets.newHashSet().
            view.onSchedulesUpdateCompleted(Sets.newHashSet());
        }
        // After the local removal, the location is saved and the changes service is notified,
        // whether or not the schedule had items.
        session.getCurrentLocation()
                .getSchedules().remove(schedule);

        session.save();

        application.getChangesService().
                scheduleDelete(schedule, session.getCurrentLocation());
    }

    public int getRemainingSchedules()
    {
        int maxSchedules = getSession().getCurrentLocation().getMaxSchedules();
        // Example: with a location maximum of 32 and the limit on, the cap is min(32, 15) = 15,
        // and 10 existing schedules leave 5. Without the limit, the result is 22.
        if(limitSchedules.getValue()) {
            maxSchedules = Math.min(getSession().getCurrentLocation().getMaxSchedules(),
                    MAX_SCHEDULES_WITH_AVI_ON_SENSOR);
        }
        return maxSchedules - getSchedules().size();
    }

    public List<Schedule> getSchedules()
    {
        Location location = getSession().getCurrentLocation();

        List<Schedule> schedules = com.google.common.collect.Lists.newArrayList();
        if(location != null)
        {
            // Sorts the location's own list in place, which changes its stored order. With no
            // current location, a new empty list is returned.
            schedules = location.getSchedules();
            Collections.sort(schedules, ScheduleListFragmentViewModel::compareByName);
        }

        return schedules;
    }


    public void initialize(ScheduleListViewModelContext view) {
        // Receiver of the completion callbacks from delete and deleteScheduleBLE.
        this.view = view;
    }

    private void deleteScheduleBLE(Schedule schedule)
    {
        AviOnLogger.i(TAG, "deleteScheduleBLE");
        if (!schedule.getOperableItems().isEmpty()) {
            // The callback stores any non-empty fail ids in lastFailedIds, or an empty set
            // otherwise, and notifies the view in both cases.
            scheduleAndScenesHelper.deleteSchedules(schedule, schedule.getOperableItems(), (response, code) -> {
                AviOnLogger.i(TAG, "onMessageEnd, code: " + code.toString());
                if (response != null && response.getFailIds().size() > 0) {
                    lastFailedIds = response.getFailIds();
                } else {
                    lastFailedIds = Sets.newHashSet();
                }
                view.onSchedulesUpdateCompleted(lastFailedIds);
            });
        } else {
            view.onSchedulesUpdateCompleted(lastFailedIds);
        }
    }

}
