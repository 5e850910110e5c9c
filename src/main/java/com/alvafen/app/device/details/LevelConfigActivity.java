/*
 * Lets the user pick a level from preset buttons or a seek bar and, on save or back, posts a
 * LevelConfiguredEvent carrying both a percentage and a 0–255 value, then finishes. The configType
 * extra is turned into one editing flag in afterInject, and those flags drive the title, label,
 * seek bar range and which controls appear. In motion-sensitivity mode a test-mode toggle sends
 * the level and sensor mode over BLE. For battery-powered devices, test mode starts only after a
 * wake-up push arrives while the overlay is showing, and a timer clears testModeActive afterwards.
 * Cancel, back and destroy all return the sensor to AUTO mode.
 */
package com.alvafen.app.device.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.EmptyMessageResponse;
import com.alvafen.app.ble.response.LuxValueResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.LevelConfiguredEvent;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.User;
import com.alvafen.util.WhiteSeekBar;
import com.alvafen.utilities.ConversionUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_motion_level)
public class LevelConfigActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface {


    public static String TAG = LevelConfigActivity.class.getSimpleName();
    public static int VALUE_1 = 1;

    public static int VALUE_10 = 10;

    public static int VALUE_25 = 25;

    public static int VALUE_50 = 50;
    /**
     * Percentage ceiling for the seek bar and the top preset; the ALS range below replaces it.
     */
    public static int MAX_VALUE = 100;
    /**
     * Seek bar maximum in ALS closed-loop mode, where progress is a raw 0–255 value rather than a
     * percentage.
     */
    public static int CLOSED_LOOP_MAX_VALUE = 255;
    /**
     * Passed to Timer.schedule, so it is in milliseconds: battery test mode ends itself after 115
     * seconds.
     */
    public static int TEST_MODE_DURATION = 115000;

    @ViewById(R.id.motion_level_value)
    protected TextView levelSelected;

    @ViewById(R.id.motion_10)
    protected Button button10;

    @ViewById(R.id.motion_25)
    protected Button button25;

    @ViewById(R.id.motion_50)
    protected Button button50;

    @ViewById(R.id.motion_100)
    protected Button button100;

    @ViewById(R.id.level_selection)
    protected SeekBar levelSelection;

    @ViewById(R.id.level_selection_cct)
    protected WhiteSeekBar levelSelectionCCT;

    @ViewById(R.id.motion_text)
    protected TextView motionTv;

    @ViewById(R.id.test_mode_container)
    protected View testModeContainer;

    @ViewById(R.id.test_mode_cell)
    protected CustomCellView_ testModeCell;

    @ViewById(R.id.motion_level_default_values)
    protected View motionLevelButtons;

    @ViewById(R.id.motion_level_configured)
    protected TextView motionLevelConfigured;

    @ViewById(R.id.ambient_lux_value)
    protected TextView ambientLuxValue;

    @ViewById(R.id.ambient_lux_measurement_unit)
    protected TextView ambientLuxMeasurementUnit;

    @ViewById(R.id.ambient_lux_read)
    protected Button ambientLuxRead;

    @ViewById(R.id.ambient_lux_container)
    protected LinearLayout ambientLuxContainer;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    @Bean
    protected EcoControllerDetailsViewModel ecoControllerDetailsViewModel;

    @Bean
    protected OverlayDialogHelper overlayDialogHelper;

    @Extra
    public ConfigType configType = ConfigType.MC_WONG_DIM_LEVEL;

    @Extra
    protected long meshAviId;

    @Extra
    protected ItemLocator itemLocator;

    /**
     * Starting level; in ALS mode it is read as a raw 0–255 value, because setLevelValue converts
     * it with getAlsAsUserValue.
     */
    @Extra
    protected int configuredLevelPercentage;

    /**
     * Only shown, inside the disclaimer text for the McWong dim level.
     */
    @Extra
    protected int configuredMaxValuePercentage;

    @Extra
    protected boolean isEcoSensor;

    /**
     * Mirrors the seek bar progress, so in ALS mode it holds a 0–255 value despite its name.
     */
    private int selectedLevelValuePercentage;

    private boolean isEditingMcWongDimLevel = false;

    private boolean isEditingMcWongMotionLevel = false;

    private boolean isEditingEcoMotionSensitivity = false;

    private boolean isEditingPhotocellSensitivity = false;

    private boolean isEditingAlsClosedLoop = false;

    /**
     * A cancelled Timer cannot schedule again, so onEvent swaps in a new one before scheduling.
     */
    private Timer testModeTimer = new Timer();

    /**
     * Tracks battery-powered test mode; the timer thread uses postValue, while main-thread code
     * uses setValue.
     */
    private MutableLiveData<Boolean> testModeActive = new MutableLiveData<>(false);

    /**
     * When the value turns false, unchecking the toggle fires the toggle listener, but
     * testModeActive is already false by then, so no second AUTO message is sent.
     */
    private Observer<Boolean> testModeTimerObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean active) {

            if (!active) {

                testModeCell.setToggleStatus(false);

            }

        }
    };

    private String title;

    /**
     * Highlights the given preset and clears the other three.
     */
    private void changeButtonStateToPressed(Button button) {

        button10.setSelected(button10.equals(button));
        button25.setSelected(button25.equals(button));
        button50.setSelected(button50.equals(button));
        button100.setSelected(button100.equals(button));

    }

    /**
     * Sets the unit label for the current mode and fills the value text and seek bar from the
     * configured level. Photocell mode gets an empty label because setLevelValue appends "%" to
     * the number instead.
     */
    private void configureMotionInfo() {

        motionTv.setText(R.string.percentage_dim_level);

        if (isEditingEcoMotionSensitivity) {

            motionTv.setText(R.string.sensitivity_percent);

        } else if (isEditingPhotocellSensitivity) {

            motionTv.setText("");

        } else if (isEditingAlsClosedLoop) {

            motionTv.setText(R.string.lux);

        }

        setLevelValue(configuredLevelPercentage);

        // Only the McWong dim level shows the configured maximum as a disclaimer.
        if (isEditingMcWongDimLevel) {

            motionLevelConfigured.setVisibility(View.VISIBLE);
            motionLevelConfigured.setText(getString(R.string.level_disclamer, configuredMaxValuePercentage + "%"));

        }

    }

    /**
     * Puts the sensor back in AUTO mode if test mode is running through either path: the mains
     * toggle or the battery flag.
     */
    private void finishTestMode() {

        if (isEditingEcoMotionSensitivity && (testModeCell.getToggleSwitch().isChecked() || testModeActive.getValue())) {

            ecoControllerDetailsViewModel.saveModeBLEOnly(ecoControllerDetailsViewModel.getAviId(), BluetoothLeService.EatonSensorMode.AUTO, new EmptyMessageResponse());

        }

    }

    /**
     * Back and home both commit the current selection, not cancel it; any running test mode is
     * ended first.
     */
    private void onHomePressed() {

        if (isEditingEcoMotionSensitivity) {

            finishTestMode();

        }

        onSaveSelected();

    }

    /**
     * Asks the device for its ambient lux and shows it converted to the user scale; a failed read
     * shows "-". setAmbientLuxValue runs on the UI thread, so the BLE callback can call it
     * directly.
     */
    private void readAmbientLuxValue() {

        getBLEService().readAmbientLuxValue(meshAviId, (LuxValueResponse response, MessageResponseCode code) -> {

            if (code.isSuccess()) {

                setAmbientLuxValue(String.valueOf(ControllerConfiguration.Companion.getAlsAsUserValue(response.getLuxValue())));

            } else {

                setAmbientLuxValue(null);

            }

        });

    }

    /**
     * Updates the text, seek bar, stored value and preset highlight together. For example,
     * photocell 40 shows "40%", and ALS progress 128 shows getAlsAsUserValue(128). Presets light
     * up only when the value matches 10, 25, 50 or 100 exactly.
     */
    private void setLevelValue(int selectedLevelValuePercentage) {

        String levelValueString = String.valueOf(isEditingAlsClosedLoop ? ControllerConfiguration.Companion.getAlsAsUserValue(selectedLevelValuePercentage) : selectedLevelValuePercentage);
        String levelValue = isEditingPhotocellSensitivity ? levelValueString + "%" : levelValueString;

        levelSelected.setText(levelValue);
        levelSelection.setProgress(selectedLevelValuePercentage);
        this.selectedLevelValuePercentage = selectedLevelValuePercentage;

        button10.setSelected(selectedLevelValuePercentage == VALUE_10);
        button25.setSelected(selectedLevelValuePercentage == VALUE_25);
        button50.setSelected(selectedLevelValuePercentage == VALUE_50);
        button100.setSelected(selectedLevelValuePercentage == MAX_VALUE);

    }

    /**
     * Test accounts get a long-click on the overlay that fakes a wake-up push for this device, so
     * onEvent can be exercised without real hardware.
     */
    private void showWakeUpOverlay() {

        View.OnLongClickListener longClickListener = null;

        if (session.isAuthenticated() && User.getInstance().getCredentials().isTestAccount()) {

            longClickListener = view -> {

                onEvent(new WakeUpPushEvent(ecoControllerDetailsViewModel.getAviId(), new WakeUpMessageResponse(1, 1, 1, 1, 1)));
                return true;

            };

        }

        overlayDialogHelper.showWakeUpForTestModeDialog(getSupportFragmentManager(), longClickListener);

    }

    /**
     * Pushes a new level to the sensor only while test mode is live: mains devices check the
     * toggle, battery devices check testModeActive. The level is scaled to 0–255, and the reply is
     * ignored.
     */
    private void updateTestModeValue(int levelValue) {

        if (isEditingEcoMotionSensitivity && ((!isBatteryPowered() && testModeCell.getToggleSwitch().isChecked()) || (isBatteryPowered() && testModeActive.getValue()))) {

            ecoControllerDetailsViewModel.saveMotionValueBLEOnly(ecoControllerDetailsViewModel.getAviId(), ConversionUtils.convertPercentageToValue0to255(levelValue), (response, code) -> {

            });

        }

    }

    /**
     * Exactly one flag becomes true for any ConfigType; without the extra, the MC_WONG_DIM_LEVEL
     * default applies.
     */
    @AfterInject
    protected void afterInject() {

        isEditingMcWongDimLevel = ConfigType.MC_WONG_DIM_LEVEL.equals(configType);
        isEditingMcWongMotionLevel = ConfigType.MC_WONG_MOTION_LEVEL.equals(configType);
        isEditingEcoMotionSensitivity = ConfigType.MOTION_SENSITIVITY.equals(configType);
        isEditingPhotocellSensitivity = ConfigType.PHOTOCELL_SENSITIVITY.equals(configType);
        isEditingAlsClosedLoop = ConfigType.ALS_CLOSED_LOOP.equals(configType);

        saveCancelHelper.init(this, this, getResources().getString(R.string.save));

    }

    /**
     * The seek bar maximum must be set before configureMotionInfo calls setProgress; otherwise an
     * ALS value above 100 would be clamped to 100.
     */
    @AfterViews
    protected void afterViews() {

        if (isEditingAlsClosedLoop) {

            levelSelection.setMax(CLOSED_LOOP_MAX_VALUE);
            ambientLuxValue.setTypeface(ambientLuxValue.getTypeface(), Typeface.BOLD);
            readAmbientLuxValue();
            ambientLuxContainer.setVisibility(View.VISIBLE);

        } else {

            levelSelection.setMax(MAX_VALUE);

        }

        motionLevelButtons.setVisibility(isEditingAlsClosedLoop ? View.GONE : View.VISIBLE);

        // Provisional highlight only; configureMotionInfo below replaces it with the one matching
        // the configured level.
        button100.setSelected(true);

        button10.setOnClickListener(view -> {

            changeButtonStateToPressed(button10);
            setLevelValue(VALUE_10);
            updateTestModeValue(VALUE_10);

        });

        button25.setOnClickListener(view -> {

            changeButtonStateToPressed(button25);
            setLevelValue(VALUE_25);
            updateTestModeValue(VALUE_25);

        });

        button50.setOnClickListener(view -> {

            changeButtonStateToPressed(button50);
            setLevelValue(VALUE_50);
            updateTestModeValue(VALUE_50);

        });

        button100.setOnClickListener(view -> {

            changeButtonStateToPressed(button100);
            setLevelValue(MAX_VALUE);
            updateTestModeValue(MAX_VALUE);

        });

        levelSelection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Programmatic setProgress calls from setLevelValue also reach this listener;
                // skipping them avoids re-sending the level.
                if (fromUser) {

                    // McWong levels never go below 1
                    if ((isEditingMcWongDimLevel || isEditingMcWongMotionLevel) && progress < VALUE_1) {

                        levelSelection.setProgress(VALUE_1);
                        progress = VALUE_1;

                    }

                    setLevelValue(progress);
                    updateTestModeValue(progress);

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Reacts to every progress change, user or not, and feeds the bar's temperature value into
        // the shared level state.
        levelSelectionCCT.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                setLevelValue(levelSelectionCCT.getTemperatureValue());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        configureMotionInfo();

        testModeContainer.setVisibility(isEditingEcoMotionSensitivity ? View.VISIBLE : View.GONE);

        // Ping is turned off before the view model loads the item that isBatteryPowered and
        // onEvent rely on.
        if (isEditingEcoMotionSensitivity) {

            testModeCell.getToggleSwitch().setChecked(false);
            ecoControllerDetailsViewModel.setDoPing(false);
            ecoControllerDetailsViewModel.initialize(itemLocator);

            // On battery devices, checking the toggle only opens the wake-up overlay; the
            // test-mode command waits for onEvent. Unchecking sends AUTO and stops the timer only
            // if test mode actually started. Mains devices switch mode immediately, using the
            // current seek bar level.
            testModeCell.getToggleSwitch().setOnCheckedChangeListener((buttonView, isChecked) -> {

                if (isBatteryPowered()) {

                    if (isChecked) {

                        showWakeUpOverlay();

                    } else if (testModeActive.getValue()) {

                        ecoControllerDetailsViewModel.saveModeBLEOnly(ecoControllerDetailsViewModel.getAviId(), BluetoothLeService.EatonSensorMode.AUTO, new EmptyMessageResponse());
                        testModeActive.setValue(false);
                        testModeTimer.cancel();

                    }

                } else {

                    if (isChecked) {

                        ecoControllerDetailsViewModel.saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.TEST_MODE, ConversionUtils.convertPercentageToValue0to255(levelSelection.getProgress()), new EmptyMessageResponse());

                    } else {

                        ecoControllerDetailsViewModel.saveModeBLEOnly(ecoControllerDetailsViewModel.getAviId(), BluetoothLeService.EatonSensorMode.AUTO, new EmptyMessageResponse());

                    }

                }

            });

        }

        // Bound to this activity's lifecycle, so the toggle is only reset while the activity is
        // alive.
        testModeActive.observe(this, testModeTimerObserver);

        ambientLuxRead.setOnClickListener(view -> readAmbientLuxValue());

    }

    protected void backToHome() {

        unpublishProgress();
        finish();

    }

    /**
     * Saving is allowed only while the save/cancel helper reports edit mode.
     */
    @Override
    protected boolean canSave() {

        return saveCancelHelper.isInEditMode();

    }

    /**
     * Reads the item loaded by initialize in afterViews, so it belongs on motion-sensitivity paths
     * only.
     */
    public boolean isBatteryPowered(){

        return ecoControllerDetailsViewModel.getItem().getHardwareDescriptor().isBatteryPowered();

    }

    @Override
    public void onBackPressed() {

        onHomePressed();

    }

    /**
     * Discards the selection without posting an event, and restores the sensor to its configured
     * level in AUTO mode.
     */
    @Override
    public void onCancelSelected() {

        if (isEditingEcoMotionSensitivity) {

            testModeCell.getToggleSwitch().setChecked(false);
            ecoControllerDetailsViewModel.saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.AUTO, ConversionUtils.convertPercentageToValue0to255(configuredLevelPercentage), new EmptyMessageResponse());

        }

        backToHome();

    }

    /**
     * setupTitle reads the editing flags, so it depends on afterInject having already set them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupTitle();
        setActionBarTitle(title);

    }

    /**
     * Also runs after save or cancel, since both finish the activity. A test mode still running is
     * ended here, and cancelling the timer stops a pending reset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AviOnLogger.d(TAG, "onDestroy saveModeBLEOnly");
        finishTestMode();
        testModeTimer.cancel();

    }

    /**
     * Acts only while the wake-up overlay is showing and the push belongs to this device. On a
     * successful acknowledgement, battery test mode is marked active and a fresh 115-second timer
     * is started; on failure, the overlay closes and the flag is cleared.
     */
    public void onEvent(WakeUpPushEvent event) {

        if (overlayDialogHelper.isShowingDialog()) {

            if (event.belongsTo(ecoControllerDetailsViewModel.getItem())) {

                if (isBatteryPowered()) {

                    if (isEditingEcoMotionSensitivity) {

                        ecoControllerDetailsViewModel.saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.TEST_MODE, ConversionUtils.convertPercentageToValue0to255(levelSelection.getProgress()), (AcknowledgeMessageResponse response, MessageResponseCode code) -> {

                            if (!code.isSuccess()) {

                                overlayDialogHelper.hideDialog();
                                testModeActive.postValue(false);
                                return;

                            }

                            testModeActive.postValue(true);
                            // Any earlier countdown is dropped, so a repeat wake-up restarts the
                            // full duration.
                            testModeTimer.cancel();
                            testModeTimer = new Timer();
                            testModeTimer.schedule(new TimerTask() {

                                @Override
                                public void run() {

                                    testModeActive.postValue(false);

                                }

                            }, TEST_MODE_DURATION);

                            overlayDialogHelper.hideDialog();

                        });

                    }

                }

            }

        }

    }

    /**
     * Both the up arrow and the save menu item end in onSaveSelected; the up arrow also ends test
     * mode first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                onHomePressed();
                return true;

            case R.id.menu_save:

                onSaveSelected();
                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * The event carries the type, a percentage and a raw 0–255 value. In ALS mode the stored value
     * is already raw, so the percentage is derived from it. In all other modes the stored value is
     * the percentage, and the raw value is derived.
     */
    @Override
    public void onSaveSelected() {

        if (isEditingAlsClosedLoop) {

            eventManager.post(new LevelConfiguredEvent(configType, ConversionUtils.convertValueFrom0to255toPercentage(selectedLevelValuePercentage), selectedLevelValuePercentage, false));

        } else {

            eventManager.post(new LevelConfiguredEvent(configType, selectedLevelValuePercentage, ConversionUtils.convertPercentageToValue0to255(selectedLevelValuePercentage), false));

        }

        backToHome();

    }

    /**
     * Null means the read failed: a dash is shown and the unit is hidden.
     */
    @UiThread
    protected void setAmbientLuxValue(String value) {

        if (value != null) {

            ambientLuxValue.setText(value);
            ambientLuxMeasurementUnit.setVisibility(View.VISIBLE);

        } else {

            ambientLuxValue.setText("-");
            ambientLuxMeasurementUnit.setVisibility(View.GONE);

        }

    }

    /**
     * Starts from the dim-level title; photocell mode picks a daylight title for eco sensors.
     */
    protected void setupTitle() {

        title = getResources().getString(R.string.dim_level_settings);

        if (isEditingMcWongMotionLevel) {

            title = getResources().getString(R.string.motion_level_settings);

        } else if (isEditingEcoMotionSensitivity) {

            title = getResources().getString(R.string.motion_sensitivity_title);

        } else if (isEditingPhotocellSensitivity) {

            if (isEcoSensor) {

                title = getResources().getString(R.string.daylight_level_title);

            } else {

                title = getResources().getString(R.string.photocell_sensitivity_title);

            }

        } else if (isEditingAlsClosedLoop) {

            title = getResources().getString(R.string.als_settings);

        }

    }

    /**
     * Runs on the UI thread because setValue, unlike postValue, needs the main thread. Closes the
     * overlay and clears battery test mode without sending AUTO.
     */
    @UiThread
    public void onEvent(DismissOverlayEvent event) {

        overlayDialogHelper.hideDialog();
        testModeActive.setValue(false);
        testModeTimer.cancel();

    }

    /**
     * Chooses which level is edited; afterInject maps each value to one editing flag.
     */
    public enum ConfigType {

        MC_WONG_DIM_LEVEL,
        MC_WONG_MOTION_LEVEL,
        MOTION_SENSITIVITY,
        PHOTOCELL_SENSITIVITY,
        ALS_CLOSED_LOOP

    }

}
