/*
 * Tracks which operable items the user checks or unchecks for one selected schedule and turns
 * those choices into schedule changes. updateSchedule moves an item between two concurrent sets.
 * getAddedOperableItems and getRemovedOperableItems compare those sets with the schedule's current
 * items. saveChanges applies the differences to a location copy, runs the base save, records the
 * association through the changes service, and then sends it to the gateway, whose callback hands
 * failed ids to the view. initialize must pick the schedule by hash before these run, and
 * willOverrideSchedules reports whether a selection overlaps coverage the schedule already has
 * through related groups, scenes or devices.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class ApplyScheduleViewModel extends ScheduleViewModel {

    private static String TAG = ApplyScheduleViewModel.class.getSimpleName();

    /**
     * Items the user has checked and unchecked; an item sits in at most one of the two sets after
     * each updateSchedule call.
     */
    private Set<OperableItem> selectedOperableItems;
    private Set<OperableItem> unselectedOperableItems;

    public ApplyScheduleViewModel() {
        super();
        this.selectedOperableItems = newItemSet();
        this.unselectedOperableItems = newItemSet();
    }

    /**
     * Backing the set with a ConcurrentHashMap lets willOverrideSchedules iterate while background
     * updateSchedule calls add or remove without a ConcurrentModificationException; a null item
     * would throw, since the map rejects null keys.
     */
    private static Set<OperableItem> newItemSet() {
        return Collections.newSetFromMap(new ConcurrentHashMap<OperableItem, Boolean>());
    }

    @Override
    public void cleanChanges() {
        // New sets drop every pending check and uncheck before the base class resets its own
        // state.
        selectedOperableItems = newItemSet();
        unselectedOperableItems = newItemSet();
        super.cleanChanges();
    }

    @Override
    @Background
    public void saveChanges(){
        Set<OperableItem> addedOperableItems = Sets.newHashSet();
        Set<OperableItem> removedOperableItems = Sets.newHashSet();

        Location currentLocation = this.getCurrentLocationCopy();

        for(OperableItem addedOperableItem :this.getAddedOperableItems()){
            // Each item is looked up again in the location by type tag and id, so the schedule and
            // the location hold the location's instance rather than the one from the selection.
            addedOperableItem = (OperableItem) this.getCurrentLocationCopy().getItem(addedOperableItem.getTypeTag(), addedOperableItem.getAviId());
            this.getSelectedSchedule().addOperableItem(addedOperableItem);
            currentLocation.updateOperableItem(addedOperableItem);
            // Writes the updated schedule back at its index in the location's list; indexOf
            // matches by equals, and if the schedule is not in the list indexOf gives -1 and set
            // throws.
            currentLocation.getSchedules().set(currentLocation.getSchedules().indexOf(this.getSelectedSchedule()), this.getSelectedSchedule());
            addedOperableItems.add(addedOperableItem);
        }

        for (OperableItem removedOperableItem : this.getRemovedOperableItems()) {
            removedOperableItem = (OperableItem) this.getCurrentLocationCopy().getItem(removedOperableItem.getTypeTag(), removedOperableItem.getAviId());
            this.getSelectedSchedule().removeOperableItem(removedOperableItem);
            currentLocation.updateOperableItem(removedOperableItem);
            currentLocation.getSchedules().set(currentLocation.getSchedules().indexOf(this.getSelectedSchedule()), this.getSelectedSchedule());
            removedOperableItems.add(removedOperableItem);
        }

        // Order matters: local location and schedule changes come first, then the base save, then
        // the changes service record, and finally the gateway update on its own background task.
        super.saveChanges();
        AviOnApplication.getInstance().getChangesService().associateScheduleToItems(this.getSelectedSchedule(), addedOperableItems, removedOperableItems);
        updateScheduleOnGateway(addedOperableItems, removedOperableItems);
    }

    @Background
    protected void updateSchedule(OperableItem operableItem, boolean isCheck){
        AviOnLogger.d(TAG, "updateSchedule on Background");
        // Locking makes the add and the remove one step, so a concurrent call for the same item
        // cannot leave it in both sets; the view refresh runs after the lock is released.
        synchronized (this) {
            if (isCheck) {
                selectedOperableItems.add(operableItem);
                unselectedOperableItems.remove(operableItem);
            } else{
                selectedOperableItems.remove(operableItem);
                unselectedOperableItems.add(operableItem);
            }
        }
        view.refresh();
    }

    @Background
    protected void updateScheduleOnGateway(final Set<OperableItem> addedOperableItems, final Set<OperableItem> removedOperableItems){

        MessageResponseCallback<AcknowledgeMessageResponse> associateScheduleCallback= new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse messageResponse, MessageResponseCode responseCode) {
                // A null response or an empty fail list gives an empty set, so the view always
                // receives a non-null set of failed ids; the view check covers a view that was
                // never set.
                lastFailedIds = messageResponse != null && messageResponse.getFailIds().size() > 0 ? messageResponse.getFailIds() : Sets.newHashSet();
                if (view != null) view.onSchedulesUpdateCompleted(lastFailedIds);
            }
        };

        scheduleAndScenesHelper.updateScheduleAssociationForOperableItems(this.getSelectedSchedule(), addedOperableItems, removedOperableItems, associateScheduleCallback);

    }

    // True when a selected item is already covered by the selected schedule through a related group, scene or device
    public boolean willOverrideSchedules() {
        for (OperableItem operableItem : this.selectedOperableItems) {

            if (operableItem.getTypeTag().equals(Item.Tag.DEVICE)) {

                // The device is taken from the session's live location by id; only devices that
                // use schedules v2 are checked for coverage through their groups and scenes.
                Device device = (Device) this.session.getCurrentLocation().getOperableItem(operableItem.getAviId());

                if (device.usesSchedulesV2()) {
                    for (Group group : device.getGroups()) {
                        if (group.getSchedules().contains(this.getSelectedSchedule())) return true;
                        for (Scene scene : group.getScenes())
                            if (scene.getSchedules().contains(this.getSelectedSchedule())) return true;
                    }
                    for (Scene scene : device.getScenes())
                        if (scene.getSchedules().contains(this.getSelectedSchedule())) return true;
                }

            } else if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {

                Group group = (Group) operableItem;

                for (Scene scene : group.getScenes())
                    if (scene.getSchedules().contains(this.getSelectedSchedule())) return true;

                // A group is covered if any of its devices uses schedules v2 and holds the
                // schedule directly, or if any group that device belongs to holds it.
                for (Entity entity : group.getDevices()) {
                    Device device = (Device) this.session.getCurrentLocation().getOperableItem(entity.getAviId());
                    if (device.usesSchedulesV2() && device.getSchedules().contains(this.getSelectedSchedule())) return true;
                    if (device.getGroups() != null && device.getGroups().size() > 0)
                        for (Group group2 : device.getGroups())
                            if (group2.getSchedules().contains(this.getSelectedSchedule()))
                                return true;
                }

            } else if (operableItem.getTypeTag().equals(Item.Tag.SCENE)) {

                Scene scene = (Scene) operableItem;

                // For each member of a selected scene, the scene counts as overriding if another
                // scene in the location that has this schedule contains the member, another
                // selected scene contains it, the member itself has the schedule, or the schedule
                // reaches it through a device's groups or a group's v2 devices.
                Iterator<OperableItem> membersIterator = scene.getMembersItem().iterator();
                while (membersIterator.hasNext()) {
                    OperableItem member = membersIterator.next();
                    for (Scene scene2 : this.session.getCurrentLocation().getScenes()) {
                        if(scene2.getSchedules() != null && !scene2.equals(scene) && scene2.getSchedules().contains(this.getSelectedSchedule())) {
                            Iterator<SceneMember> membersIterator2 = scene2.getMembers().iterator();
                            while (membersIterator2.hasNext()) {
                                SceneMember member2 = membersIterator2.next();
                                if (member2.getOperableItem().equals(member)) return true;
                            }
                        }
                        Iterator<OperableItem> selectedOperableItemsIterator = this.selectedOperableItems.iterator();
                        while(selectedOperableItemsIterator.hasNext()){
                            OperableItem operableItem2 = selectedOperableItemsIterator.next();
                            if(operableItem2.getTypeTag().equals(Item.Tag.SCENE) && !operableItem2.equals(operableItem)) {
                                Iterator<SceneMember> membersIterator2 = ((Scene)operableItem2).getMembers().iterator();
                                while(membersIterator2.hasNext()){
                                    SceneMember member2 = membersIterator2.next();
                                    if (member2.getOperableItem().equals(member)) return true;
                                }
                            }
                        }
                    }
                    // Example: a scene whose member is device D returns true when D's schedules
                    // already include the selected schedule, before its groups are checked.
                    if (member.getSchedules().contains(this.getSelectedSchedule())) return true;

                    if(member.getTypeTag().equals(Item.Tag.DEVICE)){
                        Device device = (Device) member;
                        if(device.getGroups() != null && device.getGroups().size() > 0)
                            for (Group group : device.getGroups())
                                   if(group.getSchedules().contains(this.getSelectedSchedule()))
                                       return true;

                    } else if(member.getTypeTag().equals(Item.Tag.GROUP)){
                        Group group = (Group) member;
                        for (Entity entity : group.getDevices()) {
                            Device device = (Device) this.session.getCurrentLocation().getOperableItem(entity.getAviId());
                            if (device.usesSchedulesV2() && device.getSchedules().contains(this.getSelectedSchedule()))
                                return true;
                        }
                    }
                }

            }

        }
        return false;

    }

    /**
     * Returns a live difference view: with selected {A, B} and schedule items {B, C} this gives
     * {A}; with no selected schedule it returns the selected set itself.
     */
    public Set<OperableItem> getAddedOperableItems(){
        if(this.getSelectedSchedule() != null){
            return Sets.difference(selectedOperableItems, Sets.newHashSet(this.getSelectedSchedule().getOperableItems()));
        }
        else {
            return selectedOperableItems;
        }
    }

    public Set<OperableItem> getRemovedOperableItems(){
        // Needs a selected schedule; with unselected {C, D} and schedule items {B, C} the
        // intersection is {C}, so only items currently on the schedule count as removed.
        return Sets.intersection(unselectedOperableItems, Sets.newHashSet(this.getSelectedSchedule().getOperableItems()));
    }

    public Set<Device> getTargetsToBeUpdated() {
        // Each changed item may map to several physical devices; collecting them in one set lists
        // a device shared by two items only once.
        Set<OperableItem> updatedItems = Sets.union(getAddedOperableItems(), getRemovedOperableItems());
        Set<Device> devicesToUpdate = Sets.newHashSet();
        for (OperableItem item : updatedItems) {
            devicesToUpdate.addAll(item.physicalDevices());
        }
        return devicesToUpdate;
    }

    /**
     * Stores the view first so later refresh and completion callbacks have a target, then selects
     * the schedule.
     */
    public void initialize(ScheduleListViewModelContext view, int hash) {
        this.view = view;
        initialize(hash);
    }

    public void initialize(int hash) {
        // Matches schedules by hashCode; if several match, the last one wins, and if none matches
        // the current schedule is left as it was. Observers are cleared on the location's instance
        // before a copy is stored as the edited schedule.
        for (Schedule schedule : this.getCurrentLocationCopy().getSchedules()) {
            if (schedule.hashCode() == hash) {
                schedule.clearStateObservers();
                setSchedule(schedule.copy());
            }
        }
    }

}
