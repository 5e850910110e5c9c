/*
 * Lets the user choose which devices, groups or scenes of the current location the selected
 * schedule applies to, stage those choices in ApplyScheduleViewModel, and then save or cancel
 * them. afterInject initializes the view model with scheduleHashCode and fills the adapter.
 * afterViews wires the Devices/Groups/Scenes toggle, and each toggle change sets filter and
 * rebuilds the adapter lists. A SelectedScheduleEvent stages an item change and turns on edit
 * mode, after which HelpSaveCancelHelper calls onSaveSelected or onCancelSelected.
 * getOperableItemList and getAssignedOperableItemList share the filteredOperableItems buffer, so
 * the first must rebuild it before the second reads it. A local broadcast that deletes the
 * selected schedule closes the activity.
 */
package com.alvafen.app.device.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.HelpSaveCancelHelper;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.list.ItemListFragment;
import com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.help.HelpDialog;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RetryEvent;
import com.alvafen.bus.SaveCancelCompletedEvent;
import com.alvafen.bus.ScheduleMaxLimitOldFirmEvent;
import com.alvafen.bus.SelectedScheduleEvent;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.event.EventManager;
import com.alvafen.rest.PushChanges;
import com.google.common.collect.Lists;
import com.savvyapps.togglebuttonlayout.Toggle;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment
public class ApplyScheduleFragment extends ItemListFragment implements HelpSaveCancelHelper.SaveCancelInterface, ScheduleListViewModelContext {

    /**
     * Used both as the log tag and as the fragment-manager tag for prompt dialogs.
     */
    private static String TAG = ApplyScheduleFragment.class.getSimpleName();
    @Bean
    protected ApplyScheduleViewModel viewModel;
    @ViewById(R.id.operable_item_list)
    protected ListView listView;
    private ApplyScheduleOperableItemAdapter applyScheduleOperableItemAdapter;
    /**
     * Shared buffer that getOperableItemList rebuilds for the current filter and
     * getAssignedOperableItemList then iterates. It starts as a Guava ArrayList, so later casts to
     * ArrayList and List succeed.
     */
    private Collection<OperableItem> filteredOperableItems = Lists.newArrayList();
    /**
     * Passed to viewModel.initialize in afterInject, so it must be set through setScheduleHashCode
     * before that runs.
     */
    private int scheduleHashCode;

    /**
     * Registered in onActivityCreated and unregistered in onDetach. While registered, it delivers
     * bus events to the onEvent overloads.
     */
    private EventManager eventManager = new EventManager();
    @Bean
    protected HelpSaveCancelHelper helpSaveCancelHelper;
    @Bean
    protected FavoriteManager favoriteManager;
    @Bean
    protected ScheduleRepairLauncher scheduleRepairLauncher;
    /**
     * Starts as DEVICES to match the left toggle that afterViews selects.
     */
    protected DashboardFilter filter = DashboardFilter.DEVICES;
    @ViewById(com.alvafen.R.id.toggleButtonLayout)
    ToggleButtonLayout toggleButtonLayout;
    @ViewById(R.id.userMessage)
    protected UserMessage userMessage;
    @ViewById(R.id.empty)
    protected View emptyView;
    @ViewById(R.id.header_info)
    protected TextView title;
    /**
     * Registered in onStart for ChangesExecutor.MODEL_UPDATED and unregistered in onStop, so it
     * only reacts while the fragment is started.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushChanges.ChangesAction changesAction = (PushChanges.ChangesAction) intent.getSerializableExtra(ChangesExecutor.CHANGE_ACTION);
            // A missing id extra reads as 0.
            long entityId = intent.getExtras().getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
            // Only a DELETE whose entity id equals the selected schedule's id closes the screen;
            // other changes are ignored here.
            if (PushChanges.ChangesAction.DELETE.equals(changesAction) && entityId == viewModel.getSelectedSchedule().getAviId()) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Rebuilds the list for the current filter and then hides items already covered by the
     * schedule through a parent. For example, if scene S has the schedule and its members are
     * device D and group G with device D2, the DEVICES view drops D and D2, and the GROUPS view
     * drops G.
     */
    private ArrayList<OperableItem> getFilteredOperableItem() {
        // The returned object is filteredOperableItems itself, so each removal below also shrinks
        // the shared buffer that getAssignedOperableItemList reads next.
        ArrayList<OperableItem> result = (ArrayList<OperableItem>) getOperableItemList();

        // When not viewing scenes, the members of scenes that already have the selected schedule are removed
        if (!DashboardFilter.SCENES.equals(filter)) {
            for (Scene scene : session.getCurrentLocation().getScenes()) {
                if (scene.getSchedules().contains(viewModel.getSelectedSchedule())) {
                    for (OperableItem operableItem : scene.getMembersItem()) {
                        result.remove(operableItem);
                        // A group member of a scene is expanded one level, so its devices are
                        // removed as well.
                        if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {
                            for (OperableItem i : ((Group) operableItem).getDevices()) {
                                result.remove(i);
                            }
                        }
                    }
                }
            }

            // The devices of groups that already have the selected schedule are removed as well
            for (Group group : session.getCurrentLocation().getGroups()) {
                if (group.getSchedules().contains(viewModel.getSelectedSchedule())) {
                    for (OperableItem operableItem : group.getDevices()) {
                        result.remove(operableItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns on edit mode only when scheduling is available, and only once, however many selections
     * follow.
     */
    private void showSaveCancel() {
        if (viewModel.isSchedulingAvailable()) {
            if (!helpSaveCancelHelper.isInEditMode()) {
                helpSaveCancelHelper.enableEditMode();
            }
        }
    }

    @AfterInject
    protected void afterInject() {
        // Runs from onCreate before any view exists, so the adapter lists below are built with the
        // default DEVICES filter.
        viewModel.initialize(this, this.scheduleHashCode);
        applyScheduleOperableItemAdapter = new ApplyScheduleOperableItemAdapter();
        applyScheduleOperableItemAdapter.schedule = viewModel.getSelectedSchedule();
        applyScheduleOperableItemAdapter.context = AviOnApplication.getInstance();
        // Java evaluates arguments left to right, so getFilteredOperableItem rebuilds the shared
        // buffer before getAssignedOperableItemList reads it. Swapping the two would compute
        // assignments from stale items.
        applyScheduleOperableItemAdapter.setItems(getFilteredOperableItem(), getAssignedOperableItemList());
        helpSaveCancelHelper.init((AuthorizedAviOnActivity) getActivity(), this, HelpDialog.HelpType.SCHEDULE_APPLY, getString(R.string.apply_schedule), null);
    }

    @AfterViews
    protected void afterViews() {
        toggleButtonLayout.setOnToggledListener(this::onToggleChanged);
        // Selects Devices so that the toggle agrees with the initial filter value.
        toggleButtonLayout.setToggled(R.id.toggle_left, true);
        listView.setAdapter(applyScheduleOperableItemAdapter);
        // Shows the empty view with a filter-specific message when the adapter has no items.
        updateListView();
        userMessage.showScheduleApplyInfo();
    }

    /**
     * Save is offered only after a selection has put the helper into edit mode.
     */
    public boolean canSave() {
        // If schedule not in edit mode, we do not have things to save
        return helpSaveCancelHelper.isInEditMode();
    }

    /**
     * Runs the task synchronously on the calling thread.
     */
    protected void check(Runnable t) {
        t.run();
    }


    /**
     * An item counts as assigned when it is in the schedule's own items or has been staged as
     * added, unless it has also been staged as removed. Synchronized together with
     * getOperableItemList, so the buffer is not cleared while it is being read.
     */
    protected synchronized List<OperableItem> getAssignedOperableItemList() {
        List<OperableItem> assignedItems = Lists.newArrayList();
        for (OperableItem operableItem : filteredOperableItems) {
            if (viewModel.getSelectedSchedule() != null && viewModel.getSelectedSchedule().getOperableItems() != null
                    && viewModel.getSelectedSchedule().getOperableItems().contains(operableItem)
            || (viewModel.getAddedOperableItems() != null && viewModel.getAddedOperableItems().contains(operableItem))) {
                assignedItems.add(operableItem);
            }
            // This runs after the add, so a removal wins. For example, a device that is in the
            // schedule and also staged as removed ends up unassigned.
            if (viewModel.getRemovedOperableItems().contains(operableItem)) {
                assignedItems.remove(operableItem);
            }
        }

        return assignedItems;
    }

    /**
     * Clears and refills the shared buffer from the current location according to filter. It
     * returns an empty list when the session is not ready.
     */
    protected synchronized Collection<OperableItem> getOperableItemList() {
        filteredOperableItems.clear();
        AviOnLogger.d(TAG, "Selected filter" + filter.name());
        if (session.isReady()) {
            if (DashboardFilter.DEVICES.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getDevices());
            } else if (DashboardFilter.GROUPS.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getGroups());
            } else if (DashboardFilter.SCENES.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getScenes());
            } else {
                // Any filter other than the three named ones, including FAVORITES, takes the
                // favorite items.
                filteredOperableItems.addAll(favoriteManager.getFavoriteOperableItems(session.getCurrentLocation()));
            }
            // Favorites keep the order FavoriteManager returns; other lists use
            // compareOperableItems.
            if (!DashboardFilter.FAVORITES.equals(filter)) {
                Collections.sort((List<OperableItem>) filteredOperableItems, this::compareOperableItems);
            }
        }
        return filteredOperableItems;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        eventManager.register(this);
    }

    /**
     * Leaves edit mode, drops staged changes, rebuilds both adapter lists from the schedule alone,
     * and then tells listeners that the save/cancel flow has finished.
     */
    @Override
    public void onCancelSelected() {
        if (helpSaveCancelHelper.isInEditMode()) {
            helpSaveCancelHelper.disableEditMode();
        }
        viewModel.cleanChanges();
        applyScheduleOperableItemAdapter.setItems(getFilteredOperableItem(), getAssignedOperableItemList());
        applyScheduleOperableItemAdapter.notifyDataSetChanged();
        eventManager.post(new SaveCancelCompletedEvent());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.list_apply_schedule_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eventManager.unregister(this);
    }

    /**
     * Stages one item toggle in the view model, redraws the rows and enables Save. refresh only
     * notifies the adapter; it does not rebuild the lists.
     */
    public void onEvent(SelectedScheduleEvent event) {
        AviOnLogger.d(TAG, "SelectedScheduleEvent received, operableItem: " + event.getOperableItem().getName() + " selected: " + event.isSelected());
        viewModel.updateSchedule(event.getOperableItem(), event.isSelected());
        refresh();
        showSaveCancel();
    }

    @Override
    public void onRetryScheduleComplete(Set<Long> failedIds) {
        AviOnLogger.e(TAG, "onRetryScheduleComplete, failedIds size " + failedIds.size());
        onSchedulesUpdateCompleted(failedIds);
    }

    @Override
    @UiThread
    public void onSaveSelected() {
        // When the save would override schedules already on the targets, a confirmation prompt is
        // shown first. Otherwise the save starts at once.
        check(() -> {
            if (viewModel.willOverrideSchedules()) {
                DialogInterface.OnClickListener dialogInterface = (d, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The overlay is sized with the target count before saveChanges runs.
                        overlayDialogHelper.showScheduleApplyDialog(getFragmentManager(), viewModel.getTargetsToBeUpdated().size());
                        viewModel.saveChanges();
                        helpSaveCancelHelper.disableEditMode();
                        eventManager.post(new SaveCancelCompletedEvent());

                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // Declining rebuilds the adapter lists from the current filter and staged
                        // state.
                        applyScheduleOperableItemAdapter.setItems(getFilteredOperableItem(), getAssignedOperableItemList());
                    }
                };
                PromptDialog promptDialog = new PromptDialog();
                promptDialog.configurePositiveNegative(dialogInterface, R.string.apply_schedule_override_message, R.string.warning,
                        R.string.apply_anyway, R.string.cancel);
                promptDialog.show(getActivity().getSupportFragmentManager(), TAG);
            } else {
                overlayDialogHelper.showScheduleApplyDialog(getFragmentManager(), viewModel.getTargetsToBeUpdated().size());
                viewModel.saveChanges();
            }
        });

    }

    @Override
    public void onSchedulesUpdateCompleted(Set<Long> failedIds) {
        AviOnLogger.e(TAG, "onSchedulesUpdateCompleted, failedIds size " + failedIds.size());
        // On failure the overlay gets the failure count and one item name from the view model; on
        // success it gets a count of 0.
        if (failedIds.size() > 0) {
            String anItemName = viewModel.getAnItemName();
            overlayDialogHelper.processCompleted(failedIds.size(), anItemName);
        } else {
            overlayDialogHelper.processCompleted(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changesBroadcastReceiver);
    }

    @Override
    @UiThread
    public void refresh() {
        applyScheduleOperableItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshList() {
        // Not in use
    }

    /**
     * Must be called before the fragment's onCreate, because afterInject reads the value there.
     */
    public void setScheduleHashCode(int hashCode) {
        this.scheduleHashCode = hashCode;
    }


    @Override
    @UiThread
    public void updateListView() {
        // listView is null before views are bound and after the view is destroyed, so nothing is
        // updated in those windows.
        if (listView != null) {
            AviOnLogger.d(TAG, "Selected filter" + filter.name());
            if (applyScheduleOperableItemAdapter.isEmpty()) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The FAVORITES filter shows the empty view without changing its title text.
                if (DashboardFilter.DEVICES.equals(filter)) {
                    title.setText(R.string.no_devices_message);
                } else if (DashboardFilter.GROUPS.equals(filter)) {
                    title.setText(R.string.no_groups_message);
                } else if (DashboardFilter.SCENES.equals(filter)) {
                    title.setText(R.string.no_scenes_message);
                }
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }

    }

    public void onEvent(RetryEvent event) {
        AviOnLogger.e(TAG, "RetryEvent received");
        // Only retries for the schedule-apply overlay are handled. The overlay is shown again, the
        // mesh is restarted, and the outcome comes back through onProcessResult.
        if (OverlayDialog.OverlayType.SCHEDULE_APPLY.equals(event.getOverlayType())) {
            overlayDialogHelper.showScheduleApplyDialog(getFragmentManager(), viewModel.getTargetsToBeUpdated().size());
            scheduleRepairLauncher.restartMesh(this::onProcessResult);
        }
    }

    /**
     * Hides the overlay and closes the hosting activity.
     */
    public void onEvent(DismissOverlayEvent event) {
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                // nothing
            }
        });
        if (getActivity() != null) {
            getActivity().finish();
        }

    }

    /**
     * Tells the user, with the item's name, that the item cannot take more schedules; this is
     * skipped once the fragment is detached.
     */
    public void onEvent(ScheduleMaxLimitOldFirmEvent event) {
        if (getActivity() != null) {
            PromptDialog promptDialog = new PromptDialog();
            promptDialog.configureOkNoTitle(getActivity().getString(R.string.schedule_limit_old_firm,
                    event.getOperableItem().getName()));
            promptDialog.show(getActivity().getSupportFragmentManager(), TAG);
        }
    }

    public Unit onToggleChanged(ToggleButtonLayout toggleButtonLayout, Toggle toggleButton, Boolean isChecked) {
        // A toggle id not listed here keeps the previous filter, but the lists are still rebuilt
        // below.
        switch (toggleButton.getId()) {
            case R.id.toggle_right:
                filter = DashboardFilter.SCENES;
                break;
            case R.id.toggle_center:
                filter = DashboardFilter.GROUPS;
                break;
            case R.id.toggle_left:
                filter = DashboardFilter.DEVICES;
                break;
            default:
                break;
        }
        // Rebuilding and then re-setting the adapter makes the list show the new filter's items
        // from the top.
        applyScheduleOperableItemAdapter.setItems(getFilteredOperableItem(), getAssignedOperableItemList());
        listView.setAdapter(applyScheduleOperableItemAdapter);
        applyScheduleOperableItemAdapter.notifyDataSetChanged();
        updateListView();
        // The listener type expects Kotlin Unit, and null is returned in its place.
        return null;
    }

    // Items that already have the selected schedule come first, then by descending id
    public int compareOperableItems(OperableItem item1, OperableItem item2) {
        // The two arguments are swapped, so true sorts first. If item1 has the schedule and item2
        // does not, compare(false, true) is -1 and item1 comes first. On a tie, ids 5 and 9 give
        // compare(9, 5) = 1, so id 9 comes first.
        int result = Boolean.compare(item2.getSchedules().contains(viewModel.getSelectedSchedule()), item1.getSchedules().contains(viewModel.getSelectedSchedule()));
        if (result == 0) {
            result = Long.compare(item2.getAviId(), item1.getAviId());
        }
        return result;
    }

    /**
     * Callback from restartMesh. On success, the view model retries its failed items; on failure,
     * the overlay is closed with the number of targets still pending.
     */
    public Unit onProcessResult(Boolean isSuccess) {
        if (isSuccess) {
            viewModel.processFailedOperableItems();
        } else {
            // No target is left once the save has reached the schedule.
            if (viewModel.getTargetsToBeUpdated().isEmpty()) {
                overlayDialogHelper.processCompleted(0);
            } else {
                // Any one remaining target's name stands in for the group in the failure message.
                String targetName = viewModel.getTargetsToBeUpdated().iterator().next().getName();
                overlayDialogHelper.processCompleted(viewModel.getTargetsToBeUpdated().size(), targetName);
            }
        }
        return null;
    }
}
