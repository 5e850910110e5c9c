package com.alvafen.app;

import androidx.lifecycle.LiveData;

import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AviOnLocalNotificationsChangeEvent;
import com.alvafen.bus.AviOnLocalNotificationsModifiedEvent;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationAction;
import com.alvafen.domain.AviOnLocalNotificationActionType;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationLevel;
import com.alvafen.domain.AviOnLocalNotificationStatus;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Device;
import com.alvafen.domain.Location;
import com.alvafen.domain.TargetItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.RoomLocalNotificationsRepository;
import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * The local notifications of the current location. They are stored in the Room repository and
 * mirrored to the server as NOTIFICATION changes. Lookups run on the caller's thread, the UI thread
 * included; every write runs on one serial background queue, in call order. The number of open
 * notifications is cached for the unread marks and posted as AviOnLocalNotificationsChangeEvent on
 * the main thread after each change of the store.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AviOnNotificationsCenter implements Subscriber {

    private static final String TAG = AviOnNotificationsCenter.class.getSimpleName();

    protected static final String SERIAL = "local_notifications";

    @App
    protected AviOnApplication application;

    @Bean
    protected AviOnSession session;

    @Bean
    protected RoomLocalNotificationsRepository repository;

    private final EventManager eventManager = new EventManager();

    private boolean registered = false;

    private int pendingCount = 0;

    private long lastAviId = 0L;

    /**
     * Starts listening to the repository and counts the open notifications.
     */
    public synchronized void init() {
        if (!registered) {
            eventManager.register(this);
            registered = true;
        }
        refreshCount();
    }

    public boolean hasLocalNotificationsToRead() {
        return pendingCount > 0;
    }

    /**
     * The open notifications of the location, newest first; null without a location id.
     */
    public LiveData<List<AviOnLocalNotification>> getNotifications(Long locationId) {
        if (locationId == null) {
            return null;
        }
        return repository.getLatestNotifications(locationId);
    }

    public AviOnLocalNotification getLocalNotification(long aviId, long locationId) {
        return repository.getNotificationByAviId(aviId, locationId);
    }

    /**
     * The open notification with this code and single target, or null.
     */
    public AviOnLocalNotification getLocalNotificationByCodeAndTarget(int code, TargetItem target) {
        return repository.getNotificationByCodeAndTarget(code, target);
    }

    public boolean existsSensorConfigErrorNotification(long aviId) {
        return getLocalNotificationByCodeAndTarget(AviOnLocalNotificationCode.SENSOR_CONFIG_ERROR.getCodeValue(),
                new TargetItem(aviId, AviOnLocalNotificationTargetItemType.CONTROLLER)) != null;
    }

    @Background(serial = SERIAL)
    public void addLocalNotification(AviOnLocalNotification notification) {
        repository.add(notification);
    }

    @Background(serial = SERIAL)
    public void deleteLocalNotification(AviOnLocalNotification notification) {
        repository.remove(notification);
    }

    /**
     * Sends the deletion to the server; the local copy is left to deleteLocalNotification.
     */
    public void deleteServerNotification(AviOnLocalNotification notification) {
        ChangesService changesService = application.getChangesService();
        if (changesService != null) {
            changesService.notificationDelete(notification);
        }
    }

    @Background(serial = SERIAL)
    public void deleteAllLocalNotificationsLocally() {
        repository.removeAll();
    }

    @Background(serial = SERIAL)
    public void deleteAllLocalNotificationsForItem(TargetItem target) {
        repository.removeForTarget(target);
    }

    /**
     * A notification update that came from the server: a null action or status keeps the stored
     * one.
     */
    @Background(serial = SERIAL)
    public void updateNotificationChangesExecutor(long aviId, long locationId, Map<String, String> action, String status) {
        AviOnLocalNotification notification = repository.getNotificationByAviId(aviId, locationId);
        if (notification != null) {
            if (action != null) {
                notification.setAction(action);
            }
            if (status != null) {
                notification.setStatus(AviOnLocalNotificationStatus.Companion.fromStatus(status));
            }
            repository.update(notification);
        }
    }

    @Background(serial = SERIAL)
    public void deleteNotificationChangesExecutor(long aviId, long locationId) {
        AviOnLocalNotification notification = repository.getNotificationByAviId(aviId, locationId);
        if (notification != null) {
            repository.remove(notification);
        }
    }

    /**
     * Marks the open notification with this code and target resolved, here and on the server. A
     * notification whose action names another type is left open.
     */
    @Background(serial = SERIAL)
    public void updateLocalNotificationToResolved(AviOnLocalNotificationCode code, long aviId,
                                                  AviOnLocalNotificationTargetItemType targetType,
                                                  AviOnLocalNotificationActionType actionType) {
        AviOnLocalNotification notification = repository.getNotificationByCodeAndTarget(code.getCodeValue(),
                new TargetItem(aviId, targetType));
        if (notification == null) {
            return;
        }
        String type = notification.getAction().get(AviOnLocalNotificationAction.TYPE.getAction());
        if (type != null && !type.equals(actionType.getType())) {
            return;
        }
        AviOnLogger.i(TAG, "Resolving notification " + code + " for " + aviId);
        notification.setStatus(AviOnLocalNotificationStatus.RESOLVED);
        repository.update(notification);
        ChangesService changesService = application.getChangesService();
        if (changesService != null) {
            changesService.notificationUpdate(notification);
        }
    }

    /**
     * One notification for the group, listing the devices that failed to join it.
     */
    @Background(serial = SERIAL)
    public void createGroupRepairLocalNotification(long groupId, Set<Long> failedIds) {
        List<TargetItem> targets = Lists.newArrayList();
        for (Long id : failedIds) {
            targets.add(new TargetItem(id, AviOnLocalNotificationTargetItemType.DEVICE));
        }
        create(AviOnLocalNotificationCode.GROUP_ERROR, AviOnLocalNotificationLevel.ERROR,
                AviOnLocalNotificationActionType.GROUP_REPAIR,
                new TargetItem(groupId, AviOnLocalNotificationTargetItemType.GROUP), targets);
    }

    /**
     * One notification per device whose schedules failed to apply.
     */
    @Background(serial = SERIAL)
    public void createScheduleCheckupLocalNotification(List<Device> devices) {
        for (Device device : devices) {
            create(AviOnLocalNotificationCode.SCHEDULE_ERROR, AviOnLocalNotificationLevel.ERROR,
                    AviOnLocalNotificationActionType.SCHEDULE_REPAIR,
                    new TargetItem(device.getAviId(), AviOnLocalNotificationTargetItemType.DEVICE), null);
        }
    }

    @Background(serial = SERIAL)
    public void createSensorConfigErrorNotification(long aviId) {
        create(AviOnLocalNotificationCode.SENSOR_CONFIG_ERROR, AviOnLocalNotificationLevel.ERROR,
                AviOnLocalNotificationActionType.CONFIGURE_SENSOR,
                new TargetItem(aviId, AviOnLocalNotificationTargetItemType.CONTROLLER), null);
    }

    @Background(serial = SERIAL)
    public void createWifiNotConfiguredLocalNotification(long aviId) {
        create(AviOnLocalNotificationCode.WIFI_UNCONFIGURED, AviOnLocalNotificationLevel.WARNING,
                AviOnLocalNotificationActionType.OPEN_SETTINGS,
                new TargetItem(aviId, AviOnLocalNotificationTargetItemType.RAB), null);
    }

    /**
     * Stores a new notification for the current location and sends it to the server. Nothing is
     * created without a location, or while the same code is already open for the target.
     */
    private void create(AviOnLocalNotificationCode code, AviOnLocalNotificationLevel level,
                        AviOnLocalNotificationActionType actionType, TargetItem target, List<TargetItem> targets) {
        Location location = session.getCurrentLocation();
        if (location == null) {
            return;
        }
        if (repository.getNotificationByCodeAndTarget(code.getCodeValue(), target) != null) {
            return;
        }
        Map<String, String> action = Maps.newHashMap();
        action.put(AviOnLocalNotificationAction.TYPE.getAction(), actionType.getType());
        AviOnLocalNotification notification = new AviOnLocalNotification(0, nextAviId(), location.getAviId(), code,
                level, action, AviOnLocalNotificationStatus.CREATED, target,
                targets != null ? targets : Lists.<TargetItem>newArrayList());
        repository.add(notification);
        ChangesService changesService = application.getChangesService();
        if (changesService != null) {
            changesService.notificationCreate(notification);
        }
    }

    /**
     * The creation time in milliseconds, kept unique when several are made in the same one.
     */
    private synchronized long nextAviId() {
        lastAviId = Math.max(DateUtils.get().now().getTime(), lastAviId + 1);
        return lastAviId;
    }

    @Background(serial = SERIAL)
    protected void refreshCount() {
        Location location = session.getCurrentLocation();
        int count = location != null ? repository.countPendingNotifications(location.getAviId()) : 0;
        countUpdated(count);
    }

    @UiThread
    protected void countUpdated(int count) {
        pendingCount = count;
        eventManager.post(new AviOnLocalNotificationsChangeEvent(count));
    }

    public void onEvent(AviOnLocalNotificationsModifiedEvent event) {
        refreshCount();
    }
}
