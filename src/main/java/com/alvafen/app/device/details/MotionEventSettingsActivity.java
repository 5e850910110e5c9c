/*
 * Edits the motion-event or the standby light setting of one device attached to a controller; the
 * standByAfter extra picks which one. After the views are bound, both view models are initialized
 * from their locators, and the header and controls are filled from transportData when present,
 * else from the controller configuration. Power, dim and white-temperature changes are sent
 * through getBLEService() and mirrored on the device item. The duration is redrawn on each resume
 * after TimeDelayConfigActivity reports back with a TimeDelayConfiguredEvent. Saving posts a
 * TargetConfiguredEvent with the chosen level and color, then closes the screen.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.OldOperableItemDetailsViewModel;
import com.alvafen.app.common.PresetManager;
import com.alvafen.app.common.PresetType;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.bus.PresetUpdateEvent;
import com.alvafen.bus.TargetConfiguredEvent;
import com.alvafen.bus.TimeDelayConfiguredEvent;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.MotionEventSettingsData;
import com.alvafen.domain.Preset;
import com.alvafen.domain.Product;
import com.alvafen.util.AssociationComponent;
import com.alvafen.util.FontUtils;
import com.alvafen.util.WhiteSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_motion_event_settings)
public class MotionEventSettingsActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface, OperableItemDetailsView {

    /**
     * isEventTriggered compares standByAfter with MOTION_EVENT_SETTING, so any value other than 1
     * is treated as the standby setting.
     */
    public static final int STAND_BY_AFTER = 0;
    public static final int MOTION_EVENT_SETTING = 1;

    @ViewById(R.id.settings_header)
    protected SettingsHeader settingsHeader;

    @Bean
    protected OldOperableItemDetailsViewModel viewModelDevice;

    @Bean
    protected ControllerDetailsViewModel viewModelController;

    @ViewById(R.id.duration_cell)
    protected CustomCellView_ durationCell;

    @ViewById(R.id.preset_title)
    protected TextView presetTitle;

    @ViewById(R.id.white_item_dimming)
    protected WhiteSeekBar whiteDimming;

    @ViewById(R.id.white_preset_view)
    protected GenericPresetsView genericWhitePresetView;

    @ViewById(R.id.temp_dim)
    protected LinearLayout tempDimLayout;

    @ViewById(R.id.associate_component)
    protected AssociationComponent associationComponent;

    @ViewById(R.id.power_on_off)
    protected Button powerOnOffButton;

    @ViewById(R.id.power_on_off_dim)
    protected LinearLayout powerOnOffDim;

    @ViewById(R.id.item_dimming)
    protected SeekBar powerOnOffSeekBar;

    @ViewById(R.id.text_create)
    protected TextView textCreateTv;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    @Bean
    protected PresetManager presetManager;

    @Extra
    protected ItemLocator locator;

    @Extra
    protected ItemLocator controllerLocator;

    /**
     * When non-null, initial dim, white, delay and full-night values are read from here, and delay
     * edits are written here instead of into the controller configuration.
     */
    @Extra
    protected MotionEventSettingsData transportData;

    @Extra
    protected int standByAfter;

    //Whether any setting was changed
    private boolean hasChanges = false;

    //Elements of current set time
    protected int minuteDelay;
    /**
     * Filled by showDuration and passed to the time picker, so the picker opens on the current
     * duration.
     */
    protected int secondsDelay;

    /**
     * Edit mode is enabled only without transportData; with transportData, changes are saved
     * through the home button instead.
     */
    private void enableSaving() {
        hasChanges = true;
        if(transportData==null)
            saveCancelHelper.enableEditMode();
    }

    private String getOnOffText(boolean isOn) {
        return getString(isOn ? R.string.on : R.string.off);
    }

    /**
     * The dim level is taken from transportData if it carries one, else from the initial dimming
     * for a motion event or the standby dim otherwise; any level above 0 counts as on, so a
     * standby dim of 0 shows Off.
     */
    private boolean isTargetOn() {
        ControllerConfiguration controllerConfiguration = viewModelController.getControllerConfiguration();

        int initialDimmingLevel = transportData != null && transportData.getDim() != null ? transportData.getDim() :
                isEventTriggered() ? controllerConfiguration.getInitialDimming() : controllerConfiguration.getStandByDim();

        return initialDimmingLevel > 0;
    }

    /**
     * Nothing happens unless the clicked view has a tag; the picker opens on the current
     * minuteDelay and secondsDelay.
     */
    private void onClickTimeCell(View view) {
        if(view!=null && view.getTag()!=null) {

            TimeDelayConfigActivity.ConfigType configType;
            boolean hasDuskToDawn;

            // A motion event uses TIME_DELAY_1 with no dusk-to-dawn choice, while standby uses
            // TIME_DELAY_2 and offers it.
            if(isEventTriggered()) {
                configType = TimeDelayConfigActivity.ConfigType.TIME_DELAY_1;
                hasDuskToDawn = false;
            } else {
                configType = TimeDelayConfigActivity.ConfigType.TIME_DELAY_2;
                hasDuskToDawn = true;
            }

            TimeDelayConfigActivity_.intent(getActivity())
                    .hasDuskToDawn(hasDuskToDawn)
                    .configType(configType)
                    .title(getResources().getString(R.string.duration_title))
                    .useHourMinSecFormat(false)
                    .fullNightSelected(transportData!=null ? transportData.getFullNightActive() :
                            viewModelController.getItem().getControllerConfiguration().isDuskToDawnActive())
                    .minuteSelected(minuteDelay)
                    .secondSelected(secondsDelay)
                    .isSavingDelayed(!(this.transportData==null))
                    .start();
        }
    }

    /**
     * Dimmable devices get the seek bar and others the on/off button; the white controls are
     * filled only for white-capable items that are not scenes.
     */
    private void setupInitialValues() {

        ControllerConfiguration controllerConfiguration = viewModelController.getControllerConfiguration();

        //Power On/Off Button
        if(viewModelDevice.getItem().supportDim()) {

            // Same fallback order as isTargetOn: transportData, then motion-event or standby
            // dimming.
            int initialDimmingLevel = transportData != null && transportData.getDim() != null ? transportData.getDim() :
                    isEventTriggered() ? controllerConfiguration.getInitialDimming() : controllerConfiguration.getStandByDim();

            powerOnOffSeekBar.setProgress(initialDimmingLevel);

            powerOnOffButton.setVisibility(View.GONE);
            powerOnOffDim.setVisibility(View.VISIBLE);
        } else {
            FontUtils.applyFont(powerOnOffButton, FontUtils.Fonts.LIGHT);

            powerOnOffButton.setVisibility(View.VISIBLE);
            powerOnOffDim.setVisibility(View.GONE);

            powerOnOffButton.setSelected(isTargetOn());
            powerOnOffButton.setText(getOnOffText(isTargetOn()));
        }

        //Check if device supports white temperatures and display the control
        if(viewModelDevice.supportsWhites() && !Item.Tag.SCENE.equals(viewModelDevice.getItem().getTypeTag())) {

            // White temperature follows the same order: transportData, then the motion-event CCT
            // or the standby CCT.
            int initialCct = transportData != null && transportData.getWhite() != null ? transportData.getWhite() :
                    isEventTriggered() ? controllerConfiguration.getCct() : controllerConfiguration.getStandbyCCT();

            whiteDimming.setTemperatureValue(initialCct);

            Set<Preset> defaultCCTPresetsSet = presetManager.getDefaultPresets(PresetType.CCT);

            // The default CCT presets are kept unless the item has a hardware descriptor, in which
            // case its product's presets replace them.
            Set<Preset> productCCTPresetsSet = defaultCCTPresetsSet;

            if(viewModelDevice.getItem().isHardwareDescriptorable()) {
                HardwareDescriptorable item = (HardwareDescriptorable) viewModelDevice.getItem();

                Product product = item.getHardwareDescriptor().getProduct();

                productCCTPresetsSet = presetManager.getPresetsForProduct(product,PresetType.CCT);
            }

            // Presets are passed sorted by their order value, with none preselected.
            genericWhitePresetView.init(whiteDimming, null, viewModelDevice, true, sortPresets(productCCTPresetsSet), PresetType.CCT);
            genericWhitePresetView.setPresetValues(null, whiteDimming, 0);

            // Presets outside the device's white range are disabled; for example, a white minimum
            // of 3000 disables the 2700 preset.
            if(viewModelDevice.getItem().getWhiteMin() > 2700) {
                genericWhitePresetView.disablePreset2700();
            }

            if(viewModelDevice.getItem().getWhiteMax() < 5000) {
                genericWhitePresetView.disablePreset5000();
            }
        }
    }

    /**
     * Initialize all data related views.
     */
    @AfterViews
    protected void afterViews() {

        // The view models must be initialized before the header reads the name, picture and type
        // tag from them; pinging and state reading are turned off for this screen.
        viewModelDevice.setDoPing(false);
        viewModelDevice.setShouldReadState(false);
        viewModelDevice.initialize(locator, this);

        viewModelController.setDoPing(false);
        viewModelController.initialize(controllerLocator);

        // The header takes its type from the controller item but its title and image from the
        // device.
        settingsHeader.setSceneMode(true).setDeviceType(viewModelController.getItem().getTypeTag());
        settingsHeader.setItemTitle(viewModelDevice.getName()).setItemImage(viewModelDevice.getPictureResource()).setItemImageDate(viewModelDevice.getItem().getPictureLastUpdate()).setItemImageSelected(true);

        saveCancelHelper.init(this, this, getString(R.string.save));

        //on/off button
        powerOnOffDim.setEnabled(true);
        powerOnOffDim.setSelected(true);

        //CCT temperature views
        if(viewModelDevice.supportsWhites()) {
            tempDimLayout.setEnabled(true);
            tempDimLayout.setSelected(true);
            // Bounds are set here, before setupInitialValues places the starting temperature.
            whiteDimming.setTemperatureBounds(viewModelDevice.getItem().getWhiteMin(), viewModelDevice.getItem().getWhiteMax());

            whiteDimming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count as changes, so the value set programmatically in
                    // setupInitialValues neither marks the screen changed nor updates the model.
                    if (fromUser) {
                        viewModelDevice.setWhite(whiteDimming.getTemperatureValue());
                        genericWhitePresetView.setPresetValues(null, (WhiteSeekBar) seekBar, 0);

                        enableSaving();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Preset highlighting is recomputed when the finger lifts.
                    genericWhitePresetView.setPresetValues(null, (WhiteSeekBar) seekBar, 0);
                }
            });

        } else {
            genericWhitePresetView.setVisibility(View.GONE);
            tempDimLayout.setVisibility(View.GONE);
            presetTitle.setVisibility(View.GONE);
        }

        powerOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model state is toggled first, so the command sends the new state and refresh
                // then shows it.
                viewModelDevice.changeDeviceState();
                getBLEService().power(viewModelDevice.getAviId(), viewModelDevice.deviceIsOn());

                enableSaving();
                refresh();
            }
        });

        powerOnOffSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
                // The fromUser check keeps the initial setProgress call from sending a dim
                // command.
                if (fromUser) {
                    processDimModelChange(progress);
                    enableSaving();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        String actionBarTitle = getString(isEventTriggered() ? R.string.motion_event : R.string.standby_settings);
        setActionBarTitle(actionBarTitle);

        // Runs last, after the listeners and temperature bounds are in place.
        setupInitialValues();
    }

    /**
     * Send the dim command and set view model's device dimmer value.
     *
     * @param change Amount of light dimming being changed on the model.
     */
    @UiThread
    protected void processDimModelChange(final int change) {
        // The level is sent to the device and also stored on the item, where onSaveSelected reads
        // it back.
        getBLEService().dim(viewModelDevice.getAviId(), change);

        viewModelDevice.getItem().dim(change);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected boolean canSave() {
        // Saving is allowed only while the helper is in edit mode, which enableSaving turns on
        // only without transportData.
        return saveCancelHelper.isInEditMode();
    }

    protected void backToHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                onSaveSelected();
                return true;

            case android.R.id.home:
                // With transportData and unsaved changes, going back saves by posting the event;
                // otherwise the screen just closes.
                if(transportData!=null && hasChanges)
                    onSaveSelected();
                else
                    backToHome();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected String getTimeFormatted(int minute, int second) {
        // Each part is zero-padded to two digits, so 5 minutes 7 seconds gives "05:07".
        return String.format("%02d", minute) + ":" + String.format("%02d", second);
    }

    @UiThread(delay = 500L)
    protected void showDuration() {

        // Delayed 500 ms on the UI thread; because onResume calls it, returning from the time
        // picker redraws the values that the TimeDelayConfiguredEvent stored.
        ControllerConfiguration controllerConfiguration = viewModelController.getItem().getControllerConfiguration();

        int totalSeconds = 0;

        if(transportData!=null)
            totalSeconds = transportData.getDelay();
        else
            totalSeconds = isEventTriggered() ? controllerConfiguration.getDuration() : controllerConfiguration.getStandByDuration();

        // Total seconds are split by the controller view model's helpers into the minute and
        // second parts shown.
        minuteDelay = viewModelController.getMinutesOverHour(totalSeconds);
        secondsDelay = viewModelController.getSeconds(totalSeconds);

        durationCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTimeCell(v);
            }
        });

        String duration = getTimeFormatted(minuteDelay, secondsDelay);
        boolean isFullNightSelected = transportData != null ? transportData.getFullNightActive() : controllerConfiguration.isDuskToDawnActive();

        // Standby with full night shows the dusk-to-dawn label; a total of 0 then blanks the cell,
        // even over that label.
        duration = !isEventTriggered() && isFullNightSelected ? getString(R.string.dusk_to_dawn) : duration;
        duration = totalSeconds == 0 ? "" : duration;

        durationCell.setValue(duration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showDuration();
    }

    @Override
    public void onSaveSelected() {
        // Non-dimmable devices save 255 when on and 0 when off; dimmable devices save the item's
        // current dim level.
        int dimming = viewModelDevice.deviceIsOn() ? 255 : 0;

        if(viewModelDevice.getItem().supportDim()) {
            dimming = viewModelDevice.getItem().dim();
        }

        // EVENT_1 marks the motion-event target and EVENT_2 the standby target.
        TargetConfiguredEvent.ControllerEvent controllerEvent = isEventTriggered() ? TargetConfiguredEvent.ControllerEvent.EVENT_1 : TargetConfiguredEvent.ControllerEvent.EVENT_2;

        eventManager.post(new TargetConfiguredEvent(dimming, viewModelDevice.getItem().color(),controllerEvent));
        finish();
    }

    public void onEvent(final TimeDelayConfiguredEvent event) {

        // For example, 2 minutes 30 seconds gives 150.
        int seconds = event.getMinute()*60 + event.getSecond();

        // The change flag is set here without enabling edit mode.
        hasChanges = true;

        if(transportData!=null) {
            transportData.setDelay(seconds);
            transportData.setFullNightActive(event.isFullNight());
        } else {
            ControllerConfiguration controllerConfiguration = viewModelController.getItem().getControllerConfiguration();

            // A motion event stores only its duration; the full-night flag is kept only for
            // standby.
            if (isEventTriggered()) {
                controllerConfiguration.setDuration(seconds);
            } else {
                controllerConfiguration.setStandByDuration(seconds);
                controllerConfiguration.setDuskToDawnActive(event.isFullNight());
            }
        }
    }

    public boolean isEventTriggered() {
        return standByAfter == MOTION_EVENT_SETTING;
    }

    @Override
    public void onCancelSelected() {
        finish();
    }

    /**
     * Sorting method
     */
    public List<Preset> sortPresets(Set<Preset> presetsSet) {

        // Presets are copied into a list and sorted ascending by getOrder, so orders 3, 1, 2 come
        // out as 1, 2, 3.
        List<Preset> presetsList = new ArrayList<>(presetsSet);

        class SortIgnoreCase implements Comparator<Preset> {
            public int compare(Preset presetA, Preset presetB) {
                return presetA.getOrder() - presetB.getOrder();
            }
        }

        Collections.sort(presetsList, new SortIgnoreCase());
        return presetsList;
    }

    @Override
    public void refresh() {
        // Only the on/off button reflects the device state; dimmable devices keep their seek bar
        // untouched.
        if(!viewModelDevice.getItem().supportDim()) {
            powerOnOffButton.setSelected(viewModelDevice.deviceIsOn());
            powerOnOffButton.setText(getOnOffText(viewModelDevice.deviceIsOn()));
        }
    }

    public void onEvent(final PresetUpdateEvent event) {
        // Picking a preset counts as a change.
        enableSaving();
    }

    /**
     * This screen shows only power, dim, white and duration, so it has nothing extra to refresh.
     */
    @Override
    public void refreshInfo() {
    }

    @Override
    public void refreshCandlelightInfo() {
        //This view does not show candlelight info
    }

    @Override
    public void refreshColorInfo() {
        //This view does not show color info
    }

    @Override
    public void loadViewComponents() {
        //This view does not have group component
    }

    @Override
    public void groupMembersRemoved() {
        //This view does not have group component
    }

    @Override
    public void sceneRemoved() {
        //This view does not have scene view
    }
}
