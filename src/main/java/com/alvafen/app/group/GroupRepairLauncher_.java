/*
 * Supplies one shared GroupRepairLauncher, filled with localized strings for the repair dialog and
 * with the application, session, overlay and notification singletons, and finishes with
 * afterInject. getInstance_ builds it on the first call from the application context and returns
 * that same object on later calls.
 */
package com.alvafen.app.group;

import android.content.Context;
import android.content.res.Resources;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.OverlayDialogHelper_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupRepairLauncher_
    extends GroupRepairLauncher
{

    private static GroupRepairLauncher_ INSTANCE_;
    private Context context_;
    private Object rootFragment_;

    private GroupRepairLauncher_(Context context) {
        context_ = context;
    }

    private GroupRepairLauncher_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static GroupRepairLauncher_ getInstance_(Context context) {
        if (INSTANCE_ == null) {
            // Clears the current notifier while the instance is built, so nothing created during
            // init_ registers view listeners with an unrelated screen; the old notifier is
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, so the shared instance does not hold the activity
            // it was first requested from.
            INSTANCE_ = new GroupRepairLauncher_(context.getApplicationContext());
            INSTANCE_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return INSTANCE_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        groupRepair = resources_.getString(R.string.group_repair);
        groupRepairDetail = resources_.getString(R.string.saving_message);
        groupRepairProgress = resources_.getString(R.string.group_repair_repairing);
        groupRepairSuccess = resources_.getString(R.string.group_repair_success);
        groupRepairFailTitle = resources_.getString(R.string.group_repair_error);
        groupRepairFailMessage = resources_.getString(R.string.save_message_fails);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        // rootFragment_ is null here, since getInstance_ only uses the one-argument constructor.
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(context_, rootFragment_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        // Runs last, after all the strings and singletons above are set.
        afterInject();
    }

}
