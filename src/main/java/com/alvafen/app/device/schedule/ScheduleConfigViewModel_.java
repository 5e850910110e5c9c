/*
 * Supplies the view model's collaborators from an Android Context and runs createUpdateSchedule on
 * a background executor. Instances come from getInstance_, and rebind swaps the context and looks
 * up every collaborator again.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class ScheduleConfigViewModel_
    extends ScheduleConfigViewModel
{

    private Context context_;
    /**
     * Only forwarded to the helper lookup; it stays null when the one-argument factory is used.
     */
    private Object rootFragment_;

    private ScheduleConfigViewModel_(Context context_) {
        super();
        this.context_ = context_;
        init_();
    }

    private ScheduleConfigViewModel_(Context context_, Object rootFragment_) {
        super();
        this.context_ = context_;
        this.rootFragment_ = rootFragment_;
        init_();
    }

    public static ScheduleConfigViewModel_ getInstance_(Context context) {
        return new ScheduleConfigViewModel_(context);
    }

    public static ScheduleConfigViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ScheduleConfigViewModel_(context, rootFragment);
    }

    @Override
    public void createUpdateSchedule() {
        // Queues the parent's method with no delay; any throwable goes to the default uncaught
        // handler, because no caller waits on the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleConfigViewModel_.super.createUpdateSchedule();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Called by both constructors and by rebind; it reads the schedule string and fetches each
     * collaborator for the current context.
     */
    private void init_() {
        scheduleString = context_.getResources().getString(R.string.schedule);
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
    }

    /**
     * Replaces the context and re-fetches all collaborators, so none of them keep the previous
     * context.
     */
    public void rebind(Context context_) {
        this.context_ = context_;
        init_();
    }

}
