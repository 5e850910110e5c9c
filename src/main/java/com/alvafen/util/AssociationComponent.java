/*
 * A view group for choosing which device, group or scene to associate, shown as three infinite
 * carousels switched by filter buttons. init builds the adapters, picks the filter and start page
 * from the currently controlled item, and posts an AssociateItemEvent. setUpOperableItems then
 * shows the active carousel, moves it through updateCarouselPosition and posts an
 * UpdatedCarouselEvent with the resulting item. activeFilter, controlStatus and initialPosition
 * are the state these methods share. Filter clicks only act when PermissionsManager allows
 * controller editing, and an UpdateCredentialsEvent re-runs the permission check.
 */
package com.alvafen.util;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AssociateItemEvent;
import com.alvafen.bus.FilterCarouselClickEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedCarouselEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.carousel.DeviceCarouselPagerAdapter;
import com.alvafen.util.carousel.GroupCarouselPagerAdapter;
import com.alvafen.util.carousel.InfiniteCarousel;
import com.alvafen.util.carousel.SceneCarouselPagerAdapter;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.association_view)
public class AssociationComponent extends LinearLayout
        implements Subscriber {

    @ViewById(R.id.associate_button)
    protected TextView associateButton;

    @ViewById(R.id.associate_no_items)
    protected TextView associateNoItems;

    private DeviceCarouselPagerAdapter carouselPagerAdapterDevices;

    private GroupCarouselPagerAdapter carouselPagerAdapterGroups;

    private SceneCarouselPagerAdapter carouselPagerAdapterScenes;

    @ViewById(R.id.controlled_item)
    protected TextView controlledItem;

    /**
     * Set by init only when a non-null item is given; a later init with null does not clear it.
     */
    private OperableItem controlledOperableItem;

    @ViewById(R.id.devices_filter)
    protected Button devicesFilter;

    @ViewById(R.id.groups_filter)
    protected Button groupsFilter;

    /**
     * Each component has its own EventManager, registered with this instance in the constructor;
     * the same instance posts the association, filter and carousel events.
     */
    protected EventManager eventManager = new EventManager();

    @ViewById(R.id.associate_item_devices)
    protected InfiniteCarousel infiniteCarouselDevices;

    @ViewById(R.id.associate_item_groups)
    protected InfiniteCarousel infiniteCarouselGroups;

    @ViewById(R.id.associate_item_scenes)
    protected InfiniteCarousel infiniteCarouselScenes;

    /**
     * Exposed through getter and setter; init and findInitialPosition both reset it to false.
     */
    private boolean initialPositionSet;

    private boolean associationChanged;

    /**
     * Adapter page the active carousel is moved to: FIRST_PAGE of that adapter plus the item's
     * list index (see findInitialPosition).
     */
    private int initialPosition = DeviceCarouselPagerAdapter.FIRST_PAGE;

    private ActiveFilter activeFilter = ActiveFilter.DEVICES;

    @ViewById(R.id.operable_items_container)
    protected View operableItemsContainer;

    @ViewById(R.id.scenes_filter)
    protected Button scenesFilter;

    private ControlStatus controlStatus = ControlStatus.NOT_CONTROL;

    @Bean
    protected PermissionsManager permissionsManager;

    @ViewById(R.id.select_text)
    protected TextView selectText;

    private Context context;

    private static final String TAG = AssociationComponent.class.getSimpleName();

    /**
     * Becomes true after any permitted filter click; only the constructor and the setter set it
     * back to false.
     */
    private boolean userSelectedFilter;

    /**
     * Runs before any view is bound, so the ViewById fields are still null here; only non-view
     * state is set up.
     */
    public AssociationComponent(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.userSelectedFilter = false;
        this.initialPositionSet = false;
        this.associationChanged = false;
        this.context = context;
        eventManager.register(this);
    }

    /**
     * Called from filter clicks in CONTROL status: it re-asserts CONTROL and resets
     * initialPosition to the FIRST_PAGE of the adapter for the new filter. This way the new
     * carousel starts at its first page instead of reusing an offset from another list.
     */
    private void filterAction() {
        setControlStatus();
        if (ActiveFilter.DEVICES.equals(getActiveFilter())) {
            setInitialPosition(DeviceCarouselPagerAdapter.FIRST_PAGE);
        } else if (ActiveFilter.GROUPS.equals(getActiveFilter())) {
            setInitialPosition(GroupCarouselPagerAdapter.FIRST_PAGE);
        } else {
            setInitialPosition(SceneCarouselPagerAdapter.FIRST_PAGE);
        }
    }

    /**
     * Searches only the list for the active filter, comparing getAviId values. A hit sets the
     * position to FIRST_PAGE plus the index; for example, the device at index 3 gives
     * DeviceCarouselPagerAdapter.FIRST_PAGE + 3. A miss leaves initialPosition unchanged. The
     * filter set on a hit is the one already active.
     */
    private void findInitialPosition(List<Device> devices, List<Group> groups, List<Scene> scenes, OperableItem operableItem) {
        if (ActiveFilter.DEVICES.equals(getActiveFilter())) {
            for (int counter = 0; counter < devices.size(); counter++) {
                Item currentDevice = devices.get(counter);
                if (currentDevice.getAviId() == operableItem.getAviId()) {
                    setInitialPosition(DeviceCarouselPagerAdapter.FIRST_PAGE + counter);
                    setDevicesActiveFilter();
                    break;
                }
            }

        } else if (ActiveFilter.GROUPS.equals(getActiveFilter())) {
            for (int counter = 0; counter < groups.size(); counter++) {
                Item currentGroup = groups.get(counter);
                if (currentGroup.getAviId() == operableItem.getAviId()) {
                    setInitialPosition(GroupCarouselPagerAdapter.FIRST_PAGE + counter);
                    setGroupsActiveFilter();
                    break;
                }
            }
        } else {
            for (int counter = 0; counter < scenes.size(); counter++) {
                Item currentScene = scenes.get(counter);
                if (currentScene.getAviId() == operableItem.getAviId()) {
                    setInitialPosition(SceneCarouselPagerAdapter.FIRST_PAGE + counter);
                    setScenesActiveFilter();
                    break;
                }
            }
        }
        // Cleared after the search whether or not a match was found.
        setInitialPositionSet(false);
    }

    /**
     * The subclass override posts this body to the UI thread, so it can be invoked from event
     * handlers. When editing isn't available, it disables the whole item container and paging on
     * all three carousels together.
     */
    @UiThread
    protected void checkPermissions() {
        boolean enable = permissionsManager.isControllerEditingAvailable();
        ViewUtils.enableDisableView(getOperableItemsContainer(), enable);
        getInfiniteCarouselDevices().setPagingEnabled(enable);
        getInfiniteCarouselGroups().setPagingEnabled(enable);
        getInfiniteCarouselScenes().setPagingEnabled(enable);
    }

    /**
     * For each list, a new adapter is built when none exists yet or create is true, but never for
     * an empty list. An empty list keeps whatever adapter its carousel already had, or none.
     */
    public void createAdapters(FragmentManager fragmentManager,
            List<Device> devices,
            List<Group> groups,
            List<Scene> scenes,
            boolean create) {
        if ((getCarouselPagerAdapterDevices() == null || create) && !devices.isEmpty()) {
            // Detaches the outgoing adapter as a page listener before replacing it; on the first
            // build the getter returns null here.
            infiniteCarouselDevices.removeOnPageChangeListener(getCarouselPagerAdapterDevices());
            this.carouselPagerAdapterDevices = new DeviceCarouselPagerAdapter(context, fragmentManager, devices);
            this.getCarouselPagerAdapterDevices().notifyDataSetChanged();
            infiniteCarouselDevices.setAdapter(getCarouselPagerAdapterDevices());
        }
        if ((getCarouselPagerAdapterGroups() == null || create) && !groups.isEmpty()) {
            infiniteCarouselGroups.removeOnPageChangeListener(getCarouselPagerAdapterGroups());
            this.carouselPagerAdapterGroups = new GroupCarouselPagerAdapter(context, fragmentManager, groups);
            this.getCarouselPagerAdapterGroups().notifyDataSetChanged();
            infiniteCarouselGroups.setAdapter(getCarouselPagerAdapterGroups());
            infiniteCarouselGroups.addOnPageChangeListener(getCarouselPagerAdapterGroups());
        }
        if ((getCarouselPagerAdapterScenes() == null || create) && !scenes.isEmpty()) {
            infiniteCarouselScenes.removeOnPageChangeListener(getCarouselPagerAdapterScenes());
            this.carouselPagerAdapterScenes = new SceneCarouselPagerAdapter(context, fragmentManager, scenes);
            this.getCarouselPagerAdapterScenes().notifyDataSetChanged();
            infiniteCarouselScenes.setAdapter(getCarouselPagerAdapterScenes());
            infiniteCarouselScenes.addOnPageChangeListener(getCarouselPagerAdapterScenes());
        }
    }

    /**
     * Does nothing without editing permission. Otherwise it switches the filter first, so that
     * filterAction picks the matching FIRST_PAGE; the position reset only happens in CONTROL
     * status. The click event is posted after the state change.
     */
    @Click(R.id.devices_filter)
    public void devicesFilter() {
        if (permissionsManager.isControllerEditingAvailable()) {
            setDevicesActiveFilter();

            if (ControlStatus.CONTROL.equals(controlStatus)) {
                filterAction();
            }
            setUserSelectedFilter(true);
            eventManager.post(new FilterCarouselClickEvent(Item.Tag.DEVICE));
        }
    }

    public ActiveFilter getActiveFilter() {
        return activeFilter;
    }

    public TextView getAssociateButton() {
        return associateButton;
    }

    public TextView getAssociateNoItems() {
        return associateNoItems;
    }

    /**
     * Fetched from the application singleton on each call rather than stored.
     */
    protected BluetoothLeService getBLEService() {
        return AviOnApplication.getInstance().getBLEService();
    }

    public DeviceCarouselPagerAdapter getCarouselPagerAdapterDevices() {
        return carouselPagerAdapterDevices;
    }

    public GroupCarouselPagerAdapter getCarouselPagerAdapterGroups() {
        return carouselPagerAdapterGroups;
    }

    public SceneCarouselPagerAdapter getCarouselPagerAdapterScenes() {
        return carouselPagerAdapterScenes;
    }

    public ControlStatus getControlStatus() {
        return controlStatus;
    }

    public TextView getControlledItem() {
        return controlledItem;
    }

    public OperableItem getControlledOperableItem() {
        return controlledOperableItem;
    }

    public Button getDevicesFilter() {
        return devicesFilter;
    }

    public Button getGroupsFilter() {
        return groupsFilter;
    }

    public InfiniteCarousel getInfiniteCarouselDevices() {
        return infiniteCarouselDevices;
    }

    public InfiniteCarousel getInfiniteCarouselGroups() {
        return infiniteCarouselGroups;
    }

    public InfiniteCarousel getInfiniteCarouselScenes() {
        return infiniteCarouselScenes;
    }

    public int getInitialPosition() {
        return initialPosition;
    }

    public View getOperableItemsContainer() {
        return operableItemsContainer;
    }

    public Button getScenesFilter() {
        return scenesFilter;
    }

    /**
     * Same sequence as devicesFilter, for the groups list.
     */
    @Click(R.id.groups_filter)
    public void groupsFilter() {
        if (permissionsManager.isControllerEditingAvailable()) {
            setGroupsActiveFilter();
            if (ControlStatus.CONTROL.equals(controlStatus)) {
                filterAction();
            }
            setUserSelectedFilter(true);
            eventManager.post(new FilterCarouselClickEvent(Item.Tag.GROUP));
        }
    }

    /**
     * The order matters. Adapters are built first with create=false, so existing ones are kept.
     * Flags are then reset, and the filter is chosen from the item's type tag before
     * findInitialPosition, because that search only looks in the active list. Any tag other than
     * SCENE or GROUP counts as a device. With no item, status becomes NOT_CONTROL and the position
     * becomes the device FIRST_PAGE, while activeFilter is left unchanged. checkPermissions runs
     * last.
     */
    public void init(FragmentManager fragmentManager, List<Device> devices, List<Group> groups, List<Scene> scenes, OperableItem operableItem) {
        createAdapters(fragmentManager, devices, groups, scenes, false);
        setInitialPositionSet(false);
        setAssociationChanged(false);

        if (operableItem != null) {
            this.controlledOperableItem = operableItem;
            setControlStatus();
            if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                setScenesActiveFilter();
            } else if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                setGroupsActiveFilter();
            } else {
                setDevicesActiveFilter();
            }
            findInitialPosition(devices, groups, scenes, operableItem);
            // The event carries true with the item when one is controlled, and false with null
            // otherwise.
            eventManager.post(new AssociateItemEvent(true, operableItem));
            getControlledItem().setText(operableItem.getName());
        } else {
            setNotControlStatus();
            setInitialPosition(DeviceCarouselPagerAdapter.FIRST_PAGE);
            eventManager.post(new AssociateItemEvent(false, null));
            getControlledItem().setText("");
        }
        checkPermissions();
    }

    public boolean isAssociationChanged() {
        return associationChanged;
    }

    public boolean isInitialPositionSet() {
        return initialPositionSet;
    }

    public boolean isUserSelectedFilter() {
        return userSelectedFilter;
    }

    /**
     * Re-checks permissions when credentials change, so the container and paging follow the new
     * editing right.
     */
    public void onEvent(UpdateCredentialsEvent updateCredentialsEvent) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, checkPermissions()...");
        checkPermissions();
    }

    /**
     * Same sequence as devicesFilter, for the scenes list.
     */
    @Click(R.id.scenes_filter)
    public void scenesFilter() {
        if (permissionsManager.isControllerEditingAvailable()) {
            setScenesActiveFilter();
            if (ControlStatus.CONTROL.equals(controlStatus)) {
                filterAction();
            }
            setUserSelectedFilter(true);
            eventManager.post(new FilterCarouselClickEvent(Item.Tag.SCENE));
        }
    }

    public void setActiveFilter(ActiveFilter activeFilter) {
        this.activeFilter = activeFilter;
    }

    public void setAssociationChanged(boolean associationChanged) {
        this.associationChanged = associationChanged;
    }

    public void setControlStatus(ControlStatus controlStatus) {
        this.controlStatus = controlStatus;
    }

    public void setDevicesActiveFilter() {
        this.activeFilter = ActiveFilter.DEVICES;
    }

    public void setGroupsActiveFilter() {
        this.activeFilter = ActiveFilter.GROUPS;
    }

    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    public void setInitialPositionSet(boolean initialPositionSet) {
        this.initialPositionSet = initialPositionSet;
    }

    public void setNotControlStatus() {
        this.controlStatus = ControlStatus.NOT_CONTROL;
    }

    /**
     * Unlike setScenesActiveFilter, this only changes the UI: it reveals the scenes button,
     * restyles the groups button and swaps the prompt text; activeFilter is untouched.
     */
    public void setSceneFilterActive() {
        scenesFilter.setVisibility(View.VISIBLE);
        groupsFilter.setBackgroundResource(R.drawable.bg_selector_on_off_rect);
        selectText.setText(R.string.scene_controller_association_text);
    }

    public void setScenesActiveFilter() {
        this.activeFilter = ActiveFilter.SCENES;
    }

    /**
     * An empty device list hides the whole item container and shows the no-items text, even when
     * groups or scenes exist. Otherwise all carousels are hidden and all filter buttons
     * deselected, then only the active filter's carousel and button are turned back on. An empty
     * groups or scenes list makes its carousel INVISIBLE rather than GONE, so it keeps its space.
     */
    public void setUpOperableItems(List<Device> devices, List<Group> groups, List<Scene> scenes, String deviceName, OperableItem controlledFixture) {
        boolean noDevices = devices.isEmpty();

        if (noDevices) {
            // deviceName fills both format arguments, and Html.fromHtml renders the string's
            // markup.
            getAssociateNoItems().setText(Html.fromHtml(context.getString(R.string.no_device_to_associate, deviceName, deviceName)));
            getAssociateNoItems().setVisibility(View.VISIBLE);
            getOperableItemsContainer().setVisibility(View.GONE);
        } else {
            getAssociateNoItems().setVisibility(View.GONE);
            getOperableItemsContainer().setVisibility(View.VISIBLE);
            getInfiniteCarouselDevices().setVisibility(View.GONE);
            getInfiniteCarouselGroups().setVisibility(View.GONE);
            getInfiniteCarouselScenes().setVisibility(View.GONE);
            getDevicesFilter().setSelected(false);
            getGroupsFilter().setSelected(false);
            getScenesFilter().setSelected(false);

            if (ActiveFilter.DEVICES.equals(getActiveFilter())) {
                getInfiniteCarouselDevices().setVisibility(View.VISIBLE);
                // updateCarouselPosition may move the carousel and returns the item to show, or
                // null; that result is posted as is.
                OperableItem operableItem = updateCarouselPosition(permissionsManager.isControllerEditingAvailable(), controlledFixture, devices, groups, scenes);
                eventManager.post(new UpdatedCarouselEvent(operableItem));
                getDevicesFilter().setSelected(true);
                getInfiniteCarouselDevices().setPagingEnabled(permissionsManager.isControllerEditingAvailable());
            } else if (ActiveFilter.GROUPS.equals(getActiveFilter())) {
                OperableItem operableItem = updateCarouselPosition(permissionsManager.isControllerEditingAvailable(), controlledFixture, devices, groups, scenes);
                eventManager.post(new UpdatedCarouselEvent(operableItem));
                getInfiniteCarouselGroups().setVisibility(groups.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                getGroupsFilter().setSelected(true);
                getInfiniteCarouselGroups().setPagingEnabled(permissionsManager.isControllerEditingAvailable());
            } else {
                OperableItem operableItem = updateCarouselPosition(permissionsManager.isControllerEditingAvailable(), controlledFixture, devices, groups, scenes);
                eventManager.post(new UpdatedCarouselEvent(operableItem));
                getInfiniteCarouselScenes().setVisibility(scenes.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                getScenesFilter().setSelected(true);
                getInfiniteCarouselScenes().setPagingEnabled(permissionsManager.isControllerEditingAvailable());
            }
        }
    }

    public void setUserSelectedFilter(boolean userSelectedFilter) {
        this.userSelectedFilter = userSelectedFilter;
    }

    /**
     * The device text is set first and then overwritten for groups or scenes, so any other filter
     * value shows the device wording.
     */
    public void showAssociateText(String deviceName) {
        getAssociateButton().setText(context.getString(R.string.not_associated_device, deviceName));
        if (ActiveFilter.GROUPS.equals(activeFilter)) {
            getAssociateButton().setText(context.getString(R.string.not_associated_group, deviceName));
        } else if (ActiveFilter.SCENES.equals(activeFilter)) {
            getAssociateButton().setText(context.getString(R.string.not_associated_scene, deviceName));
        }
        getControlledItem().setText("");
        getControlledItem().setVisibility(View.GONE);
    }

    public void showControlsButton(String deviceName) {
        getAssociateButton().setText(R.string.controls);
        getControlledItem().setText(deviceName);
        getControlledItem().setVisibility(View.VISIBLE);
    }

    /**
     * Returns null whenever editing isn't available. With no controlled fixture in CONTROL status,
     * it returns the first entry of the active list without moving the carousel. With a fixture,
     * it moves the active carousel to initialPosition and maps that page back to a list entry by
     * initialPosition % PAGES; for example, PAGES 10 and position 23 select entry 3. An empty
     * active list falls through to null.
     */
    public OperableItem updateCarouselPosition(boolean editingAvailable, OperableItem controlledFixture, List<Device> devices, List<Group> groups, List<Scene> scenes) {
        if (editingAvailable) {
            if (controlledFixture == null && ControlStatus.CONTROL == getControlStatus()) {
                if (ActiveFilter.DEVICES.equals(getActiveFilter()) && !devices.isEmpty()) {
                    return devices.get(0);
                } else if (ActiveFilter.GROUPS.equals(getActiveFilter()) && !groups.isEmpty()) {
                    return groups.get(0);
                } else if (ActiveFilter.SCENES.equals(getActiveFilter()) && !scenes.isEmpty()) {
                    return scenes.get(0);
                }
            }
            if (controlledFixture != null) {
                if (ActiveFilter.DEVICES.equals(getActiveFilter()) && !devices.isEmpty()) {
                    getInfiniteCarouselDevices().setCurrentItem(getInitialPosition());
                    return devices.get(getInitialPosition() % DeviceCarouselPagerAdapter.PAGES);
                } else if (ActiveFilter.GROUPS.equals(getActiveFilter()) && !groups.isEmpty()) {
                    getInfiniteCarouselGroups().setCurrentItem(getInitialPosition());
                    return groups.get(getInitialPosition() % GroupCarouselPagerAdapter.PAGES);
                } else if (ActiveFilter.SCENES.equals(getActiveFilter()) && !scenes.isEmpty()) {
                    getInfiniteCarouselScenes().setCurrentItem(getInitialPosition());
                    return scenes.get(getInitialPosition() % SceneCarouselPagerAdapter.PAGES);
                }
            }
        }
        return null;
    }

    /**
     * The no-argument overload always switches to CONTROL; the one-argument setter can set either
     * value.
     */
    public void setControlStatus() {
        controlStatus = ControlStatus.CONTROL;
    }

    /**
     * Most branches on this test DEVICES and GROUPS explicitly and treat anything else as SCENES.
     */
    public enum ActiveFilter {
        DEVICES, GROUPS, SCENES
    }

    public enum ControlStatus {
        CONTROL, NOT_CONTROL
    }
}
