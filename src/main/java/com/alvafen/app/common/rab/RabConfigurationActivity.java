/*
 * Drives a four-step wizard that connects the device named by the itemLocator extra to a Wi-Fi
 * network. Steps 1 and 2 hand off to the view model, and step 2 ends in a network list to pick
 * from; step 3 takes the password and configures, and step 4 reports success. The view model
 * reports back through onStep2Finish, wifiListUpdated and onStep3Finish, while the step and fail
 * methods redraw titles, texts and buttons. Two java.util.Timer timeouts run alongside: a scan
 * timeout fails step 2, and a config timeout re-enables cancel. The failConfiguring flag changes
 * what step3() does after a failed password.
 */
package com.alvafen.app.common.rab;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.common.WizardActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.AviOnLocalNotificationActionType;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.CircularStep;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.rab_configuration)
public class RabConfigurationActivity extends WizardActivity implements RabConfigurationContext {

    private static final String TAG = RabConfigurationActivity.class.getSimpleName();

    /**
     * Delay in milliseconds before a missing network list fails step 2; 20000 is 20 seconds.
     */
    private static int wifiScanTimeout = 20000;

    /**
     * Delay in milliseconds, here 10 seconds, after which cancel is re-enabled while the device
     * applies the network.
     */
    private static int wifiConfigTimeout = 10000;

    @ViewById(R.id.rab_configuration_subtitle)
    protected TextView subtitle;

    @ViewById(R.id.rab_configuration_description)
    protected TextView description;

    @ViewById(R.id.wifi_list)
    protected ListView wifiList;

    @ViewById(R.id.wifi_password)
    protected PasswordEditText wifiPasswordComponent;

    @Extra
    protected ItemLocator itemLocator;

    @Bean
    protected WifiItemAdapter wifiItemAdapter;

    @Bean
    protected RabConfigurationViewModel viewModel;

    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;

    protected List<String> items = Lists.newArrayList();

    private Timer wifiScanTimer;

    private Timer wifiConfigTimer;

    /**
     * Set by failStep3 and cleared by step2; while it is set, step3() resubmits the password
     * instead of redrawing the step.
     */
    private boolean failConfiguring = false;

    @AfterViews
    protected void afterViews() {
        initializeWizardViews();
        disableNeutralButton();
        title.setText(R.string.rab_set_up_title);
        positiveButton.setText(R.string.rab_configuration_start);

        setCommonText(description, R.string.rab_start_intro);

        // Picking a row stores its position as the view model's selection and unlocks next and
        // cancel.
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                viewModel.setWifiSelectedIndex(position);
                enableNext(true);
                enableCancel(true);
            }
        });

        // The adapter starts with the empty initial list until wifiListUpdated supplies scan
        // results.
        wifiItemAdapter.setItems(items);
        wifiList.setAdapter(wifiItemAdapter);

        subtitle.setVisibility(View.GONE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.stopListenEvents();
                finish();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep screen on
        this.keepScreenOn = true;
        // AndroidAnnotations injects beans and extras in its generated onCreate before this runs,
        // so viewModel and itemLocator are ready here.
        viewModel.initialize(itemLocator, this);
    }

    @Override
    protected void onDestroy() {
        this.keepScreenOn = false;
        // Every pending timeout is cancelled here, so no timer task fires after the activity is
        // destroyed.
        viewModel.stopListenEvents();
        viewModel.cancelSSIDConfigurationTimeout();
        cancelWifiTimeout();
        cancelWifiConfigTimeout();
        super.onDestroy();
    }

    @Override
    protected void start() {
        super.start();
        viewModel.start();
        // Each run resets all four indicators and hides the password field, so a restarted wizard
        // begins from a blank state.
        steps.setVisibility(View.VISIBLE);
        subtitle.setVisibility(View.VISIBLE);
        step1.setState(CircularStep.StepState.INACTIVE);
        step2.setState(CircularStep.StepState.INACTIVE);
        step3.setState(CircularStep.StepState.INACTIVE);
        step4.setState(CircularStep.StepState.INACTIVE);
        wifiPasswordComponent.setVisibility(View.GONE);
        enableCancel(false);
        enableNext(false);
        step1();
    }

    @Override
    protected void next() {
        // At step 3 the positive button submits the password instead of advancing. An invalid
        // password goes straight to the step-3 failure without calling the view model's step3, and
        // failStep3 then sets failConfiguring again.
        if (currentStep == 3) {
            String pass = wifiPasswordComponent.getText();
            if (viewModel.isValidPassword(pass)) {
                viewModel.step3(pass);
            } else {
                showMessage(R.string.password_error);
                failConfiguring = false;
                failStep3();
            }
        } else {
            super.next();
        }
    }

    @Override
    @UiThread
    public void refresh() {
    }

    @UiThread
    public void refreshWifiList() {
        // Refresh the wifi list view
        if (currentStep == 2) {
            // Results are shown only while the wizard is on step 2, so a late scan does not bring
            // the list back on later steps.
            setCommonText(description);
            wifiList.setVisibility(View.VISIBLE);
            wifiItemAdapter.setItems(items);
            wifiItemAdapter.notifyDataSetChanged();
            // The checked row follows the view model's selection, which moves with its network.
            if (viewModel.hasSelectedSSID()) {
                wifiList.setItemChecked(viewModel.getWifiSelectedIndex(), true);
            } else {
                wifiList.clearChoices();
                enableNext(false);
            }
            // Cancel stays off until the view model reports that the scan has finished.
            if (viewModel.isScanCompleted()) {
                enableCancel(true);
            }
        }
    }

    @UiThread
    protected void step1() {
        AviOnLogger.d(TAG, "step 1");

        super.step1();
        setCommonText(subtitle, R.string.rab_step1_title);
        setCommonText(description, R.string.rab_step1_message);
        viewModel.step1();
    }

    @UiThread
    protected void step2() {
        AviOnLogger.d(TAG, "step 2");
        super.step2();

        setCommonText(subtitle, R.string.rab_step2_title);
        setCommonText(description, R.string.rab_step2_message);
        failConfiguring = false;
        viewModel.step2();
    }

    @UiThread
    protected void step3() {
        AviOnLogger.d(TAG, "step 3");
        // After a failed password this branch skips redrawing and calls next(), which, while the
        // current step is 3, resubmits the text still in the password field.
        if (!failConfiguring) {
            super.step3();
            disableNeutralButton();

            setCommonText(subtitle, R.string.rab_step3_title);
            setCommonText(description, getString(R.string.rab_step3_message, viewModel.getSelectedSSID()));

            wifiList.setVisibility(View.GONE);
            wifiPasswordComponent.setText("");
            wifiPasswordComponent.setVisibility(View.VISIBLE);

            enableNext(true);
            enableCancel(true);
        } else {
            disableNeutralButton();
            next();
        }
    }

    @UiThread
    protected void step4() {
        AviOnLogger.d(TAG, "step 4");
        super.step4();
        enableCancel(false);
        disableNeutralButton();
        // Stop events listening
        viewModel.stopListenEvents();

        wifiPasswordComponent.setVisibility(View.GONE);
        setCommonText(subtitle, R.string.rab_step4_title);
        setCommonText(description, getString(R.string.rab_step4_message, viewModel.getName()));
        // Done is the only action left at the final step; cancel and the neutral button are
        // already off.
        enableDone(true);
    }

    @UiThread
    public void configuringWifi() {
        setCommonText(description, getString(R.string.rab_step3_message_config, viewModel.getSelectedSSID()));
        wifiPasswordComponent.setVisibility(View.GONE);
        // Set timeout to wifi config
        WifiConfigTimeOutTask task = new WifiConfigTimeOutTask();
        // Any earlier config timer is cancelled first, so at most one config timeout is pending.
        cancelWifiConfigTimeout();
        wifiConfigTimer = new Timer();
        wifiConfigTimer.schedule(task, wifiConfigTimeout);
        // Until the timeout fires, cancel and next are both disabled, and the user waits for
        // onStep3Finish.
        enableCancel(false);
        enableNext(false);
    }

    @UiThread
    protected void failStep1() {
        AviOnLogger.d(TAG, "fail step 1");
        super.failStep1();

        setErrorText(subtitle, R.string.rab_step1_error_title);
        setCommonText(description, R.string.rab_step1_error_message);
    }

    @UiThread
    protected void failStep2() {
        AviOnLogger.d(TAG, "fail step 2");
        super.failStep2();
        setErrorText(subtitle, R.string.rab_step2_error_title);
        setCommonText(description, R.string.rab_step2_error_message);
    }

    @UiThread
    protected void failStep3() {
        AviOnLogger.d(TAG, "fail step 3");
        super.failStep3();
        enableNeutralButton(R.string.another_network);
        // The neutral button offers another network, which returns to step 2 through backToStep2.
        neutralButton.setOnClickListener(view -> backToStep2());
        viewModel.cancelSSIDConfigurationTimeout();
        setErrorText(subtitle, R.string.rab_step3_error_title);
        setCommonText(description, getString(R.string.rab_step3_error_message, viewModel.getSelectedSSID()));
        // Setting this last makes the next step3() call resubmit instead of redraw.
        failConfiguring = true;
        wifiPasswordComponent.setVisibility(View.VISIBLE);
    }

    private void backToStep2() {
        disableNeutralButton();
        // Clears the step-3 indicator, the list's checked row and the view model's selection
        // before step2 runs; step2 also clears failConfiguring.
        step3.setState(CircularStep.StepState.INACTIVE);
        enableRetry(false);
        enableCancel(false);
        wifiPasswordComponent.setVisibility(View.GONE);
        wifiList.clearChoices();
        wifiItemAdapter.notifyDataSetChanged();
        viewModel.unselectSSID();
        step2();
    }


    public void wifiListUpdated(List<String> items) {
        // The first list to arrive cancels the scan timeout, so step 2 fails only if no list comes
        // within wifiScanTimeout. refreshWifiList is marked @UiThread, so this method can be
        // called from any thread.
        cancelWifiTimeout();
        this.items = items;
        refreshWifiList();
    }

    private void waitWifiScan() {
        // Started only when step 2 succeeds; the timer's own thread runs the task.
        WifiScanTimeOutTask task = new WifiScanTimeOutTask();
        wifiScanTimer = new Timer();
        wifiScanTimer.schedule(task, wifiScanTimeout);
    }

    private void cancelWifiTimeout() {
        // The null check, plus nulling the field afterwards, makes repeated calls harmless, as
        // onDestroy and wifiListUpdated may both call it.
        if (wifiScanTimer != null) {
            wifiScanTimer.cancel();
            wifiScanTimer.purge();
            wifiScanTimer = null;
        }
    }

    private void cancelWifiConfigTimeout() {
        if (wifiConfigTimer != null) {
            wifiConfigTimer.cancel();
            wifiConfigTimer.purge();
            wifiConfigTimer = null;
        }
    }

    @Override
    public void onStep2Finish(boolean isOk) {
        // A successful step 2 still has to deliver a network list before the scan timeout; a
        // failure shows the step-2 error at once.
        if (isOk) {
            waitWifiScan();
        } else {
            failStep2();
        }
    }

    @Override
    public void onStep3Finish(boolean isOk) {
        if (isOk) {
            // On success both timeouts are stopped and the device's unconfigured-Wi-Fi local
            // notification is marked resolved before the wizard's shared handling runs.
            cancelWifiConfigTimeout();
            viewModel.cancelSSIDConfigurationTimeout();
            aviOnNotificationsCenter.updateLocalNotificationToResolved(AviOnLocalNotificationCode.WIFI_UNCONFIGURED,
                    viewModel.getAviId(), AviOnLocalNotificationTargetItemType.RAB, AviOnLocalNotificationActionType.OPEN_SETTINGS);
        }
        super.onStep3Finish(isOk);
    }

    private class WifiScanTimeOutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread; failStep2 is marked @UiThread, so AndroidAnnotations moves
            // the redraw onto the UI thread.
            failStep2();
        }
    }

    private class WifiConfigTimeOutTask extends TimerTask {
        @Override
        public void run() {
            // Only re-enables cancel; configuration keeps waiting for onStep3Finish.
            enableCancel(true);
        }
    }
}
