/*
 * Edits a single lighting schedule, or creates a new one: its name, its week days, a start and end
 * time picked on a dial that can anchor to sunrise or sunset, an on/off mode chosen with a
 * three-way toggle, and a dim level returned by a separate dimming activity. afterInject loads the
 * schedule into the view model by scheduleHashCode, and afterViews builds the widgets from it and
 * only then attaches the listeners. Each user edit is written into the view model and then into
 * the dial model, and showSaveCancel marks that changes are pending. Saving validates the
 * schedule, pushes it to the devices and shows a progress overlay; onSchedulesUpdateCompleted
 * reports failures and reloads the schedule. Cancelling restores the original schedule and replays
 * the start time, end time and days captured earlier.
 */
package com.alvafen.app.device.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.CheckGroup;
import com.alvafen.app.common.HelpSaveCancelHelper;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.dialview.DialModel;
import com.alvafen.app.common.dialview.DialView;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.help.HelpDialog;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RetryEvent;
import com.alvafen.bus.ScheduleUpdatedEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AviOnEditText;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.StringUtils;
import com.alvafen.utilities.misc.KeyboardUtils;
import com.google.common.base.Optional;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;
import com.savvyapps.togglebuttonlayout.Toggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_device_schedule)
public class ScheduleConfigurationActivity extends AuthorizedAviOnActivity implements
    CheckGroup.OnSelectItemsListener<Day, CompoundButton>,
    DialModel.DialSelectionListener<Time>,
    Subscriber,
    HelpSaveCancelHelper.SaveCancelInterface,
    ScheduleListViewModelContext {

    /**
     * Request code for the dimming screen that dimMode launches; onResult receives only results
     * carrying this code.
     */
    private static final int SELECTED_DIMMING_CODE = 840;

    /**
     * Extra key the dimming screen uses to return its value, read in onResult as a long.
     */
    public static final String SELECTED_DIMMING_EXTRA = "dimmingValue";

    private static String TAG = ScheduleConfigurationActivity.class.getSimpleName();
    /**
     * Key the view model uses to find the schedule in initialize; onSchedulesUpdateCompleted
     * replaces it after a save so that later reloads find the saved schedule.
     */
    @Extra
    protected int scheduleHashCode;
    protected
    @ViewById(R.id.name_label)
    TextView nameLabel;
    protected
    @ViewById(R.id.time_label)
    TextView timeLabel;
    protected
    @ViewById(R.id.days)
    DayCheckGroup days;
    protected
    @ViewById(R.id.dim_mode_text)
    TextView dimModeText;
    protected
    @ViewById(R.id.random)
    ImageButton random;
    protected
    @ViewById(R.id.select_dim_mode)
    View scheduleDimMode;
    protected
    @ViewById(R.id.schedule_dial)
    DialView dial;
    protected
    @Bean
    ScheduleConfigViewModel viewModel;
    protected
    @Bean
    HelpSaveCancelHelper helpSaveCancelHelper;
    protected
    @Bean
    ScheduleRepairLauncher scheduleRepairLauncher;
    @Bean
    protected OverlayDialogHelper overlayDialogHelper;
    @ViewById(com.alvafen.R.id.toggleButtonLayout)
    ToggleButtonLayout toggleButtonLayout;
    /**
     * Snapshot of the days and times used by onCancelSelected; it is taken in afterViews for an
     * existing schedule and after a formerly new schedule has been saved, and it stays null for a
     * new schedule until then.
     */
    private List<Day> dayList;
    private Time startTime, endTime;
    /**
     * Name shown again on cancel; it is set at injection and again when a formerly new schedule is
     * saved.
     */
    private String oldName = "";
    /**
     * Created in onCreate so that it already exists when afterViews configures the dial and when
     * onResumeFragments redraws it.
     */
    private ScheduleDialModel dialModel;
    /**
     * Set by showSaveCancel and cleared when an update completes or a cancel finishes;
     * onSaveSelected uses it to choose between saving again and moving on to the apply screen.
     */
    private boolean hasPendingChanges = false;

    /**
     * Tells whether the sunrise and sunset are valid if there is at least one at stake.
     *
     * @return true if sun configuration is available, false otherwise.
     */
    private boolean checkSunConfigurationAvailability() {
        // With no sunrise or sunset in the timing, the sun data does not matter, so the check
        // passes.
        final boolean hasSunriseOrSunset = viewModel.hasSunriseSunset(false);
        if (hasSunriseOrSunset) {
            //has valid sun configuration.
            return viewModel.isSunConfigurationValid();
        } else {
            //has no sunset or sunrise.
            return true;
        }
    }

    /**
     * get the dim value as percentage
     *
     * @return a value between 0 and 100
     */
    private long getDimAsPercentage() {
        // Scales the stored 0–255 dim value to a percentage in double arithmetic before rounding;
        // for example 128 gives 100*128/255 = 50.196, which rounds to 50, and 255 gives 100.
        return Math.round((double) 100 * (double) viewModel.schedule.getDimValue() / 255D);
    }

    private boolean isPhoneLocationIsEnabled() {
        LocationManager providerLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;
        // Each provider is queried in its own try so that an exception from one counts as disabled
        // without skipping the other.
        try {
            //noinspection ConstantConditions
            isGpsEnabled = providerLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {

        }
        try {
            isNetworkEnabled = providerLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {

        }
        // Location counts as on when either GPS or network location is enabled.
        if (isGpsEnabled || isNetworkEnabled) {
            return true;
        } else
            return false;
    }

    @Override
    protected boolean canSave() {
        // Saving is allowed only while the helper is in edit mode; updateSchedules turns edit mode
        // off once a save starts.
        return helpSaveCancelHelper.isInEditMode();
    }

    @UiThread
    public void close() {
        // Posts the update event before finishing so that subscribers can refresh their schedule
        // lists.
        eventManager.post(new ScheduleUpdatedEvent());
        finish();
    }

    @Click(R.id.select_dim_mode)
    public void dimMode() {
        // Hands the current level over as a percentage; the chosen value comes back through
        // onResult.
        ScheduleDimmingActivity_.intent(this).dimValuePercentage(getDimAsPercentage()).startForResult(SELECTED_DIMMING_CODE);
    }

    @Click(R.id.day_preset)
    public void dayPreset() {
        onPreset(true);
    }

    @Click(R.id.edit_name)
    public void editName() {
        showEditName();
    }

    @Click(R.id.night_preset)
    public void nightPreset() {
        onPreset(false);
    }

    @Override
    public void onCancelSelected() {
        // Pending changes are discarded first, whichever branch follows.
        viewModel.cleanChanges();
        // Finishes without restoring anything when the schedule was never saved, or when a saved
        // new schedule has had no edits since; any other case rolls the screen back.
        if (viewModel.isNewSchedule() || (viewModel.wasNewSchedule() && !hasPendingChanges)) {
            finish();
        } else {
            // Puts the original schedule back into the current location, then reloads the view
            // model so that it reads that restored copy.
            session.getCurrentLocation().updateSchedule(viewModel.getOriginalSchedule());
            viewModel.initialize(this, scheduleHashCode);
            if (helpSaveCancelHelper.isInEditMode()) {
                helpSaveCancelHelper.disableEditMode();
            }
            // Prefers the name captured at injection or at the last save of a new schedule over
            // the reloaded one.
            if (!oldName.isEmpty()) {
                nameLabel.setText(oldName);
            } else {
                nameLabel.setText(viewModel.getSelectedSchedule().getName());
            }
            // The snapshot exists only for an existing schedule or a saved new one, so only then
            // are the dial, the timing and the days rebuilt from it.
            if (startTime != null && endTime != null) {
                dialModel.setSunrise(viewModel.getSelectedSchedule().getSunrise());
                dialModel.setSunset(viewModel.getSelectedSchedule().getSunset());
                dialModel.initSelection(startTime, endTime);
                // The current dial ends are passed to randomAnimation; when the animation ends,
                // the dial is rebuilt from the view model and the time label is redrawn.
                final int to = dialModel.getTo();
                final int from = dialModel.getFrom();
                // Writes the snapshot back into the view model, so the restored times and days
                // become the schedule's state again.
                viewModel.setTiming(startTime, endTime);
                viewModel.setDays(dayList);
                populateDays();
                dialModel.randomAnimation(to, from).setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resetDial();
                        populateTiming(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            // Syncs the toggle and the dim button to the restored mode: only OFF disables dim
            // selection, and any mode not listed is shown as ONOFF.
            switch (viewModel.getOnOffMode()) {
                case OFF:
                    scheduleDimMode.setEnabled(false);
                    toggleButtonLayout.setToggled(R.id.toggle_right, true);
                    break;
                case ON:
                    scheduleDimMode.setEnabled(true);
                    toggleButtonLayout.setToggled(R.id.toggle_center, true);
                    break;
                case ONOFF:
                    scheduleDimMode.setEnabled(true);
                    toggleButtonLayout.setToggled(R.id.toggle_left, true);
                    break;
                default:
                    scheduleDimMode.setEnabled(true);
                    toggleButtonLayout.setToggled(R.id.toggle_left, true);
            }
            // Refreshes the dim text and the action bar, then clears the pending flag so that a
            // later save counts as having no edits.
            updateDimValue();
            setComponents();
            hasPendingChanges = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity exists; onDestroy clears the flag before calling
        // super.
        keepScreenOn = true;
        dialModel = new ScheduleDialModel();
        setComponents();
    }

    @Override
    protected void onDestroy() {
        keepScreenOn = false;
        super.onDestroy();
    }

    /**
     * Acts only on retries from the schedule-edition overlay: it shows that overlay again, sized
     * by the number of failed items, and restarts the mesh with a callback bound to this activity.
     */
    public void onEvent(RetryEvent retryEvent) {
        AviOnLogger.e(TAG, "RetryEvent received");
        if (OverlayDialog.OverlayType.SCHEDULE_EDITION.equals(retryEvent.getOverlayType())) {
            overlayDialogHelper.showScheduleEditDialog(getSupportFragmentManager(), viewModel.getLastFailedIds().size());
            scheduleRepairLauncher.restartMesh(new ScheduleConfigBooleanCallback(this));
        }
    }

    @Override
    public void onEvent(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());
    }

    /**
     * Once the overlay is hidden, a formerly new schedule keeps the screen open with its save
     * button renamed to apply; otherwise the activity finishes.
     */
    public void onEvent(DismissOverlayEvent event) {
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                if (viewModel.wasNewSchedule()) {
                    helpSaveCancelHelper.setSaveButtonName(getString(R.string.menu_apply), true);
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Up navigation leaves without saving, while the save menu item runs the same path as the save
     * button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_save:
                onSaveSelected();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Presets need a valid sun configuration. The old dial ends are read before the selection is
     * cleared, so the animation starts from the previous range, and the dial and the label are
     * rebuilt once it ends.
     */
    public void onPreset(boolean isDay) {
        if (viewModel.isSunConfigurationValid()) {
            final int to = dialModel.getTo();
            final int from = dialModel.getFrom();
            dialModel.clearSelection();
            if (isDay) {
                viewModel.setDayPreset();
            } else {
                viewModel.setNightPreset();
            }
            resetDial();
            dialModel.randomAnimation(to, from).setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    resetDial();
                    populateTiming(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            showSaveCancel();
        } else {
            // When the sun data is not usable, the dialog that is shown names the first missing
            // prerequisite: location permission, then enabled location services, then the sun data
            // itself.
            if (!PermissionsHelper.isLocationPermissionGranted(this))
                scheduleAndScenesHelper.showLocationPermissionDialog();
            else if (!isPhoneLocationIsEnabled())
                scheduleAndScenesHelper.showGpsOnDialog();
            else
                scheduleAndScenesHelper.showSunDialog();
        }
    }

    /**
     * Acts only on RESULT_OK and only when the returned value differs from the stored one; the
     * value is stored exactly as received.
     */
    @OnActivityResult(SELECTED_DIMMING_CODE)
    protected void onResult(int resultCode,
                            @OnActivityResult.Extra(value = SELECTED_DIMMING_EXTRA) long dimValue) {
        if (resultCode == Activity.RESULT_OK) {
            if (viewModel.schedule.getDimValue() != dimValue) {
                viewModel.schedule.setDimValue(dimValue);
                showSaveCancel();
                updateDimValue();
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Redraws the dial whenever fragments resume, for example after returning from the dimming
        // screen.
        dialModel.reDraw();
    }

    @Override
    public void onRetryScheduleComplete(final Set<Long> lastFailedIds) {
        AviOnLogger.e(TAG, "onRetryScheduleComplete, failedIds size " + lastFailedIds.size());
        onSchedulesUpdateCompleted(lastFailedIds);
    }

    @Override
    public void onSaveSelected() {
        if (viewModel.wasNewSchedule()) {
            oldName = viewModel.getSelectedSchedule().getName();
            if (hasPendingChanges) {
                save();
            } else {
                ApplyScheduleActivity_.intent(this).
                    scheduleHashCode(viewModel.getSelectedSchedule().hashCode()).
                    flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                finish();
            }
        } else {
            if (viewModel.isSchedulingAvailable()) {
                // Checks run in order: at least one day, then a name, then usable sun data; only
                // the first check that fails produces a message or a dialog.
                if (viewModel.getDays().isEmpty()) {
                    Toast.makeText(this, getString(R.string.schedule_error_no_days), Toast.LENGTH_SHORT).show();
                } else if (StringUtils.isNullOrEmpty(viewModel.getName())) {
                    // The name prompt suggests a candidate as its hint, and a blank entry takes
                    // that hint as the name; the schedule is saved only on the positive button.
                    final AviOnEditText text = new AviOnEditText(getContext());
                    text.setHint(viewModel.getNewNameCandidate());

                    PromptDialog createNewScheduleDialog = new PromptDialog();
                    createNewScheduleDialog.setCancelable(false);
                    createNewScheduleDialog.configureOkCustomViewWithMessage(
                        getResources().getString(R.string.title_new_schedule),
                        getResources().getString(R.string.new_schedule_subtitle),
                        text,
                        (dialog, which) -> {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                viewModel.setName(!text.getText().toString().equals("") ? text.getText().toString() : text.getHint().toString());
                                viewModel.createUpdateSchedule();
                                updateSchedules();
                            }
                            KeyboardUtils.dismissKeyboard(getBaseContext(), text);
                        }
                    );
                    createNewScheduleDialog.show(getSupportFragmentManager(), TAG);
                    // The keyboard is shown after the dialog so that the edit field is ready for
                    // typing.
                    KeyboardUtils.showKeyboard(getContext(), text);
                } else if (!checkSunConfigurationAvailability()) {
                    scheduleAndScenesHelper.showSunDialog();
                } else {
                    viewModel.createUpdateSchedule();
                    updateSchedules();
                }
            }
        }
    }

    @Override
    public void onSchedulesUpdateCompleted(Set<Long> lastFailedIds) {
        AviOnLogger.e(TAG, "onSchedulesUpdateCompleted, failedIds size " + lastFailedIds.size());
        // Reports the failure count with the name of the first failed item; if that id matches no
        // item in the location, an empty name is used.
        if (lastFailedIds.size() > 0) {
            Long id = lastFailedIds.iterator().next();
            Optional<Item> item = viewModel.getSelectedSchedule().getLocation().findItem(id);
            String itemName = item.isPresent() ? item.get().getName() : "";
            overlayDialogHelper.processCompleted(lastFailedIds.size(), itemName);
        } else {
            overlayDialogHelper.processCompleted(0);
        }
        hasPendingChanges = false;
        // Takes the hash of the schedule now selected, or keeps the old value when none is
        // selected.
        scheduleHashCode = viewModel.getSelectedSchedule() != null ? viewModel.getSelectedSchedule().hashCode() : scheduleHashCode;

        // For a formerly new schedule, the hash of the original schedule becomes the key, and its
        // times and days are copied so that a later cancel can restore them.
        if (viewModel.wasNewSchedule()) {
            scheduleHashCode = viewModel.getOriginalSchedule().hashCode();
            startTime = new Time(viewModel.getStartTime());
            endTime = new Time(viewModel.getEndTime());
            dayList = new ArrayList<>(viewModel.getDays());
        }
        // Reloads the view model with the third argument set to true, then posts a model update
        // event.
        viewModel.initialize(this, scheduleHashCode, true);
        eventManager.post(new UpdatedModelEvent());
    }

    @Override
    public void onSelectedItemsChange(CheckGroup<Day, CompoundButton> owner, List<Day> selectedItems) {
        // Each change in the day selection is written to the view model, the check boxes are
        // synced back, and the change is marked pending.
        viewModel.setDays(selectedItems);
        populateDays();
        showSaveCancel();
    }

    @UiThread
    protected void setComponents() {
        // Sets the help title and the up arrow; it runs on the UI thread because onCancelSelected
        // calls it again.
        setUpHelpActionBar(getString(R.string.title_edit_schedule), HelpDialog.HelpType.SCHEDULE_SETTINGS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @UiThread
    void updateSchedules() {
        // Turning off edit mode makes canSave false while the update runs; the overlay is sized by
        // the number of physical devices in the schedule.
        helpSaveCancelHelper.disableEditMode();
        overlayDialogHelper.showScheduleEditDialog(getSupportFragmentManager(), viewModel.getSelectedSchedule().physicalDevices().size());
        AviOnLogger.d(TAG, "Start update schedules");
    }


    private void applyToggleSelection(final ToggleButtonLayout toggleButtonLayout, final
        Toggle toggleButton, final Boolean isChecked) {
        // Each case acts only when the mode really changes, so selecting the current toggle again,
        // for instance when random sets the left toggle, does not reset the timing.
        switch (toggleButton.getId()) {
            case R.id.toggle_left:
                if (!viewModel.getOnOffMode().equals(Schedule.OnOffMode.ONOFF)) {
                    viewModel.setOnOffMode(Schedule.OnOffMode.ONOFF);
                    dialModel.setOnOffMode(Schedule.OnOffMode.ONOFF);
                    random();
                    scheduleDimMode.setEnabled(true);
                }
                break;
            case R.id.toggle_right:
                if (!viewModel.getOnOffMode().equals(Schedule.OnOffMode.OFF)) {
                    viewModel.setOnOffMode(Schedule.OnOffMode.OFF);
                    dialModel.setOnOffMode(Schedule.OnOffMode.OFF);
                    setOnOffTime();
                    scheduleDimMode.setEnabled(false);
                }
                break;
            case R.id.toggle_center:
                if (!viewModel.getOnOffMode().equals(Schedule.OnOffMode.ON)) {
                    viewModel.setOnOffMode(Schedule.OnOffMode.ON);
                    dialModel.setOnOffMode(Schedule.OnOffMode.ON);
                    setOnOffTime();
                    scheduleDimMode.setEnabled(true);
                }
                break;
        }
        // The dim text is refreshed after any toggle event, even when the mode did not change.
        updateDimValue();
    }

    /**
     * Sunrise and sunset are set before the dial is configured so that its first drawing includes
     * them; the timing label is filled only when the schedule has a timing.
     */
    private void populate() {
        //apply sunrise and sunset configuration to the dial
        dialModel.setSunrise(viewModel.getSelectedSchedule().getSunrise());
        dialModel.setSunset(viewModel.getSelectedSchedule().getSunset());

        dial.configure(dialModel);
        nameLabel.setText(viewModel.getNameLabel());
        if (viewModel.hasTiming()) {
            resetDial();
            populateTiming(false);
        }
        populateDays();
        updateDimValue();
    }

    private void populateDays() {
        days.selectItems(viewModel.getDays());
    }

    private void populateTiming(boolean animated) {
        // Sets the font each time before the schedule's time label is written; the boolean is
        // passed on to the schedule's label builder.
        FontUtils.applyFont(timeLabel, FontUtils.Fonts.REGULAR);
        CharSequence timingTextFormat = viewModel.getSelectedSchedule().getTimeLabel(getResources(), animated);
        timeLabel.setText(timingTextFormat);
    }

    /**
     * Forces ONOFF mode in the toggle, the view model and the dial, then applies the random
     * preset. The old ends are read before clearing so that the animation runs from the previous
     * range.
     */
    private void random() {
        toggleButtonLayout.setToggled(R.id.toggle_left, true);
        viewModel.setOnOffMode(Schedule.OnOffMode.ONOFF);
        dialModel.setOnOffMode(Schedule.OnOffMode.ONOFF);
        final int to = dialModel.getTo();
        final int from = dialModel.getFrom();
        dialModel.clearSelection();
        viewModel.setRandomPreset();
        resetDial();
        dialModel.randomAnimation(to, from).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetDial();
                populateTiming(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        showSaveCancel();
    }

    /**
     * Called last in afterViews, after populate, so that the initial selection of days and dial
     * range happens before this activity listens for changes.
     */
    private void registerCallbacks() {
        dialModel.setOnDialSelectionListener(this);
        days.setListener(this);
        random.setOnClickListener(v -> {
            // The random button clears the current timing before the random preset is applied.
            viewModel.clearTiming();
            random();
        });
    }

    private void resetDial() {
        // Rebuilds the dial selection from the view model's times, with the schedule's current
        // sunrise and sunset.
        dialModel.setSunrise(viewModel.getSelectedSchedule().getSunrise());
        dialModel.setSunset(viewModel.getSelectedSchedule().getSunset());
        dialModel.initSelection(viewModel.getStartTime(), viewModel.getEndTime());
    }

    private void save() {
        // Nothing happens unless scheduling is available; the checks below match those in
        // onSaveSelected.
        if (viewModel.isSchedulingAvailable()) {
            if (viewModel.getDays().isEmpty()) {
                Toast.makeText(this, getString(R.string.schedule_error_no_days), Toast.LENGTH_SHORT).show();
            } else if (StringUtils.isNullOrEmpty(viewModel.getName())) {
                final AviOnEditText text = new AviOnEditText(getContext());
                text.setHint(viewModel.getNewNameCandidate());

                PromptDialog createNewScheduleDialog = new PromptDialog();
                createNewScheduleDialog.setCancelable(false);
                createNewScheduleDialog.configureOkCustomViewWithMessage(
                    getResources().getString(R.string.title_new_schedule),
                    getResources().getString(R.string.new_schedule_subtitle),
                    text,
                    (dialog, which) -> {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            viewModel.setName(!text.getText().toString().equals("") ? text.getText().toString() : text.getHint().toString());
                            viewModel.createUpdateSchedule();
                            updateSchedules();
                        }
                        KeyboardUtils.dismissKeyboard(getBaseContext(), text);
                    }
                );
                createNewScheduleDialog.show(getSupportFragmentManager(), TAG);
                KeyboardUtils.showKeyboard(getContext(), text);
            } else if (!checkSunConfigurationAvailability()) {
                scheduleAndScenesHelper.showSunDialog();
            } else {
                viewModel.createUpdateSchedule();
                updateSchedules();
            }
        }
    }

    /**
     * Used by the ON and OFF modes: it clears the selection in the way those modes need, asks the
     * view model for their timing, and animates from the old ends to the new ones.
     */
    private void setOnOffTime() {
        final int to = dialModel.getTo();
        final int from = dialModel.getFrom();
        dialModel.clearSelectionForOnOff();
        viewModel.setOnOffTiming();
        resetDial();
        dialModel.randomAnimation(to, from).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetDial();
                populateTiming(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        showSaveCancel();
    }

    /**
     * Prefills the current name; unlike the prompt for a new schedule, a blank entry is stored as
     * it is.
     */
    private void showEditName() {
        final AviOnEditText text = new AviOnEditText(this);
        text.setText(viewModel.getName());
        PromptDialog editNewScheduleDialog = new PromptDialog();
        editNewScheduleDialog.setCancelable(false);
        editNewScheduleDialog.configureOkCustomView(
            getResources().getString(R.string.schedule_name),
            text,
            (dialog, which) -> {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    viewModel.setName(text.getText().toString());
                    nameLabel.setText(viewModel.getName());
                    showSaveCancel();
                }
                KeyboardUtils.dismissKeyboard(getBaseContext(), text);
            });
        editNewScheduleDialog.show(getSupportFragmentManager(), TAG);
        KeyboardUtils.showKeyboard(getContext(), text);
    }

    private void showSaveCancel() {
        // Edits count as pending only when scheduling is available; otherwise the flag and the
        // save button stay unchanged.
        if (viewModel.isSchedulingAvailable()) {
            hasPendingChanges = true;
            helpSaveCancelHelper.setSaveButtonName(getString(R.string.menu_save), false);
        }
    }

    private void updateDimValue() {
        // A missing schedule or a level of 0 shows the last-level text; any other level shows a
        // percentage, for example 255 shows 100.
        if (viewModel.schedule != null) {
            dimModeText.setText(viewModel.schedule.getDimValue() > 0 ?
                getString(R.string.dim_level_value, getDimAsPercentage()) :
                getString(R.string.dim_mode_last));
        } else {
            dimModeText.setText(getString(R.string.dim_mode_last));
        }
    }

    @AfterViews
    protected void afterViews() {
        // A new schedule gets the new-schedule title and a name prompt whose blank entry falls
        // back to the hint; an existing schedule's times and days are captured as new Time and
        // ArrayList instances for cancel.
        if (viewModel.isNewSchedule()) {
            setActionBarTitle(getString(R.string.title_new_schedule));
            final AviOnEditText text = new AviOnEditText(this);
            text.setHint(viewModel.getNewNameCandidate());

            PromptDialog createNewScheduleDialog = new PromptDialog();
            createNewScheduleDialog.setCancelable(false);
            createNewScheduleDialog.configureOkCustomViewWithMessage(
                getResources().getString(R.string.title_new_schedule),
                getResources().getString(R.string.new_schedule_subtitle),
                text,
                (dialog, which) -> {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        viewModel.setName(!text.getText().toString().equals("") ? text.getText().toString() : text.getHint().toString());
                        nameLabel.setText(viewModel.getName());
                        KeyboardUtils.dismissKeyboard(getBaseContext(), text);
                    }
                }
            );
            createNewScheduleDialog.show(getSupportFragmentManager(), TAG);
            KeyboardUtils.showKeyboard(getContext(), text);
        } else {
            startTime = new Time(viewModel.getStartTime());
            endTime = new Time(viewModel.getEndTime());
            dayList = new ArrayList<>(viewModel.getDays());
        }
        // All days are added to the group before populate selects the schedule's days.
        days.addItems(Day.all());

        toggleButtonLayout.setOnToggledListener(new ScheduleConfigToggleListener(this));

        // Sets the toggle to match the loaded mode after the listener is attached; the listener's
        // same-mode guard makes this pass change nothing.
        switch (viewModel.getOnOffMode()) {
            case OFF:
                scheduleDimMode.setEnabled(false);
                toggleButtonLayout.setToggled(R.id.toggle_right, true);
                break;
            case ON:
                scheduleDimMode.setEnabled(true);
                toggleButtonLayout.setToggled(R.id.toggle_center, true);
                break;
            case ONOFF:
                scheduleDimMode.setEnabled(true);
                toggleButtonLayout.setToggled(R.id.toggle_left, true);
                break;
            default:
                scheduleDimMode.setEnabled(true);
                toggleButtonLayout.setToggled(R.id.toggle_left, true);
        }
        // Sets the loaded mode on the view model and on the dial model before populate draws the
        // dial.
        viewModel.setOnOffMode(viewModel.getOnOffMode());
        dialModel.setOnOffMode(viewModel.getOnOffMode());
        FontUtils.applyFont(dimModeText, FontUtils.Fonts.MEDIUM);
        populate();
        registerCallbacks();
    } //EO afterViews

    @AfterInject
    protected void afterInject() {
        // Runs before afterViews, so the view model and oldName are ready when the widgets are
        // built.
        viewModel.initialize(this, scheduleHashCode);
        helpSaveCancelHelper.init(getActivity(), this, HelpDialog.HelpType.SCHEDULE_SETTINGS, getString(R.string.title_edit_schedule), null);
        oldName = viewModel.getSelectedSchedule().getName();
    }

    private Context getContext() {
        return this;
    }

    /**
     * Forwards toggle events and returns null in place of Unit.
     */
    public Unit onToggleChanged(ToggleButtonLayout toggleButtonLayout, Toggle toggleButton, Boolean isChecked) {
        applyToggleSelection(toggleButtonLayout, toggleButton, isChecked);
        return null;
    }

    /**
     * On success, the view model processes the failed operable items; on failure, the overlay
     * reports the failure count with the name of one item.
     */
    public Unit handleOperationResult(Boolean isSuccess) {
        if (isSuccess) {
            viewModel.processFailedOperableItems();
        } else {
            String failedSchedule = viewModel.getAnItemName();
            overlayDialogHelper.processCompleted(viewModel.getLastFailedIds().size(), failedSchedule);
        }
        return null;
    }

    @Override
    public void onDialSelection(Time from, Time to, SunsetSunriseType sunriseType, SunsetSunriseType sunsetType) {
        viewModel.setTiming(from, to);
        viewModel.getSelectedSchedule().setSunrise(sunriseType);
        viewModel.getSelectedSchedule().setSunset(sunsetType);

        dialModel.setSunrise(sunriseType);
        dialModel.setSunset(sunsetType);
        populateTiming(true);
        showSaveCancel();
    }

    @Override
    public void refresh() {

    }
}
