/*
 * Keeps at most one overlay dialog fragment in a single field and gives callers show, update and
 * hide operations on it. Show methods build the dialog through the generated builder with an
 * overlay type and arguments, show it under one shared fragment tag and store it. Update methods
 * forward new state to the stored dialog only while it exists, and most of them only while it is
 * visible. Hide methods dismiss it, schedule an optional callback and clear the field. Thread
 * annotations move most public methods onto the main thread, several after a fixed delay, so
 * callers need not post the calls themselves.
 */
package com.alvafen.app.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alvafen.R;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AnimatedSavingProgress;
import com.alvafen.util.Resource;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

import static com.alvafen.app.common.OverlayDialog.OverlayType.AVIDS_RANGE_REQUEST;
import static com.alvafen.app.common.OverlayDialog.OverlayType.BLE_SAVING;
import static com.alvafen.app.common.OverlayDialog.OverlayType.GENERIC_SAVED;
import static com.alvafen.app.common.OverlayDialog.OverlayType.GENERIC_SAVING;
import static com.alvafen.app.common.OverlayDialog.OverlayType.MULTIPLE_CLAIM;
import static com.alvafen.app.common.OverlayDialog.OverlayType.REMOVE_WIRED_SENSOR;
import static com.alvafen.app.common.OverlayDialog.OverlayType.REMOVING;
import static com.alvafen.app.common.OverlayDialog.OverlayType.SCHEDULE_APPLY;
import static com.alvafen.app.common.OverlayDialog.OverlayType.SCHEDULE_CHECK_UP;
import static com.alvafen.app.common.OverlayDialog.OverlayType.SCHEDULE_EDITION;
import static com.alvafen.app.common.OverlayDialog.OverlayType.SCHEDULE_REMOVE;
import static com.alvafen.app.common.OverlayDialog.OverlayType.STANDALONE_CONFIG_SAVING;
import static com.alvafen.app.common.OverlayDialog.OverlayType.STANDALONE_CONFIG_SAVING_WITH_PROGRES;
import static com.alvafen.app.common.OverlayDialog.OverlayType.WAKE_UP_STANDALONE_CONFIG;
import static com.alvafen.app.common.OverlayDialog.OverlayType.WAKE_UP_TEST_MODE;

/**
 * As an AndroidAnnotations bean, the generated subclass handles the thread annotations and fills
 * the string resource fields; an instance made with plain new would leave those fields null and
 * run every method on the caller's thread.
 */
@EBean
public class OverlayDialogHelper implements Subscriber {

    private final static String TAG = OverlayDialogHelper.class.getSimpleName();

    /**
     * Default texts for the generic saving, saved and error states, injected from string
     * resources; the no-argument update methods hand these to the dialog.
     */
    @StringRes(R.string.saving_title)
    protected String savingTitle;

    @StringRes(R.string.changes_applied_error_title)
    protected String saveErrorTitle;

    @StringRes(R.string.changes_applied_title)
    protected String savedTitle;

    @StringRes(R.string.save_message_fails)
    protected String saveErrorMessage;

    /**
     * The one dialog this helper tracks: each show method stores its new dialog here, updates act
     * on it only when non-null, and it is reset to null after a dismiss in notifyFinish or
     * hideGenericDialogImmediate. isShowingDialog reads it on whatever thread calls it.
     */
    private OverlayDialog overlayDialog;

    @UiThread
    public void showSavingDialog(FragmentManager fragmentManager, String itemName) {
        // Same result as showSavingDialogNonCancelable: not Bluetooth and not cancelable.
        showSavingDialog(fragmentManager, itemName, false, false);
    }

    @UiThread
    public void showGenericSavingDialog(FragmentManager fragmentManager) {
        // Uses the injected saving title and a non-cancelable dialog.
        showGenericSavingDialog(fragmentManager, savingTitle, false);
    }

    /**
     * Runs 200 ms after the call. If a dialog is already tracked it is not replaced; the existing
     * one rebuilds its view, at once when attached and deferred when not yet added, so a repeated
     * call refreshes rather than adding a second fragment. The existing dialog keeps its own type
     * and count, so totalSchedules is used only on first creation.
     */
    @UiThread(delay = 200)
    public void showScheduleApplyDialog(FragmentManager fragmentManager, int totalSchedules) {
        if (overlayDialog == null) {
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(SCHEDULE_APPLY)
                    .totalItems(totalSchedules)
                    .isCancelable(false)
                    .build();
            // Every show method uses this same fragment tag.
            overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        } else {
            if (overlayDialog.isAdded()) {
                overlayDialog.setupView();
            } else {
                overlayDialog.setupViewDelayed();
            }
        }
    }

    /**
     * Same create-or-refresh pattern as the apply dialog, but without the 200 ms delay.
     */
    @UiThread
    public void showScheduleRemoveDialog(FragmentManager fragmentManager, int totalSchedules) {
        if (overlayDialog == null) {
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(SCHEDULE_REMOVE)
                    .totalItems(totalSchedules)
                    .isCancelable(false)
                    .build();
            overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        } else {
            if (overlayDialog.isAdded()) {
                overlayDialog.setupView();
            } else {
                overlayDialog.setupViewDelayed();
            }
        }
    }

    /**
     * Same create-or-refresh pattern; a tracked dialog of any type is refreshed instead of a new
     * edit dialog being built.
     */
    @UiThread
    public void showScheduleEditDialog(FragmentManager fragmentManager, int totalSchedules) {
        if (overlayDialog == null) {
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(SCHEDULE_EDITION)
                    .totalItems(totalSchedules)
                    .isCancelable(false)
                    .build();
            overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        } else {
            if (overlayDialog.isAdded()) {
                overlayDialog.setupView();
            } else {
                overlayDialog.setupViewDelayed();
            }
        }
    }

    /**
     * Unlike the three schedule methods above, this always builds a new dialog and overwrites the
     * field; no cancelable flag is set, so the builder's default applies.
     */
    @UiThread
    public void showScheduleRepairDialog(FragmentManager fragmentManager) {
        overlayDialog = OverlayDialog_.builder()
                .overlayType(SCHEDULE_CHECK_UP)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showDeleteDialog(FragmentManager fragmentManager, String name) {
        overlayDialog = OverlayDialog_.builder()
                .overlayType(REMOVING)
                .itemName(name)
                .isCancelable(false)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showSavingStandaloneDialog(FragmentManager fragmentManager) {
        overlayDialog = OverlayDialog_.builder()
                .overlayType(STANDALONE_CONFIG_SAVING)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showSavingWithProgressStandaloneDialog(FragmentManager fragmentManager) {
        overlayDialog = OverlayDialog_.builder()
                .overlayType(STANDALONE_CONFIG_SAVING_WITH_PROGRES)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showWakeUpForStandaloneConfigDialog(FragmentManager fragmentManager, View.OnLongClickListener onLongClickListener) {
        overlayDialog = OverlayDialog_.builder()
                .overlayType(WAKE_UP_STANDALONE_CONFIG)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        // The listener is attached after show() and goes to the dialog's image, not through the
        // builder.
        overlayDialog.setImageOnLongClickListener(onLongClickListener);
    }

    @UiThread
    public void showWakeUpForTestModeDialog(FragmentManager fragmentManager, View.OnLongClickListener onLongClickListener) {
        overlayDialog = OverlayDialog_.builder()
                .overlayType(WAKE_UP_TEST_MODE)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        overlayDialog.setImageOnLongClickListener(onLongClickListener);
    }

    @UiThread
    public void showMultipleClaimingDialog(FragmentManager fragmentManager, int itemCount) {
        // Starts a multi-item claim; the claiming update methods below switch this same dialog to
        // success, partial success or failure.
        overlayDialog = OverlayDialog_.builder()
                .overlayType(MULTIPLE_CLAIM)
                .totalItems(itemCount)
                .isCancelable(false)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void updateMultipleClaimingDialogToPartialSuccess(int itemCount, int successfulItemCount) {
        // Updates are dropped when no dialog is tracked or it is not visible, for example after it
        // was hidden or before show() has attached it.
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.updateToPartialSuccessMultipleClaimingDialog(itemCount, successfulItemCount);
        }
    }

    @UiThread
    public void updateMultipleClaimingDialogToSuccess() {
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.updateToSuccessMultipleClaimingDialog();
        }
    }

    @UiThread
    public void updateClaimingDialogToFail(int errorMessageId) {
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.updateToFailClaimingDialog(errorMessageId);
        }
    }

    @UiThread
    public void showGenericSavedDialog(FragmentManager fragmentManager, String savedTitle) {
        // The only show method here that forces cancelable to true.
        overlayDialog = OverlayDialog_.builder()
                .overlayType(GENERIC_SAVED)
                .titleArg(savedTitle)
                .isCancelable(true)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showRemoveWiredSensorDialog(FragmentManager fragmentManager, View.OnClickListener unclaimOnClickListener, View.OnClickListener closeOnClickListener) {
        overlayDialog = OverlayDialog_.builder().overlayType(REMOVE_WIRED_SENSOR).build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        // Both click listeners are handed over only after show(), not through the builder.
        overlayDialog.overrideUnclaimOnClickListener(unclaimOnClickListener);
        overlayDialog.overrideCloseOnClickListener(closeOnClickListener);
    }

    @UiThread
    public void updateToGenericSavingDialog() {
        if (overlayDialog != null && overlayDialog.isVisible()) {
            // Switches the visible dialog back to the saving state with the injected default
            // title.
            overlayDialog.updateToGenericSavingDialog(savingTitle);
        }
    }

    @UiThread
    public void updateToGenericSavedDialog() {
        updateToGenericSavedDialog(savedTitle);
    }

    @UiThread
    public void updateToGenericSaveErrorDialog() {
        // Uses the injected error title and message; the two-argument overload logs the dialog
        // state even when it is not visible.
        updateToGenericSaveErrorDialog(saveErrorTitle, saveErrorMessage);
    }

    @UiThread
    public void updateToGenericSavedDialog(String savedTitle, String savedMessage) {
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.updateToGenericSaved(savedTitle, savedMessage);
        }
    }

    @UiThread
    public void updateToSavingStandaloneDialog(FragmentManager fragmentManager) {
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.updateToSavingStandaloneConfig(savingTitle);
        }
    }

    @UiThread
    public void updateToSavedStandaloneDialog(FragmentManager fragmentManager) {
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.updateToSavedStandaloneConfig();
        }
    }

    @UiThread
    public void updateProgress(AnimatedSavingProgress progress) {
        // Progress also needs the fragment resumed, not just visible, so ticks arriving while the
        // host is paused are skipped rather than applied.
        if (overlayDialog != null && overlayDialog.isVisible() && overlayDialog.isResumed()) {
            overlayDialog.updateSaveProgress(progress);
        }
    }

    @UiThread
    public void updateProgressText(int progressValue) {
        if (overlayDialog != null && overlayDialog.isVisible() && overlayDialog.isResumed()) {
            // Same guard as updateProgress, but forwards a plain integer for the claim progress.
            overlayDialog.updateClaimProgress(progressValue);
        }
    }

    /**
     * This has no UI-thread annotation, so it runs on the caller's thread and must be called from
     * the main thread. It uses plain dismiss(), which throws once the host's state is saved, and
     * it clears the reference.
     */
    public void hideGenericDialogImmediate() {
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.dismiss();
            clearReference();
        }
    }

    /**
     * Hides with no callback; the dismiss still waits about 500 ms because hideDialogWithTime is
     * delayed.
     */
    public void hideDialog() {
        hideDialog(null);
    }

    /**
     * Adds a 500 ms wait inside hideDialogWithTime on top of its 500 ms start delay, so the
     * dismiss comes about 1000 ms after the call and the callback about 500 ms after that.
     */
    public void hideDialogSafeMode(DialogCallback callback) {
        hideDialogWithTime(callback, 500);
    }

    /**
     * A time of 0 selects the branch that may finish the progress bar animation before dismissing.
     */
    public void hideDialog(DialogCallback callback) {
        hideDialogWithTime(callback, 0);
    }

    /**
     * Starts 500 ms after the call. With a positive time the dismiss is posted that many ms later;
     * with zero time and a running dialog animator the progress bar is first run to its maximum;
     * otherwise, or when no visible dialog is tracked, notifyFinish runs at once so the callback
     * is still scheduled.
     */
    @UiThread(delay = 500)
    public void hideDialogWithTime(DialogCallback callback, int time) {

        if (overlayDialog != null && overlayDialog.isVisible()) {
            AviOnLogger.d(TAG, "hideDialogWithTime: overlayDialog visible...");
            if (time > 0) {
                // This method runs on the main thread, so the Handler created here posts back to
                // the main looper.
                new Handler().postDelayed(() -> notifyFinish(callback), time);
            } else {
                ObjectAnimator animatorDismiss = overlayDialog.getAnimator();
                // Only a running animator triggers the fill; a missing or stopped one goes
                // straight to notifyFinish.
                if (animatorDismiss != null && animatorDismiss.isRunning()) {
                    // stop the running animation and fill the progress bar before dismissing
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Cancelled inside the 100 ms post, so the old animator is stopped before
                        // the new one starts from the bar's current value.
                        animatorDismiss.cancel();
                        // Example: a bar at 40 animates from 40 up to PROGRESS_MAX over
                        // PROGRESS_FINISH_DURATION, starting where the cancelled animator left it.
                        ObjectAnimator animator = ObjectAnimator
                                .ofInt(overlayDialog.getProgressBar(), OverlayDialog.PROGRESS_PROPERTY_NAME,
                                        overlayDialog.getProgressBar().getProgress(), OverlayDialog.PROGRESS_MAX);
                        animator.setDuration(OverlayDialog.PROGRESS_FINISH_DURATION);
                        // Both end and cancel lead to notifyFinish, so a cancelled fill still
                        // closes the dialog and schedules the callback.
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                notifyFinish(callback);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                notifyFinish(callback);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator.start();
                    }, 100);
                } else {
                    notifyFinish(callback);
                }
            }
        } else {
            // No visible dialog: notifyFinish still dismisses any tracked hidden instance and
            // schedules the callback.
            notifyFinish(callback);
        }
    }

    /**
     * This uses dismissAllowingStateLoss so the hide still works after the host has saved its
     * state. The callback is scheduled 500 ms later on a background thread; the field is cleared
     * at once.
     */
    private void notifyFinish(DialogCallback callback) {
        AviOnLogger.d(TAG, "notifyFinish: overlayDialog null: " + (overlayDialog == null));
        if (overlayDialog != null) {
            overlayDialog.dismissAllowingStateLoss();
            // The callback is scheduled before the field is cleared, but its 500 ms background
            // delay makes it run after clearReference, so by then isShowingDialog reads false
            // unless another dialog was shown meanwhile.
            callCallback(callback);
            clearReference();
        } else {
            callCallback(callback);
        }
    }

    /**
     * Runs on a background thread, so onFinish has to post to the main thread itself before
     * touching views. A null callback is ignored, which is how hideDialog() finishes without
     * notifying anyone.
     */
    @Background(delay = 500)
    protected void callCallback(DialogCallback callback) {
        if (callback != null) {
            AviOnLogger.d(TAG, "callCallback");
            callback.onFinish();
        }
    }


    /**
     * Overwrites any tracked dialog; the title and cancel flag come from the caller, and the
     * shorter generic overload fills them with defaults.
     */
    @UiThread
    public void showGenericSavingDialog(FragmentManager fragmentManager, String titleText, boolean isCancelable) {
        overlayDialog = OverlayDialog_.builder()
                .overlayType(GENERIC_SAVING)
                .titleArg(titleText)
                .isCancelable(isCancelable)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showSavingDialog(FragmentManager fragmentManager, String deviceName, boolean isBT, boolean isCancelable) {
        // The BLE saving type carries the device name, and isBT is passed as the please-wait flag.
        overlayDialog = OverlayDialog_.builder()
                .overlayType(BLE_SAVING)
                .itemName(deviceName)
                .bleSavingPleaseWait(isBT)
                .isCancelable(isCancelable)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void updateToGenericSaveErrorDialog(String errorTitle, String errorMessage) {
        if (overlayDialog != null) {
            // Logs visibility and resumed state first, so a dropped error update can be traced;
            // only a visible dialog is updated.
            AviOnLogger.d(TAG, "updateToGenericSaveErrorDialog isVisible " + overlayDialog.isVisible() + " isResumed " + overlayDialog.isResumed());
            if (overlayDialog.isVisible()) {
                overlayDialog.updateToGenericSaveErrorDialog(errorTitle, errorMessage);
            }
        }
    }

    @UiThread
    public void updateToGenericSavedDialog(String savedTitle) {
        if (overlayDialog != null && overlayDialog.isVisible()) {
            overlayDialog.updateToGenericSaved(savedTitle);
        }
    }

    /**
     * Both overloads are delayed 500 ms, so a result that comes at once still finds the dialog
     * that showScheduleApplyDialog shows 200 ms late. Neither checks visibility, only that a
     * dialog reference exists.
     */
    @UiThread(delay = 500)
    public void processCompleted(int completedType) {
        if (overlayDialog != null) {
            // Forwards the completion type to whatever dialog is tracked, whatever its overlay
            // type.
            overlayDialog.processCompleted(completedType);
        }
    }

    @UiThread(delay = 500)
    public void processCompleted(int completedType, String textMessage) {
        if (overlayDialog != null) {
            overlayDialog.processCompleted(completedType, textMessage);
        }
    }

    /**
     * Runs 1000 ms after the call, then applies the same visibility check as the undelayed
     * overload at that later moment.
     */
    @UiThread(delay = 1000)
    public void updateToGenericSavedDialogWithDelay(String savedTitle) {
        updateToGenericSavedDialog(savedTitle);
    }

    @UiThread
    public void showGenericSavingDialog(FragmentManager fragmentManager, String titleText, String thirdLineMessage, String actionInProgress, boolean isCancelable) {
        // The fullest generic saving variant: adds a third message line and an in-progress action
        // text to the title.
        overlayDialog = OverlayDialog_.builder()
                .overlayType(GENERIC_SAVING)
                .titleArg(titleText)
                .messageArg(thirdLineMessage)
                .actionProgressArg(actionInProgress)
                .isCancelable(isCancelable)
                .build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    /**
     * Not thread-annotated, so it reads the field on the caller's thread; it turns false once the
     * reference is cleared or the dialog stops being visible.
     */
    public boolean isShowingDialog() {
        return overlayDialog != null && overlayDialog.isVisible();
    }

    @UiThread
    public void showAvidsRangeRequestDialog(FragmentManager fragmentManager, View.OnClickListener onClickListener) {
        // The listener given here is passed to overrideDismissListener after show().
        overlayDialog = OverlayDialog_.builder().overlayType(AVIDS_RANGE_REQUEST).build();
        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        overlayDialog.overrideDismissListener(onClickListener);
    }

    @UiThread
    public void updateAvidsRangeStatus(Resource range) {
        overlayDialog.updateAvidsRequestStatus(range);
    }

    @UiThread
    public void showSavingDialogNonCancelable(FragmentManager fragmentManager, String deviceName) {
        // Same as the two-argument showSavingDialog.
        showSavingDialog(fragmentManager, deviceName, false, false);
    }

    /**
     * Callers subclass this to learn when a hide has finished; onFinish runs on a background
     * thread about 500 ms after the dismiss.
     */
    public abstract static class DialogCallback {

        public abstract void onFinish();
    }

    /**
     * The field is nulled on the UI thread right after the dismiss, so it never points at the
     * dismissed instance.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void clearReference() {
        overlayDialog = null;
    }
}
