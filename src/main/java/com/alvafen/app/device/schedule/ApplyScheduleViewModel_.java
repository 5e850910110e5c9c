/*
 * Injects collaborators into the schedule view model and moves three of its methods onto a
 * background executor. init_ fetches the application, session, location service, schedule helper
 * and permissions manager for the stored context, and rebind repeats that for a new context.
 * saveChanges, updateSchedule and updateScheduleOnGateway each queue the base implementation as a
 * task, so callers return at once and results arrive later through the view.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.domain.OperableItem;

import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;

public final class ApplyScheduleViewModel_
    extends ApplyScheduleViewModel
{

    private Context context_;
    /**
     * Stays null unless the two-argument factory is used; init_ passes it on to the schedule
     * helper either way.
     */
    private Object rootFragment_;

    private ApplyScheduleViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new instance, so two callers never share selections.
     */
    public static ApplyScheduleViewModel_ getInstance_(Context context) {
        return new ApplyScheduleViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
    }

    /**
     * Re-running init_ fetches every collaborator again against the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveChanges() {
        // The task has zero delay; saveChanges on the base class then runs on the executor's
        // thread rather than the caller's.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ApplyScheduleViewModel_.super.saveChanges();
                } catch (Throwable e) {
                    // Errors thrown inside the task go to the thread's default uncaught exception
                    // handler, so they are reported instead of being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }


    @Override
    protected void updateSchedule(final OperableItem operableItem, final boolean isCheck) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // Because set updates and the view refresh happen on the executor, a caller
                    // that reads the sets right after this call may not yet see the change.
                    ApplyScheduleViewModel_.super.updateSchedule(operableItem, isCheck);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }


    @Override
    protected void updateScheduleOnGateway(final Set<OperableItem> addedOperableItems, final Set<OperableItem> removedOperableItems) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ApplyScheduleViewModel_.super.updateScheduleOnGateway(addedOperableItems, removedOperableItems);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static ApplyScheduleViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ApplyScheduleViewModel_(context, rootFragment);
    }

    private ApplyScheduleViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
