/*
 * Shows the current location's devices, groups, scenes or favorites as a tappable, reorderable
 * list, chosen by the filter argument. The adapter is built after injection from
 * getOperableItemList, which refills the shared filteredOperableItems buffer from the session and
 * sorts it. Views are wired afterwards. Later refreshes arrive either through local broadcasts,
 * registered in onResume and removed in onPause, or through bus events handled by the onEvent
 * methods between onCreate and onDestroy. A tap toggles an item and sends its new dim level or
 * power state over the BLE service. For favorites, the sort menu switches a drag mode whose final
 * order is saved as favorite positions.
 */
package com.alvafen.app.device.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.BufferManager;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.add.AddNewDeviceActivity_;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.OTALaunchEvent;
import com.alvafen.bus.SafeModeActionUnavailableEvent;
import com.alvafen.bus.SceneExecutedEvent;
import com.alvafen.bus.SortItemsEvent;
import com.alvafen.bus.ToolbarLogoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.bus.UserMessageRetryEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.User;
import com.alvafen.event.CapabilitiesUpdatedEvent;
import com.alvafen.rest.PushChanges;
import com.alvafen.util.FontUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * List of the operable items.*/
@EFragment(R.layout.list_operable_item)
public class OperableItemListFragment extends ItemListFragment {

    /**
     * Used as the log tag and also passed to the superclass populate call.
     */
    private final static String TAG = OperableItemListFragment.class.getSimpleName();

    /**
     * Supplies the favorites list for the FAVORITES filter and stores their new positions after a
     * manual sort.
     */
    @Bean protected FavoriteManager favoriteManager;
    /**
     * Starts the member chooser when a new scene or group is added.
     */
    @Bean protected MembersRunner membersRunner;

    @ViewById(R.id.list_device_view) protected FastScrollRecyclerView recyclerView;

    @ViewById(R.id.container) protected View container;

    @ViewById(R.id.empty) protected View welcomeView;
    @ViewById(R.id.image) protected ImageView addImage;
    @ViewById(R.id.connectionMessage) protected ConnectionMessage connectionMessage;
    @ViewById protected UserMessage userMessage;

    @ViewById(R.id.bridge_info) protected TextView bridgeInfo;

    @ViewById(R.id.left_items) protected TextView itemsLeft;

    @ViewById(com.alvafen.R.id.title) protected TextView title;
    @ViewById(R.id.subtitle) protected TextView subtitle;
    @ViewById(com.alvafen.R.id.message) protected TextView message;

    /**
     * Selects which collection of the current location is listed. FAVORITES keeps its stored order
     * and is the only filter with manual sorting; the other filters are sorted by name or by
     * descending id.
     */
    public enum DashboardFilter { FAVORITES, DEVICES, GROUPS, SCENES }

    /**
     * Set from the fragment arguments by the annotation framework and falls back to FAVORITES.
     * initViews reads it only once, so calling setFilter later does not change the scroll settings
     * made there.
     */
    @FragmentArg
    protected DashboardFilter filter = DashboardFilter.FAVORITES;

    /**
     * Flipped on each selection of menu_sort; it is true while the favorites are being dragged
     * into a new order.
     */
    private boolean inSortMode = false;

    private OperableItemListAdapter operableItemListAdapter;

    /**
     * Refilled on every getOperableItemList call. The synchronized methods that touch it keep two
     * rebuilds from interleaving.
     */
    private List<OperableItem> filteredOperableItems = Lists.newArrayList();

    /**
     * Used only by changesBroadcastReceiver to schedule the second, favorites-checking populate.
     */
    private BufferManager bufferManager = new BufferManager(1000);

    /**
     * Blocks repeated add taps. handleAdd sets it and reEnableAddAction clears it after its delay.
     */
    private boolean handlingAddAction = false;

    private SpacesItemDecoration spacesItemDecoration;

    /**
     * Cached only when onPrepareOptionsMenu runs with a current location, so it can still be null
     * in refreshList.
     */
    private Menu menu;


    /**
     * The bus registration here lasts until onDestroy, so onEvent handlers can also run while the
     * fragment is paused or before its views are bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        eventManager.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventManager.unregister(this);
    }

    /**
     * Runs after beans are injected and before views are bound, so the adapter exists when
     * initViews attaches it.
     */
    @AfterInject
    protected void afterInject() {
        initAdapters();
    }

    /**
     * Builds the adapter from a freshly filtered list. The cast holds because getOperableItemList
     * returns an ArrayList in every branch.
     */
    public void initAdapters() {
        List<OperableItem> operableItems = (List<OperableItem>) getOperableItemList();
        operableItemListAdapter = new OperableItemListAdapter(operableItems);
        operableItemListAdapter.addListener((FlexibleAdapter.OnItemClickListener) (view, position) -> {
            if (!operableItemListAdapter.isEmpty()) {
                Optional<OperableItem> item = operableItemListAdapter.getModelItem(position);
                if (item.isPresent()) {
                    // Scenes, and items the user may not control, ignore taps.
                    if (permissionsManager.isControlAvailable(item.get()) && !Item.Tag.SCENE.equals(item.get().getTypeTag())) {
                        item.get().setHasMixedDim(false);
                        // The toggle runs before the BLE call, so dim() or isOn() already reports
                        // the new state sent to the device.
                        item.get().toggle();

                        if (item.get().supportDim())
                            AviOnApplication.getInstance().getBLEService().dim(item.get().getAviId(), item.get().dim());
                        else
                            AviOnApplication.getInstance().getBLEService().power(item.get().getAviId(), item.get().isOn());
                    }
                }
            }
            return false;
        });
    }

    /**
     * The adapter and layout manager are attached before updateListView, which decides between the
     * list and the welcome view.
     */
    public void initViews() {
        recyclerView.setAdapter(operableItemListAdapter);
        linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(
                getActivity());
        spacesItemDecoration = new SpacesItemDecoration(0, 0, getResources()
                .getDimensionPixelSize(R.dimen.list_item_padding), 0);
        recyclerView.setLayoutManager(linearLayoutManagerWithSmoothScroller);
        recyclerView.addItemDecoration(spacesItemDecoration);

        updateListView();

        updateBridgeInfo();

        eventManager.post(new ToolbarLogoEvent(true));

        getActivity().setTitle("");

        operableItemListAdapter.setHandleDragEnabled(true);
        // The vertical scrollbar is shown only for favorites. Fast scroll is enabled only for the
        // other filters, and only when sorting by name is permitted.
        recyclerView.setVerticalScrollBarEnabled(DashboardFilter.FAVORITES.equals(filter));
        recyclerView.setFastScrollEnabled(!DashboardFilter.FAVORITES.equals(filter) && permissionsManager.isSortByNameAvailable());
    }

    @AfterViews
    public void afterViews() {
        initViews();

        // Shows the firmware update notice once the views exist, because it needs userMessage to
        // be bound.
        firmwareAvailableInfo();
    }

    @Override
    @UiThread
    public void updateListView() {
        // This is a no-op until the views are bound, because it can also be reached from bus
        // events and from initViews.
        if (recyclerView != null && welcomeView != null) {
            itemsLeft.setVisibility(View.GONE);
            // On an empty DEVICES list, title and subtitle are left as they are in the layout;
            // only favorites hide the add image.
            if (operableItemListAdapter.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                welcomeView.setVisibility(View.VISIBLE);

                FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);

                if (DashboardFilter.FAVORITES.equals(filter)) {
                    title.setText(R.string.empty_favorites_title);
                    subtitle.setText(R.string.empty_favorites_subtitle);
                    message.setText("");

                    addImage.setVisibility(View.GONE);
                } else {
                    if (DashboardFilter.GROUPS.equals(filter)) {
                        title.setText(R.string.empty_group_title);
                        subtitle.setText(R.string.empty_group_subtitle);
                        message.setText("");
                    } else if (DashboardFilter.SCENES.equals(filter)) {
                        title.setText(R.string.empty_scene_title);
                        subtitle.setText(R.string.empty_scene_subtitle);
                        message.setText("");
                    }
                }
                // Enables or disables the empty screen's add action according to mesh state.
                updateAddEmptyScreen();
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                welcomeView.setVisibility(View.GONE);
                if (DashboardFilter.SCENES.equals(filter)) {
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // This returns before caching the menu, so with no location the menu items keep their
        // previous state.
        if (session.getCurrentLocation() == null) return;

        this.menu = menu;

        // Add is hidden only for favorites. For DEVICES its enabled state is never changed here.
        menu.findItem(R.id.menu_add).setVisible(!DashboardFilter.FAVORITES.equals(filter));

        if (DashboardFilter.SCENES.equals(filter)) {
            // Example: with max scenes 10 and 10 existing scenes, the remaining count is 0 and add
            // is disabled even when the user has the create permission.
            menu.findItem(R.id.menu_add).setEnabled(
                    permissionsManager.isScenesCreateAvailable()
                            && getRemainingScenes() > 0);
        } else if (DashboardFilter.GROUPS.equals(filter)) {
            menu.findItem(R.id.menu_add)
                    .setEnabled(permissionsManager.isGroupCreateAvailable());
        }

        // Sort is visible only on favorites that have at least one entry, and enabled only when
        // the adapter has items.
        menu.findItem(R.id.menu_sort).setVisible(DashboardFilter.FAVORITES.equals(filter)
                && session.getCurrentLocation().getFavorites().size() > 0);
        menu.findItem(R.id.menu_sort).setEnabled(
                DashboardFilter.FAVORITES.equals(filter) && !operableItemListAdapter.isEmpty());

        updateAddEmptyScreen();
    }

    /**
     * The result can be negative if a location holds more scenes than its maximum; callers only
     * test for a value greater than 0.
     */
    private int getRemainingScenes() {
        return session.getCurrentLocation().getMaxScenes()
                - session.getCurrentLocation().getScenes().size();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_add returns true directly, while menu_sort breaks out and still returns super's
        // result.
        switch (item.getItemId()) {
            case R.id.menu_add:
                handleAdd();
                return true;
            case R.id.menu_sort:
                inSortMode = !inSortMode;
                // Entering sort mode marks every shown item as being sorted, announces it on the
                // bus and tints the container. Leaving sort mode undoes this and saves the order
                // through applySorting.
                if (inSortMode) {
                    for (OperableItem operableItem : operableItemListAdapter.getModelItems()) {
                        operableItem.setBeingSorted(true);
                    }
                    eventManager.post(new SortItemsEvent(true));
                    item.setTitle(R.string.menu_sort_confirm);
                    container.setBackgroundResource(R.color.background_sorting);
                } else {
                    applySorting();
                    item.setTitle(R.string.menu_sort);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * reEnableAddAction runs whatever branch was taken, even when nothing was started, so taps are
     * accepted again about a second later. FAVORITES has no add action.
     */
    protected void handleAdd() {
        if (!handlingAddAction){
            handlingAddAction = true;
            if (DashboardFilter.SCENES.equals(filter)) {
                if (permissionsManager.isScenesCreateAvailable()) {
                    membersRunner.startMembersChooser(MembersActivity.MembersType.SCENE);
                }
            } else if (DashboardFilter.GROUPS.equals(filter)) {
                if (permissionsManager.isGroupCreateAvailable()) {
                    membersRunner.startMembersChooser(MembersActivity.MembersType.GROUP);
                }
            } else if (DashboardFilter.DEVICES.equals(filter)) {
                // Adding a device is refused while the BLE service is in safe mode.
                if (session.getBluetoothLeService() != null && session.getBluetoothLeService().isOnSafeMode()) {
                    userMessage.showSafeModeUnavailable();
                } else {
                    AddNewDeviceActivity_.intent(this)
                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .start();
                }
            }
            reEnableAddAction();
        }
    }

    /**
     * The annotation runs this on a background thread 1000 ms after the call.
     */
    @Background(delay = 1000)
    protected void reEnableAddAction() {
        handlingAddAction = false;
    }

    @UiThread
    protected void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the sorting state on the UI, then stores the dragged order as favorite positions on a
     * background thread.
     */
    public void applySorting() {
        if (operableItemListAdapter != null) {
            updateIUItems();
            updateFavoritePosition();
        }
    }

    /**
     * Same as applySorting but does not store favorite positions.
     */
    public void clearSorting() {
        if (operableItemListAdapter != null) {
            updateIUItems();
        }
    }

    /**
     * A click on the view with id empty, which is the welcome screen, acts like the add menu item.
     */
    @Click
    public void empty() {
        handleAdd();
    }

    public void setFilter(DashboardFilter filter) {
        this.filter = filter;
    }

    @Override
    public void onPause() {
        // Any exception from unregistering is ignored, so super.onPause is always reached.
        try{
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(countDownBroadcast);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dimReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changesBroadcastReceiver);

            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(getActivity(), onConnectionStateChangedReceived);
        }catch (Exception e){
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Network status is only requested for the favorites and devices lists.
            if (DashboardFilter.FAVORITES.equals(filter) || DashboardFilter.DEVICES.equals(filter))
                pullNetworkStatus();

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    countDownBroadcast, new IntentFilter("com.alvafen.app.countdown_br"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    dimReceiver, new IntentFilter(
                            OperableItemListItemViewHolder.BROADCAST_ACTION_DIM));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));

            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(getActivity(), onConnectionStateChangedReceived);
        }catch (Exception e){
        }
        // A full repopulate with id 0 runs after registration, so changes made while the fragment
        // was paused are shown.
        populate(0L, false);
    }

    /**
     * Forwards dim levels broadcast by the list item view holders to the BLE service.
     */
    private BroadcastReceiver dimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDim(intent);
        }
    };

    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the changed entity id; it is 0 when the extra is missing.
            long id = intent.getExtras().getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
            AviOnLogger.d(TAG, "changesBroadcastReceiver call: " + id);
            if (DashboardFilter.FAVORITES.equals(filter)) {
                populate(id, false);
                // Favorites are repopulated twice: at once for the changed id, then again through
                // the buffer manager with checkFavorites set to true. For other filters, only an UPDATE
                // action repopulates the single id; any other action, or a missing one,
                // repopulates with 0.
                bufferManager.buffering(() -> populate(0, true));
            } else {
                PushChanges.ChangesAction action = (PushChanges.ChangesAction) intent
                        .getSerializableExtra(ChangesExecutor.CHANGE_ACTION);
                if (PushChanges.ChangesAction.UPDATE.equals(action))
                    populate(id, false);
                else
                    populate(0, false);
            }
        }
    };

    /**
     * Receives countdown ticks; only the final tick leads to a refresh.
     */
    private BroadcastReceiver countDownBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCountdownFinished(intent);
        }
    };

    /**
     * After a connection change, the network status and the firmware update notice are checked
     * again.
     */
    private BroadcastReceiver onConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pullNetworkStatus();
            firmwareAvailableInfo();
        }
    };

    /**
     * Runs on a background thread and does nothing while the app is in the background or no user
     * is authenticated.
     */
    @Background
    public void pullNetworkStatus() {
        if (!AviOnApplication.getInstance().isOnBackground() && User.isAuthenticated()) {
            // Requires an active mesh and the autoread permission. If the read permission is
            // absent, that is enough; if it is present, the user must also have acknowledged
            // network status. Example: autoread true, read true, ack false sends no request.
            if (AviOnApplication.getInstance().isMeshActive() && (
                     !permissionsManager.isLocationStatusReadAvailable()
                    && permissionsManager.isLocationStatusAutoreadAvailable()
                || permissionsManager.isLocationStatusAutoreadAvailable()
                && permissionsManager.isLocationStatusReadAvailable()
                && User.getInstance().isNetworkStatusAck())) {
                AviOnLogger.v(TAG, "pullNetworkStatus");
                AviOnApplication.getInstance().getBLEService().requestNetworkStatus();
            }

            // Bridge info is updated even when no status request was sent.
            updateBridgeInfo();
        }
    }

    /**
     * Callers pass 0 when no single item id is known. Each call rebuilds the filtered list before
     * delegating.
     */
    public void populate(long itemId, boolean checkFavorites) {
        AviOnLogger.v(TAG, "populate: " + itemId);
        super.populate(TAG, itemId, getOperableItemList(), operableItemListAdapter, recyclerView, true, checkFavorites);
    }

    @Override
    @UiThread
    public void refreshList() {
        // Skipped until the session is ready, because getOperableItemList needs the current
        // location.
        if (session.isReady()) {
            AviOnLogger.v(TAG, "refreshList()");

            operableItemListAdapter.setItems(getOperableItemList());
            operableItemListAdapter.notifyDataSetChanged();

            // An emptied favorites list disables sort, but only once the menu has been cached.
            if (DashboardFilter.FAVORITES.equals(filter) && getOperableItemList().size() == 0) {
                if (menu != null)
                    menu.findItem(R.id.menu_sort).setEnabled(false);
            }
        }
    }

    /**
     * Waits 500 ms on a background thread; refreshList then switches to the UI thread through its
     * own annotation.
     */
    @Background(delay = 500)
    protected void refreshListWithDelay() {
        refreshList();
    }

    /**
     * Sorts a copy, so the shared buffer keeps its unsorted order. It sorts by name when that
     * permission is granted and by descending id otherwise.
     */
    private synchronized Collection<OperableItem> sortOperableListAndReturnNewOne() {
        ArrayList<OperableItem> items = Lists.newArrayList(filteredOperableItems);
        if (permissionsManager.isSortByNameAvailable())
            Collections.sort(items, new OrderByNameAZ());
        else
            Collections.sort(items, new OrderByGreaterId());
        return items;
    }

    /**
     * Sorts by descending id, treating a null item as id 0. Example: ids 5 and 9 give 9 first, and
     * a null item sorts after any positive id.
     */
    private class OrderByGreaterId extends Ordering<OperableItem> {
        @Override
        public int compare(OperableItem left, OperableItem right) {
            long leftId = 0, rightId = 0;
            if (left != null)
                leftId = left.getAviId();
            if (right != null)
                rightId = right.getAviId();
            return Long.compare(rightId, leftId);
        }
    }

    /**
     * Sorts by ascending favorite position; the items must not be null.
     */
    private class OrderByFavoriteOrder extends Ordering<OperableItem> {
        @Override
        public int compare(OperableItem left, OperableItem right) {
            return Ints.compare(left.getFavoritePosition(), right.getFavoritePosition());
        }
    }

    private void refreshDim(Intent intent) {
        // Missing extras default to 0, giving progress 0 for id 0.
        int progress = intent.getIntExtra(OperableItemListItemViewHolder.BROADCAST_ACTION_DIM_EXTRA, 0);
        long id = intent.getLongExtra(OperableItemListItemViewHolder.BROADCAST_ACTION_DIM_EXTRA_ID, 0);

            AviOnApplication.getInstance().getBLEService().dim(id, progress);
    }

    private void onCountdownFinished(Intent intent) {
        long counter = intent.getLongExtra("com.alvafen.app.countdown_extra_millis", 0);
        // Only a tick with 0 millis left, or one with no extra, refreshes the list and shows the
        // toast; other ticks are ignored.
        if (counter == 0) {
            refreshList();
            showCountdownFinishedMessage();
        }
    }

    @UiThread
    protected void showCountdownFinishedMessage() {
        Toast.makeText(getActivity(), R.string.countdown_finished, Toast.LENGTH_SHORT).show();
    }

    protected synchronized Collection<OperableItem> getOperableItemList() {
        // Cleared first, so when the session is not ready an empty list is returned.
        filteredOperableItems.clear();

        AviOnLogger.d(TAG, "DashboardFilter: " + filter);

        if (session.isReady()) {
            if (DashboardFilter.DEVICES.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getDevices());
            } else if (DashboardFilter.GROUPS.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getGroups());
            } else if (DashboardFilter.SCENES.equals(filter)) {
                filteredOperableItems.addAll(session.getCurrentLocation().getScenes());
            } else {
                filteredOperableItems.addAll(favoriteManager
                        .getFavoriteOperableItems(session.getCurrentLocation()));
            }

            // Other filters get a sorted copy. Favorites are sorted in place, and the buffer
            // itself is returned.
            if (!DashboardFilter.FAVORITES.equals(filter))
                return sortOperableListAndReturnNewOne();
            else
                Collections.sort(filteredOperableItems, new OrderByFavoriteOrder());
        }

        return filteredOperableItems;
    }

    /**
     * Clears every item's sorting flag, announces the end of sorting, and removes the tint.
     * Container is null-checked because this can run after the views are gone.
     */
    private void updateIUItems() {
        for (OperableItem operableItem : operableItemListAdapter.getModelItems()) {
            operableItem.setBeingSorted(false);
        }
        eventManager.post(new SortItemsEvent(false));
        if (container != null) {
            container.setBackground(null);
        }
    }

    @UiThread
    protected void updateBridgeInfo() {
        // Shown only for test accounts. The text is the bridge MAC, connection time in ms and
        // device name, or "no mesh"; a TTL suffix is appended to either form.
        if (bridgeInfo != null && User.getInstance().getCredentials() != null) {
            if (User.getInstance().getCredentials().isTestAccount()) {
                bridgeInfo.setVisibility(View.VISIBLE);
                if (AviOnApplication.getInstance().getBLEService() != null
                        && AviOnApplication.getInstance().getBLEService().isMeshActive()) {
                    String bridgeMac = AviOnApplication.getInstance().getBLEService()
                            .getLastConnectedDeviceMACAddress();
                    bridgeInfo.setText(bridgeMac
                                    + " - "
                                    + AviOnApplication.getInstance().getLastBridgeConnectionTime() + "ms "
                                    + session.getConnectedDeviceName(bridgeMac)
                    );
                } else {
                    bridgeInfo.setText("no mesh");
                }

                bridgeInfo.setText(bridgeInfo.getText().toString() + " * TTL " + session.getTtl());
            } else {
                bridgeInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on a background thread. It takes positions from the adapter's current order, saves the
     * session, then sends every item, stamped with the current location, to the changes service.
     */
    @Background
    protected void updateFavoritePosition() {
        AviOnLogger.v(TAG, "updateFavoritePosition");
        favoriteManager.updatePositions(session.getCurrentLocation(),
                operableItemListAdapter.getModelItems());
        session.save();

        List<OperableItem> favoriteItems = Lists.newArrayList();
        for (OperableItem operableItem : operableItemListAdapter.getModelItems()) {
            operableItem.setLocation(session.getCurrentLocation());
            favoriteItems.add(operableItem);
        }
        AviOnApplication.getInstance().getChangesService().updateFavorites(favoriteItems);
    }

    private void updateAdapterForFavorites() {
        AviOnLogger.d(TAG, "updateAdapterForFavorites()");
        List<OperableItem> operableItems = (List<OperableItem>) getOperableItemList();
        operableItemListAdapter.setItems(operableItems);
        operableItemListAdapter.notifyDataSetChanged();
    }

    /**
     * Waits 500 ms before refreshing after a location fetch.
     */
    public void onEvent(FetchLocationEvent fetchLocationEvent) {
        refreshListWithDelay();
    }

    public void onEvent(SceneExecutedEvent sceneExecutedEvent) {
        if (connectionMessage != null)
            connectionMessage.showSceneAction(sceneExecutedEvent.getOn());
    }

    /**
     * The add action is disabled only on the DEVICES filter while no mesh is active; both setters
     * compute the same value.
     */
    private void updateAddEmptyScreen() {
        boolean meshActive =
                AviOnApplication.getInstance().getBLEService() != null && AviOnApplication.getInstance()
                .getBLEService().isMeshActive();
        boolean isDevice = DashboardFilter.DEVICES.equals(filter);
        if (welcomeView != null && addImage != null) {
            welcomeView.setEnabled(meshActive || !isDevice);
            addImage.setEnabled(!(!meshActive && isDevice));
        }
    }

    public void onEvent(SafeModeActionUnavailableEvent safeModeActionUnavailableEvent) {
        userMessage.showSafeModeUnavailable();
    }

    private void launchOTAU(Device device) {
        OTAHelper.startOTA(device, getActivity());
    }

    private boolean hasPendingUpdates() {
        // Only the DEVICES filter with upgrade permission checks for updates. A device counts only
        // if its firmware update is both available and needed.
        if (DashboardFilter.DEVICES.equals(filter) && permissionsManager.isDeviceUpgradingAvailable()) {
            for (Device device : session.getCurrentLocation().getDevices()) {
                if (device.getHardwareDescriptor().isFirmwareUpdateAvailable()
                        && device.getHardwareDescriptor().isFirmwareNeedsUpdate()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void firmwareAvailableInfo() {
        // The notice is suppressed when there is no BLE service or it is in safe mode.
        if (session.getBluetoothLeService() != null
                && !session.getBluetoothLeService().isOnSafeMode()
                && hasPendingUpdates()) {
            userMessage.showOTAInfoInActivity();
        }
    }

    public void onEvent(OTALaunchEvent otaLaunchEvent) {
        if (otaLaunchEvent != null) {
            // The event's item is cast to Device, so it must be one.
            launchOTAU((Device) otaLaunchEvent.getItem());
        }
    }

    public void onEvent(UpdateCredentialsEvent updateCredentialsEvent) {
        AviOnLogger.d(TAG, "UpdateCredentialsEvent received, updating list");
        populate(0L, false);
    }

    public void onEvent(UpdatedModelEvent updatedModelEvent) {
        AviOnLogger.d(TAG, "UpdatedModelEvent received, updating list");
        // Repopulates the single changed item if one is given, otherwise rebuilds the whole list.
        // updateListView then toggles the empty view.
        if (updatedModelEvent.getItem() != null) {
            populate(updatedModelEvent.getItem().getAviId(), false);
        } else {
            refreshList();
        }
        updateListView();
    }

    public void onEvent(CapabilitiesUpdatedEvent capabilitiesUpdatedEvent) {
        refreshList();
    }

    /**
     * Switches the BLE service to node mode, then pauses and resumes it.
     */
    public void onEvent(UserMessageRetryEvent userMessageRetryEvent) {
        session.getBluetoothLeService().useNodeMode();
        session.getBluetoothLeService().pauseAndResume();
    }
}
