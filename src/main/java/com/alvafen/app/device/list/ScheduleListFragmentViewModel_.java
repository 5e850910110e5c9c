/*
 * Subclass that fills ScheduleListFragmentViewModel's dependencies from a context and an optional
 * root fragment, and runs checkSharedSchedulesLimit on a background executor. Each getInstance_
 * call builds a new instance rather than returning a shared one. rebind replaces the context and
 * reruns init_, which fetches every dependency again while keeping rootFragment_.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.util.SchedulesLimitHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class ScheduleListFragmentViewModel_
        extends ScheduleListFragmentViewModel
{

    private Context context_;
    /**
     * Stays null with the single-argument constructor, so the helpers are built without a root
     * fragment.
     */
    private Object rootFragment_;

    private ScheduleListFragmentViewModel_(Context context) {
        super();
        context_ = context;
        init_();
    }

    public static ScheduleListFragmentViewModel_ getInstance_(Context context) {
        return new ScheduleListFragmentViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        schedulesLimitHelper = SchedulesLimitHelper_.getInstance_(context_, rootFragment_);
    }

    @Override
    public void checkSharedSchedulesLimit() {
        // Returns at once; results arrive later through excessSchedules and limitSchedules.
        // Throwables go to the default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    ScheduleListFragmentViewModel_ .super.checkSharedSchedulesLimit();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void rebind(Context context) {
        // Every dependency is looked up again from the new context.
        context_ = context;
        init_();
    }

    public static ScheduleListFragmentViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ScheduleListFragmentViewModel_(context, rootFragment);
    }

    private ScheduleListFragmentViewModel_(Context context, Object rootFragment) {
        super();
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
