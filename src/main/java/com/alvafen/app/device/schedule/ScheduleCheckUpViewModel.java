/*
 * Runs a schedule check-up of one item over Bluetooth in steps that the screen starts one at a
 * time, each reporting its end to the ScheduleCheckUpContext from a response callback. Step 1
 * pings the node, and step 2 sends the current date and time, recording error texts when that
 * fails. Step 3 compares the device's schedule count with the schedules expected for the item and
 * rewrites them through ScheduleAndScenesHelper when the counts differ. The step 2 error lists and
 * the step 3 repair list are fields kept between calls and read back through getters and step4.
 * Once cancel has been called, the response callbacks report nothing more to the view.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.R;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Schedule check-up of one item: step 1 reaches the device, step 2 sets its date and time, step 3
 * counts the schedules it holds and writes them again when the count is not the expected one, and
 * step 4 lists what was repaired.
 */
@EBean
public class ScheduleCheckUpViewModel extends ItemViewModel<OperableItem, ScheduleCheckUpContext> {

    private static final String TAG = ScheduleCheckUpViewModel.class.getSimpleName();

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    @RootContext
    protected Context context;

    /**
     * Set only by cancel and never reset, so every later callback stays silent.
     */
    private boolean cancelled = false;
    private int retries = 0;
    /**
     * Filled by step2 only when setting the date fails, with one title and one message per
     * failure; the getters return these same lists.
     */
    private final List<String> errorTitlesStep2 = Lists.newArrayList();
    private final List<String> errorsStep2 = Lists.newArrayList();
    /**
     * Step 3's findings: cleared at the start of each step3 call and returned by step4.
     */
    private final List<String> repairedErrors = Lists.newArrayList();

    public void cancel() {
        cancelled = true;
    }

    public void increaseRetries() {
        retries++;
        AviOnLogger.d(TAG, "retry " + retries + " for " + getName());
    }

    public List<String> errorTitleListStep2() {
        return errorTitlesStep2;
    }

    public List<String> errorListStep2() {
        return errorsStep2;
    }

    /**
     * Pings the device.
     */
    @Background
    public void step1() {
        getBLEService().ping(getMeshAviId(), new MessageResponseCallback<MessageResponse>() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                if (!cancelled) {
                    // A null response code counts as failure here, as in the other steps.
                    view.onStep1Finish(code != null && code.isSuccess());
                }
            }
        });
    }

    /**
     * Schedules run on the device clock, so the device gets the current date and time.
     */
    @Background
    public void step2() {
        // Cleared first so a repeated step 2 shows only its own failure.
        errorTitlesStep2.clear();
        errorsStep2.clear();
        getBLEService().setDate(getMeshAviId(), DateUtils.get().now(), new MessageResponseCallback<MessageResponse>() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                boolean success = code != null && code.isSuccess();
                if (!success) {
                    errorTitlesStep2.add(context.getString(R.string.schedule_check_subtitle2_error));
                    errorsStep2.add(context.getString(R.string.schedule_check_step2_error, getName()));
                }
                // The error texts are recorded even after cancel; only the view call is skipped.
                if (!cancelled) {
                    view.onStep2Finish(success);
                }
            }
        });
    }

    /**
     * Compares the number of schedules on the device with the number the item should hold, and
     * writes them all again when they differ.
     */
    @Background
    public void step3() {
        repairedErrors.clear();
        // Counted from a Set, so schedules that are equal to each other count once.
        final int expected = getExpectedSchedules().size();
        // Shows 0 of the expected count before the device answers; this call runs even after
        // cancel.
        view.onStep3ProcessingSchedule(0, expected, false);
        getBLEService().getScheduleQuantity(getMeshAviId(), new MessageResponseCallback<CountMessageResponse>() {
            @Override
            public void onMessageEnd(CountMessageResponse response, MessageResponseCode code) {
                if (cancelled) {
                    return;
                }
                // A failed request or a missing response ends the step as failed, without any
                // rewrite.
                if (code == null || !code.isSuccess() || response == null) {
                    view.onStep3Finish(false);
                    return;
                }
                view.onStep3ProcessingSchedule(response.getCount(), expected, false);
                // Example: a device with 3 schedules of its own and 2 from its groups expects 5,
                // and a reported count of 4 records "4, 5" and rewrites all of them, showing 5 of
                // 5 in writing mode.
                if (response.getCount() == expected) {
                    view.onStep3Finish(true);
                } else {
                    repairedErrors.add(context.getString(R.string.schedule_check_error_schedules_count, response.getCount(), expected));
                    // Setting isCheck to true switches the screen to the rewrite phase, and
                    // progress goes straight to expected of expected because the rewrite reports
                    // only its end.
                    view.onStep3ProcessingSchedule(expected, expected, true);
                    // The step's result is the rewrite's acknowledgement, not a new count, and the
                    // repair message stays listed even when the rewrite fails.
                    ScheduleAndScenesHelper_.getInstance_(context).migrateSchedulesForOperableItem(getItem(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse migrateResponse, MessageResponseCode migrateCode) {
                            if (!cancelled) {
                                view.onStep3Finish(migrateCode != null && migrateCode.isSuccess());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * @return the problems found and repaired in step 3; empty when everything was right
     */
    public List<String> step4() {
        // Returns the live list, so call it after step 3 has finished.
        return repairedErrors;
    }

    /**
     * The item's schedules; a device also holds the schedules of its groups.
     */
    private Set<Schedule> getExpectedSchedules() {
        // Copies the item's schedules into a new set, so adding the group schedules leaves the
        // item unchanged.
        Set<Schedule> schedules = Sets.newHashSet(getItem().getSchedules());
        // Only a device adds its groups' schedules; other item types count just their own.
        if (Item.Tag.DEVICE.equals(getItem().getTypeTag())) {
            for (Group group : ((Device) getItem()).getGroups()) {
                schedules.addAll(group.getSchedules());
            }
        }
        return schedules;
    }
}
