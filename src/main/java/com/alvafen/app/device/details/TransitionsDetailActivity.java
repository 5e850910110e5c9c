/*
 * Runs the screen that edits a device transition: an on/off switch, hour, minute and second wheels
 * for the duration, and a start mode of from off, from last status or from a chosen scene.
 * onCreate binds the view model to the passed locator, then afterViews draws the view from the
 * working transition through updateView and refreshClock. Any user change puts SaveCancelHelper
 * into edit mode. Picking a scene opens ScenesSelectionActivity_, and onEvent applies the scene it
 * reports. Save copies the widgets back into the transition and shows a saving dialog,
 * membersUpdateComplete announces the change and closes the screen, and cancel redraws from the
 * base transition.
 */
package com.alvafen.app.device.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.OnScrollChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.device.list.ScenesSelectionActivity_;
import com.alvafen.app.device.scena.TransitionViewModel;
import com.alvafen.app.group.MembersView;
import com.alvafen.bus.SceneTransitionSelectedEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Scene;
import com.alvafen.domain.Transition;
import com.alvafen.event.Subscriber;
import com.alvafen.util.FontUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_transition_detail)
public class TransitionsDetailActivity extends AuthorizedAviOnActivity implements Subscriber, MembersView, SaveCancelHelper.SaveCancelInterface {
    private static String TAG = TransitionsDetailActivity.class.getSimpleName();

    @App
    protected AviOnApplication app;
    /**
     * Used both to initialize the view model and to tell the scene picker which item it is
     * choosing for.
     */
    @Extra("com.alvafen.app.device.details.DEVICE")
    protected ItemLocator locator;
    @Bean
    protected TransitionViewModel viewModel;
    @Bean
    protected OverlayDialogHelper overlayDialogHelper;
    @Bean
    protected SaveCancelHelper saveCancelHelper;
    @ViewById(R.id.from_scene_selection)
    protected RelativeLayout sceneContainer;
    @ViewById(R.id.enable_check)
    protected SwitchCompat isTransitionEnableCheck;
    @ViewById(R.id.start_from_status_select)
    protected CheckedTextView startFromStatusCheck;
    @ViewById(R.id.start_from_off_select)
    protected CheckedTextView startFromOffCheck;
    @ViewById(R.id.hour)
    protected WheelVerticalView hourWheel;
    @ViewById(R.id.minute)
    protected WheelVerticalView minuteWheel;
    @ViewById(R.id.second)
    protected WheelVerticalView secondWheel;
    @ViewById(R.id.item_selected)
    protected ImageView toSceneArrow;
    @ViewById(R.id.start_from_scene)
    protected TextView sceneTitle;
    @ViewById(R.id.start_from_off)
    protected TextView startFromOffText;
    @ViewById(R.id.selected_scene)
    protected TextView selectedSceneName;
    @ViewById(R.id.start_from_status)
    protected TextView startFromStatusText;

    private OverlayDialog overlayDialog;
    private static final int SECONDS_PER_HOUR = 3600;
    private static final int SECONDS_PER_DAY = 86400;
    private static final int SECONDS_PER_MINUTE = 60;

    /**
     * Last wheel values the activity knows about. Each scroll listener compares the wheel against
     * its field to tell a user scroll from a programmatic one, and updateView redraws from these
     * values once any wheel was changed by hand.
     */
    private int hourSelected = 0;
    private int minuteSelected = 0;
    private int secondSelected = 0;

    private OnScrollChangedListener hourScrollListener;
    private NumericWheelAdapter hourAdapter;

    private OnScrollChangedListener minuteScrollListener;
    private NumericWheelAdapter minuteAdapter;

    private OnScrollChangedListener secondScrollListener;
    private NumericWheelAdapter secondAdapter;

    /**
     * Set only by the scroll listeners and cleared only by cancel. While all three are false,
     * updateView takes the clock from the transition's stored duration instead of the fields
     * above.
     */
    private boolean hourModified = false;
    private boolean minuteModified = false;
    private boolean secondModified = false;

    /**
     * Scene chosen as the start point, or null for from-off or from-status. When non-null it wins
     * over both checks in onSaveSelected.
     */
    protected Scene selectedScene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model must hold the transition before afterViews runs, because updateView reads
        // it there.
        viewModel.initialize(locator, this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getResources().getString(R.string.title_transition));
    }

    @AfterInject
    protected void afterInject() {
        // The activity is passed as both arguments, so the helper's save and cancel actions call
        // back into onSaveSelected and onCancelSelected here.
        saveCancelHelper.init(this, this);
    }

    @AfterViews
    protected void afterViews() {
        // ui created
        updateView(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * isCancel picks the base transition, the state to restore, instead of the working copy being
     * edited.
     */
    private void updateView(boolean isCancel) {
        Transition transition;

        if (isCancel) {
            transition = viewModel.getBaseTransition();
        } else {
            transition = viewModel.getTransition();
        }

        // Runs first so the scene row is greyed out when the location has at most one scene.
        shallDisplayScenes();

        // Writes a scene that was already picked into the transition, so the FROM_SCENE branch
        // below keeps it instead of resetting the checks.
        if (selectedScene != null) {
            transition.setTargetSceneId(selectedScene.getAviId());
            transition.setSelectedTransition(Transition.TransitionType.FROM_SCENE);
        } else {
            selectedSceneName.setText("");
        }


        // Splits the duration in seconds into wheel positions. For 3725 s: 3725 % 86400 = 3725,
        // and 3725 / 3600 = 1 hour. Then 3725 % 3600 = 125, and 125 / 60 = 2 minutes. Finally 125
        // % 60 = 5 seconds, giving 01:02:05. The hour wheel offers only 0 to 11.
        if (!hourModified && !minuteModified && !secondModified) {
            refreshClock(transition.getDuration() % SECONDS_PER_DAY / SECONDS_PER_HOUR,
                    transition.getDuration() % SECONDS_PER_DAY % SECONDS_PER_HOUR / SECONDS_PER_MINUTE,
                    transition.getDuration() % SECONDS_PER_DAY % SECONDS_PER_HOUR % SECONDS_PER_MINUTE);
        } else {
            refreshClock(hourSelected, minuteSelected, secondSelected);
        }

        isTransitionEnableCheck.setChecked(transition.isTransitionEnabled());

        // A scene start with a real target clears both checks. The scene is looked up in the
        // current location, and if it is not found, selectedScene keeps its previous value and the
        // name is left as it is.
        if (transition.getSelectedTransition() == Transition.TransitionType.FROM_SCENE && transition.getTargetSceneId() != Transition.NO_ID) {
            startFromOffCheck.setChecked(false);
            startFromStatusCheck.setChecked(false);

            if (session.getCurrentLocation().getItem(Item.Tag.SCENE, transition.getTargetSceneId()) != null) {

                selectedScene = (Scene) session.getCurrentLocation().getItem(Item.Tag.SCENE, transition.getTargetSceneId());

                selectedSceneName.setText(selectedScene.getName());
            }
        } else {
            // For any other type, each check mirrors whether the stored type matches it.
            startFromOffCheck.setChecked(transition.getSelectedTransition().equals(Transition.TransitionType.FROM_OFF));
            startFromStatusCheck.setChecked(transition.getSelectedTransition().equals(Transition.TransitionType.FROM_STATUS));
        }

        isTransitionEnableCheck.setChecked(transition.isTransitionEnabled());

        // SwitchCompat toggles itself before the click listener runs, so v.isChecked() already
        // holds the new state.
        isTransitionEnableCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = ((SwitchCompat) v).isChecked();

                enableDisableClickHandler(isChecked);

            }

        });
    }

    @Override
    protected boolean canSave() {
        return saveCancelHelper.isInEditMode();
    }

    /**
     * A tap on the surrounding row does not toggle the switch, so it is flipped here by hand and
     * then goes through the same handler as a direct tap.
     */
    @Click(R.id.enable_transition_container)
    public void enableDisableClick() {
        if (isTransitionEnableCheck.isChecked()) {
            isTransitionEnableCheck.setChecked(false);
        } else {
            isTransitionEnableCheck.setChecked(true);
        }

        enableDisableClickHandler(isTransitionEnableCheck.isChecked());
    }

    /**
     * Any toggle of the switch counts as an edit, and the wheels and start options are then
     * restyled to match.
     */
    public void enableDisableClickHandler(boolean isChecked) {

        saveCancelHelper.enableEditMode();


        enableDisableElements(isChecked);
    }

    /**
     * Runs on the UI thread. It swaps every wheel's adapter for one built with the enabled or
     * disabled item layout and reattaches the existing scroll listeners, so hand changes are still
     * tracked after the restyle.
     */
    @UiThread
    protected void enableDisableElements(boolean checkEnabled){


        if (checkEnabled) {
            // setHourWheel replaces hourAdapter and already attaches hourScrollListener, so only
            // the view adapter is set here.
            setHourWheel(true);
            hourWheel.setViewAdapter(hourAdapter);

            // setMinuteSecondWheel returns a fresh adapter with no listener, so the listener has
            // to be reattached here.
            minuteAdapter = setMinuteSecondWheel(true, minuteWheel);
            minuteAdapter.setOnScrollListener(minuteScrollListener);

            secondAdapter = setMinuteSecondWheel(true, secondWheel);
            secondAdapter.setOnScrollListener(secondScrollListener);

            minuteWheel.setViewAdapter(minuteAdapter);
            secondWheel.setViewAdapter(secondAdapter);

            selectedSceneName.setTextColor(getResources().getColor(R.color.main));
            startFromOffText.setEnabled(true);
            startFromOffText.setTextColor(getResources().getColor(R.color.transition_black));
            startFromStatusText.setEnabled(true);
            startFromStatusText.setTextColor(getResources().getColor(R.color.transition_black));
            startFromOffCheck.setEnabled(true);
            startFromOffCheck.setClickable(true);
            startFromOffCheck.setFocusable(true);
            startFromStatusCheck.setEnabled(true);
            startFromStatusCheck.setClickable(true);
            startFromStatusCheck.setFocusable(true);
            sceneTitle.setEnabled(true);
            sceneTitle.setTextColor(getResources().getColor(R.color.transition_black));
            toSceneArrow.setEnabled(true);
        } else {
            setHourWheel(false);
            hourWheel.setViewAdapter(hourAdapter);

            minuteAdapter = setMinuteSecondWheel(false, minuteWheel);
            minuteAdapter.setOnScrollListener(minuteScrollListener);

            secondAdapter = setMinuteSecondWheel(false, secondWheel);
            secondAdapter.setOnScrollListener(secondScrollListener);

            minuteWheel.setViewAdapter(minuteAdapter);
            secondWheel.setViewAdapter(secondAdapter);

            selectedSceneName.setTextColor(getResources().getColor(R.color.transition_text_disabled));
            startFromOffText.setEnabled(false);
            startFromOffText.setTextColor(getResources().getColor(R.color.transition_text_disabled));
            startFromStatusText.setEnabled(false);
            startFromStatusText.setTextColor(getResources().getColor(R.color.transition_text_disabled));
            startFromOffCheck.setEnabled(false);
            startFromOffCheck.setClickable(false);
            startFromOffCheck.setFocusable(false);
            startFromOffCheck.setFocusableInTouchMode(false);
            startFromStatusCheck.setClickable(false);
            startFromStatusCheck.setEnabled(false);
            startFromStatusCheck.setFocusable(false);
            startFromStatusCheck.setFocusableInTouchMode(false);
            sceneTitle.setEnabled(false);
            sceneTitle.setTextColor(getResources().getColor(R.color.transition_text_disabled));
            toSceneArrow.setEnabled(false);
        }
    }

    /**
     * Does nothing while the transition is switched off. Clearing selectedScene matters because
     * onSaveSelected checks the scene before the from-off check.
     */
    @Click(R.id.start_from_off_container)
    public void fromDeviceOff() {
        if (isTransitionEnableCheck.isChecked()) {

            startFromOffCheck.setChecked(true);
            startFromStatusCheck.setChecked(false);
            selectedSceneName.setText("");
            isTransitionEnableCheck.setChecked(true);
            selectedScene = null;
            saveCancelHelper.enableEditMode();
        }
    }

    /**
     * A tap on the check itself behaves exactly like a tap on its row.
     */
    @Click(R.id.start_from_off_select)
    public void fromDeviceOffCheck() {
        fromDeviceOff();


    }

    /**
     * Same as fromDeviceOff, but selects last status. It is ignored while switched off and drops
     * any chosen scene.
     */
    @Click(R.id.start_from_status_container)
    public void fromSceneLastStatus() {
        if (isTransitionEnableCheck.isChecked()) {
            startFromOffCheck.setChecked(false);
            startFromStatusCheck.setChecked(true);
            selectedSceneName.setText("");
            isTransitionEnableCheck.setChecked(true);
            selectedScene = null;
            saveCancelHelper.enableEditMode();
        }
    }

    @Click(R.id.start_from_status_select)
    public void fromSceneLastStatusCheck() {
        fromSceneLastStatus();

    }

    /**
     * Stores the hour and minute wheel values before leaving the screen. It passes the current
     * scene's id to the picker, or -1 when no scene is chosen.
     */
    @Click(R.id.from_scene_selection)
    public void fromSceneSelectionClick() {

        if (isTransitionEnableCheck.isChecked()) {

            hourSelected = hourWheel.getCurrentItem();
            minuteSelected = minuteWheel.getCurrentItem();

            long selectedSceneId = selectedScene != null ? selectedScene.getAviId() : -1L;

            ScenesSelectionActivity_.intent(this).itemLocator(locator).lastSelectedSceneId(selectedSceneId).start();
        }
    }

    @Override
    public void onSaveSelected() {
        Transition transition = viewModel.getTransition();

        transition.setTransitionEnabled(isTransitionEnableCheck.isChecked());

        int currentHourItem = hourWheel.getCurrentItem();
        int currentMinuteItem = minuteWheel.getCurrentItem();

        transition.setDuration(secondWheel.getCurrentItem() + currentMinuteItem * SECONDS_PER_MINUTE + currentHourItem * SECONDS_PER_HOUR);

        if (selectedScene != null) {
            transition.setSelectedTransition(Transition.TransitionType.FROM_SCENE);
            transition.setTargetSceneId(selectedScene.getAviId());
        } else if (startFromOffCheck.isChecked()) {
            transition.setSelectedTransition(Transition.TransitionType.FROM_OFF);
        } else if (startFromStatusCheck.isChecked()) {
            transition.setSelectedTransition(Transition.TransitionType.FROM_STATUS);

        }

        transition.setTransitionEnabled(isTransitionEnableCheck.isChecked());

        viewModel.saveTransition(transition);
        // The dialog is labelled with the item's name. Closing the screen happens later, in
        // membersUpdateComplete.
        overlayDialogHelper.showSavingDialog(getSupportFragmentManager(), viewModel.getName());
    }

    @Override
    public void onCancelSelected() {

        saveCancelHelper.disableEditMode();

        hourModified = false;
        minuteModified = false;
        secondModified = false;
        selectedScene = null;

        updateView(true);

    }

    @Override
    public void membersUpdateComplete() {
        ChangesListener.getInstance().notifyChanges(viewModel.getItem());
        app.getChangesService().itemUpdated(viewModel.getItem());
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                TransitionsDetailActivity.this.finish();
            }
        });
    }

    /**
     * The assignment inside the condition stores the event's scene even when it is null. A null
     * scene falls back to from off being checked. Both branches switch the transition on in the
     * view model directly, not through the switch widget, and both count as an edit.
     */
    public void onEvent(final SceneTransitionSelectedEvent sceneTransitionSelectedEvent) {

        if ((selectedScene = sceneTransitionSelectedEvent.getScene()) != null) {
            selectedSceneName.setText(sceneTransitionSelectedEvent.getScene().getName());
            startFromStatusCheck.setChecked(false);
            startFromOffCheck.setChecked(false);

            viewModel.getTransition().setTransitionEnabled(true);
        } else {
            selectedSceneName.setText("");
            startFromStatusCheck.setChecked(false);
            startFromOffCheck.setChecked(true);

            viewModel.getTransition().setTransitionEnabled(true);

        }

        saveCancelHelper.enableEditMode();

    }

    /**
     * Runs on the UI thread. It builds the three wheels and their listeners and positions them,
     * then hands all of them to enableDisableElements. That call replaces the adapters built here
     * with ones styled for the switch's current state.
     */
    @UiThread
    protected void refreshClock(int updatedHour, int updatedMinute, int updatedSecond) {

        // Builds hourAdapter with whatever hourScrollListener was set before. The new listener is
        // attached to the adapter further down.
        setHourWheel(true);

        hourScrollListener = new OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (hourSelected != hourWheel.getCurrentItem()) {

                    // hourSelected already holds the value set by refreshClock, so only a user
                    // change gets here. It starts edit mode and switches the transition on.
                    if (!saveCancelHelper.isInEditMode()) {
                        saveCancelHelper.enableEditMode();
                        isTransitionEnableCheck.setChecked(true);
                    }

                    hourModified = true;
                    hourSelected = hourWheel.getCurrentItem();
                }

            }
        };

        hourAdapter.setOnScrollListener(hourScrollListener);
        hourWheel.setViewAdapter(hourAdapter);
        hourWheel.setCyclic(true);

        // hourSelected is updated before the wheel moves, so the listener sees equal values and
        // does not treat this move as a user edit.
        hourSelected = updatedHour;
        hourWheel.setCurrentItem(updatedHour);

        // Built with the disabled style for now. The enableDisableElements call at the end
        // restyles it.
        minuteAdapter = setMinuteSecondWheel(false, minuteWheel);

        minuteScrollListener = new OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if (minuteSelected != minuteWheel.getCurrentItem()) {

                    if (!saveCancelHelper.isInEditMode()) {
                        saveCancelHelper.enableEditMode();
                        isTransitionEnableCheck.setChecked(true);
                    }

                    minuteModified = true;
                    minuteSelected = minuteWheel.getCurrentItem();
                }
            }
        };
        minuteAdapter.setOnScrollListener(minuteScrollListener);

        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.setCyclic(true);

        // The same guard as for hours: the field matches before setCurrentItem fires the listener.
        minuteSelected = updatedMinute;
        minuteWheel.setCurrentItem(updatedMinute);

        secondAdapter = setMinuteSecondWheel(false, secondWheel);

        secondScrollListener = new OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if (secondSelected != secondWheel.getCurrentItem()) {

                    if (!saveCancelHelper.isInEditMode()) {
                        saveCancelHelper.enableEditMode();
                        isTransitionEnableCheck.setChecked(true);
                    }

                    secondModified = true;
                    secondSelected = secondWheel.getCurrentItem();
                }
            }
        };
        secondAdapter.setOnScrollListener(secondScrollListener);

        secondWheel.setViewAdapter(secondAdapter);
        secondWheel.setCyclic(true);

        // The same guard for seconds.
        secondSelected = updatedSecond;
        secondWheel.setCurrentItem(updatedSecond);


        shallDisplayScenes();

        // Needs the scroll listener fields above to be filled first, because it reattaches them to
        // the new adapters.
        enableDisableElements(isTransitionEnableCheck.isChecked());

    }

    /**
     * Rebuilds hourAdapter with the 12 values 0 to 11, formatted with "%02d", so 7 shows as "07".
     * On the very first call hourScrollListener is still null, and refreshClock attaches the real
     * one afterwards.
     */
    private void setHourWheel(boolean enabled) {

        Typeface typeFaceRoboto = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);

        hourAdapter = new NumericWheelAdapter(this, 0, 11, "%02d");

        hourAdapter.setOnScrollListener(hourScrollListener);
        // This default layout is then replaced by the enabled or disabled layout below.
        hourAdapter.setItemResource(R.layout.scene_wheel_item);

        if (enabled) {

            hourWheel.setEnabled(true);
            hourAdapter.setItemResource(R.layout.scene_wheel_item);

        } else {

            hourWheel.setEnabled(false);
            hourAdapter.setItemResource(R.layout.scene_wheel_item_disabled);
        }

        hourAdapter.setTextTypeface(typeFaceRoboto);
        hourAdapter.setItemTextResource(R.id.wheel_item_text);
        hourAdapter.setTextColor(getResources().getColor(R.color.black));

    }

    /**
     * Returns a new adapter for the 60 values 0 to 59 with no scroll listener attached. The caller
     * must add one, and also has to set it on the wheel.
     */
    private NumericWheelAdapter setMinuteSecondWheel(boolean checkEnabled, WheelVerticalView wheelView) {

        Typeface typeFaceRoboto = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
        NumericWheelAdapter adapter = new NumericWheelAdapter(this, 0, 59, "%02d");

        if (checkEnabled) {
            wheelView.setEnabled(true);
            adapter.setItemResource(R.layout.scene_wheel_item);
        } else {
            wheelView.setEnabled(false);
            adapter.setItemResource(R.layout.scene_wheel_item_disabled);

        }

        adapter.setTextTypeface(typeFaceRoboto);
        adapter.setItemTextResource(R.id.wheel_item_text);
        adapter.setTextColor(getResources().getColor(R.color.black));

        return adapter;
    }

    /**
     * With at most one scene in the current location, the scene row is disabled and shows the "no
     * scenes" text in grey. This method only disables; nothing here enables the row again.
     */
    private void shallDisplayScenes() {

        if (session.getCurrentLocation().getScenes().size() <= 1) {
            sceneContainer.setEnabled(false);
            toSceneArrow.setEnabled(false);
            sceneTitle.setTextColor(getResources().getColor(R.color.grey_6));
            selectedSceneName.setText(getResources().getString(R.string.no_scenes));
            selectedSceneName.setTextColor(getResources().getColor(R.color.grey_6));
        }
    }

    @Override
    public void refresh() {
    }

    /**
     * The save menu item calls onSaveSelected directly. Up navigation finishes the screen without
     * saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_save:
                onSaveSelected();

                return true;

            case android.R.id.home:
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
