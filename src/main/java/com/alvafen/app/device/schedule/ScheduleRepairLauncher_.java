/*
 * Gives ScheduleRepairLauncher a lazily created, process-wide single instance and fills in its
 * collaborators. The first getInstance_ call builds the instance on the application context, with
 * the current view notifier set to null during setup so nothing registers against a caller's
 * views. It then runs init_, which calls afterInject only after every field is assigned.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.OverlayDialogHelper_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScheduleRepairLauncher_
        extends ScheduleRepairLauncher {

    private Context context_;
    private Object rootFragment_;

    private static ScheduleRepairLauncher_ instance_;

    private ScheduleRepairLauncher_(Context context) {
        context_ = context;
    }

    private ScheduleRepairLauncher_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static ScheduleRepairLauncher_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the shared instance
            // holds no activity.
            instance_ = new ScheduleRepairLauncher_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        // rootFragment_ is null on the getInstance_ path, so these helpers receive no fragment.
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(context_, rootFragment_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
        afterInject();
    }

}
