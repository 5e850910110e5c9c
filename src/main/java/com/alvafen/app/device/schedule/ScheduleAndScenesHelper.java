/*
 * Turns schedule, scene and sensor-behaviour changes into BLE writes for the devices of the
 * session's current location, flattening groups and scenes into their physical devices first. Many
 * methods build a map from each schedule to its target devices, hand it to the BLE service, and
 * finish in a callback that raises or resolves schedule-error notifications for the device IDs the
 * answer reports as failed. Multi-step work such as migrations and per-scene or per-device updates
 * runs as recursive callback chains over an iterator, so each BLE request starts only after the
 * previous one answered and the caller's callback fires at the end. Sunrise and sunset schedules
 * also need a sun table, written through SunConfigurationHelper and time-stamped on the location's
 * items, which are then saved in the session. One instance field records whether the last per-item
 * migration already truncated its target's schedules, so those migration steps depend on running
 * in order.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.MMSensorProgressListener;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.AviOnLocalNotificationActionType;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Behavior;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.RelatedItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.SceneMemberComparator;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@SuppressWarnings("unchecked")
@EBean
public class ScheduleAndScenesHelper {

    /**
     * Log tag, also used as the fragment tag of the dialogs shown near the end.
     */
    private static String TAG = "ScheduleAndScenesHelper";
    /**
     * Fail-count cut-off for the migration chains: once more than five failed device IDs have been
     * gathered, later steps stop creating or resolving notifications, though their failed IDs are
     * still collected.
     */
    private static int MAX_FAILS_TO_GENERATE_NOTIFICATIONS = 5;
    @App
    protected AviOnApplication application;
    @RootContext
    protected Context context;
    @Bean
    protected AviOnSession session;
    @Bean
    protected SunConfigurationHelper sunConfigurationHelper;
    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;
    /**
     * Set by migrateSchedulesForOperableItem when it has schedules to write with truncation, and
     * read by processMigrateScheduleForOperableItem so the scene writes that follow do not
     * truncate again. The bean shares it across calls, so it holds the value from the most recent
     * migration.
     */
    private boolean wasOperableItemScheduledTruncated = false;
    /**
     * Configuration slots of the YE sensor writes below.
     */
    private static final int DELAY_ON_OFF_DURATION_SENSITIVITY_KEY = 34;
    private static final int ENABLE_DIMMING_KEY = 35;
    /**
     * Quiet mode behaviour that YE sensor programming resets; none unless one was kept here.
     */
    private Behavior defaultQuietModeBehavior;


    /**
     * Removes each deleted schedule from the items in the set, then ends in the given callback. An
     * item is kept for a schedule when onlyV2 is off or it uses schedules v2, and, when
     * needToCheckScheduleInItem is set, only if it no longer holds that schedule. Example: two v2
     * devices, one still holding schedule S, with the check on, give S → [the other device].
     * Schedules left with no items are dropped; if none remain, the callback gets a null response
     * with SUCCESS and no BLE request is made.
     */
    private void processDeletedSchedules(Set<Schedule> deletedSchedules, Set<OperableItem> operableItemList, final boolean onlyV2, final boolean needToCheckScheduleInItem, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Map<Schedule, List<Item>> scheduleItemsMap = Maps.newHashMap();

        for (final Schedule schedule : deletedSchedules) {
            List<Item> deletedScheduleItems = Lists.newArrayList();

            for (OperableItem item : operableItemList) {
                //With onlyV2 only items using schedules v2 are taken
                if (!(onlyV2 && !item.usesSchedulesV2())) {
                    if (!needToCheckScheduleInItem || !item.hasSchedule(schedule)) {
                        deletedScheduleItems.add(item);
                    }
                }
            }

            if (!deletedScheduleItems.isEmpty()) {
                scheduleItemsMap.put(schedule, deletedScheduleItems);
            }
        }
        AviOnLogger.i(TAG, "deletedSchedules filtered size: " + scheduleItemsMap.size());

        if (!scheduleItemsMap.isEmpty()) {
            // Failed IDs are reported against an empty total set, so this answer raises
            // notifications for failures but resolves none.
            application.getBLEService().removeSchedule(scheduleItemsMap, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    processFailedIds(response.getFailIds(), Sets.newHashSet());
                    callback.onMessageEnd(response, code);
                }
            });
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }

    }

    /**
     * Reports one answer against every physical device of the item: devices missing from the fail
     * set have their schedule-error notification resolved, and the rest go into a checkup
     * notification.
     */
    private void processFailedIds(AcknowledgeMessageResponse response, OperableItem operableItem) {
        Set<Long> totalIds = new HashSet<Long>(Collections2.transform(operableItem.physicalDevices(), device -> device.getAviId()));
        processFailedIds(response.getFailIds(), totalIds);
    }

    /**
     * Writes the schedules of each scene in turn, one BLE request per scene, recursing from the
     * answer's callback until the iterator is empty. previousResponse must be non-null, because
     * its fail set gathers the IDs of every step and is what the caller finally receives, together
     * with the code of the last step. When the scenes run out, sun tables are rewritten for the
     * whole location before the callback fires.
     */
    private void processMigrateSchedule(final MessageResponseCallback<AcknowledgeMessageResponse> callback, final Iterator<Scene> scenes, final AcknowledgeMessageResponse previousResponse, MessageResponseCode previousCode) {
        if (scenes != null && scenes.hasNext()) {
            final Map<Schedule, List<Item>> scheduleMap = Maps.newHashMap();

            final Scene scene = scenes.next();
            AviOnLogger.i(TAG, "processMigrateSchedule scene " + scene.getIdentifier());
            if (scene.getSchedules() != null) {
                for (Schedule schedule : scene.getSchedules()) {
                    if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                        // Each schedule of the scene that has targets maps to the same list: the
                        // scene's v2 devices, reached directly or through its groups.
                        scheduleMap.put(schedule, Lists.newArrayList(this.filterUniqueOperableItemInScene(scene)));
                    }
                }
            }

            final MessageResponseCallback<AcknowledgeMessageResponse> callbackAssociation = new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(final AcknowledgeMessageResponse response, final MessageResponseCode code) {
                    // The limit is checked against the failures gathered before this scene's are
                    // added, so the step that crosses five still produces notifications.
                    if (previousResponse.getFailIds().size() <= MAX_FAILS_TO_GENERATE_NOTIFICATIONS) {
                        processFailedIds(response, scene);
                    }
                    previousResponse.getFailIds().addAll(response.getFailIds());

                    processMigrateSchedule(callback, scenes, previousResponse, code);
                }
            };

            // Passes true for the flag that the per-item chain sets only when no earlier write
            // truncated, and the scene's aviId as the scene ID.
            application.getBLEService().associateSchedule(scheduleMap, callbackAssociation, true, scene.getAviId(), false, null, null);

        } else {
            // Runs for every item of the location that has a sun schedule before the caller is
            // told the migration ended; those writes answer into a callback that discards the
            // result.
            configureSunsetSunriseAllOperableItems();
            //After finish all write schedules
            callback.onMessageEnd(previousResponse, previousCode);
        }
    }

    /**
     * Per-item variant of the scene chain: for each scene in turn, every schedule of the scene
     * that has targets is written to this item's own flattened devices under that scene's ID, not
     * to the scene's members. Fail IDs of every step gather in previousResponse, which must be
     * non-null. At the end the item's sun table is written if a related schedule needs it,
     * notifications are settled against the item's physical devices, and the callback gets FAIL
     * when any ID failed anywhere in the chain, SUCCESS otherwise, whatever the step codes were.
     */
    private void processMigrateScheduleForOperableItem(final OperableItem operableItemParam, final MessageResponseCallback<AcknowledgeMessageResponse> callback, final Iterator<Scene> scenes, final AcknowledgeMessageResponse previousResponse, MessageResponseCode previousCode) {
        if (scenes != null && scenes.hasNext()) {
            final Scene scene = scenes.next();
            final OperableItem operableItem = operableItemParam;
            AviOnLogger.i(TAG, "processMigrateScheduleForOperableItem " + operableItemParam.getIdentifier() + " scene id: " + scene.getAviId());
            final Map<Schedule, List<Item>> scheduleMap = Maps.newHashMap();
            if (scene.getSchedules() != null) {
                for (Schedule schedule : scene.getSchedules()) {
                    if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                        scheduleMap.put(schedule, Lists.newArrayList(this.filterUniqueDevices(Lists.newArrayList(operableItem))));
                    }
                }
            }

            final MessageResponseCallback<AcknowledgeMessageResponse> callbackAssociation = new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(final AcknowledgeMessageResponse response, final MessageResponseCode code) {
                    // Unlike the location-wide chain, no notifications are raised per step; they
                    // are settled once at the end.
                    previousResponse.getFailIds().addAll(response.getFailIds());
                    processMigrateScheduleForOperableItem(operableItem, callback, scenes, previousResponse, code);
                }
            };

            //If the schedules were truncated before, they are not overwritten again
            application.getBLEService().associateSchedule(scheduleMap, callbackAssociation, !wasOperableItemScheduledTruncated, scene.getAviId(), false, null, null);
        } else {
            this.configureSunsetSunriseForOneOperableItemForMigrate(operableItemParam, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    // The sun step's failures are merged as well, so a sun-table failure also
                    // turns the result into FAIL.
                    previousResponse.getFailIds().addAll(response.getFailIds());
                    processFailedIds(previousResponse, operableItemParam);
                    if (previousResponse.getFailIds().size() > 0) {
                        callback.onMessageEnd(previousResponse, MessageResponseCode.FAIL);
                    } else {
                        callback.onMessageEnd(previousResponse, MessageResponseCode.SUCCESS);
                    }
                }
            });
        }
    }

    /**
     * Writes one schedule to the v2 devices of each scene in turn, without truncation and under
     * that scene's ID. Instead of one shared response, each step's answer takes in the fail IDs of
     * the step before and is passed on, so the final callback receives the last answer holding
     * every failure so far, with the last step's code. With no scenes the parent callback gets
     * back previousResponse and previousCode unchanged.
     */
    private void processScheduleForScenes(final Schedule schedule, final Iterator<Scene> scenes, final MessageResponseCallback<AcknowledgeMessageResponse> parentCallback, final AcknowledgeMessageResponse previousResponse, MessageResponseCode previousCode) {
        if (scenes != null && scenes.hasNext()) {
            final Scene scene = scenes.next();
            AviOnLogger.i(TAG, "processScheduleForScenes scene id: " + scene.getAviId());

            final Map<Schedule, List<Item>> scheduleMap = Maps.newHashMap();
            scheduleMap.put(schedule, Lists.newArrayList(this.filterUniqueOperableItemInScene(scene)));


            final MessageResponseCallback<AcknowledgeMessageResponse> callbackAssociation = new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(final AcknowledgeMessageResponse response, final MessageResponseCode code) {
                    if (response != null) {
                        // Notifications are settled for this scene against all of its physical
                        // devices before the earlier failures are merged in, so only this step's
                        // failures count here.
                        processFailedIds(response, scene);
                        response.getFailIds().addAll(previousResponse.getFailIds());
                    }
                    processScheduleForScenes(schedule, scenes, parentCallback, response, code);
                }
            };

            application.getBLEService().associateSchedule(scheduleMap, callbackAssociation, false, scene.getAviId(), false, null, null);

        } else {
            //After finish all write schedules
            parentCallback.onMessageEnd(previousResponse, previousCode);
        }
    }

    /**
     * Removes the schedule from the devices in removeSchedules first, and only then writes
     * addSchedules, so a device that appears in both gets the schedule written back after its
     * removal. Scenes among addedOperableItems are then written one by one through
     * processScheduleForScenes. The final code is FAIL when the combined fail set of the remove,
     * associate and scene steps is non-empty. When nothing was added, the remove answer and its
     * code go straight to the callback.
     */
    private void updateScheduleAssociation(final Schedule addedSchedule, final Set<OperableItem> addedOperableItems, final MessageResponseCallback<AcknowledgeMessageResponse> callback, final Map<Schedule, List<Item>> addSchedules, final Map<Schedule, List<Item>> removeSchedules) {
        application.getBLEService().removeSchedule(removeSchedules, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(final AcknowledgeMessageResponse responseRemove, MessageResponseCode codeRemove) {
                AviOnLogger.d(TAG, "updateScheduleAssociationForOperableItems removeSchedule BLE finished: code " + codeRemove.name());

                if (!addedOperableItems.isEmpty()) {
                    application.getBLEService().associateSchedule(addSchedules, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(final AcknowledgeMessageResponse responseAssociate, MessageResponseCode codeAssociate) {
                            AviOnLogger.d(TAG, "updateScheduleAssociationForOperableItems associateSchedule BLE finished: code " + codeAssociate.name());

                            if (responseAssociate != null) {
                                // Sets.union gives a live view over both fail sets, not a copy.
                                Set<Long> totalFailIds = Sets.union(responseAssociate.getFailIds(), responseRemove.getFailIds());
                                // A DUPLICATE answer with exactly one failed ID counts as no
                                // failure: that ID is cleared from the associate fail set and only
                                // removal failures are reported. With two or more failed IDs the
                                // DUPLICATE code gets no special handling.
                                if (MessageResponseCode.DUPLICATE.equals(codeAssociate) && responseAssociate.getFailIds().size() == 1) {
                                    totalFailIds = responseRemove.getFailIds();
                                    responseAssociate.getFailIds().clear();
                                }
                                processFailedIds(totalFailIds, Sets.newHashSet());
                            }

                            //Set Scene Parent from scenes in operableItems list
                            Set<Scene> scenes = Sets.newHashSet();
                            for (Item item : addedOperableItems) {
                                if (Item.Tag.SCENE.equals(item.getTypeTag())) {
                                    scenes.add((Scene) item);
                                }
                            }

                            // The associate answer and code seed the scene chain; with no scenes
                            // they come straight back as responseScenes.
                            processScheduleForScenes(addedSchedule, scenes.iterator(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                @Override
                                public void onMessageEnd(AcknowledgeMessageResponse responseScenes, MessageResponseCode codeScenes) {
                                    // Fail IDs are merged only when both earlier answers exist,
                                    // and a null responseScenes yields SUCCESS.
                                    if (responseAssociate != null && responseRemove != null) {
                                        responseScenes.getFailIds().addAll(responseAssociate.getFailIds());
                                        responseScenes.getFailIds().addAll(responseRemove.getFailIds());
                                    }
                                    callback.onMessageEnd(responseScenes, responseScenes != null && !responseScenes.getFailIds().isEmpty() ? MessageResponseCode.FAIL : MessageResponseCode.SUCCESS);
                                }
                            }, responseAssociate, codeAssociate);
                        }
                    }, false, 0, false, null, null);
                } else {
                    if (responseRemove != null) {
                        processFailedIds(responseRemove.getFailIds(), Sets.newHashSet());
                    }
                    //After finish Schedule
                    callback.onMessageEnd(responseRemove, codeRemove);
                }
            }
        });
    }

    /**
     * Resolves the schedule-error notification of every ID in totalIds that did not fail, and
     * creates one checkup notification listing the devices of the failed IDs. Example: totalIds
     * {1, 2, 3} and failedIds {2} resolve 1 and 3 and look up 2. Failed IDs not found in the
     * current location are left out, and the checkup call is made even with an empty list.
     */
    private void manageNotificationsForFailedIds(Set<Long> totalIds, Set<Long> failedIds) {
        Set<Long> okIds = Sets.difference(totalIds, failedIds);

        for (Long okId : okIds) {
            AviOnLogger.i(TAG, "manageNotificationsForFailedIds ok Id " + okId);
            aviOnNotificationsCenter.updateLocalNotificationToResolved(AviOnLocalNotificationCode.SCHEDULE_ERROR, okId, AviOnLocalNotificationTargetItemType.DEVICE, AviOnLocalNotificationActionType.SCHEDULE_REPAIR);
        }

        List<Device> physicalDevicesFailed = Lists.newArrayList();
        for (Long id : failedIds) {
            AviOnLogger.i(TAG, "manageNotificationsForFailedIds failed Id " + id);
            Optional<OperableItem> testOperableItemOptional = session.getCurrentLocation().findOperableItem(id);
            if (testOperableItemOptional.isPresent()) {
                // The found item is cast to Device, so failed IDs are expected to belong to
                // physical devices.
                physicalDevicesFailed.add((Device) testOperableItemOptional.get());
            }
        }
        aviOnNotificationsCenter.createScheduleCheckupLocalNotification(physicalDevicesFailed);
    }

    /**
     * Null failed IDs are treated as an empty set. With an empty totalIds nothing is resolved,
     * which is how callers passing Sets.newHashSet() only raise notifications.
     */
    private void processFailedIds(Set<Long> failedIds, Set<Long> totalIds) {
        AviOnLogger.i(TAG, "processFailedIds totalIds: " + totalIds);

        if (failedIds != null && !failedIds.isEmpty()) {
            manageNotificationsForFailedIds(totalIds, failedIds);
        } else {
            manageNotificationsForFailedIds(totalIds, Sets.newHashSet());
        }
    }

    public Behavior getDefaultQuietModeBehavior() {
        return defaultQuietModeBehavior;
    }

    /**
     * Only changes the behaviour object in memory; nothing is sent to a device here.
     */
    public void updateDuration(Behavior behavior, int duration) {
        behavior.setQuietModeInitialDuration(duration);
    }

    /**
     * Writes the phone's current date and then time to the controller; the callback gets the
     * time write's answer.
     */
    public void sendBLESetTime(Controller controller, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        application.getBLEService().setDate(controller.getMeshAviId(), DateUtils.get().now(), callback);
    }

    /**
     * One write: the delay in seconds (two bytes, high byte first), 1 when the delay off
     * behaviour is on, then the duration sensitivity.
     */
    public void sendDelayOnOffDurationSensitivityMessage(int durationSensitivity, int delay, boolean isDelayOff, Controller controller, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Example: delay 300 is 0x012C and goes out as the bytes 1 and 44. Delays above 65535 lose
        // their high bits, and the sensitivity keeps only its low eight bits.
        application.getBLEService().writeConfiguration(controller.getMeshAviId(), callback, DELAY_ON_OFF_DURATION_SENSITIVITY_KEY,
                (byte) (delay >> 8), (byte) delay, (byte) (isDelayOff ? 1 : 0), (byte) durationSensitivity);
    }

    public void sendEnableDisableDimming(boolean enable, long meshAviId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The flag travels as a single byte, 1 to enable and 0 to disable.
        application.getBLEService().writeConfiguration(meshAviId, callback, ENABLE_DIMMING_KEY, (byte) (enable ? 1 : 0));
    }

    public int getTotalMessages() {
        return 0;
    }

    public boolean isSunsetOrSunrise(Schedule schedule) {
        return (schedule.isSunrise() || schedule.isSunset());
    }

    /**
     * Flattens a scene into the set of its v2 devices: device members count directly, group
     * members add their v2 devices, and members of any other kind are skipped. The argument must
     * be a Scene or the cast fails. A device that is both a member and inside a member group
     * appears once, since the result is a set.
     */
    public Set<OperableItem> filterUniqueOperableItemInScene(OperableItem operableItem) {
        Set<OperableItem> filteredOperableItems = Sets.newHashSet();
        Scene scene = (Scene) operableItem;
        for (SceneMember member : scene.getMembers()) {
            if (Item.Tag.DEVICE.equals(member.getOperableItem().getTypeTag())) {
                Device device = (Device) member.getOperableItem();
                if (device.usesSchedulesV2()) {
                    filteredOperableItems.add(device);
                }
            } else if (Item.Tag.GROUP.equals(member.getOperableItem().getTypeTag())) {
                for (Device device : ((Group) member.getOperableItem()).getDevices()) {
                    if (device.usesSchedulesV2()) {
                        filteredOperableItems.add(device);
                    }
                }
            }
        }

        return filteredOperableItems;
    }

    /**
     * Flattens items into devices while ignoring scenes: a listed device is kept whether or not it
     * uses schedules v2, but devices reached through a group are kept only if they do.
     */
    public Set<OperableItem> filterUniqueDevicesWithoutScenes(List<OperableItem> operableItems) {
        Set<OperableItem> filteredOperableItems = Sets.newHashSet();
        for (OperableItem item : operableItems) {
            if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
                Device device = (Device) item;
                filteredOperableItems.add(device);
            } else if (Item.Tag.GROUP.equals(item.getTypeTag())) {
                for (Device device : ((Group) item).getDevices()) {
                    if (device.usesSchedulesV2()) {
                        filteredOperableItems.add(device);
                    }
                }
            }
        }

        return filteredOperableItems;
    }

    /**
     * Like filterUniqueDevicesWithoutScenes, except that any item that is neither a device nor a
     * group is cast to Scene and expanded, keeping its device members and the devices of its group
     * members only when they use schedules v2. A scene found as a scene member is skipped.
     */
    public Set<OperableItem> filterUniqueDevices(List<OperableItem> operableItems) {
        Set<OperableItem> filteredOperableItems = Sets.newHashSet();
        for (OperableItem item : operableItems) {
            if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
                Device device = (Device) item;
                filteredOperableItems.add(device);
            } else if (Item.Tag.GROUP.equals(item.getTypeTag())) {
                for (Device device : ((Group) item).getDevices()) {
                    if (device.usesSchedulesV2()) {
                        filteredOperableItems.add(device);
                    }
                }
            } else {
                for (SceneMember member : ((Scene) item).getMembers()) {
                    if (Item.Tag.DEVICE.equals(member.getOperableItem().getTypeTag())) {
                        Device device = (Device) member.getOperableItem();
                        if (device.usesSchedulesV2()) {
                            filteredOperableItems.add(device);
                        }
                    } else if (Item.Tag.GROUP.equals(member.getOperableItem().getTypeTag())) {
                        for (Device device : ((Group) member.getOperableItem()).getDevices()) {
                            if (device.usesSchedulesV2()) {
                                filteredOperableItems.add(device);
                            }
                        }
                    }
                }
            }
        }

        return filteredOperableItems;
    }

    /**
     * Flattens scene members into one member per physical device, with each group expanded into a
     * member per device that carries the group's operations and modified flag. Members are first
     * sorted with SceneMemberComparator, so when a device occurs more than once the later one in
     * that order wins. The returned list follows the hash set's order, not the sorted one.
     */
    public List<SceneMember> getUniqueScenePhysicalDevicesAsMembers(List<SceneMember> scenMembers) {
        List<SceneMember> sortedScenMembers = FluentIterable.from(scenMembers).toSortedList(new SceneMemberComparator());
        Set<SceneMember> scenesSet = Sets.newHashSet();
        for (SceneMember member : sortedScenMembers) {
            if (Item.Tag.DEVICE.equals(member.getOperableItem().getTypeTag())) {
                //remove to address equally that status was change
                scenesSet.remove(member);
                // HashSet.add keeps an equal element that is already present, so the earlier one
                // is removed first to let this member replace it.
                scenesSet.add(member);
            } else if (Item.Tag.GROUP.equals(member.getOperableItem().getTypeTag())) {
                for (Device device : ((Group) member.getOperableItem()).getDevices()) {
                    // Changes the group member passed in: its operations are rebuilt from its
                    // state once per device, before the copies take them.
                    member.setOperationsFromState();
                    SceneMember memberAdded = new SceneMember(device, member.getOperations());
                    memberAdded.setModifiedState(member.isModifiedState());
                    //remove to address equally that status was change
                    scenesSet.remove(memberAdded);
                    scenesSet.add(memberAdded);
                }
            }
        }

        List<SceneMember> membersToReturn = Lists.newArrayList();
        membersToReturn.addAll(scenesSet);
        return membersToReturn;
    }

    /**
     * Clears the object returned by copyScene, puts only this member in it and sends that. A null
     * member answers SUCCESS with a null response at once.
     */
    public void addSceneMember(Scene scene, SceneMember sceneMember, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if (sceneMember != null) {
            Scene currentScene = scene.copyScene();
            currentScene.getMembers().clear();
            currentScene.addMember(sceneMember);
            application.getBLEService().addScene(currentScene, callback);
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    //Add to a scene all members that having state
    public void addSceneMembers(boolean addUnmodifiedState, Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // A scene with no members answers SUCCESS with a null response without any request.
        if (!scene.getMembers().isEmpty()) {
            Scene currentScene = scene.copyScene();
            List<SceneMember> physicalDevices = getUniqueScenePhysicalDevicesAsMembers(currentScene.getMembers());
            currentScene.getMembers().clear();

            for (SceneMember deviceMember : physicalDevices) {
                // With addUnmodifiedState false only members whose state was changed are sent;
                // every kept member has its operations rebuilt from its state first.
                if (addUnmodifiedState || deviceMember.isModifiedState()) {
                    deviceMember.setOperationsFromState();
                    currentScene.addMember(deviceMember);
                }
            }
            application.getBLEService().addScene(currentScene, callback);
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Sends a removal for the flattened given members, then, unless modifyOperableItemFromState is
     * set, sends the scene's current members again with addSceneMembers(true). Without that flag
     * only members the scene no longer holds go into the removal, so members still in the scene
     * are rewritten rather than deleted; with it every flattened member is removed and SUCCESS
     * follows once the removal answered. The removal's own answer is not passed on, and an empty
     * list answers SUCCESS at once.
     */
    public void deleteSceneMembers(Scene scene, List<SceneMember> sceneMembers, boolean modifyOperableItemFromState, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if (!sceneMembers.isEmpty()) {
            Set<SceneMember> newScenMembers = Sets.newHashSet();
            Set<SceneMember> existingScenMembers = Sets.newHashSet();
            List<SceneMember> physicalDevices = getUniqueScenePhysicalDevicesAsMembers(sceneMembers);
            if (!modifyOperableItemFromState) {
                //Filter all physical Devices that wasn't added as SceneMembers to the scene on the device
                for (SceneMember sceneMember : physicalDevices) {
                    SceneMember existingSceneMember = scene.getMember(sceneMember.getOperableItem());
                    if (existingSceneMember == null) {
                        newScenMembers.add(sceneMember);
                    } else {
                        existingScenMembers.add(existingSceneMember);
                    }
                }
            } else {
                newScenMembers.addAll(physicalDevices);
            }

            //First remove not existing members
            application.getBLEService().removeScene(scene.getAviId(), Lists.newArrayList(newScenMembers), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    if (!modifyOperableItemFromState) {
                        addSceneMembers(true, scene, callback);
                    } else {
                        callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
                    }
                }
            });

        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * A scene with no members skips the request and answers SUCCESS with a null response.
     */
    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if (!scene.getMembers().isEmpty()) {
            application.getBLEService().updateSceneTransition(scene, transition, callback);
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Writes the sun table for one item, skipping it when saveAll is false and the check finds the
     * table recent. The result is discarded, so callers cannot learn whether the write succeeded.
     * When the check returns true it has already stamped the current time on the item.
     */
    public void configureSunriseSunset(OperableItem operableItem, boolean saveAll) {
        if (!saveAll && !this.checkIfOperableItemsNeedsSunriseSunsetConfiguration(operableItem)) {
            AviOnLogger.d(TAG, "no need to configureSunriseSunset for id: " + operableItem.getAviId());
            return;
        }
        AviOnLogger.d(TAG, "configureSunriseSunset for id: " + operableItem.getAviId());
        Set<OperableItem> operableItems = Sets.newHashSet(operableItem);
        MessageResponseCallback<AcknowledgeMessageResponse> voidCallback = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {

            }
        };
        configureSunriseSunset(operableItems, voidCallback);
    }

    /**
     * For each item of the location, every sunrise or sunset schedule it holds clears the stored
     * sun-table date and rewrites the table with saveAll true, so an item with two such schedules
     * has its table written twice. The answers of these writes are discarded.
     */
    public void configureSunsetSunriseAllOperableItems() {
        AviOnLogger.i(TAG, "configureSunsetSunriseAllOperableItems");
        for (OperableItem operableItem : session.getCurrentLocation().getOperableItems()) {
            if (operableItem.getSchedules() != null) {
                for (Schedule schedule : operableItem.getSchedules()) {
                    if (schedule.isSunriseSunset()) {
                        operableItem.setLastSunriseSunsetDateInMillis("");
                        this.configureSunriseSunset(operableItem, true);
                    }
                }
            }

        }
    }

    /**
     * Gathers the schedules that reach the item: its own, plus those of its groups' scenes for a
     * group, or of its groups and their scenes for a device. If any is sunrise or sunset, the sun
     * table is written to the flattened devices and the callback gets that answer; otherwise it
     * gets a fresh SUCCESS response rather than null, which lets callers merge its fail set.
     */
    public void configureSunsetSunriseForOneOperableItemForMigrate(OperableItem operableItem, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "configureSunsetSunriseForOneOperableItem " + operableItem.getIdentifier());
        Set<Schedule> setSchedulesForSearch = Sets.newHashSet(operableItem.getSchedules());

        //Also collect the schedules of the related groups and scenes
        if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
            Group group = (Group) operableItem;
            for (Scene scene : group.getScenes()) {
                setSchedulesForSearch.addAll(scene.getSchedules());
            }
        } else if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
            Device device = (Device) operableItem;
            for (Group group : device.getGroups()) {
                setSchedulesForSearch.addAll(group.getSchedules());
                for (Scene scene : group.getScenes()) {
                    setSchedulesForSearch.addAll(scene.getSchedules());
                }
            }
        }

        boolean containSchedulesSunriseSunset = false;
        for (Schedule schedule : setSchedulesForSearch) {
            if (schedule.isSunriseSunset()) {
                containSchedulesSunriseSunset = true;
            }
        }

        //If it has sunrise and sunset Schedules
        if (containSchedulesSunriseSunset) {
            Set<OperableItem> operableItems = this.filterUniqueDevices(Lists.newArrayList(operableItem));
            this.configureSunriseSunset(operableItems, callback);
        } else {
            AcknowledgeMessageResponse response = new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS);
            callback.onMessageEnd(response, response.getCode());
        }
    }

    /**
     * Returns true when the item has no stored date or isTimeElapsedMinutes reports 14400 minutes
     * passed, that is 240 hours or ten days; in that case it also stamps the current time on the
     * item, so a second call right after returns false. The stored value is text holding
     * milliseconds, and a non-numeric value makes Long.parseLong throw.
     */
    private boolean checkIfOperableItemsNeedsSunriseSunsetConfiguration(OperableItem operableItem) {
        if (operableItem.getLastSunriseSunsetDatInMillis() == null || operableItem.getLastSunriseSunsetDatInMillis().isEmpty() || DateUtils.get().isTimeElapsedMinutes(new Date(Long.parseLong(operableItem.getLastSunriseSunsetDatInMillis())), 14400)) {
            AviOnLogger.d(TAG, "configureSunriseSunset for id: " + operableItem.getAviId());
            operableItem.setLastSunriseSunsetDateInMillis(DateUtils.get().getCurrentTimeInMillis());
            AviOnLogger.d(TAG, "need sun table on checkIfOperableItemsNeedsSunriseSunsetConfiguration for id: " + operableItem.getAviId());
            return true;
        } else {
            AviOnLogger.d(TAG, "NO need of sun table on checkIfOperableItemsNeedsSunriseSunsetConfiguration for id: " + operableItem.getAviId());
            return false;
        }
    }

    /**
     * Keeps the items whose sun table is due; each kept item is stamped with the current time by
     * the check.
     */
    private Set<OperableItem> getOperableItemsToApplySunriseSunsetConfiguration(Set<OperableItem> addedOperableItems) {
        Set<OperableItem> filteredOperableItems = Sets.newHashSet();
        for (OperableItem operableItem : addedOperableItems) {
            if (checkIfOperableItemsNeedsSunriseSunsetConfiguration(operableItem)) {
                filteredOperableItems.add(operableItem);
            }
        }
        return filteredOperableItems;
    }

    /**
     * Writes the sun tables for all months to the given items, then, whatever the answer code,
     * stamps the matching item of the current location found by locator and saves the session
     * before forwarding the answer. The lookup by locator makes the stamp land on the location's
     * stored item.
     */
    public void configureSunriseSunset(Set<OperableItem> operableItems, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        this.sunConfigurationHelper.configureSunriseSunsetForAllMonths(operableItems, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                //Store the sun table date on the items of the current location
                for (OperableItem item : operableItems) {
                    ((OperableItem) session.getCurrentLocation().findItem(item.getLocator())).setLastSunriseSunsetDateInMillis(DateUtils.get().getCurrentTimeInMillis());
                }
                session.save();
                callback.onMessageEnd(response, code);
            }
        });
    }

    /**
     * Only reflects whether the schedule's location has sun data; the schedule's own times are not
     * inspected.
     */
    public boolean hasValidSunConfiguration(Schedule schedule) {

        if (schedule.getLocation().hasSunriseSunset()) {
            return true;
        }
        return false;
    }

    /**
     * Migrates the whole location in two stages. First every schedule with targets is written to
     * its devices and v2 group devices, scenes left out, in one truncating request with no scene
     * ID; the answer then starts processMigrateSchedule over the scenes found in those schedules,
     * which finishes with a sun-table rewrite of all items. Without a current location the
     * callback gets FAIL and a null response.
     */
    public void migrateAllSchedules(final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "migrateAllSchedules");
        final Map<Schedule, List<Item>> scheduleMapToWrite = Maps.newHashMap();
        if (session.getCurrentLocation() != null) {
            for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                    scheduleMapToWrite.put(schedule, Lists.newArrayList(filterUniqueDevicesWithoutScenes(schedule.getOperableItems())));
                }
            }

            MessageResponseCallback<AcknowledgeMessageResponse> localCallback = new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(final AcknowledgeMessageResponse response, MessageResponseCode code) {
                    // Scenes are listed once for each schedule that targets them.
                    List<Scene> scenesMap = new ArrayList<>();
                    //Add scenes to the list
                    if (session.getCurrentLocation() != null) {
                        for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                            if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                                for (OperableItem operableItem : schedule.getOperableItems()) {
                                    if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                                        scenesMap.add((Scene) operableItem);
                                    }
                                }

                            }
                        }
                    }

                    //Ids of all devices with schedules
                    Set<Long> totalOperableItems = Sets.newHashSet();
                    for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                        if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                            for (OperableItem operableItem : filterUniqueDevicesWithoutScenes(schedule.getOperableItems())) {
                                totalOperableItems.add(operableItem.getAviId());
                            }
                        }
                    }

                    // Notifications for the first stage are settled only when five or fewer IDs
                    // failed; the response then serves as the shared fail-ID accumulator of the
                    // scene stage.
                    if (response.getFailIds().size() <= MAX_FAILS_TO_GENERATE_NOTIFICATIONS) {
                        processFailedIds(response.getFailIds(), totalOperableItems);
                    }
                    //Write all scenes schedules
                    processMigrateSchedule(callback, scenesMap.iterator(), response, code);


                }
            };

            application.getBLEService().associateSchedule(scheduleMapToWrite, localCallback, true, 0, false, null, null);
        } else {
            callback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * Writes every behaviour of the controller found in the location by controllerAvId, each
     * mapped to that controller alone, in one truncating request, and returns how many behaviours
     * were queued. The optional controller argument only has its own behaviours' controller ID set
     * to its aviId before the write; when it is the same controller, those updated behaviours are
     * what gets sent.
     */
    public int migrateBehaviorsForControllerItem(long controllerAvId, MessageResponseCallback<AcknowledgeMessageResponse> callback, MMSensorProgressListener progressListener, final Controller controller) {
        AviOnLogger.i(TAG, "migrateBehaviorsForControllerItem " + controllerAvId);
        Controller sensorController = (Controller) session.getCurrentLocation().getItem(Item.Tag.CONTROLLER, controllerAvId);
        Set<Behavior> behaviors = Sets.newHashSet(sensorController.getBehaviors());
        Map behaviorMaps = Maps.newHashMap();
        for (Behavior behavior : behaviors) {
            behaviorMaps.put(behavior, Lists.newArrayList(sensorController));
        }

        if (controller != null) {
            for (Behavior behavior : controller.getBehaviors()) {
                behavior.setControllerId(controller.getAviId());
            }
        }

        AviOnLogger.i(TAG, "total behaviors to write: " + behaviors.size() + " map size: " + behaviorMaps.size());
        application.getBLEService().associateSchedule(behaviorMaps, callback, true, 0, false, null, progressListener);
        // The behaviours are held in a set, so this count equals the number of map entries.
        return behaviors.size();
    }

    /**
     * Writes each schedule of the device to that device alone in one truncating request. For a
     * locator with any other tag nothing is sent and the callback is never called.
     */
    public void migrateDeviceSchedules(ItemLocator itemLocator, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if (itemLocator.getTag().equals(Item.Tag.DEVICE)) {
            AviOnLogger.i(TAG, "migrateDeviceSchedules");
            Device device = (Device) session.getCurrentLocation().findOperableItem(itemLocator);
            Map<Schedule, List<Item>> scheduleMapToWrite = Maps.newHashMap();
            for (Schedule schedule : device.getSchedules()) {
                List<Item> deviceList = Lists.newArrayList();
                deviceList.add(device);
                scheduleMapToWrite.put(schedule, deviceList);
            }

            application.getBLEService().associateSchedule(scheduleMapToWrite, callback, true, 0, false, null, null);
        }
    }

    /**
     * Rebuilds one item's schedules from scratch: it deletes everything on the item, writes the
     * schedules reaching it, then walks the scenes reaching it, and for a device whose hardware
     * supports the sensor it also rewrites the behaviours of its first child controller. The
     * schedule set is the item's own plus, for a device, those of its groups; each one with
     * targets maps to the item's flattened devices, with scenes expanded only when the item itself
     * is a scene. The callback receives the associate answer, with FAIL if the delete or the write
     * failed, otherwise the chain's code combined with the behaviour code.
     */
    public void migrateSchedulesForOperableItem(final OperableItem operableItem, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "migrateSchedulesForOperableItem " + operableItem.getIdentifier());
        final Map<Schedule, List<Item>> scheduleMapToWrite = Maps.newHashMap();

        Set<Schedule> setSchedulesForSearch = Sets.newHashSet(operableItem.getSchedules());

        //A device also takes the schedules of its groups
        if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
            Device device = (Device) operableItem;
            for (Group group : device.getGroups()) {
                setSchedulesForSearch.addAll(group.getSchedules());
            }
        }

        for (Schedule schedule : setSchedulesForSearch) {
            if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                    scheduleMapToWrite.put(schedule, Lists.newArrayList(filterUniqueDevices(Lists.newArrayList(operableItem))));
                } else {
                    scheduleMapToWrite.put(schedule, Lists.newArrayList(filterUniqueDevicesWithoutScenes(Lists.newArrayList(operableItem))));
                }
            }
        }

        // Must be set before the chain starts: a non-empty map means the write below truncates, so
        // the scene steps in processMigrateScheduleForOperableItem must not truncate again.
        wasOperableItemScheduledTruncated = !scheduleMapToWrite.isEmpty();

        AviOnLogger.i(TAG, "migrateSchedulesForOperableItem " + operableItem.getIdentifier() + " deleteAllSchedules");
	    application.getBLEService().deleteAllSchedules(operableItem.getAviId(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
		    @Override
		    public void onMessageEnd(final AcknowledgeMessageResponse deleteResponse, final MessageResponseCode deleteCode) {
                AviOnLogger.i(TAG, "migrateSchedulesForOperableItem " + operableItem.getIdentifier() + " associateSchedule");
	            application.getBLEService().associateSchedule(scheduleMapToWrite,
			            new MessageResponseCallback<AcknowledgeMessageResponse>() {
				            @Override
				            public void onMessageEnd(final AcknowledgeMessageResponse response, final MessageResponseCode code) {
                                //Continue with the scenes only if deleting and writing the schedules succeeded
					            if (deleteCode.isSuccess() && code.isSuccess()) {
                                    if (!Item.Tag.SCENE.equals(operableItem.getTypeTag())) {//if is not a scene

                                        // The item's scenes, and for a device also those of its
                                        // groups; the per-scene chain writes each scene's
                                        // schedules to this item's devices.
                                        Set<Scene> scenesMap = Sets.newHashSet(operableItem.getScenes());

                                        //A device also takes the scenes of its groups
                                        if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                                            Device device = (Device) operableItem;
                                            for (Group group : device.getGroups()) {
                                                scenesMap.addAll(group.getScenes());
                                            }
                                        }
                                        processMigrateScheduleForOperableItem(operableItem, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                            @Override
                                            public void onMessageEnd(AcknowledgeMessageResponse migrateResponse, final MessageResponseCode migrateCode) {
                                                //If it is a Device, need to update behaviors too
                                                if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                                                    Device device = (Device) operableItem;
                                                    if (device.getHardwareDescriptor().supportMMSSensor()) {
                                                        if (!device.getChildren().isEmpty()) {
                                                            // Only the first child is used, cast to RelatedItem,
                                                            // and its avid selects the controller whose
                                                            // behaviours are rewritten. The answer passed on
                                                            // stays the associate response; only the code
                                                            // reflects the behaviour step.
                                                            migrateBehaviorsForControllerItem(((RelatedItem) device.getChildren().get(0)).getAvid(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                                                @Override
                                                                public void onMessageEnd(AcknowledgeMessageResponse behaviorResponse, MessageResponseCode behaviorCode) {
																	callback.onMessageEnd(response, (migrateCode.isSuccess() && behaviorCode.isSuccess()) ? MessageResponseCode.SUCCESS : MessageResponseCode.FAIL);
                                                                }
                                                            }, null, null);
                                                        } else {
                                                            callback.onMessageEnd(response, migrateCode);
                                                        }
                                                    } else {
                                                        callback.onMessageEnd(response, migrateCode);
                                                    }
                                                } else {//If it is not a device, means it doesn't have behavior then just call back
                                                    callback.onMessageEnd(response, migrateCode);
                                                }
                                            }
                                        }, scenesMap.iterator(), response, code);
                                    }
                                    //If the OperableItem is a scene, means that none else have schedules to migrate
                                    else {
                                        // A scene gets no scene chain, only its sun table if a
                                        // schedule needs it, and the sun step's code becomes the
                                        // result.
                                        configureSunsetSunriseForOneOperableItemForMigrate(operableItem, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                            @Override
                                            public void onMessageEnd(AcknowledgeMessageResponse sunResponse, MessageResponseCode sunCode) {
                                                response.getFailIds().addAll(sunResponse.getFailIds());
                                                callback.onMessageEnd(response, sunCode);
                                            }
                                        });
                                    }
					            } else {
								    callback.onMessageEnd(response, MessageResponseCode.FAIL);
					            }
				            }
			            }, true, Item.Tag.SCENE.equals(operableItem.getTypeTag()) ? operableItem.getAviId() : 0, false, null, null);
		    }
    });

    }

    /**
     * Removes the schedules of each scene in turn from one device, waiting for each answer before
     * the next. Failures are not passed on, and the chain always ends with SUCCESS and a null
     * response. The schedule check is off, so the device is listed for every scene schedule even
     * if it still holds it; onlyV2 limits removal to devices using schedules v2.
     */
    public void removeGroupMemberScenesSchedules(final Device device, final Iterator<Scene> scenes, final boolean onlyV2, final MessageResponseCallback callback) {
        if (scenes.hasNext()) {
            Scene scene = scenes.next();
            Set<Schedule> addedSchedules = Sets.newHashSet();
            Set<Schedule> deletedSchedules = Sets.newHashSet(scene.getSchedules());
            updateSchedulesAssociation(addedSchedules, deletedSchedules, device, device.getLocator(), onlyV2, 0, false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    removeGroupMemberScenesSchedules(device, scenes, onlyV2, callback);
                }
            });
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    public void removeGroupScenesSchedules(final Iterator<Device> devices, final Iterator<Scene> scenes, final boolean onlyV2, final MessageResponseCallback callback) {
        // The scenes iterator is drained into a list on every call, so each device walks the full
        // scene list; the recursive call passes a fresh iterator over that list, which is drained
        // again.
        final List<Scene> sceneList = Lists.newArrayList(scenes);
        if (devices.hasNext()) {
            Device device = devices.next();
            removeGroupMemberScenesSchedules(device, sceneList.iterator(), onlyV2, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    removeGroupScenesSchedules(devices, sceneList.iterator(), onlyV2, callback);
                }
            });
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Removes the same schedules from each device in turn; failures are dropped and the chain
     * always ends with SUCCESS and a null response.
     */
    public void removeGroupSchedules(final List<Schedule> schedules, final Iterator<Device> devices, final boolean onlyV2, final MessageResponseCallback callback) {
        if (devices.hasNext()) {
            Device device = devices.next();
            Set<Schedule> addedSchedules = Sets.newHashSet();
            Set<Schedule> deletedSchedules = Sets.newHashSet(schedules);
            updateSchedulesAssociation(addedSchedules, deletedSchedules, device, device.getLocator(), onlyV2, 0, false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    removeGroupSchedules(schedules, devices, onlyV2, callback);
                }
            });
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Removes the given schedules from each scene member's item in turn; members whose item is
     * missing from the current location are skipped without a request. The chain ends with SUCCESS
     * and a null response.
     */
    public void removeSceneSchedules(final List<Schedule> deletedSchedules, final Iterator<SceneMember> members, final boolean onlyV2, final MessageResponseCallback callback) {
        if (members.hasNext()) {
            SceneMember member = members.next();

            OperableItem operableItem = member.getOperableItem();
            //Preventive in case some is removed but app dont have the update and call updateScene
            if (operableItem != null && operableItem.getLocator() != null && session.getCurrentLocation().findOperableItem(operableItem.getLocator()) != null) {
                Set<Schedule> addedSchedules = Sets.newHashSet();
                // Each member gets its own set built from the list.
                Set<Schedule> deletedSchedulesCopy = Sets.newHashSet(deletedSchedules);
                updateSchedulesAssociation(addedSchedules, deletedSchedulesCopy, operableItem, operableItem.getLocator(), onlyV2, 0, false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                    @Override
                    public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                        removeSceneSchedules(deletedSchedules, members, onlyV2, callback);
                    }
                });
            } else {
                //Call the method again but with next element
                removeSceneSchedules(deletedSchedules, members, onlyV2, callback);
            }
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Removes deletedSchedules from the devices of operableItem, then writes addedSchedules,
     * without truncation and under sceneIdToSchedule, to the devices of the location's copy found
     * by locator, with scenes expanded in both cases. With onlyV2, devices not using schedules v2
     * are left out of both steps. Example: a group holding one v2 and one older device, onlyV2
     * true and one added schedule S, gives S → [the v2 device]. The write runs only if some added
     * schedule kept devices; otherwise the removal answer is forwarded.
     */
    public void updateSchedulesAssociation(final Set<Schedule> addedSchedules, final Set<Schedule> deletedSchedules, final OperableItem operableItem, ItemLocator locator, boolean onlyV2, long sceneIdToSchedule, boolean needToCheckScheduleInItem, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "updateSchedulesAssociation, item id: " + operableItem.getAviId() + " addedSchedules size: " + addedSchedules.size() + " deletedSchedules size: " + deletedSchedules.size() + " sceneIdToSchedule: " + sceneIdToSchedule);

        OperableItem currentOperableItem = session.getCurrentLocation().findOperableItem(locator);

        Map<Schedule, List<Item>> addSchedules = Maps.newHashMap();
        Set<OperableItem> operableItemArray = filterUniqueDevices(Lists.newArrayList(currentOperableItem));
        Set<OperableItem> addedOperableItems = filterUniqueDevices(Lists.newArrayList(operableItem));
        AviOnLogger.i(TAG, "operableItemList actual size: " + operableItemArray.size());
        for (Schedule schedule : addedSchedules) {
            List<Item> addedScheduleDevices = Lists.newArrayList();
            for (OperableItem addedOperableItem : operableItemArray) {
                if (!(onlyV2 && !addedOperableItem.usesSchedulesV2())) {
                    addedScheduleDevices.add(addedOperableItem);
                }
            }
            if (!addedScheduleDevices.isEmpty()) {
                addSchedules.put(schedule, addedScheduleDevices);
            }
        }
        AviOnLogger.i(TAG, "addedSchedules filtered size: " + addSchedules.size());

        MessageResponseCallback<AcknowledgeMessageResponse> callbackAdd = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                if (!addSchedules.isEmpty()) {
                    application.getBLEService().associateSchedule(addSchedules, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                            // The write's failures are reported without resolving anything;
                            // removal failures were already reported inside
                            // processDeletedSchedules.
                            processFailedIds(response.getFailIds(), Sets.newHashSet());
                            callback.onMessageEnd(response, code);
                        }
                    }, false, sceneIdToSchedule, false, null, null);
                } else {
                    callback.onMessageEnd(response, code);
                }
            }
        };

        processDeletedSchedules(deletedSchedules, addedOperableItems, onlyV2, needToCheckScheduleInItem, callbackAdd);
    }

    /**
     * Removes one schedule from the flattened devices of the list. If the list is empty or
     * flattens to no devices, it answers SUCCESS with a null response and sends nothing.
     */
    public void deleteSchedules(final Schedule addedSchedule, final List<OperableItem> operableItemList, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "deleteSchedules, schedule id: " + addedSchedule.getAviId() + " items size: " + operableItemList.size());

        if (!operableItemList.isEmpty() && !filterUniqueDevices(operableItemList).isEmpty()) {
            Map<Schedule, List<Item>> deleteSchedules = Maps.newHashMap();
            deleteSchedules.put(addedSchedule, Lists.newArrayList(filterUniqueDevices(operableItemList)));

            application.getBLEService().removeSchedule(deleteSchedules, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    if (response != null) {
                        processFailedIds(response.getFailIds(), Sets.newHashSet());
                    }
                    callback.onMessageEnd(response, code);
                }
            });

        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }

    }

    /**
     * Writes one schedule to the flattened devices of the list in a single non-truncating request;
     * edit mode, the schedule being replaced and the scene parent ID go to the BLE service as
     * given. An empty list still makes the request, with an empty device list.
     */
    public void createOrUpdateSchedule(final Schedule addedSchedule, final List<OperableItem> operableItemList, final boolean isEditMode, final int operableItemSceneParentId, final Schedule deletedSchedule, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "createOrUpdateSchedule, schedule id: " + addedSchedule.getAviId() + " items size: " + operableItemList.size());

        Map<Schedule, List<Item>> addSchedules = Maps.newHashMap();
        addSchedules.put(addedSchedule, Lists.newArrayList(filterUniqueDevices(operableItemList)));

        MessageResponseCallback<AcknowledgeMessageResponse> callbackAdd = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                if (response != null) {
                    processFailedIds(response.getFailIds(), Sets.newHashSet());
                }
                callback.onMessageEnd(response, code);
            }
        };

        application.getBLEService().associateSchedule(addSchedules, callbackAdd, false, operableItemSceneParentId, isEditMode, deletedSchedule, null);
    }

    /**
     * Applies an edit of a schedule's targets: devices that left the schedule have it removed, and
     * devices and scenes that joined get it written. Removal covers the devices of removed items
     * that no longer hold the schedule, plus every physical device of a removed scene. A scene
     * still on the schedule that shares a device with a removed scene is put back into
     * addedOperableItems, which changes the caller's set, so it is written again after the
     * removal. For sunrise or sunset schedules the sun tables of due devices are written first.
     */
    public void updateScheduleAssociationForOperableItems(final Schedule addedSchedule, final Set<OperableItem> addedOperableItems, final Set<OperableItem> deletedOperableItems, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        final Map<Schedule, List<Item>> addSchedules = Maps.newHashMap();
        final Map<Schedule, List<Item>> removeSchedules = Maps.newHashMap();

        AviOnLogger.d(TAG, "addedOperableItems: size " + addedOperableItems.size());
        AviOnLogger.d(TAG, "deletedOperableItems: size " + deletedOperableItems.size());

        if (!deletedOperableItems.isEmpty()) {
            Set<Scene> scenesToReInsert = Sets.newHashSet();
            Set<Scene> scenesRemainingOnSchedule = Sets.newHashSet();

            // Scenes the schedule currently lists as targets.
            for (Item item : addedSchedule.getOperableItems()) {
                if (Item.Tag.SCENE.equals(item.getTypeTag())) {
                    scenesRemainingOnSchedule.add((Scene) item);
                }
            }

            Set<OperableItem> operableItemListToRemove = Sets.newHashSet();
            for (OperableItem operableItem : filterUniqueDevicesWithoutScenes(Lists.newArrayList(deletedOperableItems))) {
                if (!operableItem.hasSchedule(addedSchedule)) {
                    operableItemListToRemove.add(operableItem);
                }
            }

            // Example: schedule S targets scenes A and B, both holding device d; removing A puts d
            // in the removal list and B in scenesToReInsert, so d loses S and then gets it back
            // through B.
            for (OperableItem operableItem : deletedOperableItems) {
                if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                    Set<Device> devices = operableItem.physicalDevices();
                    operableItemListToRemove.addAll(devices);

                    //For every device on the scene that is removed
                    for (Device device : devices) {
                        for (Scene sceneRemaining : scenesRemainingOnSchedule) {
                            if (sceneRemaining.physicalDevices().contains(device)) {
                                scenesToReInsert.add(sceneRemaining);
                            }
                        }
                    }
                }
            }
            AviOnLogger.d(TAG, "scenesRemainingOnSchedule: size " + scenesRemainingOnSchedule.size() + " ids: " + scenesRemainingOnSchedule.toString());
            AviOnLogger.d(TAG, "scenesToReInsert: size " + scenesToReInsert.size() + " ids: " + scenesToReInsert.toString());
            addedOperableItems.addAll(scenesToReInsert);

            AviOnLogger.d(TAG, "operableItemListToRemove: size " + operableItemListToRemove.size() + " ids: " + operableItemListToRemove.toString());
            if (!operableItemListToRemove.isEmpty()) {
                // When nothing is left to remove the map stays empty, and
                // updateScheduleAssociation still hands it to removeSchedule.
                removeSchedules.put(addedSchedule, Lists.newArrayList(operableItemListToRemove));
            }
        }
        AviOnLogger.d(TAG, "addedOperableItems: updated size " + addedOperableItems.size());

        if (!addedOperableItems.isEmpty()) {
            // Scene entries are left out here; they are written one by one, each under its own
            // scene ID, after the removal.
            addSchedules.put(addedSchedule, Lists.newArrayList(filterUniqueDevicesWithoutScenes(Lists.newArrayList(addedOperableItems))));
        }

        if (addedSchedule.isSunriseSunset()) {
            AviOnLogger.d(TAG, "updateScheduleAssociationForOperableItems schedule is sunrise/sunset!");
            //Get the devices for the new scene added, only to check for sunrise sunset to configure sun/sunrise
            configureSunriseSunset(getOperableItemsToApplySunriseSunsetConfiguration(filterUniqueDevices(Lists.newArrayList(addedOperableItems))), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    updateScheduleAssociation(addedSchedule, addedOperableItems, callback, addSchedules, removeSchedules);
                }
            });
        } else {
            AviOnLogger.d(TAG, "updateScheduleAssociationForOperableItems schedule is NOT sunrise/sunset");
            updateScheduleAssociation(addedSchedule, addedOperableItems, callback, addSchedules, removeSchedules);
        }
    }

    /**
     * Runs on the UI thread through AndroidAnnotations and shows a non-cancelable dialog with the
     * no-location-yet title and message in the activity the application reports as current.
     */
    @UiThread
    public void showSunDialog() {
        PromptDialog dialog = new PromptDialog();
        dialog.setCancelable(false);
        dialog.configureOk(R.string.schedule_error_title_no_location_yet, R.string.schedule_error_sunset_sunrise_not_available_no_location_yet);
        dialog.show(application.getCurrentActivity().getSupportFragmentManager(), TAG);
    }


    /**
     * Same non-cancelable dialog, with the location-permission texts.
     */
    @UiThread
    public void showLocationPermissionDialog() {
        PromptDialog dialog = new PromptDialog();
        dialog.setCancelable(false);
        dialog.configureOk(R.string.schedule_error_title_no_location_permission, R.string.schedule_error_sunset_sunrise_not_available_no_location_permission);
        dialog.show(application.getCurrentActivity().getSupportFragmentManager(), TAG);
    }

    /**
     * Same non-cancelable dialog, with the GPS or network location texts.
     */
    @UiThread
    public void showGpsOnDialog() {
        PromptDialog dialog = new PromptDialog();
        dialog.setCancelable(false);
        dialog.configureOk(R.string.schedule_error_title_no_gps_network_location, R.string.schedule_error_sunset_sunrise_not_available_no_gps_network_location);
        dialog.show(application.getCurrentActivity().getSupportFragmentManager(), TAG);
    }

    /**
     * Walks the scenes one by one after a group's membership changed. When devices were added, all
     * members of the scene are sent again through addSceneMembers; then a removal is sent for the
     * deleted devices that no longer hold the scene. The next scene starts only after the removal
     * answered; answers are not checked and the chain ends with SUCCESS and a null response.
     */
    public void updateGroupMembersScenes(final Iterator<Scene> scenes, final boolean newDevices, final Set<Device> deletedDevices, final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        final Set<SceneMember> deletedSceneMembers = Sets.newHashSet();

        if (scenes.hasNext()) {
            final Scene updatedScene = scenes.next();
            MessageResponseCallback<AcknowledgeMessageResponse> callbackAdd = new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                    AviOnLogger.d(TAG, "callbackAdd to send removeDevicesFromGroup");
                    // The set is rebuilt from the deleted devices each time this callback runs.
                    deletedSceneMembers.clear();
                    for (Device deletedDevice : deletedDevices) {
                        // A deleted device that still holds this scene is not removed from it.
                        if (!deletedDevice.hasScene(updatedScene)) {
                            deletedSceneMembers.add(new SceneMember(deletedDevice));
                        }
                    }
                    AviOnLogger.i(TAG, "deletedSceneMembers size: " + deletedSceneMembers.size());

                    application.getBLEService().removeScene(updatedScene.getAviId(), Lists.newArrayList(deletedSceneMembers), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                            //Call back perform update for next scene
                            updateGroupMembersScenes(scenes, newDevices, deletedDevices, messageResponseCallback);
                        }
                    });
                }
            };

            if (newDevices) {
                //Add new members on groups to scenes
                addSceneMembers(true, updatedScene, callbackAdd);
            } else {
                // Without new devices the add step is skipped and the removal runs straight away.
                callbackAdd.onMessageEnd(null, MessageResponseCode.SUCCESS);
            }
        } else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }
}
