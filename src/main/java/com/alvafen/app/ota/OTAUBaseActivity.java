/*
 * Drives the screen for a four-step over-the-air firmware update: step indicators, buttons,
 * overlays and a timestamped debug log. A subclass supplies the view model and the step-specific
 * actions. afterInject builds the view model before afterViews reads its picture and firmware.
 * step1 to step4 and stepFinished move the indicators forward, and each failStepN marks its step
 * red, logs an OTA error event and offers a retry. For battery-powered items, wakeUpForStart and
 * wakeUpForComplete show an overlay and set waitingForWakeUp, and a matching WakeUpPushEvent then
 * starts the process or finishes step 4. Two WorkManager jobs load CS keys and merge them into the
 * image, and their results drive OtaUpdateManager forward.
 */
package com.alvafen.app.ota;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.LogType;
import com.alvafen.app.ota.custom.CustomOTAUActivity;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.rating.AppDataManager;
import com.alvafen.app.workers.ota.LoadCskeysFromXmlFileWorker;
import com.alvafen.app.workers.ota.MergeCSKeysToImageWorker;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.User;
import com.alvafen.event.Subscriber;
import com.alvafen.util.CircularStep;
import com.alvafen.util.FontUtils;
import com.alvafen.util.HoloCircularProgressBar;
import com.alvafen.util.PictureMapper;
import com.alvafen.util.analytics.AvionEventStatus;
import com.alvafen.util.analytics.OTAEvent;
import com.alvafen.util.analytics.OtaErrorCause;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Generic over the view model type so subclasses get typed access to it; AndroidAnnotations
 * generates the concrete subclass that injects the beans, extras and views declared below.
 */
@EActivity
public abstract class OTAUBaseActivity <VM extends OTAUBaseViewModel> extends AuthorizedAviOnActivity implements OTAUViewContext, Subscriber {
    private static final String TAG = OTAUBaseActivity.class.getSimpleName();
    /**
     * Wake-up wait for the end of the update; the millisecond value is 10 * 1000 = 10000 and is
     * handed to ThrottledCommand in wakeUpForComplete.
     */
    public static final int WAKE_UP_TIMEOUT_SECONDS = 10;
    public static final int WAKE_UP_TIMEOUT_MILLIS = WAKE_UP_TIMEOUT_SECONDS * 1000;

    @Bean
    protected AppDataCollector appDataCollector;

    @Bean
    protected AppDataManager appDataManager;

    /**
     * Null until afterInject runs, so nothing may touch it before injection completes.
     */
    protected VM viewModel;

    /**
     * Stays 0 when the launching intent carries no such extra; afterInject uses it to look up the
     * firmware.
     */
    @Extra
    protected int microcontrollerId = 0;

    @Extra
    protected ItemLocator itemLocator;

    @ViewById(R.id.item_device_image_progress)
    protected ProgressBar mProgressBar;

    @ViewById(R.id.device_image)
    protected RoundedImageView deviceImage;

    @ViewById(R.id.textview_scrollview)
    protected ScrollView debugView;

    @ViewById(R.id.ota_explanation)
    protected LinearLayout otaExplanation;

    @ViewById(R.id.ota_steps)
    protected LinearLayout stepsLayout;

    @ViewById(R.id.ota_process_title)
    protected TextView processTitle;
    @ViewById(R.id.ota_step1)
    protected CircularStep step1;
    @ViewById(R.id.ota_step2)
    protected CircularStep step2;
    @ViewById(R.id.ota_step3)
    protected CircularStep step3;
    @ViewById(R.id.ota_step4)
    protected CircularStep step4;
    @ViewById(R.id.ota_text1)
    protected TextView text1;
    @ViewById(R.id.ota_text2)
    protected TextView text2;
    @ViewById(R.id.ota_text3)
    protected TextView text3;
    @ViewById(R.id.ota_text4)
    protected TextView text4;

    @ViewById(R.id.ota_progress)
    protected TextView otaUpdateProgress;

    @ViewById(R.id.ota_button_left)
    protected TextView cancelButton;
    @ViewById(R.id.ota_button_right)
    protected TextView textDo;

    @ViewById(R.id.ota_button_center)
    protected TextView startOverButton;

    @ViewById(R.id.data_value)
    protected TextView mDataField;

    @ViewById(com.alvafen.R.id.title)
    protected TextView titleText;

    /**
     * Read by onBackPressed and written only by enableCancel, so the back key is blocked whenever
     * the cancel button is hidden.
     */
    private boolean canGoBack = true;
    /**
     * Counts appended log messages, not wrapped display lines; showMessageLog compares it with the
     * field's max lines to decide when to clear.
     */
    private int mMessageLine = 0;
    /**
     * Set by wakeUpForStart and wakeUpForComplete, cleared in step2; WakeUpPushEvent is ignored
     * while it is false.
     */
    private boolean waitingForWakeUp = false;
    /**
     * Stops step1dfu from stacking DFU overlays; only dismissOverlay clears it.
     */
    private boolean isDFUOverlayShowing = false;
    private String loadCskKeyWork = "loadCskKeyWork";


    /**
     * The one overlay the activity tracks; each show reassigns it, and dismissOverlay nulls it.
     */
    private OverlayDialog overlayDialog;

    /**
     * Runs after beans and extras are injected but before views are bound, so the view model is
     * configured with the firmware for microcontrollerId by the time afterViews reads it.
     */
    @AfterInject
    protected void afterInject() {
        viewModel = createViewModel();
        Firmware firmware  = viewModel.hardwareDescriptorUtils.getFirmware(microcontrollerId);
        viewModel.initialConfiguration(firmware);
    }

    @AfterViews
    protected void afterViews() {
        titleText.setText(R.string.ota_ready);
        FontUtils.applyFont(titleText, FontUtils.Fonts.LIGHT);

        // Loads the device picture from the view model's picture resource and its last-update
        // stamp into deviceImage.
        PictureMapper.setImage(null,
                deviceImage,
                mProgressBar,
                viewModel.getPictureResource(),
                viewModel.getPictureLastUpdate());

        deviceImage.setSelected(true);

        step1.setText(getString(R.string.step_1));
        step2.setText(getString(R.string.step_2));
        step3.setText(getString(R.string.step_3));
        step4.setText(getString(R.string.step_4));
        initializeButtons();

        // The firmware version suffix is added only for test accounts; for everyone else the
        // suffix is empty and the advice text is unchanged.
        String version = User.getInstance().getCredentials().isTestAccount() ? "\n Firmware: " + viewModel.getFirmware().getVersion() : "";

        setCommonTexts(getString(R.string.ota_inst), getString(R.string.ota_distance), getString(R.string.ota_advise) + version);

        // Any exception while setting up the developer debug log is swallowed, so the update
        // screen still works without it.
        try {
            if (User.getInstance().getCredentials().isTestAccount() && permissionsManager.isDeveloperAvailable()) {
                // The condition repeats the enclosing check, so inside this block the log view
                // always becomes visible.
                debugView.setVisibility(
                        (User.getInstance().getCredentials().isTestAccount()) && permissionsManager.isDeveloperAvailable() ? View.VISIBLE : View.GONE);

                // long press shares the debug log by e-mail
                deviceImage.setOnLongClickListener(view -> {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{User.getInstance().getEmail()});
                    i.putExtra(Intent.EXTRA_SUBJECT, "SMC log for " + itemLocator.getKey());
                    String text = mDataField.getText().toString();
                    // When the log contains "PROCESS_COMPLETED checksum", only the text from its
                    // last occurrence onward goes in the body. For example,
                    // "...boot...PROCESS_COMPLETED checksum 1A" sends "PROCESS_COMPLETED checksum
                    // 1A"; otherwise the whole log is sent.
                    i.putExtra(Intent.EXTRA_TEXT, text.lastIndexOf("PROCESS_COMPLETED checksum")>=0 ? text.substring(text.lastIndexOf("PROCESS_COMPLETED checksum")):text);
                    try {
                        // The full, untrimmed log is written to smcexport.txt in the app's files
                        // directory and attached as a stream. If the write throws, the trace is
                        // printed and the mail is still offered without the attachment.
                        File root = new File(getFilesDir().getAbsolutePath());
                        if (!root.exists()) {
                            root.mkdir();
                        }
                        File gpxfile = new File(root, "smcexport.txt");
                        FileWriter writer = new FileWriter(gpxfile);
                        writer.append(text);
                        writer.flush();
                        writer.close();
                        i.putExtra(Intent.EXTRA_STREAM, gpxfile.toURI());

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // The chooser throws ActivityNotFoundException when no app can handle the send
                    // intent; a toast reports it instead of crashing.
                    try {
                        startActivity(Intent.createChooser(i, "Send by Email (share)"));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(OTAUBaseActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds the animator most recently started by animateProgress; the cancel path acts on it.
     */
    private ObjectAnimator animation;

    /**
     * Animates the bar's "progress" property from 0 to 1. The count is passed straight to
     * setDuration, which takes milliseconds. A cancel call needs an earlier start call, because
     * the field is null until then.
     */
    @UiThread
    protected void animateProgress(final HoloCircularProgressBar holoCircularProgressBar, boolean cancel, int animationSeconds) {

        if (!cancel) {
            animation = ObjectAnimator.ofFloat(holoCircularProgressBar, "progress", 0f, 1f);
            animation.setDuration(animationSeconds);

            animation.setInterpolator(new DecelerateInterpolator());
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android calls onAnimationEnd after a cancel as well as after a normal
                    // finish, so the bar returns to 0 in both cases.
                    holoCircularProgressBar.setProgress(0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animation.start();
        } else {
            animation.cancel();
        }
    }

    /**
     * Called once, from afterInject; the result must expose hardwareDescriptorUtils and accept
     * initialConfiguration right away.
     */
    protected abstract VM createViewModel();

    /**
     * Safe to call with no overlay shown. It also clears the DFU flag so that step1dfu can show
     * its overlay again.
     */
    protected void dismissOverlay() {

        if (overlayDialog != null) {
            overlayDialog.dismiss();
            overlayDialog = null;
            isDFUOverlayShowing = false;
        }
    }

    /**
     * Called from onEvent as soon as a wake-up for this item arrives, before the step-based
     * branching.
     */
    public abstract void batteryDeviceFound();

    @Override
    public void refresh() {
    }

    /**
     * Reached through startFromWakeUP and when a dismissed overlay finds the item in DFU status.
     */
    public abstract void startStep1FromDFU();

    @UiThread
    protected void enableCancel(boolean enable) {
        if (enable) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        canGoBack = enable;
    }

    /**
     * Unlike enableCancel it is not marshalled to the UI thread, so callers must already be on it.
     */
    protected void enableOk(boolean enable) {
        if (enable) {
            textDo.setVisibility(View.VISIBLE);
        } else {
            textDo.setVisibility(View.GONE);
        }
    }

    /**
     * The click listener is reinstalled on every call, whether showing or hiding; a click always
     * runs the subclass's restartProcess.
     */
    protected void enableStartOver(boolean enable) {
        if (enable) {
            startOverButton.setVisibility(View.VISIBLE);
        } else {
            startOverButton.setVisibility(View.GONE);
        }
        startOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartProcess();
            }
        });
    }

    public abstract void restartProcess();

    /**
     * Records a non-fatal Crashlytics report, swaps the texts for the connection-error layout and
     * logs an OTA error with cause PING and the current retry attempt.
     */
    @Override
    public void failStep1() {
        AviOnLogger.i(TAG, "fail step 1");
        FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step1: Device not found"));
        enableCancel(true);
        enableOk(true);
        setConnectionErrorText();
        step1.setState(CircularStep.StepState.ERROR);
        AviOnApplication.logEvent(new OTAEvent(AvionEventStatus.ERROR, viewModel.getRetryOTAAttempt(), OtaErrorCause.PING), this);
        setFailStep();
    }

    /**
     * Earlier steps are shown as done, so the user sees exactly where the update stopped; the
     * logged cause is GATT_CONNECTION.
     */
    @Override
    public void failStep2() {
        AviOnLogger.i(TAG, "fail step 2");
        enableCancel(true);
        enableOk(true);
        step2.cancelAnimations();
        step1.setState(CircularStep.StepState.DONE);
        step2.setState(CircularStep.StepState.ERROR);
        AviOnApplication.logEvent(new OTAEvent(AvionEventStatus.ERROR, viewModel.getRetryOTAAttempt(), OtaErrorCause.GATT_CONNECTION), this);
        setFailStep();
    }

    /**
     * Also invoked when the CS-key merge worker fails. It hides the percentage shown during step
     * 3, and the logged cause is WRITE_FIRM.
     */
    @Override
    public void failStep3() {
        AviOnLogger.i(TAG, "fail step 3");
        enableCancel(true);
        enableOk(true);
        step3.cancelAnimations();
        step1.setState(CircularStep.StepState.DONE);
        step2.setState(CircularStep.StepState.DONE);
        step3.setState(CircularStep.StepState.ERROR);
        AviOnApplication.logEvent(new OTAEvent(AvionEventStatus.ERROR, viewModel.getRetryOTAAttempt(), OtaErrorCause.WRITE_FIRM), this);
        setFailStep();
        otaUpdateProgress.setVisibility(View.GONE);
    }

    /**
     * Reached from a validation failure or from the wake-up timeout in wakeUpForComplete. It is
     * the only failure path that also offers start-over.
     */
    @Override
    public void failStep4() {
        AviOnLogger.i(TAG, "fail step 4");
        enableCancel(true);
        enableStartOver(true);
        enableOk(true);
        step4.cancelAnimations();
        step1.setState(CircularStep.StepState.DONE);
        step2.setState(CircularStep.StepState.DONE);
        step3.setState(CircularStep.StepState.DONE);
        step4.setState(CircularStep.StepState.ERROR);
        AviOnApplication.logEvent(new OTAEvent(AvionEventStatus.ERROR, viewModel.getRetryOTAAttempt(), OtaErrorCause.VALIDATION), this);
        setFailStep();
    }

    /**
     * Only wires cancel to finish(); subclasses can override this to wire the other buttons.
     */
    protected void initializeButtons() {
        cancelButton.setOnClickListener(view -> finish());
    }

    /**
     * Enqueues a worker with the key image version as "buildID" and observes its state. SUCCEEDED
     * advances OtaUpdateManager to read the next CS block, FAILED shows an error, and other states
     * such as ENQUEUED or RUNNING are ignored.
     */
    @Override
    public void loadCskeysFromXmlFileTask(int keyImageVersion) {

        Data inputData = new Data.Builder()
                .putInt("buildID", keyImageVersion )
                .build();

        OneTimeWorkRequest loadKeyWorkRequest =
                new OneTimeWorkRequest.Builder(LoadCskeysFromXmlFileWorker.class)
                        .setInputData(inputData)
                        .build();
        WorkManager.getInstance(this)
                .enqueue(loadKeyWorkRequest);

        WorkManager.getInstance(getApplicationContext())
                .getWorkInfoByIdLiveData(loadKeyWorkRequest.getId())
                .observe(this, workInfo -> {
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        showMessageLog(getString(R.string.loading_cskey_ok));
                        OtaUpdateManager.getInstance().setNextReadCsBlockState();
                        OtaUpdateManager.getInstance().readNextCsBlock();
                    }
                    else if (workInfo.getState() == WorkInfo.State.FAILED) {
                        AviOnLogger.e(TAG, "Loading cskey XML file ERROR");
                        // The worker's output int is used as a string resource id, falling back to
                        // R.string.loading_cskey when the key is absent.
                        showMessageLog(getString(workInfo.getOutputData().getInt("CSKEYIMAGEWORKER_ERROR", R.string.loading_cskey)));
                    }
                });
    }

    /**
     * Enqueues the merge worker with the image path, crystal trim, Bluetooth address, bootloader
     * version and both roots. On success OtaUpdateManager sends the next image chunk; on failure
     * step 3 is marked failed.
     */
    @Override
    public void mergeCSKeysToImageTask(String imagePath,
                                       int crystalTrim,
                                       String bootloaderVersionHex,
                                       String btAddress,
                                       String identityRoot,
                                       String encryptionRoot
    )
    {

        // These keys must match what MergeCSKeysToImageWorker reads.
        Data inputData = new Data.Builder()
                .putString("OTA_IMG_PATH", imagePath)
                .putInt("mCrystalTrim", crystalTrim)
                .putString("mBtAddress", btAddress)
                .putString("bootloaderVersionHex", bootloaderVersionHex )
                .putString("mEncryptionRoot", encryptionRoot )
                .putString("mIdentityRoot", identityRoot )
                .build();

        OneTimeWorkRequest mergeCSKeysToImageTask =
                new OneTimeWorkRequest.Builder(MergeCSKeysToImageWorker.class)
                        .setInputData(inputData)
                        .build();
        WorkManager.getInstance(this)
                .enqueue(mergeCSKeysToImageTask);

        WorkManager.getInstance(getApplicationContext())
                .getWorkInfoByIdLiveData(mergeCSKeysToImageTask.getId())
                .observe(this, workInfo -> {
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        OtaUpdateManager.getInstance().sendNextImageChunk();
                    }
                    else if (workInfo.getState() == WorkInfo.State.FAILED) {
                        failStep3();
                    }
                });
    }

    /**
     * While steps run, enableCancel(false) has cleared canGoBack, so back presses are ignored.
     */
    @Override
    public void onBackPressed() {
        if (canGoBack) {
            super.onBackPressed();
        }
    }

    /**
     * Registering here lets the onEvent methods receive bus events; the overlay setting is turned
     * off for this screen and restored in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventManager.register(this);
        setShowOverlay(false);
    }

    /**
     * Undoes onCreate in reverse order before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        setShowOverlay(true);
        eventManager.unregister(this);
        super.onDestroy();
    }

    /**
     * Acts only while a wake-up is awaited and the event is for this item. At step 0, or step 1 in
     * CustomOTAUActivity, it shows a low-battery overlay or starts the update. At step 4 it
     * finishes the process; at other steps only batteryDeviceFound runs.
     */
    public void onEvent(WakeUpPushEvent event) {
        if (waitingForWakeUp && event.belongsTo(viewModel.getItem())) {
            AviOnLogger.i(TAG, "wakeup belongs to me");
            batteryDeviceFound();
            if (viewModel.getCurrentStep() == 0 || (this instanceof CustomOTAUActivity && viewModel.getCurrentStep() == 1)) {
                if (!event.getResponse().isBatteryAllowOTA()) {
                    overlayDialog = OverlayDialog_.builder()
                            .overlayType(OverlayDialog.OverlayType.OTA_LOW_BATTERY)
                            .itemName(viewModel.getName())
                            .build();
                    overlayDialog.show(getSupportFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
                } else {
                    AviOnLogger.i(TAG, "wakeup start process");
                    startFromWakeUP();
                }

            } else if (viewModel.getCurrentStep() == 4) {
                AviOnLogger.i(TAG, "wakeup update firm");
                stepFinished();
            }
        }
    }

    /**
     * Casts the item to HardwareDescriptorable, so the item must implement it. In DFU status it
     * starts step 1 and closes the overlay. For battery items it leaves the screen at the starting
     * step, or just closes the overlay later on. Otherwise it does nothing.
     */
    public void onEventMainThread(DismissOverlayEvent event) {
        if (((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().isOnDFUStatus()) {
            startStep1FromDFU();
            dismissOverlay();
        } else if (((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().isBatteryPowered()) {
            if (viewModel.getCurrentStep() == 0 || (this instanceof CustomOTAUActivity && viewModel.getCurrentStep() == 1)) {
                finish();
            } else {
                dismissOverlay();
            }
        }
    }

    /**
     * Replaces the advice in text4 with the formatted percentage and also logs it locally; step4
     * and failStep3 hide it again.
     */
    @Override
    @UiThread
    public void onOtaProgressUpdate(int percent) {
        text4.setVisibility(View.GONE);
        otaUpdateProgress.setVisibility(View.VISIBLE);
        otaUpdateProgress.setText(getResources().getString(R.string.ota_step3_progress, percent));
        AviOnLogger.i(TAG, getResources().getString(R.string.ota_step3_progress, percent), LogType.LOCAL);
    }

    @UiThread
    protected void scrollDebugToBottom() {
        debugView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Empties the view while resetting it to the grey common colour.
     */
    protected void setCommonText(TextView v) {
        setCommonText(v, "");
    }

    /**
     * Fills text2 to text4 only; text1 keeps whatever it had.
     */
    protected void setCommonTexts(String s1, String s2, String s3) {
        text2.setText(s1);
        text3.setText(s2);
        text4.setText(s3);
    }

    /**
     * Step-1 failure layout: a red, centred header naming the item, three centred detail lines,
     * and text4 left visible but empty.
     */
    protected void setConnectionErrorText() {
        processTitle.setTextColor(getResources().getColor(R.color.red));
        processTitle.setGravity(Gravity.CENTER);
        processTitle.setText(getString(R.string.ota_step1_fail_header, viewModel.getName()));
        text1.setGravity(Gravity.CENTER);
        text1.setVisibility(View.VISIBLE);
        text1.setText(getString(R.string.ota_step1_fail_detail1));
        text2.setGravity(Gravity.CENTER);
        text2.setVisibility(View.VISIBLE);
        text2.setText(getString(R.string.ota_step1_fail_detail2));
        text3.setGravity(Gravity.CENTER);
        text3.setVisibility(View.VISIBLE);
        text3.setText(getString(R.string.ota_step_fail_detail3));
        text4.setGravity(Gravity.CENTER);
        text4.setVisibility(View.VISIBLE);
        text4.setText("");
    }

    protected void setErrorText(TextView v, String s) {
        v.setTextColor(getResources().getColor(R.color.red));
        v.setGravity(Gravity.CENTER);
        v.setText(s);
    }

    /**
     * Shared tail of every failStepN: flags the view model as failed, relabels the right button as
     * retry, re-enables cancel and back, and saves the incremented OTA failure count.
     */
    protected void setFailStep() {
        viewModel.setProcessFail(true);
        textDo.setText(getString(R.string.ota_retry));
        enableCancel(true);
        appDataCollector.increaseOtaFails();
        appDataManager.save(appDataCollector.getAppData());
    }

    /**
     * A null or empty title hides the header with INVISIBLE, which keeps its layout space.
     */
    protected void setProcessTitle(String title) {
        if (!Strings.isNullOrEmpty(title)) {
            processTitle.setTextColor(getResources().getColor(R.color.grey_1));
            processTitle.setVisibility(View.VISIBLE);
            processTitle.setText(title);
        } else {
            processTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Step-2 error layout: text1 red with the item name, followed by two centred detail lines and
     * an emptied text4.
     */
    protected void setStep2ErrorText() {
        text1.setTextColor(getResources().getColor(R.color.red));
        text1.setGravity(Gravity.CENTER);
        text1.setText(getString(R.string.ota_step2_fail, viewModel.getName()));
        text2.setGravity(Gravity.CENTER);
        text2.setVisibility(View.VISIBLE);
        text2.setText(getString(R.string.ota_step2_fail2));
        text3.setGravity(Gravity.CENTER);
        text3.setVisibility(View.VISIBLE);
        text3.setText(getString(R.string.ota_step_fail_detail3));
        text4.setGravity(Gravity.CENTER);
        text4.setVisibility(View.VISIBLE);
        text4.setText("");
    }

    /**
     * Null text is skipped. The counter is compared before its increment, so with a maximum of 5
     * the first five messages stay, and the sixth clears the field and becomes its first line.
     */
    @Override
    @UiThread
    public void showMessageLog(String text) {
        AviOnLogger.i(TAG, "showMessageLog: " + text);

        try {
            if (text != null) {
                if (mMessageLine++ >= mDataField.getMaxLines()) {
                    mDataField.setText("");
                    mMessageLine = 0;
                }

                // Millisecond timestamps in US locale keep the log's digits and format the same on
                // every device.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                mDataField.append( "<" + sdf.format(new Date()) + "> ");
                mDataField.append(text);
                mDataField.append("\n");
                scrollDebugToBottom();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Order matters: step1 resets the indicators and hides the buttons, then the wake-up overlay
     * is closed and the DFU flag cleared, and only then does the subclass start step 1.
     */
    protected void startFromWakeUP() {
        step1();
        dismissOverlay();
        startStep1FromDFU();
    }

    /**
     * Starts the process view: steps become visible, cancel, back and OK are disabled, and only
     * step 1 spins.
     */
    @Override
    public void step1() {
        stepsLayout.setVisibility(View.VISIBLE);
        enableCancel(false);
        enableOk(false);
        step1.setState(CircularStep.StepState.ACTIVE);
        step2.setState(CircularStep.StepState.INACTIVE);
        step3.setState(CircularStep.StepState.INACTIVE);
        step4.setState(CircularStep.StepState.INACTIVE);
        step1.animateInfinite();
    }

    /**
     * Shows the DFU-restart overlay only when isAvailable() holds and no DFU overlay is already
     * up.
     */
    @Override
    public void step1dfu() {
        if (isAvailable() && !isDFUOverlayShowing) {
            isDFUOverlayShowing = true;
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(OverlayDialog.OverlayType.DFU_RESTART)
                    .itemName(viewModel.getName())
                    .build();
            overlayDialog.show(getSupportFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
        }
    }

    /**
     * Clears waitingForWakeUp, so wake-ups arriving from here on are ignored. It dismisses the
     * overlay but keeps the reference and the DFU flag.
     */
    @Override
    public void step2() {
        AviOnLogger.i(TAG, "step 2");
        waitingForWakeUp = false;
        if (overlayDialog != null) {
            overlayDialog.dismiss();
        }
        enableCancel(false);
        enableStartOver(false);
        enableOk(false);
        step1.cancelAnimations();
        step1.setState(CircularStep.StepState.DONE);
        step2.setState(CircularStep.StepState.ACTIVE);
        step3.setState(CircularStep.StepState.INACTIVE);
        step4.setState(CircularStep.StepState.INACTIVE);
        step2.animateInfinite();
    }

    /**
     * Unlike step2 and step4, it leaves the start-over button as it is.
     */
    @Override
    public void step3() {
        AviOnLogger.i(TAG, "step 3");
        enableCancel(false);
        enableOk(false);
        step2.cancelAnimations();
        step1.setState(CircularStep.StepState.DONE);
        step2.setState(CircularStep.StepState.DONE);
        step3.setState(CircularStep.StepState.ACTIVE);
        step4.setState(CircularStep.StepState.INACTIVE);
        step3.animateInfinite();
    }

    /**
     * Hides the step-3 percentage before the validation step begins.
     */
    @Override
    public void step4() {
        AviOnLogger.i(TAG, "step 4");
        otaUpdateProgress.setVisibility(View.GONE);
        enableCancel(false);
        enableStartOver(false);
        enableOk(false);
        step3.cancelAnimations();
        step1.setState(CircularStep.StepState.DONE);
        step2.setState(CircularStep.StepState.DONE);
        step3.setState(CircularStep.StepState.DONE);
        step4.setState(CircularStep.StepState.ACTIVE);
        step4.animateInfinite();
    }

    /**
     * All steps are marked done and only the right button remains, relabelled as done in white;
     * cancel and back stay disabled.
     */
    @Override
    public void stepFinished() {
        AviOnLogger.i(TAG, "step finished");
        step4.cancelAnimations();
        step1.setState(CircularStep.StepState.DONE);
        step2.setState(CircularStep.StepState.DONE);
        step3.setState(CircularStep.StepState.DONE);
        step4.setState(CircularStep.StepState.DONE);
        enableCancel(false);
        enableStartOver(false);
        enableOk(true);
        setCommonText(textDo, getString(R.string.ota_done));
        textDo.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void cancelledProcess() {
        //do nothing
    }

    /**
     * Shows the finish overlay, waits for a wake-up, and schedules a check through
     * ThrottledCommand with WAKE_UP_TIMEOUT_MILLIS. If the view model still reports step 4 when it
     * runs, a non-fatal report is recorded and step 4 fails.
     */
    @Override
    @UiThread
    public void wakeUpForComplete() {
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.WAKEUP_OTA_FINISH)
                .itemName(viewModel.getName())
                .build();
        overlayDialog.show(getSupportFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
        waitingForWakeUp = true;
        ThrottledCommand.create(WAKE_UP_TIMEOUT_MILLIS).post(new Runnable() {
            @Override
            public void run() {
                if (viewModel.getCurrentStep() == 4) {
                    FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step4: Did not received wake up message from battery device"));
                    failStep4();
                }
            }
        });
    }

    /**
     * No timeout is scheduled here; the wait ends with a matching wake-up event or when the
     * overlay is dismissed.
     */
    @Override
    @UiThread
    public void wakeUpForStart() {
        AviOnLogger.i(TAG, "ask to wake Up item for OTA start");
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.WAKEUP_OTA_START)
                .itemName(viewModel.getName())
                .build();
        overlayDialog.show(getSupportFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
        waitingForWakeUp = true;
    }

    /**
     * The string is parsed as HTML, so markup in resources renders rather than showing as text.
     */
    protected void setCommonText(TextView v, String s) {
        v.setTextColor(getResources().getColor(R.color.grey_1));
        v.setText(Html.fromHtml(s));
    }

    /**
     * Takes string resource ids instead of text and empties text4.
     */
    protected void setCommonTexts(int id1, int id2) {
        text2.setText(id1);
        text3.setText(id2);
        text4.setText("");
    }
}
