/*
 * Lets the user pick the members of a group or scene by dragging items between two ViewPagers. The
 * upper pager shows current members and the lower one shows available items, each split into pages
 * of GridMembersFragment holding up to maxPagerItems entries. A drop is routed through
 * completeDrag, which changes membership in the view model, records the change in addedItems or
 * removedItems so cancel can undo it, and rebuilds both pagers. Saving goes through the view
 * model, either createItem for a new item or saveCopyToFinal for an existing one, and
 * membersUpdateComplete closes the overlay and the activity. Both broadcast receivers are
 * registered in onStart and unregistered in onStop.
 */
package com.alvafen.app.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.changes.AvidsRangesManager;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.bus.GroupCreatedEvent;
import com.alvafen.bus.SceneCreatedEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.Resource;
import com.alvafen.util.ScreenUtils;
import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_members)
public class MembersFragment extends Fragment implements MembersView, SaveCancelHelper.SaveCancelInterface {
    private static String TAG = MembersFragment.class.getSimpleName();
    /**
     * BROADCAST_DRAG is the local broadcast action sent when a drag ends, and
     * BROADCAST_DRAG_ACTION is its extra key. BROADCAST_DRAG_UNIT is the extra key under which the
     * dragged item's ItemLocator travels inside the drag's ClipData intent.
     */
    public static String BROADCAST_DRAG = "com.alvafen.app.group.GridFragment.DRAG";
    public static String BROADCAST_DRAG_ACTION = "com.alvafen.app.group.GridFragment.DRAG_ACTION";
    public static int BROADCAST_DRAG_FINISH = 1;
    public static String BROADCAST_DRAG_UNIT = "com.alvafen.app.group.GridFragment.DRAG_UNIT";
    /**
     * Grid entries per pager page: PAGER_ITEMS_TABLET when afterViews finds a screen wider than
     * 720, otherwise PAGER_ITEMS_PHONE.
     */
    public static int PAGER_ITEMS_PHONE = 6;
    public static int PAGER_ITEMS_TABLET = 8;
    /**
     * Used as the members pager's offscreen page limit, so up to this many pages on each side stay
     * alive instead of being destroyed while scrolling.
     */
    public static int MAX_PAGER_MEMORY_ALLOWED = 100;

    private static final int REMOVE_TIMEOUT = 15000;
    private static final int IMAGE_ACTIVITY_CODE = 1;

    /**
     * onGroupPage and notInGroupPage collect the entries of the page being filled. Once a page
     * fills up it becomes a fragment in the matching fragments list and the page list is replaced
     * with a fresh one.
     */
    private List<GridMemberItem> onGroupPage;
    private List<GridMembersFragment> onGroupFragments;
    private FragmentPagerAdapter onGroupAdapter;
    private List<GridMemberItem> notInGroupPage;
    private List<GridMembersFragment> notInGroupFragments;

    @App protected AviOnApplication application;
    @Bean protected AviOnSession session;
    @Bean protected AvidsRangesManager avidsRangesManager;
    @Bean protected MembersFragmentViewModel viewModel;
    @Bean protected OverlayDialogHelper overlayDialogHelper;
    @ViewById(R.id.member_drag_help) protected TextView dragHelp;
    @ViewById(R.id.bg_group_pager) protected View bgGroupPager;

    /* group pager / scene */
    @ViewById(R.id.groupPager) protected ViewPager onGroupPager;

    /* device pager */
    @ViewById(R.id.notGroupPager) protected ViewPager notInGroupPager;

    /**
     * Posts UpdatedModelEvent in onStop and the created events after saving.
     */
    private EventManager eventManager = new EventManager();
    @ViewById(R.id.groupPagerIndicator)
    protected CirclePageIndicator onGroupIndicator;
    @ViewById(R.id.notGroupPagerIndicator)
    protected CirclePageIndicator notInGroupIndicator;

    /**
     * Must be settled before setPagers runs, because addGridPage compares each page's size against
     * it.
     */
    private int maxPagerItems = PAGER_ITEMS_PHONE;

    protected PermissionsManager permissionsManager;
    /**
     * Fragment arguments passed to viewModel.initialize in afterInject and again when cancel
     * resets the view model.
     */
    @FragmentArg
    protected ItemLocator itemLocator;
    @FragmentArg
    protected MembersActivity.MembersType membersType;
    @FragmentArg
    protected String newName;
    @FragmentArg
    protected boolean finishWithCreatedEvent;

    /**
     * When the BLE service reports a group update, tells the changes service that the edited item
     * was updated.
     */
    private BroadcastReceiver groupUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnApplication.getInstance().getChangesService().itemUpdated(viewModel.getItem());
        }
    };

    /**
     * Refreshes the options menu on connection changes. The NullPointerException catch covers the
     * case where getActivity() is already null.
     */
    private BroadcastReceiver connectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getActivity().invalidateOptionsMenu();
            } catch (NullPointerException e) {
                AviOnLogger.d(TAG, "activity killed");
            }
        }
    };

    private BluetoothLeService getBleService() {
        return application.getBLEService();
    }

    /**
     * Fresh lists each time, so a rebuild never reuses lists that an older adapter still holds.
     */
    private void initializePagers() {
        onGroupPage = Lists.newArrayList();
        onGroupFragments = Lists.newArrayList();
        notInGroupPage = Lists.newArrayList();
        notInGroupFragments = Lists.newArrayList();
    }

    /**
     * Sets initial pagers for inGroup and notInGroup sections.
     *
     */
    private void setPagers(boolean createIndicators) {
        // The order matters. Items are chunked into full pages first, the trailing partial page is
        // added after that, and only then are adapters built over the finished fragment lists.
        initializePagers();
        setOnGroupUnits();
        setNotGroupUnits();
        addGroupFragment();
        addNotGroupFragment();
        setGroupPager(createIndicators);
        setNotGroupPager(createIndicators);
    }

    /**
     *  Sets which units can be dragged/dropped at grid at notInGroup section.
     */
    private void setNotGroupUnits() {
        // Available items go in with onIncludedSections false, so they always show their own on
        // state.
        for (OperableItem item : viewModel.availableOperableItems()) {
            addNotGroupItemAndPage(item, false);
        }
    }

    /**
     * Sets which units can be dragged/dropped at grid at onGroup section.
     */
    private void setOnGroupUnits() {
        // Members go in with onIncludedSections true, so in a group each entry shows the group's
        // on state.
        for (OperableItem item : viewModel.getMembers()) {
            addGroupItemAndPage(item, true);
        }
    }

    private void addGroupFragment() {
        // Adds the leftover partial page, or a single empty page when no page exists yet, so the
        // pager is never empty. With 6 per page, 13 members give full pages at 6 and 12 plus a
        // third page holding one entry. With 12 members no third page is added, and with 0 members
        // there is one empty page.
        if (!onGroupPage.isEmpty() || onGroupFragments.isEmpty()) {
            onGroupFragments.add(
                    GridMembersFragment_.builder()
                            .gridMemberItems(Lists.newArrayList(onGroupPage))
                            .onIncludedSection(true)
                            .sceneLocator(viewModel.isScene() ? viewModel.getLocator() : null)
                            .build());
        }
    }

    private void addNotGroupFragment() {
        if (!notInGroupPage.isEmpty() || notInGroupFragments.isEmpty()) {
            notInGroupFragments.add(
                    GridMembersFragment_.builder()
                            .gridMemberItems(Lists.newArrayList(notInGroupPage))
                            .onIncludedSection(false)
                            .sceneLocator(viewModel.isScene() ? viewModel.getLocator() : null)
                            .build());
        }
    }

    private void setGroupPager(boolean createIndicators) {
        // The adapter is kept in a field because completeDrag and updateItemsView read the member
        // pages back through onGroupAdapter.getItems().
        onGroupAdapter = new FragmentPagerAdapter(getChildFragmentManager(), onGroupFragments);
        onGroupPager.setAdapter(onGroupAdapter);
        onGroupPager.setOffscreenPageLimit(MAX_PAGER_MEMORY_ALLOWED);
        // Indicators are bound only on the first build from afterViews. Later rebuilds through
        // updatePagers pass false.
        if (createIndicators) {
            onGroupIndicator.setFillColor(getResources().getColor(R.color.grey_5));
            onGroupIndicator.setViewPager(onGroupPager);
        }
        onGroupPager.invalidate();
    }


    private void setNotGroupPager(boolean createIndicators) {
        // The available pager's adapter is only held locally and is replaced on every rebuild.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager(), notInGroupFragments);
        notInGroupPager.setAdapter(adapter);
        if (createIndicators) {
            notInGroupIndicator.setViewPager(notInGroupPager);
        }
        notInGroupIndicator.invalidate();
    }

    /**
     * Drag history since the last reset, read by onCancelSelected to undo membership changes. An
     * item can appear in both lists if it was added and then removed.
     */
    private List<OperableItem> addedItems;
    private List<OperableItem> removedItems;

    @AfterInject
    public void afterInject() {
        // Clears any previous changes before initializing from the fragment arguments. This runs
        // before afterViews, which already depends on the initialized view model.
        viewModel.cleanChanges();
        viewModel.initialize(itemLocator, newName, this, membersType);
        addedItems = Lists.newArrayList();
        removedItems = Lists.newArrayList();

        // The host activity must be an AuthorizedAviOnActivity, or this cast throws.
        saveCancelHelper.init((AuthorizedAviOnActivity) getActivity(), this);
    }

    @AfterViews
    public void afterViews() {
        // Page size is chosen before the first setPagers, because page splitting depends on it.
        if (ScreenUtils.screenSizeBiggerThan(getActivity().getWindowManager(), 720)) {
            maxPagerItems = PAGER_ITEMS_TABLET;
        } else {
            maxPagerItems = PAGER_ITEMS_PHONE;
        }
        setPagers(true);
        // The same listener type serves both pagers. onDrag tells them apart by comparing the
        // receiving view with each pager field.
        onGroupPager.setOnDragListener(new MyDragListener());
        notInGroupPager.setOnDragListener(new MyDragListener());
        dragHelp.setText(viewModel.isScene() ? R.string.scene_drag_help : R.string.group_drag_help);
        viewModel.updateSceneItems();
        updateItemsView();
    }

    /**
     * Returns true for every event. On Android this keeps the pagers receiving the rest of a
     * drag's events after it starts.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(final View v, DragEvent event) {
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DROP:
                    // The drag source is expected to put an intent as the first clip item,
                    // carrying the dragged item's locator under BROADCAST_DRAG_UNIT.
                    ClipData data = event.getClipData();
                    Intent target = data.getItemAt(0).getIntent();
                    ItemLocator itemLocator = (ItemLocator) target.
                            getSerializableExtra(BROADCAST_DRAG_UNIT);
                    final OperableItem operableItem = viewModel.findOperableItem(itemLocator);
                    // Groups and scenes confirm drops on the members pager differently. Drops on
                    // the available pager always go straight to completeDrag.
                    if (!viewModel.isScene()) {
                        if (v == onGroupPager) {
                            // group slot
                            if (viewModel.getItem().getSchedules() != null && viewModel.getItem().getSchedules().size() > 0 && !operableItem.usesSchedulesV2()) {
                                // With no firmware update available the user can only confirm or
                                // cancel. Otherwise a third choice starts an OTA update instead of
                                // adding the item.
                                if (!OTAHelper.isScenesUpdateAvailable(((Device) operableItem).getHardwareDescriptor())) {
                                    // item doesn't support schedules V2, ask user if he really wants to add it to the group
                                    OperableItemHelper.showAlert(
                                            getActivity().getSupportFragmentManager(),
                                            getResources().getString(R.string.drag_member_message_not_update, operableItem.getName()),
                                            R.string.drag_member_title,
                                            R.string.drag_scene_positive_ok,
                                            R.string.cancel,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    completeDrag(v, false, operableItem);
                                                }
                                            },
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            }
                                    );
                                } else {
                                    // item doesn't support schedules V2, ask user if he really wants to add it to the group with the possibility to update the firmware
                                    OperableItemHelper.showAlert(
                                            getActivity().getSupportFragmentManager(),
                                            getResources().getString(R.string.drag_update_member_message, operableItem.getName()),
                                            R.string.update_required_title,
                                            R.string.drag_scene_positive_ok,
                                            R.string.cancel,
                                            R.string.update,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    completeDrag(v, false, operableItem);
                                                }
                                            },
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            },
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    OTAHelper.startOTA(operableItem, getActivity());
                                                }
                                            }
                                    );
                                }
                            } else {
                                completeDrag(v, false, operableItem);
                            }
                        } else {
                            completeDrag( v, false, operableItem);
                        }
                    } else {
                        // scene members
                        if (v == onGroupPager) {
                            // group slot
                            OperableItemHelper.checkFirmware(getActivity(), operableItem, new Runnable() {
                                @Override
                                public void run() {
                                    completeDrag( v, false, operableItem);
                                }
                            }, true);
                        } else {
                            completeDrag( v, false, operableItem);
                        }
                    }
                    break;
                // Every drag end, dropped or not, is announced on the local broadcast manager with
                // BROADCAST_DRAG_FINISH.
                case DragEvent.ACTION_DRAG_ENDED:
                    Intent intent = new Intent(BROADCAST_DRAG);
                    intent.putExtra(BROADCAST_DRAG_ACTION, BROADCAST_DRAG_FINISH);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    break;
            }
            return true;
        }
    }

    /**
     * Completes the drag and drop operation, responding accordingly to the view that received the dragged element.
     *
     * @param v view that received the dropped element
     * @param alreadyInGroup whether the element is known to be already in the group
     * @param operableItem the dragged element.
     */
    private void completeDrag(View v, boolean alreadyInGroup, OperableItem operableItem) {
        // callers always pass false for alreadyInGroup, and the scan below sets it from the member
        // pages.
        boolean updatePager = false;
        // Rebuilds both pagers from the view model first, so the membership scan below sees
        // current data.
        updatePagers(true);
        boolean inGroupDrop = false;
        boolean notInGroupDrop = false;

        if (v == onGroupPager) {
            inGroupDrop = true;
        } else if (v == notInGroupPager) {
            notInGroupDrop = true;
        }

        // An item counts as already in the group when any member page has an entry with its AVI
        // id. The break only leaves the inner loop.
        for (GridMembersFragment item : onGroupAdapter.getItems()) {
            for (GridMemberItem gridItem : item.getGridMemberItems()) {
                if (gridItem.getId() == operableItem.getAviId()) {
                    alreadyInGroup = true;
                    break;
                }
            }
        }


        boolean move = false;

        // Only cross-pager drops change anything. A member dropped on the available pager is
        // removed, and an available item dropped on the members pager is added. A drop on the
        // pager the item is already in does nothing.
        if (alreadyInGroup && notInGroupDrop) {
            removeOperableItem(operableItem );
            removedItems.add(operableItem);
            move = true;
        } else if (!alreadyInGroup && inGroupDrop) {
            if (viewModel.isGroup()) {
                Device device = (Device) operableItem;
                // For groups, a device already in session.getMaxGroups(device) groups is refused.
                // A dialog then lists the groups it belongs to, and nothing is added.
                if (device.getGroupsQuantity() >= session.getMaxGroups(device)) {
                    String message = getActivity().getResources().getString(R.string.max_group_message) + viewModel.getBelongingGroups(device);
                    PromptDialog prompt = new PromptDialog();
                    prompt.configureOk(getResources().getString(R.string.max_group_title), message);
                    prompt.show(getActivity().getSupportFragmentManager(), TAG);
                } else {
                    addOperableItem(operableItem, true);
                    addedItems.add(operableItem);
                    move = true;
                }
            } else {
                addOperableItem(operableItem, true);
                addedItems.add(operableItem);
                move = true;
            }
        }

        if (move) {
            updatePager = true;
        }

        // After an add, !alreadyInGroup is true and the members pager animates to its last page,
        // where the new entry lands. After a removal the available pager animates instead.
        if (updatePager) {
            updatePagers(!alreadyInGroup);
        }

        // An empty member list leaves edit mode. An existing item that still has members enters
        // edit mode so save and cancel appear.
        if ( viewModel.getMembers().isEmpty() ) {
            saveCancelHelper.disableEditMode();
        } else if ( viewModel.isItemCreated() ) {
            enableEditMode(false);
        }
    }



    /**
     * Copies on states into member grid entries. In a group every entry takes the group's state,
     * in a scene each takes its own member's state.
     */
    private void updateItemsView() {
        for (GridMembersFragment item : onGroupAdapter.getItems()) {
            for (GridMemberItem gridItem : item.getGridMemberItems()) {
                for (OperableItem operableItem : viewModel.getMembers()) {
                    if (operableItem.getAviId() == gridItem.getId()) {
                        operableItem = viewModel.isGroup() ? viewModel.getItem() : operableItem;
                        gridItem.setOn(operableItem.isOn());
                    }
                }
            }
            // A page with no entries triggers a full rebuild. This loop keeps walking the old
            // list, because setPagers assigns new lists rather than changing this one.
            if (item.getGridMemberItems() == null || item.getGridMemberItems().isEmpty()) {
                updatePagers(true);
            }
            item.updateAdapter();
        }

        // The members background and indicator colour follow the item's on state. Failures are
        // only logged.
        try {
            boolean isOn = viewModel.isOn();
            bgGroupPager.setSelected(isOn);
            if (isOn) {
                onGroupIndicator.setFillColor(getResources().getColor(R.color.grey_5));
            } else {
                onGroupIndicator.setFillColor(getResources().getColor(R.color.white));
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.d(TAG, "error updating view");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps fields such as addedItems, removedItems and
        // savingOperationActive across configuration changes.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reacts to the AVID range lookup. Success with false shows the no-AVIDs dialog, and
        // success with true assigns a group AVID for an item not yet created. Failure shows the
        // dialog only when the view model needs more ranges.
        viewModel.avidsRangesObtained.observe(getViewLifecycleOwner(), result -> {
            if (result instanceof Resource.Success) {
                Boolean data = (Boolean) ((Resource.Success) result).getData();
                if (!data) { // user doesn't have available avids
                    showNoAvidsForGroupDialog();
                } else {
                    if (!viewModel.isItemCreated()) viewModel.updateGroupAvid();
                }
            } else if (result instanceof Resource.Failure && viewModel.needsMoreRanges()) {
                showNoAvidsForGroupDialog();
            }
        });

        View root = inflater.inflate(R.layout.fragment_members, container, false);
        return root;
    }

    /**
     * Remembers each pager's page before rebuilding, so animatePagers can restore it or scroll to
     * the last page.
     */
    public void updatePagers(boolean animate) {
        int currentGroupItem = onGroupPager.getCurrentItem();
        int currentNotGroupItem = notInGroupPager.getCurrentItem();

        setPagers(false);

        animatePagers(animate, currentGroupItem, currentNotGroupItem);
        // The next button's enabled state depends on the member count, so the menu is refreshed
        // after each rebuild.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * animate selects the side that just gained an entry: true means the members pager, false the
     * available pager. Only that pager gets the slower FixedSpeedScroller and a possible scroll to
     * its last page. The other is returned to its remembered page without animation.
     */
    protected void animatePagers(boolean animate, int currentGroupItem, int currentNotGroupItem) {
        try {
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
            Field mScroller;
            // Uses reflection to replace ViewPager's private mScroller. Any reflection failure is
            // ignored, and the pager keeps its default scroller.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            if (animate) {
                FixedSpeedScroller scroller =
                        new FixedSpeedScroller(onGroupPager.getContext(), sInterpolator);
                mScroller.set(onGroupPager, scroller);
            } else {
                FixedSpeedScroller scroller =
                        new FixedSpeedScroller(notInGroupPager.getContext(), sInterpolator);
                mScroller.set(notInGroupPager, scroller);
            }
        } catch (NoSuchFieldException e) {// Do nothing
        } catch (IllegalArgumentException  e) {

        } catch (IllegalAccessException e) {

        }

        if (animate) {
            // If the user was not on the last page, the scroll is scheduled through
            // performAnimation. For example, 12 members on two pages with page 0 showing: a 13th
            // member creates page 2, and since 2 is not 0 the pager scrolls there after the delay.
            // Otherwise the last page is set directly.
            int lastPage = onGroupPager.getAdapter().getCount() - 1;
            if (lastPage != currentGroupItem) {
                performAnimation(true);
            } else {
                onGroupPager.setCurrentItem(lastPage, false);
            }
            notInGroupPager.setCurrentItem(currentNotGroupItem, false);

        } else {
            int lastPage = notInGroupPager.getAdapter().getCount() - 1;
            if (lastPage != currentNotGroupItem) {
                performAnimation(false);
            } else {
                notInGroupPager.setCurrentItem(lastPage, false);
            }
            onGroupPager.setCurrentItem(currentGroupItem, false);
        }
    }

    /**
     * AndroidAnnotations runs this on the UI thread 200 ms after the call, giving the rebuilt
     * pager time to settle. setCurrentItem without a flag scrolls smoothly.
     */
    @UiThread(delay = 200)
    protected void performAnimation(boolean onGroup) {
        if (onGroup) {
            onGroupPager.setCurrentItem(onGroupPager.getAdapter().getCount() - 1);
        } else {
            notInGroupPager.setCurrentItem(notInGroupPager.getAdapter().getCount() - 1);
        }
    }

    /**
     * Set once a save or create starts, so repeated taps do not start a second one.
     */
    private boolean savingOperationActive = false;
    private boolean updatedGroupAvid = false;

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so updates are only handled while the
        // fragment is started.
        BluetoothLeServiceAction.ON_GROUP_UPDATED.register(getActivity(), groupUpdatedReceiver);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(getActivity(), connectionStateChangedReceived);



        // Applies only while creating an item seeded from an existing item's locator. It checks
        // the seed when it is a device and the new item is not a group.
        if (!viewModel.isItemCreated() && itemLocator != null) {
            final OperableItem item = viewModel.findOperableItem(itemLocator);
            if (Item.Tag.DEVICE.equals(item.getTypeTag()) && !Item.Tag.GROUP.equals(viewModel.getItem().getTypeTag())) {
                // A device that is not sceneable cannot join a scene. If a scenes firmware update
                // exists, the user can start OTA or cancel, and both close the activity. Otherwise
                // only the cancel action closes it.
                if (!item.isSceneable()) {
                    if (OTAHelper.isScenesUpdateAvailable(((Device) item).getHardwareDescriptor())) {
                        OperableItemHelper.showAlert(
                                getActivity().getSupportFragmentManager(),
                                getResources().getString(R.string.update_needed_message, item.getName()),
                                R.string.update_needed_title,
                                R.string.update,
                                R.string.cancel,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // update scenes firmware
                                        OTAHelper.startOTA(item, getActivity());
                                        getActivity().finish();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // cancel scene creation
                                        getActivity().finish();
                                    }
                                }
                        );
                    } else {
                        // This alert passes a null runnable for its confirm button, so only cancel
                        // finishes the activity.
                        OperableItemHelper.showAlert(
                                getActivity().getSupportFragmentManager(),
                                R.string.drag_scene_member_message,
                                getResources().getString(R.string.drag_scene_member_title, item.getName()),
                                R.string.drag_scene_positive_ok,
                                R.string.cancel,
                                null,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Next appears only while creating a new item, and is enabled only once it has at least
        // one member.
        if (!viewModel.isItemCreated()) {
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_next).setEnabled(!viewModel.getMembers().isEmpty());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BluetoothLeServiceAction.ON_GROUP_UPDATED.unregister(getActivity(), groupUpdatedReceiver);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(getActivity(), connectionStateChangedReceived);
        // Posts the item's current state whenever the fragment stops.
        eventManager.post(new UpdatedModelEvent(viewModel.getItem()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.activity_members, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_next:
                if ( viewModel.getMembers().isEmpty() ) {
                    Toast.makeText(getContext(), R.string.add_one_member, Toast.LENGTH_SHORT).show();
                } else {
                    // Shows the saving overlay and asks the view model to create the item.
                    // Completion comes back through membersUpdateComplete.
                    if (!savingOperationActive) {
                        savingOperationActive = true;
                        overlayDialogHelper.showSavingDialog(getActivity().getSupportFragmentManager(), viewModel.getName());
                        viewModel.createItem();
                    }
                }
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @UiThread
    protected void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void refresh() {
        updateItemsView();
    }

    @Override
    public void membersUpdateComplete() {
        // Runs after the saving overlay is hidden. It checks getActivity() for null, since the
        // fragment may be detached by then.
        overlayDialogHelper.hideDialogSafeMode(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                // When isItemCreated() is false at this point: without finishWithCreatedEvent a
                // SceneCreatedEvent is posted and the settings screen opens for the new locator.
                // With it, only a GroupCreatedEvent is posted. The activity finishes in every
                // case.
                if (!viewModel.isItemCreated() && !finishWithCreatedEvent) {
                    eventManager.post(new SceneCreatedEvent(viewModel.getItem()));
                    if (getActivity() != null) {
                        OperableItemSettingsActivity_
                                .intent(getActivity())
                                .locator(viewModel.getLocator())
                                .start();
                    }
                }
                else if (!viewModel.isItemCreated() && finishWithCreatedEvent) {
                    eventManager.post(new GroupCreatedEvent(viewModel.getItem()));
                }

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void addOperableItem(OperableItem operableItem, boolean onGroup) {
        // Adds the matching instance from the view model's current location copy, looked up by AVI
        // id, rather than the dragged instance.
        viewModel.addOperableItem( viewModel.getCurrentLocationCopy().getOperableItem(operableItem.getAviId()));
    }

    private void removeOperableItem(final OperableItem item) {
        viewModel.removeOperableItem( item );
    }

    /**
     * Serves pages from the list it is given, holding the same list object that the fragment
     * fields referred to when the adapter was built. Pages are refreshed by building a new adapter
     * rather than by changing this list.
     */
    private class FragmentPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private List<GridMembersFragment> fragments;

        /**
         * @param fm
         *            fragmentManager for interaction between fragments and
         *            activity.
         */
        public FragmentPagerAdapter(FragmentManager fm,
                                    List<GridMembersFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * @see o
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * @see o
         */
        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Defers to the base class, which reports every page as unchanged.
            return super.getItemPosition(object);
        }

        public List<GridMembersFragment> getItems() {
            return fragments;
        }
    }

    /**
     * Adds the item to the current members page and starts a new page when this one has just
     * become a fragment.
     */
    private void addGroupItemAndPage(OperableItem item, boolean onIncludedSections) {
        addGridItem(onGroupPage, item, onIncludedSections);
        if (addGridPage(onGroupPage, onGroupFragments, onIncludedSections)) {
            onGroupPage = Lists.newArrayList();
        }
    }

    private void addNotGroupItemAndPage(OperableItem item, boolean onIncludedSections) {
        addGridItem(notInGroupPage, item, onIncludedSections);
        if (addGridPage(notInGroupPage, notInGroupFragments, onIncludedSections)) {
            notInGroupPage = Lists.newArrayList();
        }
    }

    /**
     * Null items are skipped and do not count toward the page size. The last flags record whether
     * the edited item has schedules and whether this entry is a group.
     */
    private void addGridItem(List<GridMemberItem> page, OperableItem item, boolean onIncludedSections) {
        if (item != null) {
            boolean isOn = item.isOn();
            if (onIncludedSections && viewModel.isGroup()) {
                isOn = viewModel.getItem().isOn();
            }
            page.add(new GridMemberItem(item.getAviId(),
                    item.getName(),
                    item.getLocator(),
                    isOn,
                    item.getPicture(),
                    item.getPictureLastUpdate(),
                    item.isSceneable(),
                    item.usesSchedulesV2(),
                    !viewModel.getItem().getSchedules().isEmpty(),
                    Item.Tag.GROUP.equals(item.getTypeTag())
                    ));
        }
    }
    private boolean addGridPage(List<GridMemberItem> page, List<GridMembersFragment> fragments, boolean onIncludedSections) {
        boolean createPage = false;
        // A page becomes a fragment exactly when it reaches maxPagerItems. The fragment gets a
        // copy of the list, so the caller can replace the page list afterward. Any partial
        // remainder is handled later by addGroupFragment or addNotGroupFragment.
        if (page.size() == maxPagerItems) {
            GridMembersFragment fragment =
                    GridMembersFragment_.builder()
                            .gridMemberItems(Lists.newArrayList(page))
                            .sceneLocator(viewModel.isScene() ? viewModel.getLocator() : null)
                            .onIncludedSection(onIncludedSections)
                            .build();
            fragments.add(fragment);
            createPage = true;
        }
        return createPage;
    }

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    @Override
    public void onSaveSelected() {
        AviOnLogger.d(TAG, "onSaveSelected");
        if (!savingOperationActive) {
            savingOperationActive = true;
            AviOnLogger.d(TAG, "saveCopyToFinal & show overlay");
            viewModel.saveCopyToFinal();
            overlayDialogHelper.showSavingDialog(getActivity().getSupportFragmentManager(), viewModel.getName());
        }
    }

    @Override
    public void onCancelSelected() {
        // Undoes the drag history. Items that were added and never removed are removed again, and
        // items that were removed and never added back are re-added. An item present in both lists
        // is left alone. The view model is then reset from the fragment arguments, and the pagers
        // are rebuilt.
        if (saveCancelHelper.isInEditMode()) {
            saveCancelHelper.disableEditMode();
        }

        for (OperableItem operableItem: addedItems) {
            if (!removedItems.contains(operableItem)) {
                removeOperableItem(operableItem);
            }
        }

        for (OperableItem operableItem: removedItems) {
            if (!addedItems.contains(operableItem)) {
                addOperableItem(operableItem, false);
            }
        }
        viewModel.cleanChanges();
        viewModel.initialize(itemLocator, newName, this, membersType);
        updatePagers(true);
        updateItemsView();
    }

    public boolean canSave() {
        return saveCancelHelper.isInEditMode();
    }

    /**
     * Attempts to enable edit mode
     * @param checkItemCreated if true, only enables edit mode if the item is already created
     */
    public void enableEditMode(boolean checkItemCreated) {
        // With checkItemCreated false, only an already active edit mode blocks the call. With
        // true, the item must also already exist.
        if (!saveCancelHelper.isInEditMode() && (!checkItemCreated || viewModel.isItemCreated())) {
            saveCancelHelper.enableEditMode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful result for IMAGE_ACTIVITY_CODE. A returned URI becomes the new
        // picture, otherwise changePicture is called with no argument. A missing file shows a
        // toast through showMessage on the UI thread.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_ACTIVITY_CODE) {
            try {
                if (data != null && data.getData() != null) {
                    viewModel.changePicture(data.getData());
                } else {
                    viewModel.changePicture();
                }
                refresh();
            } catch (FileNotFoundException e) {
                showMessage(getString(R.string.error_fetch_image));
            }
        }
    }

    private void showNoAvidsForGroupDialog() {
        PromptDialog dialog = new PromptDialog();
        // The supplied click listener dismisses the dialog and closes the activity, since members
        // cannot be saved without an available AVID.
        dialog.configureOkCancel(R.string.no_avids_available_title, R.string.no_avids_available_description, (DialogInterface.OnClickListener) (dialog1, i) -> {
            dialog.dismiss();
            getActivity().finish();
        });
        dialog.show(getActivity().getSupportFragmentManager(), TAG);
    }
}
