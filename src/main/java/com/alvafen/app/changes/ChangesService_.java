/*
 * Runs each public change operation of the changes service as a background task. Every override
 * queues a task on the AndroidAnnotations BackgroundExecutor whose body calls the base-class
 * method with the same arguments, so callers return at once and the real work runs on a pool
 * thread. onCreate assigns the collaborator fields before the base class starts, and the static
 * intent builder addresses the service by Intent. A task's id decides whether a group cancel can
 * reach it, and its serial decides whether it waits for earlier tasks. A failure inside a task
 * goes to the default uncaught-exception handler.
 */
package com.alvafen.app.changes;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.dimming.RemoteResponseListener_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager_;

import java.util.List;
import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * Holds no state of its own: every field it assigns is declared in ChangesService.
 */
public final class ChangesService_ extends ChangesService {

    /**
     * Builds an Intent aimed at this subclass rather than at ChangesService, so the system starts
     * the variant that assigns its fields and queues work. Each call returns a new builder.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Gets all eight collaborators from their bean classes' getInstance_ factories, with the
     * service as context. Whether a bean is shared or newly made is decided by its own bean class.
     */
    private void init_() {
        changesExecutor = ChangesExecutor_.getInstance_(this);
        listener = RemoteResponseListener_.getInstance_(this);
        session = AviOnSession_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        productsManager = ProductsManager_.getInstance_(this);
        avidsRangesManager = AvidsRangesManager_.getInstance_(this);
        locationsManager = LocationsManager_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    }

    /**
     * Overrides Service.onCreate, which the system calls once when the service instance is created
     * and before any start request reaches it.
     */
    public void onCreate() {
        // init_ must run before super.onCreate so the base class finds its beans assigned.
        init_();
        super.onCreate();
    }

    /**
     * Returns at once, and the base sync runs later on a pool thread. Its empty id means a
     * cancelAll by id cannot target it, and its empty serial lets it run alongside other tasks,
     * including a second startSync.
     */
    @Override
    public void startSync() {
        // The Task arguments are id, delay in milliseconds and serial. A delay of 0 runs the task
        // as soon as a pool thread is free.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // ChangesService_.super names the base implementation. Calling startSync()
                    // here would reach this override again and queue a new task each time, without
                    // end.
                    ChangesService_.super.startSync();
                } catch (Throwable e) {
                    // Any Throwable, Errors included, is passed with the pool thread to the
                    // default uncaught-exception handler. The failure is then reported as if the
                    // thread had died, instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Tagged CANCELABLE: BackgroundExecutor.cancelAll("CANCELABLE", ...) removes it while it is
     * still pending, and can interrupt it while it runs if asked to. Untagged tasks such as
     * startSync are out of that call's reach.
     */
    @Override
    public void getChanges() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.getChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Also CANCELABLE and without a serial, so nothing here orders it against a getChanges queued
     * just before it. The two can run at the same time on different pool threads.
     */
    @Override
    public void updateChanges() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Protected, so only the service and its subclasses queue it. It has no id and so stays queued
     * through a cancel of the CANCELABLE group.
     */
    @Override
    protected void downloadPictures() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.downloadPictures();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The location is captured by reference, not copied. Edits the caller makes to it before the
     * task runs are seen by the base method.
     */
    @Override
    public void purgeLocation(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.purgeLocation(location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Unlike purgeLocation, it has an empty id, so a group cancel leaves it queued although it
     * takes the same kind of argument.
     */
    @Override
    public void migrateScheduleLocationUpdateChange(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.migrateScheduleLocationUpdateChange(location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * CANCELABLE. Create, update and delete tasks for a schedule have no serial, so the order the
     * caller issues them in is not kept here. For example, scheduleCreate followed by
     * scheduleUpdate on one schedule may run in either order or overlap.
     */
    @Override
    public void scheduleCreate(final Schedule schedule) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleCreate(schedule);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void scheduleUpdate(final Schedule schedule) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleUpdate(schedule);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Captures both the schedule and its location, so the task sees them as they are when it runs,
     * not as they were at the call.
     */
    @Override
    public void scheduleDelete(final Schedule schedule, final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleDelete(schedule, location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The two sets are captured as passed. If the caller clears or reuses a set before the task
     * starts, the base method sees the changed contents.
     */
    @Override
    public void associateScheduleToItems(final Schedule schedule, final Set<OperableItem> selectedOperableItems, final Set<OperableItem> unselectedOperableItems) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.associateScheduleToItems(schedule, selectedOperableItems, unselectedOperableItems);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The boolean paired is copied into the task at call time, while operableItem and both sets
     * stay shared with the caller.
     */
    @Override
    public void associateSchedules(final OperableItem operableItem, final Set<OperableItem> added, final Set<OperableItem> removed, final boolean paired) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.associateSchedules(operableItem, added, removed, paired);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * newTTL is a primitive, so the base method gets its value as it was at call time. The task is
     * CANCELABLE like the schedule and change operations.
     */
    @Override
    public void updateTTL(final int newTTL) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateTTL(newTTL);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The only task here with a serial. Every itemUpdated task shares the serial "itemUpdated", so
     * each one starts only after the one queued before it under that serial has finished, in
     * submission order. Two quick updates of one item therefore run one after the other and never
     * overlap.
     */
    @Override
    public void itemUpdated(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "itemUpdated") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemUpdated(item);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Has no serial, so unlike itemUpdated, two locationUpdated calls may run at the same time.
     */
    @Override
    public void locationUpdated(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.locationUpdated(location);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Not ordered against itemUpdated or itemCreated. A create, an update and a delete of one item
     * can reach the base class in any order relative to each other.
     */
    @Override
    public void itemDeleted(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemDeleted(item);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Empty id and serial, as for itemDeleted. The item reference stays shared with the caller
     * until the task runs.
     */
    @Override
    public void itemCreated(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemCreated(item);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Runs in the pool like the other untagged item notifications, and nothing here waits for it
     * to finish.
     */
    @Override
    public void itemVersionUpdated(final HardwareDescriptorable hardwareDescriptorable) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemVersionUpdated(hardwareDescriptorable);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * powerOn is copied at call time. Queuing on and then off for one item gives no guarantee
     * which reaches the base method first, since the tasks have no serial.
     */
    @Override
    public void powerOperableItem(final OperableItem operableItem, final boolean powerOn) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.powerOperableItem(operableItem, powerOn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The hslValues list is shared, not copied, so the base method reads its contents as they are
     * when the task runs.
     */
    @Override
    public void candlelight(final OperableItem operableItem, final List<Integer> hslValues) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.candlelight(operableItem, hslValues);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Untagged, like powerOperableItem and dimOperableItem, so a cancel of the CANCELABLE group
     * does not remove it.
     */
    @Override
    public void sceneChangeAction(final OperableItem operableItem, final BluetoothLeService.SceneAction sceneAction) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.sceneChangeAction(operableItem, sceneAction);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The favorites list is captured by reference, so the base method receives it in the order it
     * holds when the task runs.
     */
    @Override
    public void updateFavorites(final List<OperableItem> favorites) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateFavorites(favorites);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * intensity is copied at call time. Quick calls, for example 30 then 60 then 90, each queue a
     * separate task with no serial, so they may reach the base method out of order.
     */
    @Override
    public void dimOperableItem(final OperableItem operableItem, final int intensity) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.dimOperableItem(operableItem, intensity);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * action and hslColor are passed through unchanged, and the list stays shared with the caller.
     */
    @Override
    public void colorOperableItem(final OperableItem operableItem, final String action, final List<Integer> hslColor) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.colorOperableItem(operableItem, action, hslColor);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * CANCELABLE, as are countdownDelete and the three notification operations after it.
     */
    @Override
    public void countdownCreate(final OperableItem operableItem) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.countdownCreate(operableItem);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * A delete queued right after countdownCreate for the same item is not held back until the
     * create finishes.
     */
    @Override
    public void countdownDelete(final OperableItem operableItem) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.countdownDelete(operableItem);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The notification object is captured by reference and handed to the base method when the task
     * runs.
     */
    @Override
    public void notificationCreate(final AviOnLocalNotification notification) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.notificationCreate(notification);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * CANCELABLE with no serial, so a pending cancel of the group drops it along with any create
     * queued for the same notification.
     */
    @Override
    public void notificationUpdate(final AviOnLocalNotification notification) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.notificationUpdate(notification);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * No serial puts it after a pending notificationCreate or notificationUpdate of the same
     * notification.
     */
    @Override
    public void notificationDelete(final AviOnLocalNotification notification) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.notificationDelete(notification);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Takes no arguments. Being CANCELABLE, it is dropped by a group cancel if it has not started.
     */
    @Override
    public void sendLogData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.sendLogData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same pattern as sendLogData, and the two may run at the same time.
     */
    @Override
    public void sendRadarData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangesService_.super.sendRadarData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Its target class is fixed to ChangesService_, so intents built here start this subclass, and
     * the inherited ServiceIntentBuilder methods such as start() act on that intent.
     */
    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ChangesService_.class);
        }
    }
}
