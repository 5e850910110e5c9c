/*
 * Removes a claimed item from the app by coordinating Bluetooth, server and local model steps. A
 * caller runs init, registerReceivers and unClaim. An UnclaimEvent (through a range ping) or a
 * wake-up push for the item then leads to onItemFoundForRemoval, which sends the BLE unclaim and,
 * after UNCLAIM_TIMEOUT, checks that the device has gone by battery status, by scanning or by
 * pinging. Once it is gone, the item is deleted through the changes service. A matching DELETE
 * broadcast or the REMOVE_TIMEOUT fallback then strips it from groups, scenes, controllers,
 * schedules and the location. Boolean flags shared by callbacks, timers and handlers track
 * progress, and resetProcess clears them.
 */
package com.alvafen.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.event.DeviceBrokenEvent;
import com.alvafen.app.ble.response.event.UnclaimEvent;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Product;
import com.alvafen.domain.RelatedItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.TargetItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.rest.PushChanges;
import com.alvafen.util.AvionSensorHelper;
import com.alvafen.util.OnRemoveSensorAssociationListener;
import com.alvafen.utilities.misc.ThreadUtils;
import com.google.common.collect.Lists;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UnClaimProcess<T extends Item & HardwareDescriptorable> implements Subscriber {

    private static String TAG = "UnClaimProcess";

    /**
     * Milliseconds a discovery scan may run before unclaimTimeoutRunnable reports failure.
     */
    private static final int SCAN_PERIOD = 10000;
    /**
     * Milliseconds between sending the BLE unclaim and the UnclaimTimerTask check that the device
     * has left.
     */
    private static int UNCLAIM_TIMEOUT = 5000;
    /**
     * Time to wait after resetting countdown on device until the countdown is successfully stopped.
     */
    private static final int WAIT_RESETCOUNTDOWN_PROCESSED_MS = 3000;
    /**
     * Milliseconds removeTimeout waits for the server DELETE broadcast before removeFromModel runs
     * anyway.
     */
    private static final int REMOVE_TIMEOUT = 20000;
    /**
     * Milliseconds pingRange waits for a ping reply before treating the item as not found.
     */
    private static final long PING_TIMEOUT = 10000;

    public static final String FORCE_REMOVE_TAG = "com.alvafen.app.device.details.FORCE_REMOVE";
    public static final String FAIL_REMOVE_TAG = "com.alvafen.app.device.details.FAIL_REMOVE";

    private T item;
    private BluetoothLeService bleService;
    private EventManager eventManager = new EventManager();
    private UnclaimInterface listener;
    private ThrottledCommand removeTimeout = ThrottledCommand.create(REMOVE_TIMEOUT);
    /**
     * Set while an UnclaimEvent's range ping is in flight, so repeated UnclaimEvents start only
     * one ping.
     */
    private boolean unclaiming = false;
    /**
     * Set once the device is known to have left: it was discovered again, it is a battery device
     * in GATT mode, its mesh ping failed, or its sensor association was removed. It keeps
     * unclaimTimeoutRunnable and removeChildAvionSensor's onFail from reporting failure.
     */
    private boolean unclaimed = false;

    @Bean
    protected AvionSensorHelper avionSensorHelper;

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession session;
    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;

    /**
     * Set by unClaim and cleared by a handled wake-up or a DismissOverlayEvent; a WakeUpPushEvent
     * starts removal only while it is set.
     */
    private boolean waitingForUnclaim = false;
    /**
     * Guards discoverReceiver so repeated discovery broadcasts for the same MAC call
     * removeItemFromServer once.
     */
    private boolean alreadyDiscovered = false;
    /**
     * Keeps onItemRemovedFromServer from handling more than one DELETE broadcast for this item.
     */
    private boolean itemRemovedFromServer = false;
    /**
     * Lets the pingRange timeout runnable do nothing after a successful reply.
     */
    private boolean pingRangeSuccess = false;
    /**
     * Makes registerReceivers run its registration once until unRegisterReceivers clears it.
     */
    private boolean registerReceivers = false;
    private Timer unclaimTimer;
    private UnclaimTimerTask unclaimTimerTask;
    /**
     * Cached from the item in init; used to match DELETE broadcasts and as the BLE unclaim target.
     */
    private long aviId = 0;
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so
     * unclaimTimeoutRunnable runs on that thread.
     */
    private Handler unclaimTimeoutHandler = new Handler();
    /**
     * Posted by scanLeDevice(true) to end the scan after SCAN_PERIOD. It reports failure unless
     * discoverReceiver or another path has already set unclaimed and removed this callback.
     */
    private Runnable unclaimTimeoutRunnable = () -> {
        AviOnLogger.i(TAG, "Stop UnClaim timer(ms): " + PING_TIMEOUT);
        stopUnclaimTimer();

        if (!unclaimed) {
            AviOnLogger.i(TAG, "UnClaim failed");
            listener.onUnClaimFail();
        }
    };

    /**
     * Callers check hasActiveCountdown first, which guarantees that item is an OperableItem for
     * the cast. With resetOnDevice the device is told to reset its countdown; in both cases the
     * local flag and the countdown service timer are cleared.
     */
    private void cancelActiveCountdown(boolean resetOnDevice) {
        if (resetOnDevice) {
            AviOnLogger.i(TAG, "item " + getAviId() + ": resetting countdown on device before UnClaim");
            getBLEService().resetCountdown(item.getAviId());
        }

        OperableItem operableItem = (OperableItem) item;
        operableItem.setActiveCountdown(false);
        AviOnApplication.getInstance().getCountdownService().stopTimer(operableItem);
    }

    private BluetoothLeService getBLEService() {
        return bleService;
    }

    /**
     * False for any item that is not an OperableItem, so cancelActiveCountdown is reached only for
     * operable items.
     */
    private boolean hasActiveCountdown() {
        if (item instanceof OperableItem) {
            if (((OperableItem) item).isActiveCountdown()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for a hardware item whose product is a controller with a sensor config that is not
     * standalone; such items go through AvionSensorHelper instead of a BLE unclaim.
     */
    private boolean isChildAvionSensor() {
        boolean isChild = false;

        if (item.isHardwareDescriptorable()) {
            final Product product = item.getHardwareDescriptor().getProduct();
            isChild = product != null && product.isController() && product.hasAviOnSensorConfig()
                    && !product.isAviOnSensorStandalone();
        }

        return isChild;
    }

    /**
     * Matches one specific product and vendor pair; for it, pingRange skips the ping and
     * sendUnclaimMessage goes straight to server removal.
     */
    private boolean isFakeProduct() {
        return item.isHardwareDescriptorable() && item.getHardwareDescriptor() != null && item.getHardwareDescriptor().getProductID() == 2 && item.getHardwareDescriptor().getVendor() == 30;
    }

    /**
     * Both change receivers route here. An intent counts only if its action is DELETE and its
     * entity id equals aviId; a missing id defaults to -1. Cancelling removeTimeout first keeps
     * the fallback from calling removeFromModel a second time.
     */
    private void onItemRemovedFromServer(final Intent intent) {
        if (!itemRemovedFromServer && ((PushChanges.ChangesAction) intent.getSerializableExtra(ChangesExecutor.CHANGE_ACTION)).equals(PushChanges.ChangesAction.DELETE) && intent.getLongExtra(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, -1) == getAviId()) {
            itemRemovedFromServer = true;
            AviOnLogger.i(TAG, "item " + getAviId() + " removed from server");
            removeTimeout.cancel();
            removeFromModel();
        }
    }

    private void onPingRangeForRemove(final MessageResponseCode messageResponseCode) {
        // Cleared whatever the outcome, so a later UnclaimEvent can start a new ping.
        unclaiming = false;
        if (MessageResponseCode.SUCCESS.equals(messageResponseCode)) {
            pingRangeSuccess = true;
            AviOnLogger.i(TAG, "item " + getAviId() + " found");
            onItemFoundForRemoval();
        } else {
            AviOnLogger.i(TAG, "item " + getAviId() + " not found");
            listener.onItemNotFound();
        }
    }

    /**
     * Records the exception, cancels the scan timeout and the unclaim timer, and notifies the
     * listener if one is set.
     */
    private void onUnClaimFailed(final Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
        stopUnclaimTimer();
        unclaimed = false;

        if (listener != null) {
            listener.onUnClaimFail();
        }
    }

    /**
     * A ping reply cancels the PING_TIMEOUT fallback. The fallback reports FAIL
     * only when no successful reply has set pingRangeSuccess.
     */
    private void pingRange() {
        try {
            if (!isFakeProduct()) {
                AviOnLogger.v(TAG, "ping for real product w/ id: " + getAviId() + " this:" + this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (pingRangeSuccess) return;
                        onPingRangeForRemove(MessageResponseCode.FAIL);
                    }
                };
                getBLEService().ping(item.getMeshAviId(), (messageHex, messageResponseCode) -> {
                    handler.removeCallbacks(runnable);
                    onPingRangeForRemove(messageResponseCode);
                });

                handler.postDelayed(runnable, PING_TIMEOUT);
            } else {
                AviOnLogger.v(TAG, "avoid ping for Fake Product and emulate found");
                onItemFoundForRemoval();
            }
        } catch (Exception ex) {
            onUnClaimFailed(ex);
        }
    }

    /**
     * Links from groups, scenes, controllers and schedules are removed before the item leaves the
     * current location, and only then is the session saved, so the save includes all of these
     * changes.
     */
    private void removeFromModel() {

        AviOnLogger.d(TAG, "remove from model");
        ChangesListener.getInstance().unregister(item);
        removeItemFromGroups(item);
        removeItemFromScenes(item);
        removeItemFromController(item, session);
        removeItemFromSchedules(item);

        // A child sensor's association is removed here with isBroken false.
        if (isChildAvionSensor()) {
            removeChildAvionSensor(false);
        }

        session.getCurrentLocation().removeItem(item);
        session.save();
        // The notification target type defaults to DEVICE, and the GROUP, CONTROLLER and RAB tags
        // map to their own types. For example, an item tagged CONTROLLER has its notifications
        // deleted under the CONTROLLER target type.
        AviOnLocalNotificationTargetItemType localNotificationTargetItemType = AviOnLocalNotificationTargetItemType.DEVICE;
        if (Item.Tag.GROUP.equals(item.getTypeTag())) {
            localNotificationTargetItemType = AviOnLocalNotificationTargetItemType.GROUP;
        } else if (Item.Tag.CONTROLLER.equals(item.getTypeTag())) {
            localNotificationTargetItemType = AviOnLocalNotificationTargetItemType.CONTROLLER;
        } else if (Item.Tag.RAB.equals(item.getTypeTag())) {
            localNotificationTargetItemType = AviOnLocalNotificationTargetItemType.RAB;
        }
        aviOnNotificationsCenter.deleteAllLocalNotificationsForItem(new TargetItem(item.getAviId(), localNotificationTargetItemType));
        AviOnLogger.i(TAG, "Unclaim completed");
        // Only hardware items notify onUnClaimCompleted from here.
        if (item.isHardwareDescriptorable()) {
            listener.onUnClaimCompleted();
        }

        // Clears the flags so the same instance can run another unclaim. itemRemovedFromServer
        // stays set so a second change broadcast does not remove the item again.
        resetProcess();
        itemRemovedFromServer = true;
    }

    /**
     * Static and driven only by its arguments. For each controller in the current location, it
     * clears the operable item if that is this item, and it drops this item's id from the
     * controlled items.
     */
    public static void removeItemFromController(final Item item, final AviOnSession session) {
        AviOnLogger.d(TAG, "remove from controller");
        List<Controller> controllers = session.getCurrentLocation().getControllers();

        for (final Item currentItem : controllers) {
            Controller controller = (Controller) currentItem;
            if (item.equals(controller.getOperableItem())) {
                controller.setOperableItem(null);
            }
            controller.removeControlledItemById(item.getAviId());
        }
    }

    /**
     * Asks the changes service to delete the item, then posts a fallback on removeTimeout that
     * removes the item from the model unless onItemRemovedFromServer cancels it first.
     */
    private void removeItemFromServer() {
        AviOnLogger.i(TAG, "item " + getAviId() + " removing from server");
        AviOnApplication.getInstance().getChangesService().itemDeleted(item);

        removeTimeout.post(() -> {
            AviOnLogger.i(TAG, "Error on removeItemFromServer: timeout");
            removeFromModel();
        });
    }

    /**
     * Clears every progress flag and stops both the unclaim timer and the scan timeout.
     */
    private void resetProcess() {
        unclaiming = false;
        unclaimed = false;
        waitingForUnclaim = false;
        alreadyDiscovered = false;
        itemRemovedFromServer = false;
        pingRangeSuccess = false;

        stopUnclaimTimer();
        unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
    }

    /**
     * Starting a scan also arms unclaimTimeoutRunnable for SCAN_PERIOD; stopping a scan does not
     * cancel it.
     */
    private void scanLeDevice(final boolean enable) {
        AviOnLogger.i(TAG, "Discover -> scanLeDevice: " + enable);
        getBLEService().discover(enable);

        if (enable) {
            unclaimTimeoutHandler.postDelayed(unclaimTimeoutRunnable, SCAN_PERIOD);
        }
    }

    /**
     * The BLE unclaim is sent in both branches. The product matched by isFakeProduct is then
     * removed from the server at once, while any other product gets a single UnclaimTimerTask run
     * UNCLAIM_TIMEOUT ms later.
     */
    private void sendUnclaimMessage() {
        unclaimed = false;
        AviOnLogger.v(TAG, "sending UnClaim BLE msg");
        getBLEService().unclaim(getAviId());

        if (isFakeProduct()) {
            AviOnLogger.v(TAG, "for Fake product dont send BLE msg, and remove item form server");
            removeItemFromServer();
        } else {
            AviOnLogger.i(TAG, "Start UnclaimTimerTask, time(ms): " + UNCLAIM_TIMEOUT);
            unclaimTimer = new Timer();
            unclaimTimerTask = new UnclaimTimerTask();

            if (unclaimTimer != null) {
                unclaimTimer.schedule(unclaimTimerTask, UNCLAIM_TIMEOUT);
            }
        }
    }

    /**
     * Skips the ping and the BLE unclaim. The countdown is cleared only locally, then a child
     * sensor is removed with isBroken true, and any other item is deleted on the server.
     */
    public void forceRemove() {
        AviOnLogger.i(TAG, "force remove");

        if (hasActiveCountdown()) {
            cancelActiveCountdown(false);
        }

        if (isChildAvionSensor()) {
            removeChildAvionSensor(true);
        } else {
            removeItemFromServer();
        }
    }

    public long getAviId() {
        return aviId;
    }

    /**
     * Must run before the other methods. resetProcess reaches bleService through stopUnclaimTimer,
     * so bleService is assigned before it.
     */
    public void init(final T item, final UnclaimInterface listener, final BluetoothLeService bleService) {
        this.item = item;
        this.listener = listener;
        this.bleService = bleService;
        resetProcess();
        aviId = this.item.getAviId();
    }

    public Boolean isBatteryPowered() {
        return item.getHardwareDescriptor().isBatteryPowered();
    }

    /**
     * Only a wake-up for this item while waitingForUnclaim is set starts removal. The flag is
     * cleared afterwards, so later wake-ups are ignored.
     */
    public void onEvent(final WakeUpPushEvent event) {
        AviOnLogger.i(TAG, "Received wake-up for item " + event.getAviId() + " listen for item " + getAviId());
        if (event.belongsTo(item)) {
            if (waitingForUnclaim) {
                listener.onBatteryDeviceUnclaimProcess();

                onItemFoundForRemoval();
                waitingForUnclaim = false;
            }
        }
    }

    /**
     * An active countdown is reset on the device, and the unclaim is sent
     * WAIT_RESETCOUNTDOWN_PROCESSED_MS (3000 ms) later. A child sensor is removed through
     * AvionSensorHelper with no BLE unclaim, and any other item is unclaimed immediately.
     * Exceptions end in onUnClaimFailed.
     */
    protected void onItemFoundForRemoval() {
        AviOnLogger.v(TAG, "item found for removal!");
        try {
            unclaiming = false;
            Runnable runnable = () -> sendUnclaimMessage();

            if (hasActiveCountdown()) {
                cancelActiveCountdown(true);
                ThreadUtils.execute(runnable, WAIT_RESETCOUNTDOWN_PROCESSED_MS);
            } else if (isChildAvionSensor()) {
                removeChildAvionSensor(false);
            } else {
                sendUnclaimMessage();
            }
        } catch (Exception ex) {
            onUnClaimFailed(ex);
        }
    }

    /**
     * Subscribes to the model-updated and no-changes-applied local broadcasts and to event-manager
     * events.
     */
    public void registerReceivers() {
        if (!registerReceivers) {
            registerReceivers = true;
            AviOnLogger.v(TAG, "register receivers");
            LocalBroadcastManager.getInstance(context).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
            LocalBroadcastManager.getInstance(context).registerReceiver(changesFailBroadcastReceiver, new IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED));
            registerUnclaimEventListener();
        }
    }

    public void registerUnclaimEventListener() {
        eventManager.register(this);
    }

    /**
     * Removes the item's single controller association. onSuccess marks the item unclaimed and
     * completes, while onFail reports not found only if the item was not already unclaimed.
     */
    public void removeChildAvionSensor(final boolean isBroken) {
        List<RelatedItem> logicals = new ArrayList<>();
        logicals.add(new RelatedItem(item.getAviId(), RelatedItem.Type.CONTROLLER));

        avionSensorHelper.removeAvionController(isBroken, logicals, new OnRemoveSensorAssociationListener() {
            @Override
            public void onFail() {
                if (!unclaimed) {
                    listener.onItemNotFound();
                }
            }

            @Override
            public void onSuccess() {
                unclaimed = true;
                listener.onUnClaimCompleted();
            }
        });

    }

    /**
     * Handles DEVICE items only. The loop walks a copy of the device's groups, so any changes
     * removeDevice makes to that list do not disturb the iteration.
     */
    public void removeItemFromGroups(final Item item) {

        if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
            AviOnLogger.i(TAG, "removing item from groups");
            Device device = (Device) item;
            List<Group> groups = Lists.newArrayList(device.getGroups());
            for (Group group : groups) {
                group.removeDevice(device);
            }
        }
    }

    /**
     * For DEVICE and GROUP items, each scene with a current member for the item loses that member
     * twice: once in the scene reached from the item, and once in the equal scene found by indexOf
     * in the current location, which is then updated there.
     */
    public void removeItemFromScenes(final Item item) {
        if (Item.Tag.DEVICE.equals(item.getTypeTag()) || Item.Tag.GROUP.equals(item.getTypeTag())) {
            AviOnLogger.i(TAG, "removing item from scenes");
            OperableItem operableItem = (OperableItem) item;
            List<Scene> scenes = Lists.newArrayList(operableItem.getScenes());
            for (Scene scene : scenes) {
                SceneMember sm = scene.getCurrentMember(operableItem);

                if (sm != null) {
                    scene.removeMember(sm);
                    Scene sceneAtCurrentLocation = session.getCurrentLocation().getScenes().get(session.getCurrentLocation().getScenes().indexOf(scene));
                    sceneAtCurrentLocation.getMembers().remove(sm);
                    session.getCurrentLocation().updateOperableItem(sceneAtCurrentLocation);
                }
            }

        }
    }

    /**
     * Handles DEVICE items only and unlinks both sides: the device leaves each schedule's items
     * and the schedule leaves the device. The loop iterates over a copy.
     */
    public void removeItemFromSchedules(final Item item) {

        if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
            AviOnLogger.i(TAG, "removing item from groups");
            Device device = (Device) item;
            List<Schedule> schedules = Lists.newArrayList(device.getSchedules());
            for (Schedule schedule : schedules) {
                schedule.getOperableItems().remove(device);
                device.removeSchedule(schedule);
            }
        }
    }

    /**
     * Can run when no timer exists; in GATT mode it also stops discovery and unregisters
     * discoverReceiver.
     */
    public void stopUnclaimTimer() {
        AviOnLogger.v(TAG, "stop UnClaim timer ");

        if (unclaimTimer != null) {
            unclaimTimer.cancel();
            unclaimTimer.purge();
            unclaimTimer = null;

            if (unclaimTimerTask != null) {
                unclaimTimerTask.cancel();
            }
        }

        if (bleService.isOnGattMode()) {
            getBLEService().discover(false); // Stop discovery
            LocalBroadcastManager.getInstance(context).unregisterReceiver(discoverReceiver);
        }
    }

    /**
     * Starts a fresh run: it resets all flags, tells the listener the process has begun, then
     * waits for an UnclaimEvent or a wake-up.
     */
    public void unClaim() {
        resetProcess();
        AviOnLogger.i(TAG, "start unclaim for item " + getAviId() + " this:" + this);
        listener.onDeviceUnclaimProcess();
        waitingForUnclaim = true;
    }

    public void unRegisterReceivers() {
        registerReceivers = false;
        AviOnLogger.v(TAG, "un-register receivers");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changesBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changesFailBroadcastReceiver);
        unRegisterUnclaimEventListener();
    }

    public void unRegisterUnclaimEventListener() {
        eventManager.unregister(this);
    }

    /**
     * The unclaiming flag turns duplicate UnclaimEvents into no-ops until the ping result clears
     * it. The event is cancelled in the event manager before the ping starts.
     */
    public void onEvent(UnclaimEvent event) {
        AviOnLogger.v(TAG, "on UnClaim event");
        if (!unclaiming) {
            unclaiming = true;
            eventManager.cancelEvent(event);
            pingRange();
        }
    }

    /**
     * Hands the decision to the listener; no flags change here.
     */
    public void onEvent(DeviceBrokenEvent event) {
        AviOnLogger.i(TAG, "item " + getAviId() + " is broken");
        listener.askForForceRemove();
    }

    /**
     * Clearing waitingForUnclaim means wake-ups after the overlay is dismissed do not start
     * removal.
     */
    public void onEvent(DismissOverlayEvent evt) {
        waitingForUnclaim = false;
    }

    /**
     * Both receivers pass the intent to onItemRemovedFromServer, which filters for a DELETE of
     * this item.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            onItemRemovedFromServer(intent);
        }
    };

    private BroadcastReceiver changesFailBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            onItemRemovedFromServer(intent);
        }
    };

    /**
     * Registered only by UnclaimTimerTask in GATT mode. A broadcast with a non-empty MAC that
     * matches the item marks it unclaimed, stops the scan timeout and the timer, and runs server
     * removal once.
     */
    private BroadcastReceiver discoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String address = intent.getStringExtra(BluetoothLeServiceActionParam.INSTANCE.getMAC_ADDRESS());
            AviOnLogger.i(TAG, "discoverReceiver item " + address + " vs " + item.getHardwareDescriptor().getMacAddress());

            if (!address.isEmpty() && item.getHardwareDescriptor().compareMacAddress(address)) {
                AviOnLogger.i(TAG, "item " + getAviId() + " found ready to claim again");

                unclaimed = true;
                unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
                stopUnclaimTimer();
                AviOnLogger.i(TAG, "alreadyDiscovered: " + alreadyDiscovered);

                if (!alreadyDiscovered) {
                    alreadyDiscovered = true;
                    AviOnLogger.i(TAG, "item discovered after UnClaim, remove it from server now");
                    removeItemFromServer();
                }
            }
        }
    };

    /**
     * Runs on the Timer thread UNCLAIM_TIMEOUT ms after the BLE unclaim. In GATT mode a
     * battery-powered device counts as gone at once, while any other device is looked for by
     * scanning. Outside GATT mode, a failed mesh ping counts the device as gone and it is removed
     * from the server.
     */
    private class UnclaimTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                AviOnLogger.i(TAG, "Launching UnclaimTimerTask to check if device is removed");
                if (bleService.isOnGattMode()) {
                    if (isBatteryPowered()) {
                        unclaimed = true;
                        unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
                        stopUnclaimTimer();
                        removeItemFromServer();
                    } else {
                        BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.register(context, discoverReceiver);
                        scanLeDevice(true); // Discover if device is available
                    }
                } else {
                    bleService.ping(item.getMeshAviId(), (MessageResponse messageResponse, MessageResponseCode responseCode) -> {
                        AviOnLogger.i(TAG, "item " + getAviId() + " ping is: " + responseCode.isSuccess());
                        if (!responseCode.isSuccess()) {
                            unclaimed = true;
                            unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
                            stopUnclaimTimer();
                            removeItemFromServer();
                        }
                    });
                }
            } catch (Exception ex) {
                onUnClaimFailed(ex);
            }
        }
    }
}
