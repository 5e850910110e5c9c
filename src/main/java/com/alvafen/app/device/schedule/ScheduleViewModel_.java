/*
 * Creates a new ScheduleViewModel on each getInstance_ call and fills the inherited collaborators
 * in init_. rebind swaps the context and re-runs init_, so each collaborator is fetched again for
 * the new context while the schedule and the failure sets keep their values.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;

public final class ScheduleViewModel_
    extends ScheduleViewModel
{

    private Context context_;

    private ScheduleViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ScheduleViewModel_ getInstance_(Context context) {
        return new ScheduleViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        // rootFragment_ is null when the one-argument factory was used, and rebind keeps whatever
        // was stored.
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Object rootFragment_;

    private ScheduleViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static ScheduleViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ScheduleViewModel_(context, rootFragment);
    }

}
