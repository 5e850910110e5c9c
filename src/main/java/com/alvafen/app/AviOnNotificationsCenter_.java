/*
 * Singleton subclass of AviOnNotificationsCenter that fills its three beans and moves each write,
 * each creation and refreshCount onto the SERIAL background queue, and countUpdated onto the main
 * thread. The base class calls refreshCount and countUpdated as ordinary virtual calls, so init
 * and onEvent also end up in these overrides. The count is read on the queue after every write
 * queued before it, then handed to the main thread, where pendingCount changes and the event is
 * posted. init_ does not call init, so the listener and the first count wait until a caller
 * invokes init.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationActionType;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Device;
import com.alvafen.domain.TargetItem;
import com.alvafen.persistence.RoomLocalNotificationsRepository_;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnNotificationsCenter_
    extends AviOnNotificationsCenter {

    /**
     * Application context from the first getInstance_ call; later calls with other contexts reuse
     * it.
     */
    private Context context_;

    private static AviOnNotificationsCenter_ instance_;

    private AviOnNotificationsCenter_(Context context) {
        context_ = context;
    }

    /**
     * Only the application context is kept, so an Activity passed on the first call is not held
     * for the life of the process.
     */
    public static AviOnNotificationsCenter_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set to null while beans are built and restored right
            // after init_, so nothing injected here is tied to a view the caller may be setting
            // up.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Assigned before init_, so beans that inject this one back get this same instance.
            instance_ = new AviOnNotificationsCenter_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Runs once per process, because getInstance_ calls it only when the instance is first made;
     * each bean comes from its own factory with the stored context.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        repository = RoomLocalNotificationsRepository_.getInstance_(context_);
    }

    @Override
    public void addLocalNotification(final AviOnLocalNotification notification) {
        // The call returns at once and the parent body runs later on the SERIAL queue, after every
        // task already queued there, so an add followed by a delete of the same notification runs
        // in that order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    // Going through super reaches the parent body; calling addLocalNotification on
                    // this would only queue another task instead of doing the work.
                    AviOnNotificationsCenter_.super.addLocalNotification(notification);
                } catch (Throwable e) {
                    // A Throwable from the parent body is handed to the default uncaught-exception
                    // handler rather than thrown out of the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void deleteLocalNotification(final AviOnLocalNotification notification) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsCenter_.super.deleteLocalNotification(notification);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void deleteAllLocalNotificationsLocally() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsCenter_.super.deleteAllLocalNotificationsLocally();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void deleteAllLocalNotificationsForItem(final TargetItem target) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsCenter_.super.deleteAllLocalNotificationsForItem(target);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void updateNotificationChangesExecutor(final long aviId, final long locationId, final Map<String, String> action, final String status) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsCenter_.super.updateNotificationChangesExecutor(aviId, locationId, action, status);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void deleteNotificationChangesExecutor(final long aviId, final long locationId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsCenter_.super.deleteNotificationChangesExecutor(aviId, locationId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void updateLocalNotificationToResolved(final AviOnLocalNotificationCode code, final long aviId, final AviOnLocalNotificationTargetItemType targetType, final AviOnLocalNotificationActionType actionType) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    // The lookup, the action-type check and the server update all happen inside
                    // this one task, so no other write on SERIAL can come between finding the
                    // notification and marking it resolved.
                    AviOnNotificationsCenter_.super.updateLocalNotificationToResolved(code, aviId, targetType, actionType);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void createGroupRepairLocalNotification(final long groupId, final Set<Long> failedIds) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    // failedIds is read only when the task runs, so the caller must leave the set
                    // unchanged until then; an empty set gives an empty device list.
                    AviOnNotificationsCenter_.super.createGroupRepairLocalNotification(groupId, failedIds);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void createScheduleCheckupLocalNotification(final List<Device> devices) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    // Every device is handled in this single task, so three devices give three
                    // create calls back to back, each with its own id from nextAviId.
                    AviOnNotificationsCenter_.super.createScheduleCheckupLocalNotification(devices);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void createSensorConfigErrorNotification(final long aviId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsCenter_.super.createSensorConfigErrorNotification(aviId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void createWifiNotConfiguredLocalNotification(final long aviId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsCenter_.super.createWifiNotConfiguredLocalNotification(aviId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void refreshCount() {
        // Queuing this on SERIAL means the count is read only after writes queued earlier have
        // been applied.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, SERIAL) {
            @Override
            public void execute() {
                try {
                    // The parent then calls countUpdated, which lands in the override below and
                    // moves to the main thread.
                    AviOnNotificationsCenter_.super.refreshCount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void countUpdated(final int count) {
        // Posted to the main thread with no delay, so pendingCount is written and the change event
        // is posted only from there, after the background count has finished.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AviOnNotificationsCenter_.super.countUpdated(count);
            }
        }, 0L);
    }
}
