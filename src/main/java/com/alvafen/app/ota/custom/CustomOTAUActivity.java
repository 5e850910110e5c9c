/*
 * Shows the step-by-step update screen for a device and hands user actions to CustomOTAUViewModel.
 * The step and failure callbacks call the base version and then set the title and message texts
 * for that stage. Both buttons are disabled before any action is sent to the view model. The Do
 * button picks its action from the view model's current step. AndroidAnnotations generates a
 * subclass that binds the layout and runs the @UiThread methods on the main thread.
 */
package com.alvafen.app.ota.custom;

import android.os.Bundle;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAUBaseActivity;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.otau_layout)
public class CustomOTAUActivity extends OTAUBaseActivity<CustomOTAUViewModel> {

    private static final String TAG = CustomOTAUActivity.class.getSimpleName();

    /**
     * Nothing to do here when a battery device is found.
     */
    @Override
    public void batteryDeviceFound() {

    }

    @Override
    public void cancelledProcess() {
        // Checks the connection before the activity finishes.
        checkConnection();
        finish();
    }

    @Override @UiThread
    public void failStep1() {
        // Steps 1 to 3 all show the step-1 error title and message and clear the three common
        // texts. failStep4 only runs the base behaviour.
        super.failStep1();
        setErrorText(processTitle, getString(R.string.ota_smc_step1_error_title));
        setErrorText(text1, getString(R.string.ota_smc_step1_error_message));
        setCommonTexts("","","");
    }

    @Override @UiThread
    public void failStep2() {
        super.failStep2();
        setErrorText(processTitle, getString(R.string.ota_smc_step1_error_title));
        setErrorText(text1, getString(R.string.ota_smc_step1_error_message));
        setCommonTexts("","","");
    }

    @Override @UiThread
    public void failStep3() {
        super.failStep3();
        setErrorText(processTitle, getString(R.string.ota_smc_step1_error_title));
        setErrorText(text1, getString(R.string.ota_smc_step1_error_message));
        setCommonTexts("","","");
    }

    @Override @UiThread
    public void failStep4() {
        super.failStep4();
    }

    @Override
    protected void initializeButtons() {
        AviOnLogger.i(TAG, "initialize");
        // Disabling both buttons first stops repeated taps from sending further actions while the
        // cancel runs.
        cancelButton.setOnClickListener(view -> {
            enableCancel(false);
            enableOk(false);
            viewModel.cancelProcess();
        });

        textDo.setOnClickListener(view -> {
            viewModel.setProcessFail(false);
            enableCancel(false);
            enableOk(false);
            // Step 0 starts, 1 and 2 restart, 3 retries the upgrade, 4 runs step4 and 5 closes the
            // screen. Any other step value does nothing and leaves both buttons disabled.
            switch (viewModel.getCurrentStep()) {
                case 0:
                    viewModel.startProcess();
                    break;
                case 3:
                    viewModel.retryUpgrade();
                    break;
                case 4:
                    viewModel.step4();
                    break;
                case 1:
                case 2:
                    restartProcess();
                    break;
                case 5:
                    finish();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn = true;
    }


    @Override
    public void restartProcess() {
        viewModel.restartProcess();
    }

    @Override
    public void startStep1FromDFU() {
        // OTA mode is configured in the view model before the step-1 texts appear, and then the
        // overlay is removed. step1 is @UiThread, so its text updates run on the main thread.
        viewModel.configureOTAMode();
        step1();
        dismissOverlay();
    }

    @Override @UiThread
    public void step1() {
        super.step1();
        // Steps 1 and 2 clear the process title. Steps 3 and 4 set one.
        setProcessTitle(null);
        titleText.setText(getString(R.string.ota_updating));
        setCommonText(text1, getString(R.string.ota_smc_step1_message, viewModel.getName()));
        setCommonTexts("","","");
    }

    @Override @UiThread
    public void step2() {
        super.step2();
        setProcessTitle(null);
        titleText.setText(getString(R.string.ota_updating));
        setCommonText(text1, getString(R.string.ota_smc_step2_message, viewModel.getName()));
        setCommonTexts("","","");
    }

    @Override @UiThread
    public void step3() {
        super.step3();
        titleText.setText(getString(R.string.ota_updating));
        setProcessTitle(getString(R.string.ota_smc_step3));
        setCommonText(text1, getString(R.string.ota_smc_step3_message));
        setCommonTexts("","","");
    }

    @Override @UiThread
    public void step4() {
        super.step4();
        titleText.setText(getString(R.string.ota_updating));
        setProcessTitle(getString(R.string.ota_smc_step4));
        setCommonText(text1, getString(R.string.ota_smc_step4_message, viewModel.getName()));
        setCommonTexts("","","");
    }

    @Override @UiThread
    public void stepFinished() {
        super.stepFinished();
        setProcessTitle(getString(R.string.ota_completed_title));
        // The finished screen reuses the step-4 message under a completed title.
        setCommonText(text1, getString(R.string.ota_smc_step4_message, viewModel.getName()));
        setCommonTexts("","","");
    }

    @Override
    protected CustomOTAUViewModel createViewModel() {
        // Built through the generated CustomOTAUViewModel_ factory, then initialised with this
        // activity before the base class gets it.
        CustomOTAUViewModel_ viewModel = CustomOTAUViewModel_.getInstance_(this);
        viewModel.initialize(itemLocator, this,false);
        return viewModel;
    }

    @Override
    public void waitingForMesh() {
        // Clears the fail flag and turns both buttons back on, so the user can retry or cancel
        // while the mesh is awaited.
        viewModel.setProcessFail(false);
        enableCancel(true);
        enableOk(true);
        Toast.makeText(this, getString(R.string.waiting_for_mesh), Toast.LENGTH_LONG).show();
    }
}
