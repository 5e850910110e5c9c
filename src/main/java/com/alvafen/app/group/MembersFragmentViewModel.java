/*
 * Backs a screen that edits the members of a group or a scene, either an existing one or one being
 * created under a new name. Member edits are made on a copied location and tracked as added and
 * deleted sets. Saving copies the edit into the real location and then either sends it over the
 * BLE mesh as a chain of callbacks or, without an active mesh, goes straight to the local finish
 * step. That finish step rebinds schedules, reports the item to the changes service and tells the
 * view the update is complete. initialize must run before any other call, since it fixes the
 * member type, the created flag and the tracking state every other method reads.
 */
package com.alvafen.app.group;

import com.alvafen.R;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.changes.AvidsRangesManager;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.changes.RangeType;
import com.alvafen.app.common.OperableItemViewModel;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.settings.model.ActionLiveData;
import com.alvafen.bus.SceneEditEvent;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.TargetItem;
import com.alvafen.domain.Transition;
import com.alvafen.domain.User;
import com.alvafen.domain.function.OperableItemTransformFunction;
import com.alvafen.domain.function.SceneMemberTransformFunction;
import com.alvafen.domain.predicate.ItemIdPredicate;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.Resource;
import com.alvafen.util.StringUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.checkerframework.checker.nullness.qual.Nullable;

@EBean
public class MembersFragmentViewModel extends OperableItemViewModel<OperableItem, MembersView> {

    private static String TAG = "MembersFragmentViewModel";

    @Bean
    protected AvidsRangesManager avidsRangesManager;

    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    /**
     * Scene members added or removed in this edit; only filled for scenes that already exist, so
     * for groups and new scenes they stay empty.
     */
    private Set<SceneMember> addedSceneMembers;
    private Set<SceneMember> deletedSceneMembers;
    /**
     * Net device changes for a group edit: adding a device that was removed only cancels the
     * removal, and the reverse, so starting from empty sets a device is never in both.
     */
    private Set<Device> addedGroupItemsList;
    private Set<Device> deletedGroupItemsList;
    /**
     * The scene being edited, read from the location copy in initialize; after each member change
     * it is posted again in a sticky SceneEditEvent.
     */
    private Scene modifiedSceneItem;
    /**
     * Copy of the location's devices and groups, used by existing scenes so member scene links and
     * operations are edited here and written to the session location only in handleScene.
     */
    private List<OperableItem> modifiedSceneItemsList;
    private MembersActivity.MembersType membersType;
    /**
     * True when initialize got a null or empty name, meaning an existing item is edited; false
     * means a new item is being built under the given name.
     */
    private boolean itemCreated = false;

    /**
     * Carries the outcome of the group id range requests made by updateGroupRanges.
     */
    ActionLiveData<Resource<Boolean>> avidsRangesObtained = new ActionLiveData<>();

    /**
     * Ids reported as failed by BLE group messages; a non-empty set makes handleGroup create a
     * group repair notification.
     */
    private Set<Long> failedIds = Sets.newHashSet();

    /**
     * Only the scene tracking sets are created here; the group sets are created in initialize for
     * the group type, so group edits need initialize to run first.
     */
    public MembersFragmentViewModel() {
        addedSceneMembers = Sets.newHashSet();
        deletedSceneMembers = Sets.newHashSet();
    }

    /**
     * For a scene, replaces each member item's operations with those of the current-location item
     * having the same avi id; members without a match keep theirs. Groups are left alone.
     */
    private void overrideSceneMemberOperations() {
        if (item.getTypeTag().equals(Item.Tag.SCENE)) {
            AviOnLogger.d(TAG, "overrideSceneMemberOperations");
            for (OperableItem member : ((Scene) item).getMembersItem()) {
                Optional<OperableItem> memberOptional = getCurrentLocation().findAllOperableItem(member.getAviId());
                if (memberOptional.isPresent()) {
                    member.overrideOperations(Lists.newArrayList(memberOptional.get().getOperations().values()));
                }
            }
        }
    }

    /**
     * A scene uses only its own schedules; a group gets its scenes' schedules appended. Only the
     * scene part is deduplicated, so a schedule on both the group and one of its scenes appears
     * twice. The result feeds updateScheduleRelations and member removal in updateMemberSchedule.
     */
    private List<Schedule> getAllSchedules() {
        if (MembersActivity.MembersType.SCENE.equals(membersType)) {
            return getItem().getSchedules();
        } else {
            List<Schedule> schedules = Lists.newArrayList(getItem().getSchedules());
            schedules.addAll(getGroupSceneSchedules());

            return schedules;
        }
    }

    private List<Schedule> getOnlyItemSchedules() {
        return getItem().getSchedules();
    }

    /**
     * Keeps the first of equal schedules by list contains, so a schedule shared by two scenes is
     * listed once, in first-seen order.
     */
    private List<Schedule> getGroupSceneSchedules() {
        List<Schedule> groupSceneSchedules = Lists.newArrayList();

        for (Scene scene : getItem().getScenes()) {
            for (Schedule schedule : scene.getSchedules()) {
                if (!groupSceneSchedules.contains(schedule)) {
                    groupSceneSchedules.add(schedule);
                }
            }
        }

        return groupSceneSchedules;
    }

    /**
     * Compares lower-cased names, so "apple" sorts before "Banana", while a plain compare would
     * put "B" first.
     */
    static int compareItemNames(OperableItem first, OperableItem second) {
        return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
    }

    /**
     * After the parent clears changes, pushes the copy's state-derived operations into the current
     * location so both sides agree.
     */
    @Override
    public void cleanChanges() {
        super.cleanChanges();

        saveOperationsChangesToFinalLocation();
    }

    /**
     * For each current-location item that also exists in the copy by avi id, rebuilds the copy
     * item's operations from its state, then overrides the current item's operations with them;
     * items found only in the current location are untouched.
     */
    private void saveOperationsChangesToFinalLocation() {
        for (OperableItem finalLocationItem : getCurrentLocation().getOperableItems()) {
            Optional<OperableItem> originalScheduleMember = getCurrentLocationCopy().findAllOperableItem(finalLocationItem.getAviId());
            if (originalScheduleMember.isPresent()) {
                originalScheduleMember.get().getOperations().setOperationsFromState();
                finalLocationItem.overrideOperations(Lists.newArrayList(originalScheduleMember.get().getOperations().values()));
            }
        }
    }

    /**
     * Runs right after the parent initialize when editing an existing item. The edited item first
     * takes operations and schedules from its current-location version found by locator. Then
     * every copy item takes operations from the current-location item with the same avi id, so the
     * edit starts from the stored values.
     */
    private void overrideOperations() {
        if (itemCreated) {
            if (item != null && item.getLocator() != null) {
                getItem().overrideOperations(Lists.newArrayList(((OperableItem) getCurrentLocation().findItem(item.getLocator())).getOperations().values()));
                getItem().setSchedules(((OperableItem) getCurrentLocation().findItem(item.getLocator())).getSchedules());
            }
        }

        for (OperableItem copyItem : getCurrentLocationCopy().getOperableItems()) {
            Optional<OperableItem> item = getCurrentLocation().findAllOperableItem(copyItem.getAviId());
            if (item.isPresent())
                copyItem.overrideOperations(Lists.newArrayList(item.get().getOperations().values()));
        }
    }

    /**
     * Removes from each schedule the changed members that use schedules V2, expanding a group
     * scene member into its devices. The deleted scene member loop runs for both types, but for
     * groups that set is empty. Then, if the item has a schedule and anything changed, the changes
     * service gets the added and removed items to associate.
     */
    private void updateScheduleRelations() {
        for (Schedule schedule : Lists.newArrayList(getAllSchedules())) {
            if (MembersActivity.MembersType.GROUP.equals(membersType)) {
                for (Device added : addedGroupItemsList) {
                    if (added.usesSchedulesV2()) {
                        schedule.removeOperableItem(added);
                    }
                }
                for (Device deleted : deletedGroupItemsList) {
                    if (deleted.usesSchedulesV2()) {
                        schedule.removeOperableItem(deleted);
                    }
                }
            } else {
                for (SceneMember added : addedSceneMembers) {
                    OperableItem item = added.getOperableItem();
                    if (item.getTypeTag().equals(Item.Tag.GROUP)) {
                        for (Device device : ((Group) item).getDevices()) {
                            if (device.usesSchedulesV2()) {
                                schedule.removeOperableItem(device);
                            }
                        }
                    } else {
                        if (item.usesSchedulesV2()) {
                            schedule.removeOperableItem(item);
                        }
                    }
                }
            }

            for (SceneMember deleted : deletedSceneMembers) {
                OperableItem item = deleted.getOperableItem();
                if (item.getTypeTag().equals(Item.Tag.GROUP)) {
                    for (Device device : ((Group) item).getDevices()) {
                        if (device.usesSchedulesV2()) {
                            schedule.removeOperableItem(device);
                        }
                    }
                } else {
                    if (item.usesSchedulesV2()) {
                        schedule.removeOperableItem(item);
                    }
                }
            }
        }

        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            Set<OperableItem> addedDevices = Sets.newHashSet();
            for (Device addedItem : addedGroupItemsList) {
                addedDevices.add(addedItem);
            }
            Set<OperableItem> deleteDevices = Sets.newHashSet();
            for (Device deletedItem : deletedGroupItemsList) {
                deleteDevices.add(deletedItem);
            }

            if (item.hasSchedule()) {
                if (!addedGroupItemsList.isEmpty() || !deletedGroupItemsList.isEmpty()) {
                    getChangesService().associateSchedules(item, addedDevices, deleteDevices, true);
                }
            }

        } else {
            Set<OperableItem> addedScenesMembers = Sets.newHashSet();
            for (SceneMember sceneMember : addedSceneMembers) {
                addedScenesMembers.add(sceneMember.getOperableItem());
            }
            Set<OperableItem> deleteSceneMembers = Sets.newHashSet();
            for (SceneMember sceneMember : deletedSceneMembers) {
                deleteSceneMembers.add(sceneMember.getOperableItem());
            }
            if (item.hasSchedule()) {
                if (!addedSceneMembers.isEmpty() || !deletedSceneMembers.isEmpty()) {
                    getChangesService().associateSchedules(item, addedScenesMembers, deleteSceneMembers, true);
                }
            }
        }
    }

    /**
     * Groups change the group directly and update the net sets. An existing scene adds a modified
     * member, drops any matching pending deletion, reposts the sticky event and links the scene on
     * the item's entry in modifiedSceneItemsList. A new scene only gains the member, after a
     * color-capable item is asked for its color.
     */
    public void addOperableItem(OperableItem operableItem) {
        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            Device deviceToAdd = (Device) operableItem;
            getGroupItem().addDevice(deviceToAdd);

            if (!deletedGroupItemsList.contains(deviceToAdd))
                addedGroupItemsList.add(deviceToAdd);

            deletedGroupItemsList.remove(deviceToAdd);
        } else {
            if (isItemCreated()) {
                SceneMember member = new SceneMember(operableItem);
                member.setModifiedState(true);
                // A fresh SceneMember is used to find the stored one, so this depends on
                // SceneMember equality.
                deletedSceneMembers.remove(member);

                addedSceneMembers.add(member);
                modifiedSceneItem.addMember(member);

                eventManager.postSticky(new SceneEditEvent(modifiedSceneItem));

                // indexOf also depends on item equality; an item not in the list gets no scene
                // link.
                if (modifiedSceneItemsList.indexOf(operableItem) >= 0)
                    modifiedSceneItemsList.get(modifiedSceneItemsList.indexOf(operableItem)).addScene(modifiedSceneItem);
            } else {
                if (operableItem.supportColor()) {
                    // The color read runs asynchronously: the member is added at once, and only a
                    // reply other than FAIL later updates the edited item's color.
                    getBLEService().readColor(operableItem.getAviId(), (response, messageResponseCode) -> {
                        if (!MessageResponseCode.FAIL.equals(messageResponseCode)) {
                            ReadColorResponse readColorResponse = (ReadColorResponse) response;
                            getItem().colorUpdate(readColorResponse);
                        }
                    });
                }

                modifiedSceneItem.addMember(new SceneMember(operableItem));
            }
        }
    }

    /**
     * Mirror of addOperableItem. For an existing scene the member goes into the deleted set even
     * when it was only added in this edit, while its added entry is dropped; the scene link on its
     * entry in modifiedSceneItemsList is removed too.
     */
    public void removeOperableItem(OperableItem operableItem) {
        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            Device deviceToRemove = (Device) operableItem;
            getGroupItem().removeDevice(deviceToRemove);

            if (!addedGroupItemsList.contains(deviceToRemove))
                deletedGroupItemsList.add(deviceToRemove);

            addedGroupItemsList.remove(deviceToRemove);
        } else {
            if (isItemCreated()) {
                SceneMember member = new SceneMember(operableItem);
                deletedSceneMembers.add(member);
                addedSceneMembers.remove(member);

                modifiedSceneItem.removeMember(member);
                eventManager.postSticky(new SceneEditEvent(modifiedSceneItem));

                if (modifiedSceneItemsList.indexOf(operableItem) >= 0)
                    modifiedSceneItemsList.get(modifiedSceneItemsList.indexOf(operableItem)).removeFromScene(modifiedSceneItem);
            } else {
                modifiedSceneItem.removeMember(new SceneMember(operableItem));
            }
        }
    }

    /**
     * Only existing items are reported through ChangesListener; new items are registered instead
     * in handleGroup or handleScene.
     */
    public void updateMembersOnServer() {
        if (isItemCreated()) {
            ChangesListener.getInstance().notifyChanges(getItem());
        }
    }

    /**
     * For a new scene each member is rebound to the current-location item with its avi id, and
     * that item's operations are copied onto the copy's item; each member must have such an item.
     * For an existing scene the sticky event's members turn state into operations and push them
     * onto their items, which then replace equal entries in modifiedSceneItemsList.
     */
    public void updateSceneItems() {
        if (isScene()) {
            if (!isItemCreated()) {
                for (SceneMember memberItem : modifiedSceneItem.getMembers()) {
                    OperableItem newItem = (OperableItem) getCurrentLocation().findItem(memberItem.getOperableItemAviId()).get();
                    memberItem.setState(newItem);
                    memberItem.setOperableItem(newItem);
                    ((OperableItem) getCurrentLocationCopy().findItem(memberItem.getOperableItemAviId()).get()).overrideOperations(Lists.newArrayList(newItem.getOperations().values()));
                    int itemIndex = modifiedSceneItem.getMembers().indexOf(memberItem);
                    modifiedSceneItem.getMembers().set(itemIndex, memberItem);
                }
            } else {
                // Nothing happens when no sticky event or scene is present.
                SceneEditEvent event = (SceneEditEvent) eventManager.getSticky(new SceneEditEvent());
                if (event != null && event.getScene() != null) {
                    for (SceneMember memberItem : event.getScene().getMembers()) {
                        if (memberItem.getOperableItem() != null) {
                            memberItem.setOperationsFromState();
                            OperableItem item = memberItem.getOperableItem();
                            item.overrideOperations(memberItem.getOperations());
                            int itemIndex = modifiedSceneItemsList.indexOf(item);
                            if (itemIndex >= 0)
                                modifiedSceneItemsList.set(itemIndex, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty name means edit the existing item at itemLocator; any other name builds a
     * new scene or group with that name in the location copy, seeded with the item at itemLocator
     * when one is given. Sticky events are cleared first; later getSticky calls read the
     * SceneEditEvent posted here.
     */
    public void initialize(ItemLocator itemLocator, String itemName, MembersView groupView,
                           MembersActivity.MembersType membersType) {
        eventManager.cleanSticky();
        this.membersType = membersType;

        if (StringUtils.isNullOrEmpty(itemName)) {
            itemCreated = true;
        }

        if (MembersActivity.MembersType.SCENE.equals(this.membersType)) {
            if (itemCreated) {
                initialize(itemLocator, groupView, true);

                overrideOperations();
            } else {
                // The new scene takes the session location's next scene id and lives only in the
                // location copy until createItem adds it to the current location.
                final Scene memberScene = createScene(getSession().getCurrentLocation().getNextSceneId());
                memberScene.setName(itemName);

                if (itemLocator != null) {
                    // Seeding the new item with a related item marks the edit dirty.
                    dirty = true;
                    Optional<Item> relatedItem = tryFind(itemLocator);
                    if (relatedItem.isPresent()) {
                        OperableItem item = (OperableItem) relatedItem.get();
                        memberScene.addMember(new SceneMember(item));
                    }
                }

                getCurrentLocationCopy().addItem(memberScene);

                initialize(memberScene.getLocator(), groupView, true);

                item = memberScene;
            }

            // Read back from the copy by locator, so new and existing scenes are both edited on
            // the copy's instance.
            modifiedSceneItem = (Scene) getCurrentLocationCopy().findItem(getItem().getLocator());
            eventManager.postSticky(new SceneEditEvent(modifiedSceneItem));

            // Member-side scene links are edited on this copy and written to the session location
            // in handleScene.
            modifiedSceneItemsList = getCurrentLocation().getDevicesAndGroupsCopy();
        } else {
            if (itemCreated) {
                initialize(itemLocator, groupView, true);

                overrideOperations();
            } else {
                // The candidate id is used straight away: updateGroupRanges runs in the background
                // and only reports through avidsRangesObtained, so this group's id changes only if
                // updateGroupAvid is called.
                Long aviId = getGroupAvidCandidate();

                updateGroupRanges(aviId);

                final Group group = new Group(aviId.longValue());
                group.setName(itemName);

                if (itemLocator != null) {
                    dirty = true;
                    Optional<Item> relatedItem = tryFind(itemLocator);
                    if (relatedItem.isPresent()) {
                        Device item = (Device) relatedItem.get();
                        group.addDevice(item);
                    }
                }

                getCurrentLocationCopy().addItem(group);

                initialize(group.getLocator(), groupView, true);
            }

            addedGroupItemsList = Sets.newHashSet();
            deletedGroupItemsList = Sets.newHashSet();
        }
    }

    public Scene createScene(long sceneId) {
        return new Scene(sceneId);
    }

    /**
     * Acts only on items not yet created. A new scene gets each member's state from the session
     * location item found by the member's locator, links itself on that item, gains a default
     * Transition and is added to the current location before saving. A new group is saved as it
     * is.
     */
    public void createItem() {
        if (isScene() && !isItemCreated()) {

            AviOnLogger.d(TAG, "createItem isScene");
            for (SceneMember memberItem : modifiedSceneItem.getMembers()) {
                final OperableItem operableItem = getSession().getCurrentLocation().findOperableItem(memberItem.getOperableItem().getLocator());
                memberItem.setState(operableItem);
                operableItem.addScene(modifiedSceneItem);
            }

            modifiedSceneItem.addTransition(new Transition());

            getCurrentLocation().addItem(modifiedSceneItem);

            saveCopyToFinal();
        } else if (isGroup() && !isItemCreated()) {
            AviOnLogger.d(TAG, "createItem isGroup");
            saveCopyToFinal();
        }
    }

    /**
     * Builds the pick list: all devices, plus groups for scenes, minus current members, sorted by
     * case-insensitive name. removeAll relies on item equality, so a member is dropped even if the
     * list holds another instance of it.
     */
    public List<OperableItem> availableOperableItems() {
        List<OperableItem> rawList = Lists.newArrayList();

        rawList.addAll(getCurrentLocation().getDevices());

        if (MembersActivity.MembersType.SCENE.equals(membersType)) {
            rawList.addAll(getCurrentLocation().getGroups());
        }

        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            rawList.removeAll(getGroupItem().getDevices());
        } else {
            rawList.removeAll(modifiedSceneItem.getMembersItem(true));
        }

        Collections.sort(rawList, MembersFragmentViewModel::compareItemNames);

        return rawList;
    }

    /**
     * Returns a new list, so callers can change it without changing the group or scene.
     */
    public List<OperableItem> getMembers() {
        List<OperableItem> members = Lists.newArrayList();
        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            members.addAll(this.getGroupItem().getDevices());
        } else {
            if (!isItemCreated()) {
                members.addAll(modifiedSceneItem.getMembersItem());
            } else {
                members.addAll(modifiedSceneItem.getMembersItem());
            }
        }

        return members;
    }

    /**
     * Asks the ranges manager whether this id lies in the current user's group ranges.
     */
    public Boolean isAvidInRange(Long avid) {
        return avidsRangesManager.isAvidInRange(avid, User.getInstance(), RangeType.GROUP);
    }

    /**
     * True when the manager says the next group id candidate needs new ranges for the current
     * user.
     */
    public boolean needsMoreRanges() {
        return avidsRangesManager.needNewRanges(getGroupAvidCandidate(), User.getInstance(), RangeType.GROUP);
    }

    /**
     * Checks in order: with no group ids left the manager reports that; with default ranges it
     * requests real ones; otherwise more ranges are requested when the candidate is outside the
     * ranges or new ones are needed. Each branch hands avidsRangesObtained to the manager, and
     * when no case applies nothing is requested.
     */
    @Background
    public void updateGroupRanges(Long groupAvidCandidate) {
        if (!avidsRangesManager.hasMoreAvids(RangeType.GROUP)) {
            avidsRangesManager.noMoreIdsAvailable(avidsRangesObtained);
        } else if (avidsRangesManager.areDefaultRanges(RangeType.GROUP)) {
            avidsRangesManager.requestRanges(avidsRangesObtained);
        } else if (!isAvidInRange(groupAvidCandidate) || avidsRangesManager.needNewRanges(groupAvidCandidate, User.getInstance(), RangeType.GROUP)) {
            avidsRangesManager.requestMoreRanges(RangeType.GROUP, avidsRangesObtained);
        }
    }

    public Long getGroupAvidCandidate() {
        return avidsRangesManager.getNextID(RangeType.GROUP);
    }

    /**
     * Gives the edited item a fresh id from the group range.
     */
    public void updateGroupAvid() {
        item.setAviId(avidsRangesManager.getNextID(RangeType.GROUP));
    }

    /**
     * Only a controller item uses the group range; every other item, and a null item, uses the
     * device range.
     */
    public RangeType getRangeType() {
        if (item != null && Item.Tag.CONTROLLER == item.getTypeTag()) {
            return RangeType.GROUP;
        }
        return RangeType.DEVICE;
    }

    /**
     * The separator goes before every name, so groups A and B with separator s give "sAsB", and a
     * device with no groups gives an empty string.
     */
    public String getBelongingGroups(Device device) {
        String grpsNames = "";
        for (Group grp : device.getGroups()) {
            grpsNames = grpsNames.concat(getApplication().getResources().getString(R.string.group_separator) + grp.getName());
        }
        return grpsNames;
    }

    /**
     * Groups and new scenes look the item up in the location copy; existing scenes look in
     * modifiedSceneItemsList by key, where Guava's Optional.get throws IllegalStateException if
     * nothing matches.
     */
    public OperableItem findOperableItem(ItemLocator locator) {
        if (isGroup() || (isScene() && !isItemCreated())) {
            return getCurrentLocationCopy().findOperableItem(locator);
        } else {
            return Iterables.tryFind(modifiedSceneItemsList, Predicates.and(new ItemIdPredicate(locator.getKey()))).get();
        }
    }

    public boolean isItemCreated() {
        return itemCreated;
    }

    /**
     * Runs on a background thread; each step's callback starts the next, so the BLE steps run
     * strictly one after another.
     */
    @Background
    protected void sendBLEMessage() {
        AviOnLogger.d(TAG, "sendBLEMessage init");
        if (isScene()) {
            AviOnLogger.d(TAG, "sendBLEMessage isScene");
            // Last step for scenes; handleScene runs whatever the response code.
            MessageResponseCallback callbackSceneComplete = (response, messageResponseCode) -> {
                AviOnLogger.d(TAG, "callbackSceneComplete to send view.membersUpdateComplete");
                handleScene();
            };

            // Turns the added and deleted members into unique devices through
            // scheduleAndScenesHelper before their schedules are updated.
            MessageResponseCallback schedulesCallback = (response, messageResponseCode) -> {
                AviOnLogger.d(TAG, "schedulesCallback to send updateSceneMemberSchedule");

                Set<OperableItem> addedDevices = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(addedSceneMembers),
                        new SceneMemberTransformFunction<>()));
                Set<OperableItem> deleteDevices = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(deletedSceneMembers),
                        new SceneMemberTransformFunction<>()));
                updateMemberSchedule(addedDevices.iterator(), deleteDevices.iterator(), true, callbackSceneComplete);
            };

            // Existing scenes send the deletions first, then the scene's members, then the
            // schedule updates; a new scene is sent with all its members in one call and then
            // finishes.
            if (isItemCreated()) {
                MessageResponseCallback callbackAdd = (response, messageResponseCode) -> {
                    AviOnLogger.d(TAG, "callbackAdd to send addScene");
                    scheduleAndScenesHelper.addSceneMembers(false, modifiedSceneItem, schedulesCallback);
                };

                scheduleAndScenesHelper.deleteSceneMembers(modifiedSceneItem, Lists.newArrayList(deletedSceneMembers), false, callbackAdd);
            } else {
                scheduleAndScenesHelper.addSceneMembers(true, modifiedSceneItem, callbackSceneComplete);
            }
        } else {
            // Reset so failures from an earlier save are not counted again.
            failedIds = Sets.newHashSet();
            AviOnLogger.d(TAG, "sendBLEMessage isGroup");
            // Only a new group adds this response's fail ids; for an existing group this response
            // comes from the scene update step, and failures were gathered by the earlier steps.
            MessageResponseCallback<AcknowledgeMessageResponse> callbackGroupComplete = (response, messageResponseCode) -> {
                if (!isItemCreated()) {
                    failedIds = Sets.union(failedIds, response.getFailIds());
                }
                AviOnLogger.d(TAG, "callbackGroupComplete to send view.membersUpdateComplete");
                handleGroup();
            };

            // Updates the group's scenes for its members, passing whether any device was added and
            // which were removed, then finishes through callbackGroupComplete.
            MessageResponseCallback<AcknowledgeMessageResponse> groupScenesCallback = (response, messageResponseCode) -> {
                AviOnLogger.d(TAG, "groupScenesCallback to send updateGroupMembersScenes");
                scheduleAndScenesHelper.updateGroupMembersScenes(getGroupItem().getScenes().iterator(),
                        !addedGroupItemsList.isEmpty(), deletedGroupItemsList, callbackGroupComplete);
            };

            // Adds the removal step's fail ids, then updates schedules for the unique added and
            // removed devices. updateMemberSchedule ends with a null response, which
            // groupScenesCallback does not read.
            MessageResponseCallback<AcknowledgeMessageResponse> schedulesCallback = (response, messageResponseCode) -> {
                failedIds = Sets.union(failedIds, response.getFailIds());

                AviOnLogger.d(TAG, "schedulesCallback to send updateGroupMemberSchedule");

                Set<OperableItem> addedDevices = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(addedGroupItemsList),
                        new OperableItemTransformFunction<>()));
                Set<OperableItem> deleteDevices = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(deletedGroupItemsList),
                        new OperableItemTransformFunction<>()));
                updateMemberSchedule(addedDevices.iterator(), deleteDevices.iterator(), true, groupScenesCallback);
            };

            // Existing group order: add new devices, remove deleted ones, update schedules, update
            // scenes, finish. A new group sends its whole device list once and finishes.
            if (isItemCreated()) {
                MessageResponseCallback<AcknowledgeMessageResponse> callbackAdd = (response, messageResponseCode) -> {
                    // This assignment replaces failedIds with this step's failures. Later steps
                    // pass it through Sets.union together with their own response's fail ids, so
                    // handleGroup sees failures from the whole chain.
                    failedIds = response.getFailIds();
                    AviOnLogger.d(TAG, "callbackAdd to send removeDevicesFromGroup");
                    getBLEService().removeDevicesFromGroup(getAviId(), Lists.newArrayList(deletedGroupItemsList), schedulesCallback);
                };

                getBLEService().addDevicesToGroup(getAviId(), Lists.newArrayList(addedGroupItemsList), callbackAdd);
            } else {
                getBLEService().addDevicesToGroup(getAviId(), getGroupItem().getDevices(), callbackGroupComplete);
            }
        }
    }

    /**
     * Walks the scenes one at a time. A scene with schedules gets them associated to operableItem
     * under the scene's id, and the walk continues from that reply. A scene without schedules is
     * skipped at once, carrying the previous response along. When none remain, or the iterator is
     * null, callback gets the latest response, or the one first passed in if no scene had
     * schedules.
     */
    private void processSceneScheduleOnGroup(OperableItem operableItem, Iterator<Scene> schedulesMembersIterator,
                                             MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                             AcknowledgeMessageResponse acknowledgeMessageResponse,
                                             MessageResponseCode messageResponseCode) {
        if (schedulesMembersIterator != null && schedulesMembersIterator.hasNext()) {
            Scene scene = schedulesMembersIterator.next();
            AviOnLogger.i(TAG, "processSceneScheduleOnGroup scene id: " + scene.getAviId());

            if (!scene.getSchedules().isEmpty()) {
                AviOnLogger.i(TAG, "processSceneScheduleOnGroup scene schedules qty: " + scene.getSchedules().size());
                scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(scene.getSchedules()), Sets.newHashSet(), operableItem,
                        operableItem.getLocator(), true, scene.getAviId(), true, (response, responseCode) -> {
                            processSceneScheduleOnGroup(operableItem, schedulesMembersIterator, callback, response, responseCode);
                        });
            } else {
                processSceneScheduleOnGroup(operableItem, schedulesMembersIterator, callback, acknowledgeMessageResponse, messageResponseCode);
            }
        } else {
            callback.onMessageEnd(acknowledgeMessageResponse, messageResponseCode);
        }
    }

    /**
     * Handles one member per round and recurses from each reply, so all added members go before
     * any deleted one, and the callback fires once at the end with a null response and SUCCESS.
     * For a group, each added device first triggers the scene schedule pass with the edited group
     * as target, then gets the group's own schedules under id 0. Scene members get the scene's
     * schedules under the scene id. Deleted members lose every schedule from getAllSchedules under
     * id 0.
     */
    private void updateMemberSchedule(Iterator<OperableItem> addedMembers, Iterator<OperableItem> deletedMembers, boolean notifyClients,
                                      MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if (addedMembers.hasNext()) {
            OperableItem addedItem = addedMembers.next();
            AviOnLogger.i(TAG, "updateMemberSchedule addedItem id: " + addedItem.getAviId());
            if (isGroup()) {
                AviOnLogger.i(TAG, "updateMemberSchedule for group: send the scene schedules that it may have");
                processSceneScheduleOnGroup(item, item.getScenes().iterator(), (response, messageResponseCode) -> {
                    AviOnLogger.i(TAG, "updateMemberSchedule now send only the schedules on the group");
                    scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(getOnlyItemSchedules()), Sets.newHashSet(), addedItem,
                            addedItem.getLocator(), notifyClients, 0L, true, (response1, messageResponseCode1) -> {
                                updateMemberSchedule(addedMembers, deletedMembers, notifyClients, callback);
                            });
                }, new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
            } else {
                AviOnLogger.i(TAG, "updateMemberSchedule send only the schedules on the scene");
                scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(getOnlyItemSchedules()), Sets.newHashSet(), addedItem,
                        addedItem.getLocator(), notifyClients, getAviId(), true, (response, messageResponseCode) -> {
                            updateMemberSchedule(addedMembers, deletedMembers, notifyClients, callback);
                        });
            }
        } else if (deletedMembers.hasNext()) {
            OperableItem deletedItem = deletedMembers.next();
            scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(), Sets.newHashSet(getAllSchedules()), deletedItem,
                    deletedItem.getLocator(), notifyClients, 0L, true,(response, messageResponseCode) -> {
                        updateMemberSchedule(addedMembers, deletedMembers, notifyClients, callback);
                    });
        } else {
            if (isScene() && addedSceneMembers.isEmpty() && deletedSceneMembers.isEmpty()) {
                callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
            } else if (isGroup() && addedGroupItemsList.isEmpty() && deletedGroupItemsList.isEmpty()) {
                callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
            } else {
                callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
            }
        }
    }

    /**
     * Runs on a background thread 200 ms after the call; clears each member's modified flag,
     * saves, then tells the view.
     */
    @Background(delay = 200)
    protected void updateModel() {
        for (SceneMember memberItem : modifiedSceneItem.getMembers()) {
            memberItem.setModifiedState(false);
        }
        save();
        view.membersUpdateComplete();
    }

    /**
     * Shared save path for both types. For an existing scene each member's copy item is linked to
     * the scene first; then scene members take current-location operations, saveChanges runs, and
     * the result is sent over BLE or handled locally.
     */
    @Background
    public void saveCopyToFinal() {
        AviOnLogger.d(TAG, "saveCopyToFinal");
        if (isScene() && isItemCreated()) {
            AviOnLogger.d(TAG, "updating created modifiedSceneItem");
            for (SceneMember memberItem : modifiedSceneItem.getMembers()) {
                getCurrentLocationCopy().findOperableItem(memberItem.getOperableItem().getLocator()).addScene(modifiedSceneItem);
            }
        }

        overrideSceneMemberOperations();
        saveChanges();
        sendBLEorRAB();
    }

    /**
     * Sends the current state again without the copy work that saveCopyToFinal does first.
     */
    @Background
    public void confirmChanges() {
        if (isScene()) {
            AviOnLogger.d(TAG, "confirmChanges isScene");
        } else if (isGroup()) {
            AviOnLogger.d(TAG, "confirmChanges isGroup");
        }
        sendBLEorRAB();
    }

    /**
     * Without an active mesh no messages are sent and the finish step runs straight away.
     */
    private void sendBLEorRAB() {
        AviOnLogger.d(TAG, "sendBLEorRAB");
        if (getBLEService().isMeshActive()) {
            sendBLEMessage();
        } else {
            if (isScene()) {
                handleScene();
            } else {
                handleGroup();
            }
        }
    }

    /**
     * Finish step for groups, reached from the BLE chain or directly. A new group is reported as
     * created and registered for changes; an existing one is reported to the server and as
     * updated. On failures an existing group merges in the targets of any earlier GROUP_ERROR
     * notification for it and deletes that notification locally and on the server. For example,
     * failed {3} and old targets {5} give a new repair notification for {3, 5}.
     */
    private void handleGroup() {
        updateScheduleRelations();

        if (!isItemCreated()) {
            getApplication().getChangesService().itemCreated(getGroupItem());
            ChangesListener.getInstance().register(getGroupItem());

            if (failedIds.size() > 0)
                aviOnNotificationsCenter.createGroupRepairLocalNotification(getAviId(), failedIds);
        } else {
            updateMembersOnServer();
            getApplication().getChangesService().itemUpdated(getItem());

            if (failedIds.size() > 0) {
                AviOnLocalNotification localNotification = aviOnNotificationsCenter.getLocalNotificationByCodeAndTarget(
                        AviOnLocalNotificationCode.GROUP_ERROR.getCodeValue(),
                        new TargetItem(getAviId(), AviOnLocalNotificationTargetItemType.GROUP));
                if (localNotification != null) {
                    failedIds = Sets.union(failedIds, Sets.newHashSet(Collections2.transform(
                            localNotification.getTargets(), new Function<TargetItem, Long>() {
                                @Nullable
                                @Override
                                public Long apply(@Nullable TargetItem targetItem) {
                                    return targetItem.getTargetId();
                                }
                            }
                    )));

                    aviOnNotificationsCenter.deleteLocalNotification(localNotification);
                    aviOnNotificationsCenter.deleteServerNotification(localNotification);
                }
                aviOnNotificationsCenter.createGroupRepairLocalNotification(getAviId(), failedIds);
            }
        }

        view.membersUpdateComplete();
    }

    /**
     * Finish step for scenes. An existing scene takes the sticky event's scene, writes
     * modifiedSceneItemsList to the session location, turns member state into operations, updates
     * modifiedSceneItem's members, reports the update and saves through updateModel, which tells
     * the view later. A new scene is reported as created and registered, and the view is told at
     * once.
     */
    private void handleScene() {
        updateScheduleRelations();

        if (isItemCreated()) {
            // Relies on the SceneEditEvent that initialize posts for every scene.
            Scene scene = ((SceneEditEvent) eventManager.getSticky(new SceneEditEvent())).getScene();

            getSession().getCurrentLocation().updateDeviceAndGroupsItems(modifiedSceneItemsList);

            for (SceneMember member : scene.getMembers()) {
                member.setOperationsFromState();
            }

            modifiedSceneItem.updateMembers(scene.getMembers());

            updateMembersOnServer();
            getApplication().getChangesService().itemUpdated(getItem());

            updateModel();
        } else {
            getApplication().getChangesService().itemCreated(modifiedSceneItem);
            ChangesListener.getInstance().register(modifiedSceneItem);

            view.membersUpdateComplete();
        }
    }
}
