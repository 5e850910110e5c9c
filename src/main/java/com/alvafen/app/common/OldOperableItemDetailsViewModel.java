/*
 * Drives the details screen for a device, group or scene. After init it reads live dim, colour and
 * candlelight state over the BLE mesh, and it also manages favourites. It tears down groups and
 * scenes across devices, scenes, schedules, notifications and the controller. When opened from a
 * scene editor, initialize swaps the item for the scene member's copy carrying that scene's stored
 * operations, and getSceneModified writes edits back into the same scene. Event handlers only act
 * between registerEvents and unRegisterEvents, and the removal methods chain BLE callbacks before
 * telling the view they are done.
 */
package com.alvafen.app.common;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;
import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ReadDimmingEvent;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.device.details.DimmerSpeedDialog;
import com.alvafen.app.device.details.OperableItemDetailsView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.SceneEditEvent;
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
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.CapabilitiesUpdatedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean public class OldOperableItemDetailsViewModel<T extends OperableItem, V extends OperableItemDetailsView>
		extends OperableItemViewModel<T, V> implements Subscriber, DimmerSpeedDialog.DimmerSpeedViewModel {

	private static final String TAG = OldOperableItemDetailsViewModel.class.getSimpleName();

	@Bean protected FavoriteManager favoriteManager;
	@Bean protected ScheduleAndScenesHelper scheduleAndScenesHelper;
	@Bean protected AviOnNotificationsCenter aviOnNotificationsCenter;

	// Event management
	private EventManager eventManager = new EventManager();

	/**
	 * Scene under edit, taken from the sticky SceneEditEvent; it is only set when
	 * inSceneModeCreated is true, and getSceneModified needs it non-null.
	 */
	protected Scene sceneModified;

	/**
	 * True whenever initialize got a scene locator, even if that scene cannot be found.
	 */
	protected boolean inSceneMode = false;
	/**
	 * True only when the scene locator resolved to an existing item; it suppresses the live reads
	 * in doAfterInit, which would otherwise overwrite the scene's stored operations loaded into
	 * the item.
	 */
	private boolean inSceneModeCreated = false;

	/**
	 * Lets callers skip the BLE state reads; it must be set before doAfterInit runs to have any
	 * effect.
	 */
	private boolean shouldReadState = true;

	private void removedGroup() {
		view.groupMembersRemoved();
	}

	private void removedScene(Scene scene) {
		AviOnLogger.d(TAG, "removeScene finished");

		getChangesService().itemDeleted(scene);
		view.sceneRemoved();
	}

	/**
	 * Saving comes first so the change notifications go out only for state that has been
	 * persisted.
	 */
	private void saveAndNotifyChanges() {
		save();
		ChangesListener.getInstance().notifyChanges(this.item);
		getApplication().getChangesService().itemUpdated(this.item);
	}

	@Background
	public void addFavorite() {
		// addFavorite returns the new position, and only a value above zero counts as success; 0
		// or a negative value leaves the item and storage untouched.
		final int position = this.favoriteManager.addFavorite(getSession().getCurrentLocation(), this.item);

		if (position > 0) {
			this.item.setFavoritePosition(position);
			saveAndNotifyChanges();
		}
	}

	protected void doAfterInit() {
		super.doAfterInit();

		// Live reads need a device rather than a group or scene, reading enabled, a BLE service
		// with an active mesh, and no scene edit in progress, because each successful read
		// overwrites the item's state.
		if (isDevice() && this.shouldReadState && getBLEService() != null && getBLEService().isMeshActive() && !this.inSceneModeCreated) {

			getBLEService().readDim(getAviId(), (response, responseCode) -> {
				AviOnLogger.i(TAG, "readDim code: " + responseCode.name());
				// Any code other than FAIL is treated as a valid ReadDimMessageResponse; on FAIL
				// the item and view keep their current dim.
				if (!MessageResponseCode.FAIL.equals(responseCode)) {
					ReadDimMessageResponse readDimMessageResponse = (ReadDimMessageResponse) response;
					getItem().dim(readDimMessageResponse.getDimming());
					view.refresh();
				}

			});

			// Colour is only queried when supported; a successful reply updates the item and
			// refreshes just the colour section.
			if (hasColor()) {
				getBLEService().readColor(getAviId(), (response, responseCode) -> {
					AviOnLogger.i(TAG, "readColor code: " + responseCode.name());
					if (!MessageResponseCode.FAIL.equals(responseCode)) {
						ReadColorResponse readColorResponse = (ReadColorResponse) response;
						getItem().colorUpdate(readColorResponse);
						view.refreshColorInfo();
					}
				});
			}

			if (hasCandlelight()) {
				// Configuration 14 holds the candlelight state, 1 meaning active
				getBLEService().readConfiguration(getAviId(), BluetoothLeService.CANDLELIGHT, (response, responseCode) -> {
					AviOnLogger.i(TAG, "read candlelight code: " + responseCode.name());

					// On FAIL the item keeps its previous candlelight flag, yet both views below
					// are still refreshed, unlike the dim and colour reads.
					if (!MessageResponseCode.FAIL.equals(responseCode)) {
						getItem().candlelightUpdate(response.getConfigValue() == 1);
					}
					view.refreshCandlelightInfo();
					view.refresh();
				});
			}
		}
	}

	@Override
	public void getFadeTime(MessageResponseCallback callback) {
		getBLEService().readFadeTime(getAviId(), callback);
	}

	/**
	 * Requires initialize to have found the scene and the item to be one of its members, matched
	 * by SceneMember equality on a reference built from the item. It copies the item and a
	 * snapshot of its operations into that member and flags it modified, changing the shared scene
	 * in place.
	 */
	public Scene getSceneModified() {
		SceneMember sceneMemberReference = new SceneMember(this.item);
		int index = this.sceneModified.getMembers().indexOf(sceneMemberReference);
		SceneMember sceneMember = this.sceneModified.getMembers().get(index);

		sceneMember.setOperableItem(this.item);
		sceneMember.setOperations(Lists.newArrayList(this.item.getOperations().values()));
		sceneMember.setModifiedState(true);

		return this.sceneModified;
	}

	/**
	 * For a device it needs both product support and scenes firmware; a group qualifies as soon as
	 * any member meets both, and scenes and empty groups give false.
	 */
	public boolean hasCandlelight() {
		boolean ret = false;

		if (isDevice()) {
			ret = hardwareDescriptorUtils.getProduct().hasCandlelight() && ((Device) getItem()).hasScenesFirmware();
		}else if (isGroup()) {
			for (Device device : ((Group) getItem()).getDevices()) {
				if (device.getHardwareDescriptor().getProduct().hasCandlelight() && device.hasScenesFirmware()) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked") public void initialize(ItemLocator itemLocator, V view, ItemLocator originalSceneLocator) {
		// Both flags are set before the base initialize runs; inSceneModeCreated needs the locator
		// to resolve through find.
		this.inSceneMode = originalSceneLocator != null;

		if (this.inSceneMode) {
			this.inSceneModeCreated = this.find(originalSceneLocator) != null;
		}

		super.initialize(itemLocator, view);

		// Replaces the loaded item with the scene member's own item, overridden with the
		// operations stored in the scene, so the screen shows and edits the scene's settings
		// instead of the live state. This relies on a sticky SceneEditEvent whose scene contains
		// the item.
		if (this.inSceneModeCreated) {
			SceneEditEvent sceneEditEvent = (SceneEditEvent) this.eventManager.getSticky(new SceneEditEvent());
			this.sceneModified = sceneEditEvent.getScene();
			SceneMember sceneMemberReference = new SceneMember(this.item);
			int index = this.sceneModified.getMembers().indexOf(sceneMemberReference);
			SceneMember sceneMember = sceneModified.getMembers().get(index);
			OperableItem operableItem = sceneMember.getOperableItem();
			operableItem.overrideOperations(sceneMember.getOperations());
			setOperableItem(operableItem);
		}
	}

	/**
	 * Example: in a group where A is capable and on, B is not capable and C is capable and off,
	 * the loop sets true at A, skips B and stops with false at C. A group with no capable devices
	 * gives false.
	 */
	@Override public boolean isCandlelightActive() {
		boolean ret = false;
		if (isDevice()) {
			ret = getItem().isCandlelightActive();
		}else if (isGroup()) {
			//Only true if every candlelight capable device in the group has it turned on
			for (Device device : ((Group) getItem()).getDevices()) {
				if (device.getHardwareDescriptor().getProduct().hasCandlelight() && device.hasScenesFirmware()) {
					if (device.isCandlelightActive()) {
						ret = true;
					}else {
						ret = false;
						break;
					}
				}
			}
		}
		return ret;
	}

	public boolean isEmptyGroup() {
		return isGroup() && ((Group) getItem()).getDevices().isEmpty();
	}

	public boolean isInSceneMode() {
		return this.inSceneMode;
	}

	public boolean isInSceneModeCreated() {
		return this.inSceneModeCreated;
	}

	/**
	 * Refreshes only when the event's item has this item's avi id; events for other items are
	 * ignored.
	 */
	public void onEvent(ReadDimmingEvent readDimmingEvent) {
		if (readDimmingEvent.getOperableItem().getAviId() == getAviId()) {
			view.refresh();
		}
	}

	/**
	 * Pair this with unRegisterEvents; the three onEvent methods receive events only while
	 * registered.
	 */
	public void registerEvents() {
		this.eventManager.register(this);
	}

	@Background
	public void removeFavorite() {
		// A position above zero marks a current favourite; otherwise nothing is removed or saved.
		if (getItem().getFavoritePosition() > 0) {
			this.favoriteManager.removeFavorite(getSession().getCurrentLocation(), this.item);

			this.item.removeFavorite();
			saveAndNotifyChanges();
		}
	}

	@Background
	public void removeGroup(boolean shouldDeleteFromController) {
		// The lists are copied up front because the loops below detach the group from devices,
		// scenes and schedules, and the later callbacks still need the original members.
		final Group group = (Group) getItem();
		final List<Device> devices = Lists.newArrayList(group.getDevices());
		final List<Scene> scenes = Lists.newArrayList(group.getScenes());
		final List<Schedule> schedules = Lists.newArrayList(getItem().getSchedules());

		//Detach the group from its member devices
		for (Device device : devices) {
			// Works on the location's own instance of each device; members no longer in the
			// location are skipped.
			Device groupMemberReference = (Device) getSession().getCurrentLocation().findOperableItem(device.getLocator());
			if (groupMemberReference != null) {
				groupMemberReference.removeFromGroup(group);

			}
		}

		for (Scene scene : scenes) {
			Scene localScene = (Scene) getSession().getCurrentLocation().findOperableItem(scene.getLocator());
			List<SceneMember> members = Lists.newArrayList(localScene.getMembers());
			for (SceneMember sceneMember : members) {
				// Members are matched by avi id against the group and removed from the location's
				// scene; iterating the copy keeps the removal from disturbing the loop.
				if (sceneMember.getOperableItem().getAviId() == group.getAviId()) {
					Scene sceneToUpdate = (Scene) getSession().getCurrentLocation().findOperableItem(scene.getLocator());
					sceneToUpdate.removeMember(sceneMember);
				}
			}
		}

		//Remove schedule association
		for (Schedule schedule : schedules) {
			Schedule localSchedule = getSession().getCurrentLocation().getSchedule(schedule.getAviId());
			localSchedule.removeOperableItem(group);
		}

		// Local cleanup, controller removal, notification deletion and remove() all finish before
		// the optional mesh work below.
		UnClaimProcess.removeItemFromController(group, getSession());

		this.aviOnNotificationsCenter.deleteAllLocalNotificationsForItem(new TargetItem(this.item.getAviId(), AviOnLocalNotificationTargetItemType.GROUP));

		remove();

		// With controller deletion, three helper steps run in sequence through callbacks: group
		// schedules are removed from the devices, then group scenes and schedules, then the
		// re-fetched devices' scenes are updated. Only after the third step does removedGroup
		// notify the view; without controller deletion the view is notified at once.
		if (shouldDeleteFromController) {
			final MessageResponseCallback removeDevicesFromGroup = (mr, r) -> {
				this.scheduleAndScenesHelper.removeGroupScenesSchedules(devices.iterator(), scenes.iterator(), true,
						(mesgResp, rc) -> {
							// Devices are fetched again from the location so the update uses the
							// instances that had the group removed above.
							final Set<Device> deviceSet = Sets.newHashSet();
							for (Device device : devices) {
								deviceSet.add((Device) getSession().getCurrentLocation().findOperableItem(device.getLocator()));
							}
							this.scheduleAndScenesHelper
									.updateGroupMembersScenes(scenes.iterator(), Boolean.FALSE, deviceSet, (m, r2) -> removedGroup());
						});
			};

			this.scheduleAndScenesHelper.removeGroupSchedules(schedules, devices.iterator(), true, removeDevicesFromGroup);

		} else {
			removedGroup();
		}
	}

	@Background public void removeScene() {
		AviOnLogger.d(TAG, "removeScene started");
		// Runs first so no other scene keeps a transition that targets this one.
		removeStartFromSceneReferences();
		final Scene scene = (Scene) getItem();
		final List<Schedule> schedules = Lists.newArrayList(getItem().getSchedules());

		//We need to make sure devices mapped to this scene forget about it
		for (final SceneMember sceneMember : scene.getMembers()) {
			// Both the member's item and its counterpart in the location must exist; the lookup is
			// repeated to call removeFromScene on the location's instance.
			if (sceneMember.getOperableItem() != null && getSession().getCurrentLocation().findOperableItem(sceneMember.getOperableItem().getLocator()) != null) {
				getSession().getCurrentLocation().findOperableItem(sceneMember.getOperableItem().getLocator()).removeFromScene(scene);
			}
		}

		//Remove schedule association
		for (final Schedule schedule : schedules) {
			Schedule localSchedule = getSession().getCurrentLocation().getSchedule(schedule.getAviId());
			localSchedule.removeOperableItem(scene);
		}

		UnClaimProcess.removeItemFromController(scene, getSession());
		AviOnLogger.d(TAG, "removeScene deleteAllLocalNotificationsForItem");
		this.aviOnNotificationsCenter.deleteAllLocalNotificationsForItem(new TargetItem(this.item.getAviId(), AviOnLocalNotificationTargetItemType.SCENE));
		remove();

		// Invoked once removeSceneSchedules finishes; the member deletion it starts ends in
		// removedScene, which reports the deletion to the changes service and the view.
		final MessageResponseCallback deleteSceneScheduleCallback = (mr1, r1) -> {
			AviOnLogger.d(TAG, "removeScene deleteSceneMembers");
			// Delete the scene members whose items still exist in the location
			final List<SceneMember> deleteSceneMembers = Lists.newArrayList();
			for (SceneMember sceneMemberReference : scene.getMembers()) {
				if (sceneMemberReference.getOperableItem() != null && getSession().getCurrentLocation().findOperableItem(sceneMemberReference.getOperableItem().getAviId()).isPresent()) {
					deleteSceneMembers.add(sceneMemberReference);
				}
			}
			this.scheduleAndScenesHelper.deleteSceneMembers(scene, deleteSceneMembers, true, (m, r2) ->{
				AviOnLogger.d(TAG, "removeScene callback for deleteSceneMembers");
				removedScene(scene);
			} );
		};

		// Without an active mesh no messages are sent and the scene is reported removed right
		// away, the local cleanup above having already run.
		if (getBLEService() != null && getBLEService().isMeshActive()) {
			AviOnLogger.d(TAG, "removeScene removeSceneSchedules");
			this.scheduleAndScenesHelper.removeSceneSchedules(schedules, scene.getMembers().iterator(), true, deleteSceneScheduleCallback);
		} else {
			removedScene(scene);

		}

	}

	/**
	 * Collects ids in a first pass, then finds each scene again, resets its transition to
	 * FROM_STATUS with target 0 and reports it to the changes service. Example: if scene A
	 * transitions to this item's avi id, A falls back to FROM_STATUS.
	 */
	public void removeStartFromSceneReferences() {
		final long currStartSceneId = this.item.getAviId();
		final List<Long> sceneIDs = Lists.newArrayList();
		for (final Scene scene: getSession().getCurrentLocation().getScenes()) {
			if (scene.getTransition() != null && currStartSceneId == scene.getTransition().getTargetSceneId()) {
				sceneIDs.add(scene.getAviId());
			}
		}

		for (final Long sceneID: sceneIDs) {
			final Optional<Item> foundScene = getSession().getCurrentLocation().findItem(sceneID.longValue());
			if (foundScene.isPresent()) {
				final Scene scene = (Scene) foundScene.get();
				scene.getTransition().setSelectedTransition(Transition.TransitionType.FROM_STATUS);
				scene.getTransition().setTargetSceneId(0L);
				AviOnApplication.getInstance().getChangesService().itemUpdated(scene);
				AviOnLogger.i(TAG, "update scene to transition default: " + sceneID);
			}
		}
	}

	/**
	 * Only updates the item's flag; nothing is sent over BLE or saved here.
	 */
	public void setCandlelightIsActive(boolean isOn) {
		getItem().setCandlelightIsActive(isOn);
	}

	@Override public void setFadeTime(int fadeTime) {
		// Sends the new fade time for this item's avi id over BLE, with no callback for the
		// result.
		getBLEService().setFadeTime(getAviId(), fadeTime);
	}

	public void setShouldReadState(boolean shouldReadState) {
		this.shouldReadState = shouldReadState;
	}

	public void unRegisterEvents() {
		this.eventManager.unregister(this);
	}

	/**
	 * Any capabilities update reloads the view components, whichever item it concerns.
	 */
	public void onEvent(CapabilitiesUpdatedEvent capabilitiesUpdatedEvent) {
		view.loadViewComponents();
	}

	public void onEvent(ColorChangedEvent colorChangedEvent) {
		// belongsTo decides the match, unlike the dim event, which compares avi ids.
		if (colorChangedEvent.belongsTo(getItem())) {
			view.refreshColorInfo();
		}
	}
}
