/*
 * Shows a full-screen overlay dialog whose content is picked by the overlayType fragment argument,
 * for states such as wake-up prompts, unclaiming, saving progress, schedule updates and multi-item
 * claims. Once the views are injected, afterViews runs setupView, which hands off to one layout
 * method; that method shows or hides views and sets text. Callers then move the same instance into
 * progress, success or failure states through the public update methods, processCompleted and
 * setClaimProgressText. User taps post events through the fragment's EventManager rather than
 * acting directly. The fields shared across these calls are one animator, which serves whichever
 * progress bar is animating, and titleArg and itemName, which several methods overwrite.
 */
package com.alvafen.app.common;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.alvafen.R;
import com.alvafen.app.ble.response.event.DeviceBrokenEvent;
import com.alvafen.app.ble.response.event.UnclaimEvent;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.CancelClaimEvent;
import com.alvafen.bus.DiscardChangesEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RetryEvent;
import com.alvafen.event.EventManager;
import com.alvafen.util.AnimatedSavingProgress;
import com.alvafen.util.FontUtils;
import com.alvafen.util.Resource;
import com.alvafen.util.ScreenUtils;
import com.alvafen.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.overlay_dialog_layout)
public class OverlayDialog extends DialogFragment {

    public final static String OVERLAY_DIALOG_FRAGMENT_ID = "OVERLAY_DIALOG_FRAGMENT_ID";
    /**
     * Length in milliseconds of the simulated progress run, so a mock animation fills the bar over
     * 10 seconds.
     */
    public static final int PROGRESS_TOTAL_DURATION = 10000;
    public static final int PROGRESS_FINISH_DURATION = 1000;
    /**
     * Property name that ObjectAnimator turns into calls to ProgressBar.setProgress(int) on each
     * frame.
     */
    public static final String PROGRESS_PROPERTY_NAME = "progress";
    /**
     * Scale given to any bar driven by the mock animation, so the bar has 1000 steps whatever its
     * own max was before.
     */
    public static final int PROGRESS_MAX = 1000;

    private static String TAG = OverlayDialog.class.getSimpleName();
    /**
     * Each click handler in this class posts on this instance, and each fragment instance creates
     * its own.
     */
    private EventManager eventManager = new EventManager();
    /**
     * Decides the layout in setupView and the outcome branch in processCompleted, and RetryEvent
     * carries it too; a switch on a null enum throws NullPointerException, so this must be set
     * before the views are bound.
     */
    @FragmentArg
    protected OverlayType overlayType;
    @FragmentArg
    protected String itemName;
    /**
     * Number of devices in a multi-claim; 1 selects the single-claim layout, and processCompleted
     * uses it to report how many schedule updates succeeded.
     */
    @FragmentArg
    protected int totalItems;
    @FragmentArg
    protected String titleArg;
    @FragmentArg
    protected String messageArg;
    @FragmentArg
    protected String descriptionArg;
    /**
     * Replaces the saving label only when it is non-empty, which setSaving checks.
     */
    @FragmentArg
    protected String actionProgressArg;
    /**
     * When true, the BLE saving layout also shows the wait-a-second message under the item name.
     */
    @FragmentArg
    protected boolean bleSavingPleaseWait = false;
    @ViewById
    protected TextView title;
    @ViewById
    protected TextView message;
    @ViewById
    protected TextView saving;
    @ViewById
    protected ImageView imgheader;
    @ViewById
    protected ImageView image;
    @ViewById
    protected TextView close;
    @ViewById
    protected TextView unclaim;
    @ViewById(com.alvafen.R.id.wake_up_text)
    protected TextView wakeUpText;
    @ViewById(R.id.wake_up_text_2_lines)
    protected TextView wakeUpText2Lines;
    @ViewById
    protected TextView broken_controller;
    @ViewById(R.id.close_full)
    protected TextView closeFull;
    @ViewById
    protected TextView discard;
    @ViewById
    protected TextView unclaiming;
    @ViewById
    protected TextView configuring;
    @ViewById
    protected ProgressBar progress;
    @ViewById
    protected ProgressBar spinner;
    @ViewById(R.id.center_title)
    protected TextView centerTitle;
    @ViewById(R.id.message_title)
    protected TextView messageTitle;
    @ViewById(R.id.center_message)
    protected TextView centerMessage;

    /**
     * Only one mock animation exists at a time; startMockAnimationFor cancels this one before
     * making the next, so two animators never drive bars at once.
     */
    private ObjectAnimator animator;
    @ViewById(com.alvafen.R.id.dismiss_failed)
    protected Button dismissButton;
    @ViewById(R.id.dismiss_overlay)
    protected Button dismissOverlay;
    @ViewById(R.id.retry)
    protected Button retryButton;
    @ViewById(com.alvafen.R.id.retry_container)
    protected LinearLayout retryContainer;

    @ViewById(R.id.saving_update_container)
    protected ConstraintLayout savingProgressContainer;

    @ViewById(R.id.progress_saving_description)
    protected TextView savingProgressTimeLeft;
    @ViewById(R.id.progress_saving_value)
    protected TextView savingProgressValue;
    @ViewById(R.id.bottom_actions)
    protected LinearLayout bottom_actions;

    /**
     * Applied in setupView; while true, back presses and outside touches reach onCancel and so
     * close().
     */
    @FragmentArg
    protected boolean isCancelable = true;

    /**
     * This view and legacyLayout are alternative roots; the claim-progress methods hide
     * legacyLayout and show this one, and getProgressBar uses that visibility to choose a bar.
     */
    @ViewById(R.id.overlay_claim_progress)
    protected View overlayClaimProgress;
    @ViewById(R.id.legacy_layout)
    protected View legacyLayout;
    @ViewById(R.id.title_claim_progress)
    protected TextView titleClaimProgressText;
    @ViewById(R.id.message_claim_progress)
    protected TextView messageClaimProgressText;
    @ViewById(R.id.center_message_claim_progress)
    protected TextView centerMessageClaimProgressText;
    @ViewById(R.id.progress_claim)
    protected ProgressBar progressClaim;
    @ViewById(R.id.cancel_claim_progress)
    protected TextView cancelClaimProgressButton;
    @ViewById(R.id.option_dismiss_claim)
    protected TextView optionDismissClaimButton;
    /**
     * Stops unclaim() from posting more than one UnclaimEvent; nothing in this class sets it back
     * to false.
     */
    private boolean isUnclaiming = false;

    /**
     * Shared base for the generic and standalone saving states, which reads titleArg, messageArg
     * and actionProgressArg, so callers that want a new title set titleArg before calling it. It
     * shows the title, message title, header, progress bar and saving label, and hides the action
     * buttons and the retry row.
     */
    private void prepareForGenericSaving() {
        title.setVisibility(View.VISIBLE);
        setTitle(titleArg);
        messageTitle.setVisibility(View.VISIBLE);
        setMessage(messageArg);
        progress.setVisibility(View.VISIBLE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.GONE);
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        setSaving(actionProgressArg);
        saving.setVisibility(View.VISIBLE);
        configuring.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        dismissOverlay.setVisibility(View.GONE);
        retryContainer.setVisibility(View.GONE);
    }

    /**
     * Shared base for the schedule edition and check-up layouts; it shows the spinner instead of
     * the progress bar, because these states get no animated fill.
     */
    private void prepareForSchedule() {
        imgheader.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        title.setGravity(Gravity.CENTER);
        message.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        saving.setVisibility(View.VISIBLE);
        retryContainer.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.GONE);
        centerMessage.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Keeps the current title visibility and swaps in the almost-done text with the wake-up hint,
     * hiding every action button.
     */
    private void setAlmostDoneWithProgress() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.GONE);
        message.setText(R.string.claim_battery_powered_detail);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Centres the item name in place of the usual title, adds the wait message only when
     * bleSavingPleaseWait is set, and ends by starting the fake fill on the main progress bar.
     */
    private void setBleSaving() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.VISIBLE);
        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        centerTitle.setText(itemName);
        if (bleSavingPleaseWait) {
            centerMessage.setVisibility(View.VISIBLE);
            centerMessage.setText(R.string.wait_a_sec);
        }
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.VISIBLE);
        configuring.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        startMockAnimationFor(progress);
    }

    /**
     * Swaps the small close button for closeFull, whose handler clears the screen flag and posts
     * the dismiss event without calling dismiss().
     */
    private void setClaimBatteryPowered() {
        title.setText(R.string.claim_battery_powered);
        message.setText(R.string.claim_battery_powered_detail);
        messageTitle.setVisibility(View.GONE);
        message.setGravity(Gravity.START);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        closeFull.setVisibility(View.VISIBLE);
    }

    /**
     * Restart prompt that names the device through itemName and turns the close button into a
     * continue action; the header, progress and saving views are hidden.
     */
    private void setDFURestart() {
        title.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.restart_device_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(getString(R.string.restart_device_message, itemName));
        close.setText(R.string.continue_text);
        close.setVisibility(View.VISIBLE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        imgheader.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);

    }

    /**
     * Builds the saving layout and then starts the fake fill; the layout has to be ready first
     * because the animation resets the bar it targets.
     */
    private void setGenericSaving() {
        prepareForGenericSaving();
        startMockAnimationFor(progress);
    }

    /**
     * Switches to the claim-progress layout. With one item there are no counts to report, so the
     * cancel button is hidden and a fake animation runs. With several items the bar's max becomes
     * the item count and starts at the first item; for totalItems 3 that is max 3, progress 1,
     * text built from (1, 3).
     */
    private void setMultipleClaim() {
        legacyLayout.setVisibility(View.GONE);
        overlayClaimProgress.setVisibility(View.VISIBLE);
        if (totalItems == 1) {
            titleClaimProgressText.setText(R.string.claim_single_claim_add);
            centerMessageClaimProgressText.setText(R.string.claim_single_claim__progress);
            cancelClaimProgressButton.setVisibility(View.INVISIBLE);
        } else {
            progressClaim.setMax(totalItems);
            setClaimProgressText(1, totalItems);
        }

        // The first tap posts the cancel event, shows a cancelling message and then swaps in an
        // empty listener, so later taps post nothing more.
        cancelClaimProgressButton.setOnClickListener(v -> {
            eventManager.post(new CancelClaimEvent());
            centerMessageClaimProgressText.setText(R.string.claim_multi_claim_cancel_in_progress);
            cancelClaimProgressButton.setVisibility(View.GONE);
            cancelClaimProgressButton.setOnClickListener(innerV -> {
            });
        });

        // Only for a single item; startMockAnimationFor sets the claim bar's max to 1000, which
        // replaces the item count scale.
        if (totalItems == 1) {
            startMockAnimationFor(progressClaim);
        }

    }

    /**
     * Centres the item name, zeroes the bar, and shows the unclaiming label in place of the saving
     * label before starting the fake fill.
     */
    private void setRemoving() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.VISIBLE);
        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        centerTitle.setText(itemName);
        imgheader.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.VISIBLE);
        startMockAnimationFor(progress);
    }

    /**
     * Reuses the schedule base, then sets the check-up title, the shared saving message and a
     * running label; processCompleted later reports the check-up result on this same layout.
     */
    private void setScheduleCheckUp() {
        prepareForSchedule();
        title.setText(R.string.schedule_check_up);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        message.setText(R.string.saving_message);
        saving.setText(R.string.schedule_check_up_running);
    }

    private void setScheduleEdition() {
        prepareForSchedule();
        title.setText(R.string.saving_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        message.setText(R.string.saving_message);
        saving.setText(R.string.saving_progress);
    }

    /**
     * Centred title with a wait message and the spinner; the progress bar stays hidden.
     */
    private void setScheduleMigration() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText(R.string.migrating_schedules);
        centerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        centerMessage.setVisibility(View.VISIBLE);
        centerMessage.setText(R.string.wait_a_sec);
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        saving.setVisibility(View.VISIBLE);
        saving.setText(R.string.updating);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Same layout as edition; only the outcome text differs, chosen by the SCHEDULE_REMOVE branch
     * of processCompleted.
     */
    private void setScheduleRemove() {
        setScheduleEdition();
    }

    /**
     * Wake-up prompt with a filled broken-controller button styled as the main action and a plain
     * close button relabelled dismiss; tapping the first posts DeviceBrokenEvent.
     */
    private void setUnclaimBatteryDevice() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(getString(R.string.wake_up_unclaim_sc_details));
        wakeUpText.setVisibility(View.VISIBLE);
        broken_controller.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        close.setBackground(null);
        broken_controller.setBackground(getResources().getDrawable(R.drawable.rounded_button));
        broken_controller.setTextColor(getResources().getColor(R.color.white));
        broken_controller.setAllCaps(false);
        broken_controller.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_detail_text_size));
        broken_controller.setVisibility(View.VISIBLE);
        close.setText(R.string.dismiss);
        close.setTextColor(getResources().getColor(R.color.main));
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Confirmation layout with a trash icon and HTML-formatted details; the unclaim and close
     * buttons keep their layout visibility, and close is restyled as a plain text button.
     */
    private void setUnclaimDevice() {
        imgheader.setVisibility(View.VISIBLE);
        image.setImageResource(R.drawable.trash_icon_large);
        title.setText(R.string.unclaim_device);
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
        message.setText(Html.fromHtml(getString(R.string.unclaim_device_details)));
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        close.setBackground(null);
        close.setTextColor(getResources().getColor(R.color.main));
    }

    /**
     * Like the battery-device unclaim prompt, but it uses the single-line wake-up hint, hides the
     * two-line one, shows the wake-up image and makes close visible.
     */
    private void setUnclaimSceneController() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(getString(R.string.wake_up_unclaim_sc_details));
        wakeUpText2Lines.setVisibility(View.GONE);
        broken_controller.setBackground(getResources().getDrawable(R.drawable.rounded_button));
        broken_controller.setTextColor(getResources().getColor(R.color.white));
        broken_controller.setAllCaps(false);
        broken_controller.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_detail_text_size));
        broken_controller.setVisibility(View.VISIBLE);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.wake_up_device));
        close.setText(R.string.dismiss);
        close.setTextColor(getResources().getColor(R.color.main));
        close.setBackground(null);
        close.setVisibility(View.VISIBLE);
    }

    /**
     * Wake-up prompt whose HTML details include itemName through a format argument.
     */
    private void setWakeUpForFinishOTA() {
        title.setText(R.string.wake_up_ota_finish);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_finish_details, itemName)));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Low-battery warning: title in red, itemName in the HTML details, and a battery image in
     * place of the wake-up hint.
     */
    private void setWakeUpForOtaLowBattery() {
        title.setText(R.string.wake_up_ota_low_battery);
        messageTitle.setVisibility(View.GONE);
        title.setTextColor(getResources().getColor(R.color.red));
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_low_battery_details, itemName)));
        image.setImageDrawable(getResources().getDrawable(R.drawable.low__batter__img));
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Same pattern as the finish prompt, with start text and the wake-up device image.
     */
    private void setWakeUpForStartOTA() {
        title.setText(R.string.wake_up_ota_start);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_start_details, itemName)));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.wake_up_device));
    }

    /**
     * Generic wake-up prompt that reuses the scene-controller unclaim strings but leaves close and
     * the image as the layout defines them.
     */
    private void setWakeUpWithDismiss() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(getString(R.string.wake_up_unclaim_sc_details));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    // Fake progress: animates the bar from 0 to max with a decelerating curve
    private void startMockAnimationFor(ProgressBar progressBar) {
        // Cancelling stops the previous bar at its current value, so a layout change cannot leave
        // an old animation writing to a hidden bar.
        if (animator != null) {
            animator.cancel();
        }
        progressBar.setProgress(0);
        progressBar.setMax(PROGRESS_MAX);
        // getProgress() is 0 here because of the reset above, so each run starts from empty.
        animator = ObjectAnimator.ofInt(progressBar, PROGRESS_PROPERTY_NAME, progressBar.getProgress(), PROGRESS_MAX);
        animator.setDuration(PROGRESS_TOTAL_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Runs once the annotated views are injected, which is the earliest point at which setupView
     * can touch them.
     */
    @AfterViews
    public void afterViews() {
        setupView();
    }

    /**
     * Posts the event only; the dialog stays open until something closes it.
     */
    @Click
    protected void broken_controller() {
        eventManager.post(new DeviceBrokenEvent());
    }

    @SuppressWarnings("unused")
    @Click
    public void close() {
        dismiss();
        // The activity can already be detached when a late click or cancel arrives, so the window
        // is reached only while it is present.
        if (getActivity() != null) {
            ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), false);
        }
        eventManager.post(new DismissOverlayEvent());
    }

    @SuppressWarnings("unused")
    @Click
    public void closeFull() {
        if (getActivity() != null) {
            ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), false);
        }
        eventManager.post(new DismissOverlayEvent());
    }

    /**
     * Posts the discard event and leaves the dialog open.
     */
    @Click
    public void discard() {
        eventManager.post(new DiscardChangesEvent());
    }

    @SuppressWarnings("unused")
    @Click
    public void dismiss_failed() {
        close();
    }

    @Click
    public void dismiss_overlay() {
        close();
    }

    /**
     * Returns the animator from the latest startMockAnimationFor call, or null if none has run on
     * this instance.
     */
    public ObjectAnimator getAnimator() {
        return animator;
    }

    /**
     * Opens the help page through an ACTION_VIEW intent; startActivity throws
     * ActivityNotFoundException when no installed app can handle it.
     */
    public void getClaimHelp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.support.example/"));
        startActivity(intent);
    }

    /**
     * Picks the bar of the root that is on screen: the main bar while the legacy layout is
     * visible, else the claim bar.
     */
    public ProgressBar getProgressBar() {
        if (legacyLayout.getVisibility() == View.VISIBLE) {
            return progress;
        } else {
            return progressClaim;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        dialog.getWindow().setBackgroundDrawableResource(R.color.black_92_opacity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRetainInstance(true);
        ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Generated code runs the body on the main thread, so callers may invoke this from any thread;
     * the new listener replaces close(), so a tap no longer dismisses unless the listener does it.
     */
    @UiThread
    public void overrideCloseOnClickListener(View.OnClickListener listener) {
        close.setOnClickListener(listener);
    }

    /**
     * Replaces the failure dismiss button's default close() binding in the same way.
     */
    @UiThread
    public void overrideDismissListener(View.OnClickListener listener) {
        dismissButton.setOnClickListener(listener);
    }

    @UiThread
    public void overrideMessage(String newMessage) {
        message.setText(newMessage);
    }

    @UiThread
    public void overrideTitle(String newMessage) {
        title.setText(newMessage);
    }

    @UiThread
    public void overrideUnclaimOnClickListener(View.OnClickListener listener) {
        unclaim.setOnClickListener(listener);
    }

    /**
     * Swaps in new text for itemName before the outcome runs, so the failure messages that format
     * itemName show it.
     */
    public void processCompleted(int failedItems, String generatedText) {
        itemName = generatedText;
        processCompleted(failedItems);
    }

    /**
     * Runs 100 ms later on the main thread; if the views are still missing, processCompleted
     * schedules it again, so it keeps retrying until they are bound.
     */
    @SuppressWarnings("unused")
    @UiThread(delay = 100)
    protected void processCompletedDelayed(int failedItems) {
        AviOnLogger.w(TAG, "processCompletedDelayed");
        processCompleted(failedItems);
    }

    /**
     * Passing overlayType lets the receiver tell which operation failed and should run again.
     */
    @Click
    public void retry() {
        eventManager.post(new RetryEvent(overlayType));
    }

    /**
     * Claim-instructions layout with a left-aligned message and the wake-up hint; it leaves the
     * image and close button as they are.
     */
    public void setAlmostDone() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.claim_device_detail);
        message.setGravity(Gravity.LEFT);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * The title comes from a format string filled with messageArg, so messageArg must hold the
     * text expected by that step-one string.
     */
    public void setAlmostDoneSceneController() {
        title.setText(String.format(getString(R.string.almost_done_title_step_1), messageArg));
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.claim_device_detail);
        message.setGravity(Gravity.LEFT);
        wakeUpText2Lines.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_scene_controller));
    }


    /**
     * Shows a fixed title and no message, progress or retry; updateAvidsRequestStatus later swaps
     * the title and shows the dismiss button.
     */
    public void setAvidsFreeRequest() {
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        title.setText("Getting new range of IDs");
        progress.setVisibility(View.GONE);
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        unclaim.setAllCaps(true);
        close.setBackground(getResources().getDrawable(R.drawable.button_border_rounded_main));
        close.setTextColor(getResources().getColor(R.color.main));
        close.setAllCaps(true);
        message.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
    }

    /**
     * Moves the claim bar to newProgress, animated on API 24 and later, where the two-argument
     * setProgress exists, and writes the count into the centre text. When the count reaches max,
     * for example 3 of 3, the cancel button is hidden because no items are left to cancel.
     */
    public void setClaimProgressText(int newProgress, int max) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressClaim.setProgress(newProgress, true);
        } else {
            progressClaim.setProgress(newProgress);
        }
        centerMessageClaimProgressText.setText(getResources().getString(R.string.claim_multi_claim_add_number, newProgress, max));

        if (newProgress == max) {
            cancelClaimProgressButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the main thread; it attaches the long-click listener to the header image.
     */
    @UiThread
    public void setImageOnLongClickListener(View.OnLongClickListener listener) {
        imgheader.setOnLongClickListener(listener);
    }

    public void setMessage(String messageArg) {
        message.setText(messageArg);
    }

    public void setNewStepSceneController() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.almost_done_message_step_1);
        message.setText(R.string.save_detail_step_2);
        message.setGravity(Gravity.LEFT);
        wakeUpText2Lines.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_scene_controller));
        close.setVisibility(View.GONE);
        closeFull.setVisibility(View.GONE);
    }

    public void setRemoveWiredSensor() {
        imgheader.setVisibility(View.VISIBLE);
        image.setImageResource(R.drawable.trash_icon_large);
        title.setText(R.string.remove_wired_sensor_title);
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
        message.setText(R.string.remove_wired_sensor_message);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        unclaim.setAllCaps(true);
        close.setBackground(getResources().getDrawable(R.drawable.button_border_rounded_main));
        close.setTextColor(getResources().getColor(R.color.main));
        close.setAllCaps(true);
    }

    public void setRetryForWakeUpWithDismiss() {
        title.setText(R.string.save_title_step_error);
        messageTitle.setVisibility(View.GONE);
        message.setText(R.string.save_detail_step_error);
        message.setGravity(Gravity.LEFT);
        wakeUpText2Lines.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_scene_controller));
    }

    /**
     * A null or empty argument keeps whatever saving text the layout already has.
     */
    public void setSaving(String messageArg) {
        if (messageArg != null && !messageArg.isEmpty()) {
            saving.setText(messageArg);
        }
    }

    public void setTitle(String message) {
        title.setText(message);
    }

    /**
     * Public entry for callers that start unclaiming themselves; it shows the same progress label
     * as unclaim() but does not post the event or set the guard flag.
     */
    public void setUnclaiming() {
        close.setVisibility(View.GONE);
        broken_controller.setVisibility(View.GONE);
        unclaiming.setVisibility(View.VISIBLE);
    }

    /**
     * Motion-sensor wake-up layout whose close button reads cancel; close still dismisses unless
     * overrideCloseOnClickListener replaced it.
     */
    public void setWakeUpForStandaloneConfig() {
        title.setText(R.string.almost_done_title_step_1);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.claim_device_detail);
        message.setGravity(Gravity.LEFT);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.product_motion_sensor_wake_up));
        image.setAdjustViewBounds(false);
        close.setBackground(null);
        close.setTextColor(getResources().getColor(R.color.main));
        close.setText(R.string.cancel);
        close.setAllCaps(true);
    }

    /**
     * Same as the standalone-config wake-up layout except for the detail text.
     */
    public void setWakeUpForTestMode() {
        title.setText(R.string.almost_done_title_step_1);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.wake_up_detail);
        message.setGravity(Gravity.LEFT);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.product_motion_sensor_wake_up));
        image.setAdjustViewBounds(false);
        close.setBackground(null);
        close.setTextColor(getResources().getColor(R.color.main));
        close.setText(R.string.cancel);
        close.setAllCaps(true);
    }

    /**
     * Order matters here: cancelability and font first, then the layout for the type, then
     * titleArg and descriptionArg, which override whatever title or message the layout set.
     * TOOLBAR_HELP and RETRY_SCHEDULE have no case, so those types get only the overrides and the
     * configuring text.
     */
    public void setupView() {
        setCancelable(isCancelable);
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);

        switch (overlayType) {
            case BATTERY:
                setClaimBatteryPowered();
                break;
            case ALMOST_DONE:
                setAlmostDone();
                break;
            case UNCLAIM_BATTERY_DEVICE:
                setUnclaimBatteryDevice();
                break;
            case UNCLAIM:
                setUnclaimDevice();
                break;
            case BLE_SAVING:
                setBleSaving();
                break;
            case WAKEUP_OTA_FINISH:
                setWakeUpForFinishOTA();
                break;
            case WAKEUP_OTA_START:
                setWakeUpForStartOTA();
                break;
            case WAKEUP_DISMISS:
                setWakeUpWithDismiss();
                break;
            case ALMOST_PROGRESS:
                setAlmostDoneWithProgress();
                break;
            case GENERIC_SAVING:
                setGenericSaving();
                break;
            case GENERIC_SAVED:
                // Builds the saving base and immediately turns it into the saved state, using
                // titleArg as the success title.
                prepareForGenericSaving();
                updateToGenericSaved(titleArg);
                break;
            case SCHEDULE_EDITION:
                setScheduleEdition();
                break;
            case SCHEDULE_CHECK_UP:
                setScheduleCheckUp();
                break;
            case SCHEDULE_REMOVE:
                setScheduleRemove();
                break;
            case SCHEDULE_APPLY:
                setScheduleEdition();
                break;
            case REMOVING:
                setRemoving();
                break;
            case SCHEDULE_MIGRATION:
                setScheduleMigration();
                break;
            case DFU_RESTART:
                setDFURestart();
                break;
            case OTA_LOW_BATTERY:
                setWakeUpForOtaLowBattery();
                break;
            case MULTIPLE_CLAIM:
                setMultipleClaim();
                break;
            case UNCLAIM_SCENE_CONTROLLER:
                setUnclaimSceneController();
                break;
            case ALMOST_DONE_SCENE_CONTROLLER:
                setAlmostDoneSceneController();
                break;
            case RETRY_ASSOCIATION_SCENE_CONTROLLER:
                setRetryForWakeUpWithDismiss();
                break;
            case REMOVE_WIRED_SENSOR:
                setRemoveWiredSensor();
                break;
            case WAKE_UP_STANDALONE_CONFIG:
                setWakeUpForStandaloneConfig();
                break;
            case STANDALONE_CONFIG_SAVING:
                showSavingStandaloneConfig();
                break;
            case WAKE_UP_TEST_MODE:
                setWakeUpForTestMode();
                break;
            case AVIDS_RANGE_REQUEST:
                setAvidsFreeRequest();
                break;
            case STANDALONE_CONFIG_SAVING_WITH_PROGRES:
                showSavingStandaloneConfig();
                // Starts in state 1 with a placeholder 0% and remaining-time text until the first
                // real update arrives.
                updateSaveProgress(new AnimatedSavingProgress("0%", "Calculating remaining time..", 1));
        }

        // Runs after the switch, so a non-empty titleArg wins over any title the layout set;
        // showSavingStandaloneConfig fills titleArg, so its saving title is applied again here.
        if (!StringUtils.isNullOrEmpty(titleArg)) {
            setTitle(titleArg);
        }
        if (!StringUtils.isNullOrEmpty(descriptionArg)) {
            setMessage(descriptionArg);
        }
        // Rebuilt on every setup from itemName, even when the layout keeps the view hidden.
        configuring.setText(Html.fromHtml(getString(R.string.configuring_switch, itemName)));
    }

    /**
     * Rebuilds the whole layout from the current field values 200 ms later on the main thread.
     */
    @UiThread(delay = 200)
    public void setupViewDelayed() {
        setupView();
    }

    /**
     * Writes titleArg before building the base, so both the base and any later setupView show the
     * saving title.
     */
    public void showSavingStandaloneConfig() {
        titleArg = getString(R.string.saving_title);
        prepareForGenericSaving();
        messageTitle.setVisibility(View.VISIBLE);
        message.setText(R.string.stay_on_screen_for_a_few_moments);
        message.setGravity(Gravity.CENTER);
        startMockAnimationFor(progress);
    }

    /**
     * The guard means repeated taps post UnclaimEvent once; the buttons are replaced by the
     * progress label at the same time.
     */
    @Click
    protected void unclaim() {
        if (!isUnclaiming) {
            isUnclaiming = true;
            eventManager.post(new UnclaimEvent());
            unclaim.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
            unclaiming.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dismiss button is shown for every status; the title is set only for Success, Failure or
     * Loading, and any other Resource subtype keeps the current title.
     */
    @UiThread
    public void updateAvidsRequestStatus(Resource resource) {
        dismissButton.setVisibility(View.VISIBLE);

        if (resource instanceof Resource.Success) {
            title.setText(getString(R.string.avid_range_overlay_tittle));

        } else if (resource instanceof Resource.Failure) {
            title.setText(getString(R.string.avid_range_overlay_fail));

        } else if (resource instanceof Resource.Loading) {
            title.setText(getString(R.string.avid_range_loading));
        }
    }

    /**
     * Reports processed items against totalItems, so the text reads, for example, 2 of 5, and the
     * cancel button hides when processed equals totalItems.
     */
    public void updateClaimProgress(int processed) {
        setClaimProgressText(processed, totalItems);
    }

    /**
     * State 1 shows the progress container with the caller's remaining-time and percentage text
     * and keeps the action row hidden. Any other state shows the action row and hides the
     * container, and only state 2 also shows the dismiss button. This sets titleArg but not the
     * title view, so the title changes only on a later setupView.
     */
    public void updateSaveProgress(AnimatedSavingProgress savingProgress) {
        bottom_actions.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        // The spinner and saving label are hidden above for every state, so a progress update
        // always replaces the indeterminate indicator.
        if (savingProgress.getSavingState() == 1) {
            savingProgressContainer.setVisibility(View.VISIBLE);
            titleArg = getString(R.string.saving_title);
            messageTitle.setVisibility(View.VISIBLE);
            message.setText(R.string.stay_on_screen_for_a_few_moments);
            message.setGravity(Gravity.CENTER);
            progress.setVisibility(View.GONE);
            savingProgressTimeLeft.setText(savingProgress.getRemainingTime());
            savingProgressValue.setText(savingProgress.getUpdateProgres());
            bottom_actions.setVisibility(View.GONE);
            saving.setVisibility(View.GONE);
        }else{
            bottom_actions.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            savingProgressContainer.setVisibility(View.GONE);
            dismissOverlay.setVisibility(savingProgress.getSavingState() == 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the claim root itself, so it works even if setMultipleClaim never ran. A count of 0 or
     * 1 uses the singular strings, and more than 1 uses the plural ones; the dismiss option then
     * calls close().
     */
    public void updateToFailClaimingDialog(int failClaims) {
        legacyLayout.setVisibility(View.GONE);
        overlayClaimProgress.setVisibility(View.VISIBLE);
        if (failClaims <= 1) {
            titleClaimProgressText.setText(R.string.claim_fail_title);
            messageClaimProgressText.setText(R.string.claim_fail_message);
        } else {
            titleClaimProgressText.setText(R.string.claim_fail_title_multiple);
            messageClaimProgressText.setText(R.string.claim_fail_message_multiple);
        }
        centerMessageClaimProgressText.setVisibility(View.GONE);
        progressClaim.setVisibility(View.GONE);
        cancelClaimProgressButton.setVisibility(View.GONE);
        optionDismissClaimButton.setVisibility(View.VISIBLE);
        optionDismissClaimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * Keeps the current layout and swaps in the error text, showing the retry row and the action
     * row while hiding every progress indicator.
     */
    public void updateToGenericSaveErrorDialog(String titleMessage, String messageError) {
        setTitle(titleMessage);
        setMessage(messageError);
        retryContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        savingProgressContainer.setVisibility(View.GONE);
        dismissOverlay.setVisibility(View.GONE);
        bottom_actions.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the message, so only the success title and the dismiss button remain; the overload
     * below keeps a message as well.
     */
    public void updateToGenericSaved(String successMessage) {
        setTitle(successMessage);
        dismissOverlay.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
    }

    /**
     * Stores the new title in titleArg before the base reads it, then restarts the fake fill from
     * zero.
     */
    public void updateToGenericSavingDialog(String message) {
        titleArg = message;
        prepareForGenericSaving();
        startMockAnimationFor(progress);
    }

    /**
     * Both counts fill the partial-success string; the bar and cancel button give way to a dismiss
     * option that calls close().
     */
    public void updateToPartialSuccessMultipleClaimingDialog(int processed, int failed) {
        titleClaimProgressText.setText(R.string.claim_multi_claim_added_partial);
        messageClaimProgressText.setText(getResources().getString(R.string.claim_multi_claim_add_number_added_partial, processed, failed));
        centerMessageClaimProgressText.setVisibility(View.GONE);
        progressClaim.setVisibility(View.GONE);
        cancelClaimProgressButton.setVisibility(View.GONE);
        optionDismissClaimButton.setVisibility(View.VISIBLE);
        optionDismissClaimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * Uses the fixed changes-applied title and hides both message views.
     */
    public void updateToSavedStandaloneConfig() {
        setTitle(getString(R.string.changes_applied_title));
        dismissOverlay.setVisibility(View.VISIBLE);
        messageTitle.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
    }

    /**
     * Same as showSavingStandaloneConfig, but with a caller-supplied title in place of the fixed
     * saving title.
     */
    public void updateToSavingStandaloneConfig(String titleArg) {
        this.titleArg = titleArg;
        prepareForGenericSaving();
        messageTitle.setVisibility(View.VISIBLE);
        message.setText(R.string.stay_on_screen_for_a_few_moments);
        message.setGravity(Gravity.CENTER);
        startMockAnimationFor(progress);
    }

    /**
     * The message is built from totalItems, so it reports the whole batch as added.
     */
    public void updateToSuccessMultipleClaimingDialog() {
        titleClaimProgressText.setText(R.string.claim_multi_claim_added_ok);
        messageClaimProgressText.setText(getResources().getString(R.string.claim_multi_claim_add_number_added_ok, totalItems));
        centerMessageClaimProgressText.setVisibility(View.GONE);
        progressClaim.setVisibility(View.GONE);
        cancelClaimProgressButton.setVisibility(View.GONE);
        optionDismissClaimButton.setVisibility(View.VISIBLE);
        optionDismissClaimButton.setOnClickListener(view -> close());
    }

    /**
     * A success means failedItems is exactly 0. For the schedule types it sets the outcome title
     * and message and shows either the dismiss button or the retry row. Every other type only
     * hides the saving label and spinner and centres the message.
     */
    @UiThread
    public void processCompleted(int failedItems) {
        AviOnLogger.i(TAG, "processCompleted");
        // A null saving view means the views are not injected yet, which sends the call down the
        // delayed retry path.
        if (saving != null) {
            boolean succeedOperation = failedItems == 0;
            saving.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);

            message.setGravity(Gravity.CENTER);
            switch (overlayType) {
                case SCHEDULE_CHECK_UP:
                    dismissOverlay.setVisibility(View.VISIBLE);
                    if (succeedOperation) {
                        setTitle(getString(R.string.schedule_check_up_success));
                        message.setVisibility(View.GONE);
                    } else {
                        setTitle(getString(R.string.schedule_check_up_fail_title));
                        setMessage(getString(R.string.schedule_check_up_fail_message, itemName));
                    }
                    break;
                case SCHEDULE_EDITION:
                case SCHEDULE_APPLY:
                    if (succeedOperation) {
                        setTitle(getString(R.string.changes_applied_title));
                        setMessage(getString(R.string.schedule_changes_applied));
                        dismissOverlay.setVisibility(View.VISIBLE);
                    } else {
                        setTitle(getString(R.string.schedule_update_title_fails));
                        // Success and failure counts come from the batch size; with totalItems 5
                        // and failedItems 2 the message receives "3", "2" and itemName.
                        setMessage(getString(R.string.schedule_update_message_fails, String.valueOf(totalItems - failedItems), String.valueOf(failedItems), itemName));
                        retryContainer.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        dismissButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case SCHEDULE_REMOVE:
                    if (succeedOperation) {
                        setTitle(getString(R.string.changes_applied_title));
                        setMessage(getString(R.string.schedule_changes_applied));
                        dismissOverlay.setVisibility(View.VISIBLE);
                    } else {
                        setTitle(getString(R.string.schedule_remove_title_fails));
                        setMessage(getString(R.string.schedule_remove_message_fails));
                        retryContainer.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        dismissButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        } else {
            // Views are not bound yet; try again shortly
            processCompletedDelayed(failedItems);
        }
    }

    /**
     * Unlike the single-argument version, this shows the given message and the action row, and
     * hides the detailed progress container.
     */
    public void updateToGenericSaved(String successMessage, String message) {
        setTitle(successMessage);
        savingProgressContainer.setVisibility(View.GONE);
        dismissOverlay.setVisibility(View.VISIBLE);
        this.message.setText(message);
        this.message.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        bottom_actions.setVisibility(View.VISIBLE);
    }

    /**
     * One value per overlay state; setupView and processCompleted switch on it, and RetryEvent
     * carries it.
     */
    public enum OverlayType {
        BATTERY, UNCLAIM, UNCLAIM_BATTERY_DEVICE, UNCLAIM_SCENE_CONTROLLER,
        ALMOST_PROGRESS, ALMOST_DONE, ALMOST_DONE_SCENE_CONTROLLER,
        WAKEUP_DISMISS, WAKEUP_OTA_START, WAKEUP_OTA_FINISH, OTA_LOW_BATTERY,
        BLE_SAVING, GENERIC_SAVING, GENERIC_SAVED,
        SCHEDULE_MIGRATION, SCHEDULE_CHECK_UP, SCHEDULE_APPLY, SCHEDULE_EDITION, SCHEDULE_REMOVE, REMOVING, DFU_RESTART, MULTIPLE_CLAIM, TOOLBAR_HELP,
        RETRY_SCHEDULE, RETRY_ASSOCIATION_SCENE_CONTROLLER,
        WAKE_UP_STANDALONE_CONFIG, STANDALONE_CONFIG_SAVING, WAKE_UP_TEST_MODE, STANDALONE_CONFIG_SAVING_WITH_PROGRES, REMOVE_WIRED_SENSOR, AVIDS_RANGE_REQUEST
    }
}
