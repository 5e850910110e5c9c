/*
 * Holds the selected schedule and the ids of items whose schedule operations failed, and retries
 * those items one at a time. processFailedOperableItems walks lastFailedIds with one shared
 * iterator. Each id found in the schedule's location goes to migrateSchedulesForOperableItem,
 * whose callback adds any new failures to repairFailedIds and moves on to the next id; ids not
 * found are skipped. Once the iterator is exhausted, the new failure set replaces lastFailedIds
 * and the view is told through onRetryScheduleComplete.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.app.PermissionsManager;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class ScheduleViewModel
        extends ViewModel {

    private static String TAG = ScheduleViewModel.class.getSimpleName();

    protected ScheduleListViewModelContext view;
    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    @Bean
    protected PermissionsManager permissionsManager;
    protected Schedule schedule;
    protected Set<Long> lastFailedIds;
    private Set<Long> repairFailedIds;
    protected Set<Long> failedIds = Sets.newHashSet();

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public Schedule getSelectedSchedule() {
        return schedule;
    }

    public String getAnItemName() {
        // Throws if lastFailedIds is empty, so call it only after at least one failure; which id
        // is named follows the set's iteration order.
        return getItemName(lastFailedIds.iterator().next());
    }

    public String getItemName(Long id) {
        // Looks in the current location, whereas the retry looks in the selected schedule's
        // location; an id that is missing gives an empty name.
        Optional<Item> itemOptional = getCurrentLocation().findItem(id);
        if (itemOptional.isPresent())
            return itemOptional.get().getName();
        return "";
    }

    public Set<Long> getLastFailedIds() {
        return lastFailedIds;
    }

    public boolean isSchedulingAvailable() {
        return permissionsManager.isSchedulingAvailable();
    }

    public void processFailedOperableItems() {
        // A new set for each run, so failures from an earlier retry are not carried over.
        repairFailedIds = Sets.newHashSet();
        Iterator<Long> itemsIterator = lastFailedIds.iterator();
        // An empty set returns without calling the view, so onRetryScheduleComplete fires only
        // when at least one id was tried.
        if (itemsIterator.hasNext())
            processFailedOperableItems(itemsIterator);
    }

    private void processFailedOperableItems(final Iterator<Long> itemsIterator) {
        if (itemsIterator.hasNext()) {
            final Long itemId = itemsIterator.next();
            Optional<Item> itemOptional = getSelectedSchedule().getLocation().findItem(itemId);
            if (itemOptional.isPresent())
                scheduleAndScenesHelper.migrateSchedulesForOperableItem((OperableItem) itemOptional.get(), (result, code) -> {
                    if (result != null)
                        repairFailedIds.addAll(result.getFailIds());
                    processFailedOperableItems(itemsIterator);
                });
            else
                processFailedOperableItems(itemsIterator);
        } else {
            // Example: for ids {1, 2, 3}, where 2 is missing from the location and item 3's
            // migration reports fail id 3, the result is lastFailedIds = {3}.
            lastFailedIds = Sets.newHashSet();
            lastFailedIds.addAll(repairFailedIds);
            AviOnLogger.d(TAG, "processFailedOperableItems: size " + lastFailedIds.size());
            view.onRetryScheduleComplete(lastFailedIds);
        }
    }

}
