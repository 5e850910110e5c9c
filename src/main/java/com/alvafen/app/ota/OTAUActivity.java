/*
 * Drives the step-by-step firmware update screen for one device, turning callbacks from the base
 * activity and the view model into title, detail-text and button changes. Each stepN and failStepN
 * override first runs the base version, then fills processTitle, text1 and the remaining detail
 * lines with step-specific strings, most of them formatted with the device name from viewModel.
 * The main button picks its action from viewModel.getCurrentStep(). A Bluetooth state receiver
 * lives from onCreate to onDestroy and reports Bluetooth being switched off to the view model, but
 * only while step 3 runs in the foreground.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.logger.AviOnLogger;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.otau_layout)
public class OTAUActivity extends OTAUBaseActivity<OTAUViewModel>{
    /**
     * Serves both as the log tag and as the fragment tag of the bootloader dialog shown in
     * failStep2.
     */
    private static final String TAG = OTAUActivity.class.getSimpleName();

    @Override
    public void cancelledProcess() {

    }

    @Override
    public void batteryDeviceFound() {
        viewModel.batteryDeviceFound();
    }

    @UiThread
    public void cancelOta(View view) {
        // Cancellation goes to the shared OtaUpdateManager singleton rather than to viewModel, and
        // the View argument is not used.
        OtaUpdateManager.getInstance().cancelDownload();
    }
    @UiThread
    @Override
    public void failStep2(){
        // Base failure handling runs first, so the texts written below are set after it.
        super.failStep2();
        String titleText = getString(R.string.ota_step2_fail, viewModel.getName());
        setErrorText(processTitle, titleText);
        setStep2ErrorText();
        // A step 2 failure reuses the step 1 detail strings for its first two lines.
        setCommonText(text1, getString(R.string.ota_step1_fail_detail1));
        setCommonTexts(getString(R.string.ota_step1_fail_detail2), getString(R.string.ota_step_fail_detail3), "");
        // On top of the error texts, a dialog with a single OK action reports the bootloader
        // version that viewModel returns, but only when the view model says the bootloader is not
        // acceptable.
        if(!viewModel.isBootloaderOK()){
            PromptDialog helpDialog = new PromptDialog();
            String message = "To update to this firmware you need " + "bootloader version at least 74 but you have version " + viewModel.getBootloaderVersion();
            helpDialog.configureOk("Bootloader version error", message);
            helpDialog.show(getSupportFragmentManager(), TAG);
        }
    }

    @UiThread
    @Override
    public void failStep3(){
        super.failStep3();
        String titleText = getString( R.string.ota_step3_fail);
        setErrorText(processTitle, titleText);
        setErrorText(text1, getString(R.string.ota_step3_fail2));
        setCommonTexts(getString(R.string.ota_step3_fail3), "", "");
    }

    @UiThread
    @Override
    public void failStep4(){
        super.failStep4();
        // Unlike the other failures, a step 4 failure marks the application as being in OTA mode
        // and pauses the shared BLE service before the error texts are set.
        AviOnApplication.getInstance().setInOTAUMode(true);
        AviOnApplication.getInstance().getBLEService().pause();
        setErrorText(processTitle, getString(R.string.ota_step4_fail));
        setErrorText(text1, getString(R.string.ota_step4_fail2));
        setCommonTexts(getString(R.string.ota_step4_fail3), "", "");
    }


    @Override
    protected void initializeButtons() {
       super.initializeButtons();
        textDo.setOnClickListener(view -> {
            // The fail flag is cleared before branching, so every action below starts from a
            // non-failed state.
            viewModel.setProcessFail(false);
            // Action depends on the step the process is currently in
            switch (viewModel.getCurrentStep()){
                // For example, at step 2 a tap restarts the process, at step 4 it reruns the step
                // 4 screen (and its Bluetooth shutdown call), and at step 5 it closes the
                // activity; any other step value does nothing.
                case 0:
                    viewModel.doIt();
                    break;
                case 1:
                case 2:
                case 3:
                    restartProcess();
                    break;
                case 4:
                    step4();
                    break;
                case 5:
                    finish();
                    break;
            }
        });

    }

    @Override
    public void onBLEActivated() {
        AviOnLogger.i(TAG, "onBLEActivated");
        viewModel.unpairAndExecute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and removed in onDestroy, so it keeps listening while
        // the activity is stopped or in the background.
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mOnBluetoothConnectionStateChangeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // The view model is told to leave OTA mode before the receiver is removed and before the
        // base teardown runs.
        viewModel.leaveOTA();
        unregisterReceiver(mOnBluetoothConnectionStateChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The flag is set before super.onStart, so it already holds when the base start logic
        // runs, and onStop clears it the same way.
        keepScreenOn = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        keepScreenOn = false;
        super.onStop();
    }

    @Override
    public void restartProcess() {
        viewModel.setProcessFail(false);
        // All three buttons are disabled along with the fail flag reset; the view model restart is
        // the last call.
        enableCancel(false);
        enableOk(false);
        enableStartOver(false);
        viewModel.restartProcess();
    }

    private BroadcastReceiver mOnBluetoothConnectionStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields BluetoothAdapter.ERROR, which never equals STATE_OFF, so such
            // intents are only logged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            AviOnLogger.d(TAG, "BLE state: " + state);
            // Bluetooth turned off in the foreground while the update step is running
            if(state == BluetoothAdapter.STATE_OFF
                    && !AviOnApplication.getInstance().isOnBackground()
                    && viewModel.getCurrentStep() == 3)
            {
                // The fixed message code is forwarded through the same view model entry point used
                // for OTA status messages.
                final int  message = 7;
                viewModel.onOtaMessageUpdate(message);

            }

        }
    };

    @Override
    public void startStep1FromDFU() {
        viewModel.startStep1DFU();
    }

    @UiThread
    @Override
    public void step1(){
        super.step1();
        titleText.setText(getString(R.string.ota_updating));
        setProcessTitle(getString(R.string.ota_step1_title, viewModel.getName()));
        setCommonText(text1, "");
        setCommonTexts("", "", "");
    }

    @UiThread
    @Override
    public void step1dfu() {
        super.step1dfu();
    }

    @UiThread
    @Override
    public void step2(){
        super.step2();
        titleText.setText(getString(R.string.ota_updating));
        setProcessTitle(getString(R.string.ota_step2_title, viewModel.getName()));
        // Step 2 shows a pairing hint in text1, while steps 1 and 3 clear it.
        setCommonText(text1, getString(R.string.ota_step2_pair));
        setCommonTexts("", "", "");
    }

    @UiThread
    @Override
    public void step3(){
        super.step3();
        setProcessTitle(getString(R.string.ota_step3_title));
        setCommonText(text1, "");
        setCommonTexts("", "", "");
    }

    @UiThread
    @Override
    public void step4(){
        super.step4();
        setProcessTitle(getString(R.string.ota_step4_title));
        String text = getString(R.string.ota_step4_check, viewModel.getName());
        setCommonText(text1, text);
        setCommonTexts("", "", "");
        // The GATT disconnect and Bluetooth shutdown come after the texts are set, and they run
        // again each time the button reruns step 4.
        viewModel.disconnectGatAndTurnOffBle();
    }

    @UiThread
    @Override
    public void stepFinished(){
        super.stepFinished();
        setProcessTitle(getString(R.string.ota_completed_title));
        String text = getString(R.string.ota_completed_ready, viewModel.getName());
        setCommonText(text1, text);
        setCommonTexts("", "", "");
    }

    @Override
    public void waitingForMesh() {
        Toast.makeText(this, getString(R.string.waiting_for_mesh), Toast.LENGTH_LONG).show();
    }

    @Override
    protected OTAUViewModel createViewModel() {
        // itemLocator must already hold the launch extra here; OTAUActivity_ fills it in init_,
        // which runs before the base onCreate.
        OTAUViewModel viewModel = OTAUViewModel_.getInstance_(this);
        viewModel.initialize(itemLocator, this, false);
        return viewModel;
    }
}
