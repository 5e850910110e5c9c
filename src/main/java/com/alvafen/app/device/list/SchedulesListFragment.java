/*
 * Shows the user's schedules in a RecyclerView, swaps in a welcome view when the list is empty,
 * shows a remaining-schedules counter, and enables the add menu item only while that counter is
 * above zero. The view model supplies the schedules, counts and item names, and reports finished
 * update or retry work back through the context callbacks. setupView is the shared refresh path:
 * it rebuilds the adapter, attaches it, reloads items, toggles the empty view and updates the
 * counter. It runs after the view is built, on local model-change broadcasts, on several event-bus
 * events and after an overlay is dismissed. Event-bus registration lasts from onCreate to
 * onDestroy, while the broadcast receivers are registered only between onResume and onPause.
 */
package com.alvafen.app.device.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ApplyScheduleActivity_;
import com.alvafen.app.device.schedule.ScheduleConfigurationActivity_;
import com.alvafen.app.device.schedule.ScheduleRepairLauncher;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.OnDeletedScheduleEvent;
import com.alvafen.bus.OnScheduleMenuOptionSelectedEvent;
import com.alvafen.bus.RetryEvent;
import com.alvafen.bus.ScheduleUpdatedEvent;
import com.alvafen.bus.ToolbarLogoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.User;
import com.alvafen.event.Subscriber;
import com.alvafen.rest.PushChanges;
import com.alvafen.util.FontUtils;
import com.alvafen.util.ViewUtils;

import java.util.Objects;
import java.util.Set;

import kotlin.Unit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * The view fields below are bound by id once the view exists and are null before that and after
 * the view is destroyed, which is why the UI methods check them for null.
 */
@EFragment(R.layout.fragment_schedule_list)
public class SchedulesListFragment extends ItemListFragment implements ScheduleListViewModelContext, Subscriber {

    /**
     * Used both as the log tag and as the fragment tag under which the delete confirmation dialog
     * is shown.
     */
    private static final String TAG = SchedulesListFragment.class.getSimpleName();

    @ViewById(R.id.header_info)
    protected TextView title;
    @ViewById(R.id.header_info_2)
    protected TextView subtitle;
    @ViewById(R.id.image)
    protected ImageView addImage;
    @ViewById(R.id.left_schedules)
    protected TextView schedulesLeft;
    @ViewById(R.id.list_schedule_view)
    protected RecyclerView recyclerView;
    @ViewById(R.id.empty)
    protected View welcomeView;
    @ViewById(R.id.add_image)
    protected View addEmpty;

    @Bean
    protected ScheduleListFragmentViewModel viewModel;

    @Bean
    protected ScheduleRepairLauncher scheduleRepairLauncher;

    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Set only through setUserMessage; the excess-schedules observer uses it without a null check,
     * so it must be set before a non-empty excess list is reported.
     */
    protected UserMessage userMessage;

    /**
     * Replaced by a new instance on every populateAdapter call, so refreshAdapter must attach it
     * to the RecyclerView again after each repopulation.
     */
    private NewScheduleListAdapter scheduleListAdapter;

    @StringRes(R.string.generic_error)
    protected String genericErrorString;

    private OverlayDialog overlayDialog;

    private DividerItemDecoration dividerItemDecoration;

    /**
     * Values carried by OnScheduleMenuOptionSelectedEvent and switched on in the matching onEvent
     * handler.
     */
    public enum ScheduleMenuOption {
        APPLY, EDIT, DELETE
    }


    /**
     * For an UPDATE action the list is refreshed only when the entity id extra is positive; a
     * missing id defaults to 0 and is ignored. Any other action, including a missing one
     * (UPDATE.equals(null) is false), always refreshes.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushChanges.ChangesAction action = (PushChanges.ChangesAction) intent.getSerializableExtra(ChangesExecutor.CHANGE_ACTION);
            long avionId = intent.getExtras().getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
            if (PushChanges.ChangesAction.UPDATE.equals(action)) {
                if (avionId > 0) {
                    setupView();
                }
            } else {
                setupView();
            }
        }
    };

    private BroadcastReceiver onConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Click
    public void action() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.support.vendor.example/")));
    }

    /**
     * Order matters: a fresh adapter is built from the view model, attached, filled (only when the
     * user is authenticated and the session is ready), then the list or welcome view is chosen by
     * emptiness, and finally the counter and menu are updated.
     */
    private void setupView() {
        populateAdapter();
        refreshAdapter();
        refreshList();

        updateListView();
        updateLeftSchedules();

        ViewUtils.enableDisableView(welcomeView, true);
    }

    /**
     * Runs once the beans are injected and before any view exists; passes this fragment to the
     * view model as its context so callbacks such as onSchedulesUpdateCompleted reach it, and
     * builds the first adapter so afterViews has one to attach.
     */
    @AfterInject
    protected void afterInject() {
        viewModel.initialize(this);
        populateAdapter();
    }

    @AfterViews
    protected void afterViews() {
        // Attaches the adapter built in afterInject.
        recyclerView.setAdapter(scheduleListAdapter);
        recyclerView.setHasFixedSize(true);
        linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(getActivity());
        dividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.divider_list));
        recyclerView.setLayoutManager(linearLayoutManagerWithSmoothScroller);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Asks the toolbar to hide its logo while this list is shown.
        eventManager.post(new ToolbarLogoEvent(false));
        // Observations are tied to the view lifecycle, so they stop when the view is destroyed;
        // only a non-empty excess list produces the limit message.
        viewModel.excessSchedules.observe(getViewLifecycleOwner(), schedules -> {
            if (!schedules.isEmpty()) {
                userMessage.showLimitedSchedules(schedules, true);
            }
        });
        // A true limit flag refreshes the counter and, through invalidateOptionsMenu, the add
        // item's enabled state.
        viewModel.limitSchedules.observe(getViewLifecycleOwner(), limited -> {
            if (limited) {
                updateLeftSchedules();
            }
        });
        viewModel.checkSharedSchedulesLimit();
        setupView();
    }

    @Click(R.id.empty)
    public void clickAddImage() {
        startScheduleConfiguration();
    }

    /**
     * Check if new schedule can be created
     *
     * @return boolean
     */
    public boolean isScheduleCreationEnabled() {
        // Any count of 0 or below disables creation; for example, 1 remaining gives true and 0
        // gives false.
        return viewModel.getRemainingSchedules() > 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu callbacks so onPrepareOptionsMenu can toggle the add item.
        setHasOptionsMenu(true);
        // Registered for the whole fragment lifetime, so onEvent handlers can run while no view
        // exists; the UI methods they reach check the view fields for null.
        eventManager.register(this);
    }

    @Override
    public void onDestroy() {
        eventManager.unregister(this);
        super.onDestroy();
    }

    /**
     * Selections are ignored entirely while scheduling is unavailable. Apply and edit stamp the
     * current location on the schedule and open a screen that identifies the schedule only by its
     * hashCode; delete asks for confirmation first.
     */
    public void onEvent(OnScheduleMenuOptionSelectedEvent event) {
        if (viewModel.isSchedulingAvailable()) {
            switch (event.getOption()) {
                case APPLY: {
                    event.getSchedule().setLocation(session.getCurrentLocation());
                    ApplyScheduleActivity_.intent(this).scheduleHashCode(event.getSchedule().hashCode()).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                    break;
                }
                case EDIT: {
                    event.getSchedule().setLocation(session.getCurrentLocation());
                    ScheduleConfigurationActivity_.intent(getActivity()).scheduleHashCode(event.getSchedule().hashCode()).start();
                    break;
                }
                case DELETE:
                    PromptDialog dialog = new PromptDialog();
                    // Not cancelable, so the user has to choose one of the two buttons.
                    dialog.setCancelable(false);
                    // Only the positive button deletes. The removal overlay for one item is shown
                    // first, then the location is set and the view model is asked to delete.
                    dialog.configurePositiveNegative((dialogInterface, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            overlayDialogHelper.showScheduleRemoveDialog(getFragmentManager(), 1);
                            event.getSchedule().setLocation(session.getCurrentLocation());
                            viewModel.delete(event.getSchedule());
                        }
                    }, R.string.delete_schedule_message, R.string.delete_schedule_title, R.string.ok, R.string.cancel);
                    dialog.show(getActivity().getSupportFragmentManager(), TAG);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is consumed here, returning true; every other item goes to the
        // superclass.
        if (item.getItemId() == R.id.menu_add) {
            startScheduleConfiguration();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Any exception while unregistering is ignored so that super.onPause is still reached,
        // which the framework requires.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changesBroadcastReceiver);
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(getActivity(), onConnectionStateChangedReceived);
        } catch (Exception ex) {
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Skipped when there is no current location or the menu has no add item.
        if (session.getCurrentLocation() != null && menu.findItem(R.id.menu_add) != null) {
            // disable 'Create schedule' if user can't add any more schedules
            menu.findItem(R.id.menu_add).setEnabled(isScheduleCreationEnabled());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume because changes broadcast while paused were not received.
        refreshList();
        try {
            // Listens only for MODEL_UPDATED broadcasts, and only while resumed.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(getActivity(), onConnectionStateChangedReceived);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRetryScheduleComplete(Set<Long> failedIds) {
        // A retry result takes the same completion path as a normal update.
        AviOnLogger.e(TAG, "onRetryScheduleComplete, failedIds size " + failedIds.size());
        onSchedulesUpdateCompleted(failedIds);
    }

    @Override
    public void onSchedulesUpdateCompleted(Set<Long> failedIds) {
        AviOnLogger.e(TAG, "onSchedulesUpdateCompleted, failedIds size " + failedIds.size());
        // The list is refreshed before the overlay reports. With failures, the count and one item
        // name are passed, for example 2 failed ids gives processCompleted(2, name); with none,
        // processCompleted(0) is called.
        setupView();
        if (failedIds.size() > 0) {
            String itemName = viewModel.getAnItemName();
            overlayDialogHelper.processCompleted(failedIds.size(), itemName);
        } else {
            overlayDialogHelper.processCompleted(0);
        }
    }

    protected void populateAdapter() {
        // Builds the adapter from the current schedules; it is not shown until refreshAdapter
        // attaches it.
        scheduleListAdapter = new NewScheduleListAdapter(viewModel.getSchedules());
    }

    @Override
    public void refresh() {
        // Updates only the counter and menu, not the list items.
        updateLeftSchedules();
    }

    @UiThread
    protected void refreshAdapter() {
        // recyclerView is null before the view is created and after it is destroyed, so nothing is
        // attached then.
        if (recyclerView != null) {
            recyclerView.setAdapter(scheduleListAdapter);
            scheduleListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    @UiThread
    public void refreshList() {
        // When the user is not authenticated or the session is not ready, the adapter keeps its
        // previous items.
        if (User.isAuthenticated() && session.isReady()) {
            scheduleListAdapter.setItems(viewModel.getSchedules());
            scheduleListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Waits 500 ms off the main thread, then refreshList moves back to the UI thread.
     */
    @Background(delay = 500)
    protected void refreshListWithDelay() {
        refreshList();
    }

    public void setUserMessage(UserMessage userMessage) {
        this.userMessage = userMessage;
    }

    @UiThread
    public void showError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    public void startScheduleConfiguration() {
        ScheduleConfigurationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    @UiThread
    protected void updateLeftSchedules() {
        try {
            if (schedulesLeft != null) {
                schedulesLeft.setText(getResources().getString(R.string.schedules_left, viewModel.getRemainingSchedules()));
                schedulesLeft.setVisibility(View.VISIBLE);
            }

            // invalidateOptionsMenu triggers onPrepareOptionsMenu, so the add item follows the new
            // count. A detached fragment makes getActivity null, and getResources throws
            // IllegalStateException when unattached; both cases are only logged.
            Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
        } catch (IllegalStateException e) {
            AviOnLogger.e(TAG, "updateLeftSchedules IllegalStateException");
        } catch (NullPointerException e) {
            AviOnLogger.e(TAG, "updateLeftSchedules NullPointerException");
        }
    }

    @Override
    @UiThread
    protected void updateListView() {
        // Without a view there is nothing to toggle.
        if (recyclerView == null || welcomeView == null) {
            return;
        }
        // An empty adapter shows the welcome view instead of the list and switches the title to
        // the light font.
        if (scheduleListAdapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            welcomeView.setVisibility(View.VISIBLE);
            FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            welcomeView.setVisibility(View.GONE);
        }
    }

    public void onEvent(OnDeletedScheduleEvent event) {
        setupView();
    }

    public void onEvent(UpdateCredentialsEvent event) {
        AviOnLogger.d(TAG, "UpdateCredentialsEvent received, updating list");
        refreshList();
    }

    public void onEvent(UpdatedModelEvent event) {
        AviOnLogger.d(TAG, "UpdatedModelEvent received, updating list");
        // Events without an item do not trigger a reload.
        if (event.getItem() != null) {
            refreshList();
        }
    }

    public void onEvent(FetchLocationEvent event) {
        // The delayed reload gives the location fetch 500 ms before the list is read again.
        refreshListWithDelay();
    }

    public void onEvent(ScheduleUpdatedEvent event) {
        AviOnLogger.i(TAG, "ScheduleUpdatedEvent received");
        setupView();
    }

    public void onEvent(RetryEvent event) {
        // Only retries of schedule-removal overlays are handled. The overlay is shown again for
        // one item and the mesh is restarted, with its result delivered to onRestartMeshResult
        // through RestartMeshCallback.
        if (OverlayDialog.OverlayType.SCHEDULE_REMOVE.equals(event.getOverlayType())) {
            AviOnLogger.e(TAG, "RetryEvent received");
            overlayDialogHelper.showScheduleRemoveDialog(getFragmentManager(), 1);
            scheduleRepairLauncher.restartMesh(new RestartMeshCallback(this));
        }
    }

    /**
     * Reached from RestartMeshCallback. A true status makes the view model reprocess the failed
     * items; false reports one failure with an item name.
     */
    public Unit onRestartMeshResult(Boolean status) {
        processRestartMeshResult(status);
        return null;
    }

    private Unit processRestartMeshResult(Boolean status) {
        if (status) {
            viewModel.processFailedOperableItems();
        } else {
            String itemName = viewModel.getAnItemName();
            overlayDialogHelper.processCompleted(1, itemName);
        }

        return null;
    }

    public void onEvent(DismissOverlayEvent event) {
        // The list is rebuilt only after the overlay has finished hiding.
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                setupView();
            }
        });
    }
}
