/*
 * Prepares BehaviorModesActivity for launch. onCreate installs a per-instance view notifier,
 * obtains helpers, copies five intent extras into fields and calls afterExtras, runs the parent's
 * onCreate, and then inflates activity_behavior_modes, which fires onViewChanged. onViewChanged
 * binds the message and mode views, sends clicks on ten mode rows to three handlers by group, and
 * finally calls afterViews. UI methods of the parent are posted to the main thread, and slower
 * ones run on AndroidAnnotations' background executor. IntentBuilder_ writes the same extra keys
 * that injectExtras reads.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.IdLocator;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Acts as its own bean holder, view finder and view-change listener; the notifier field ties view
 * binding to setContentView.
 */
public final class BehaviorModesActivity_ extends BehaviorModesActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * The first three keys carry primitive booleans read with getBoolean, and the last two carry
     * Serializable locators read with getSerializable.
     */
    public final static String IS_START_MODE_EXTRA = "isStartMode";
    public final static String IS_MS_MODE_ONLY_EXTRA = "isMSModeOnly";
    public final static String IS_ALS_MODE_ONLY_EXTRA = "isALSModeOnly";
    public final static String BEHAVIOR_ID_EXTRA = "behaviorId";
    public final static String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";

    /**
     * Fired by each setContentView overload; this activity is registered on it during init, while
     * onCreate has it installed as the current notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();
    /**
     * A HashMap keyed by exact class; putting a second bean of the same class replaces the first.
     */
    private final Map<Class<?>, Object> beans = new HashMap<Class<?>, Object>();

    /**
     * Runs before super.onCreate, so the helpers and extras are ready by the time the parent's
     * onCreate runs.
     */
    private void init(Bundle savedInstanceState) {
        // The static registration targets the current notifier, which onCreate has just set to
        // onViewChangedNotifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        injectExtras();
    }

    /**
     * Only keys that are present overwrite fields, so absent keys keep defaults or earlier values.
     * setIntent repeats the whole step.
     */
    private void injectExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                // A key present with a null value sets controllerLocator to null; a value of
                // another type throws ClassCastException.
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(BEHAVIOR_ID_EXTRA)) {
                // The value must be an IdLocator, as IntentBuilder_.behaviorId stores it.
                behaviorId = ((IdLocator) extras_.getSerializable(BEHAVIOR_ID_EXTRA));
            }
            if (extras_.containsKey(IS_START_MODE_EXTRA)) {
                // Bundle.getBoolean returns false when the stored value is not a boolean, so a
                // wrongly typed extra reads as false instead of throwing.
                isStartMode = extras_.getBoolean(IS_START_MODE_EXTRA);
            }
            if (extras_.containsKey(IS_MS_MODE_ONLY_EXTRA)) {
                isMSModeOnly = extras_.getBoolean(IS_MS_MODE_ONLY_EXTRA);
            }
            if (extras_.containsKey(IS_ALS_MODE_ONLY_EXTRA)) {
                isALSModeOnly = extras_.getBoolean(IS_ALS_MODE_ONLY_EXTRA);
            }
        }
        // afterExtras runs on every pass, even when the intent has no extras, so it always sees
        // the current field values, including after setIntent.
        afterExtras();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    protected void checkConnection() {
        // The parent's check is queued on the main thread and this method returns before it runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Calls that share the serial key "checkLocation" run one at a time on background threads.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    BehaviorModesActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler so it is
                    // not swallowed by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // The parent's storage-permission check runs off the main thread about 1000 ms after the
        // call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorModesActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Returns null when no bean of that class is stored; the unchecked cast defers any type
        // mismatch to the caller.
        return (T) beans.get(beanClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null if the current content view has no view with this id.
        return (T) findViewById(id);
    }

    @Override
    protected void migrateSchedules() {
        // Migration runs immediately on a background thread and never blocks the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorModesActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier becomes current so that init's registration lands on it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        // By now init has set the helpers and extras and has called afterExtras.
        super.onCreate(savedInstanceState);
        // The previous notifier is restored before setContentView; binding still works because
        // setContentView fires the instance field, on which this activity is registered.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout here triggers onViewChanged and then afterViews, after both the
        // parent's onCreate and afterExtras, so afterViews can rely on the extras and the views.
        setContentView(R.layout.activity_behavior_modes);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null, and a view of another type makes the cast throw.
        userMessage = (UserMessage) hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = (ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage);
        motionModeTitle = (CustomCellView) hasViews.internalFindViewById(R.id.motion_mode_title);
        alsModeTitle = (CustomCellView) hasViews.internalFindViewById(R.id.als_mode_title);
        motionModeContainer = hasViews.internalFindViewById(R.id.motion_mode_container);
        alsModeContainer = hasViews.internalFindViewById(R.id.als_mode_container);
        // Click targets are only looked up into locals; they are not kept as fields.
        View dayToNightOccupancyMode = hasViews.internalFindViewById(com.alvafen.R.id.day_to_night_occupancy_motion_mode);
        View emergencyNightOccupancyMode = hasViews.internalFindViewById(com.alvafen.R.id.emergency_night_occupancy_motion_mode);
        View endlessOccupancyMode = hasViews.internalFindViewById(com.alvafen.R.id.endless_occupancy_motion_mode);
        View lastDimmingOccupancyMode = hasViews.internalFindViewById(com.alvafen.R.id.last_dimming_occupancy_motion_mode);
        View standardOccupancyMode = hasViews.internalFindViewById(com.alvafen.R.id.standard_occupancy_motion_mode);
        View disabledMode = hasViews.internalFindViewById(com.alvafen.R.id.disabled_motion_mode);
        View vacancyMode = hasViews.internalFindViewById(com.alvafen.R.id.vacancy_motion_mode);
        View openLoopM = hasViews.internalFindViewById(com.alvafen.R.id.open_loop_mode);
        View closedLoopM = hasViews.internalFindViewById(com.alvafen.R.id.closed_loop_mode);
        View disableALSM = hasViews.internalFindViewById(com.alvafen.R.id.disable_als_mode);
        // A listener is attached only when the view exists, so a layout without one of these ids
        // just leaves that row inert.
        if (dayToNightOccupancyMode != null) {
            dayToNightOccupancyMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All five occupancy rows call onOccupancyModeClicked with the clicked view,
                    // so one handler serves them all.
                    onOccupancyModeClicked(view);
                }
            });
        }
        if (emergencyNightOccupancyMode != null) {
            emergencyNightOccupancyMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOccupancyModeClicked(view);
                }
            });
        }
        if (endlessOccupancyMode != null) {
            endlessOccupancyMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOccupancyModeClicked(view);
                }
            });
        }
        if (lastDimmingOccupancyMode != null) {
            lastDimmingOccupancyMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOccupancyModeClicked(view);
                }
            });
        }

        // The standard occupancy row joins the same handler as the other four occupancy rows.
        if (standardOccupancyMode != null) {
            standardOccupancyMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOccupancyModeClicked(view);
                }
            });
        }
        // The disabled and vacancy rows both go to onMSModeClicked.
        if (disabledMode != null) {
            disabledMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMSModeClicked(view);
                }
            });
        }
        if (vacancyMode != null) {
            vacancyMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMSModeClicked(view);
                }
            });
        }
        // The open-loop, closed-loop and disable-ALS rows all go to onALSModeClicked.
        if (openLoopM != null) {
            openLoopM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onALSModeClicked(view);
                }
            });
        }
        if (closedLoopM != null) {
            closedLoopM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onALSModeClicked(view);
                }
            });
        }
        if (disableALSM != null) {
            disableALSM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onALSModeClicked(view);
                }
            });
        }
        // Runs last, once every field is bound and every listener attached; each later
        // setContentView repeats the binding and calls afterViews again.
        afterViews();
    }

    @Override
    public void openLogin() {
        // Opening login is posted to the main thread, so background callers can request it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int textId, final int progress) {
        // Both values are captured and the parent update runs on the main thread in the order the
        // tasks were posted.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.publishProgress(textId, progress);
            }
        }, 0L);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        // Overwrites any earlier bean of the same class.
        beans.put(beanClass, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // The help-dialog reset runs on a background thread roughly one second after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorModesActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // After the parent sets the layout, the notifier rebinds all views and listeners and calls
        // afterViews again.
        super.setContentView(layoutResID);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras from the new intent and calls afterExtras again; fields whose keys are
        // absent keep their values.
        super.setIntent(newIntent);
        injectExtras();
    }

    @Override
    public void showMessage(final int resId) {
        // The message appears later on the main thread, not within this call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.showMessage(resId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean bFull, final String title, final String message) {
        // The arguments are captured unchanged for the main-thread call to the parent.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.showProgressDialog(activity, bFull, title, message);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        // Queued behind any publishProgress tasks posted earlier, so it takes effect after them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    /**
     * A platform-fragment launch sends results back to that fragment.
     */
    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Support-fragment launches take first priority in startForResult.
     */
    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Notifies the listener like the other overloads, so a view set this way is bound too.
        super.setContentView(view, params);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        // Also notifies, so every setContentView path ends in onViewChanged.
        super.setContentView(view);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * Each setter returns the builder for chaining; the fragment fields choose the launcher in
     * startForResult.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, BehaviorModesActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity supplies the context, and the fragment is kept so results
            // reach it.
            super(fragment.getActivity(), BehaviorModesActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BehaviorModesActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Preference order is support fragment, then platform fragment, then activity context.
            // Every path passes lastOptions. From a non-activity context the request
            // code is ignored and no result comes back.
            if (fragmentSupport != null) {
                fragmentSupport.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the builder's context so the caller can chain post-launch calls.
            return new PostActivityStarter(context);
        }

        /**
         * Stored as a primitive boolean, which matches the getBoolean read in injectExtras.
         */
        public IntentBuilder_ isStartMode(boolean isStartMode) {
            return ((IntentBuilder_) super.extra(IS_START_MODE_EXTRA, isStartMode));
        }

        /**
         * Same storage as isStartMode; the flag is read into isMSModeOnly when extras are
         * injected.
         */
        public IntentBuilder_ isMSModeOnly(boolean isMSModeOnly) {
            return ((IntentBuilder_) super.extra(IS_MS_MODE_ONLY_EXTRA, isMSModeOnly));
        }

        /**
         * Read back into isALSModeOnly through getBoolean.
         */
        public IntentBuilder_ isALSModeOnly(boolean isALSModeOnly) {
            return ((IntentBuilder_) super.extra(IS_ALS_MODE_ONLY_EXTRA, isALSModeOnly));
        }

        /**
         * The value is stored under BEHAVIOR_ID_EXTRA and ends up in the behaviorId field.
         */
        public IntentBuilder_ behaviorId(IdLocator pickBehaviorId) {
            return ((IntentBuilder_) super.extra(BEHAVIOR_ID_EXTRA, pickBehaviorId));
        }

        /**
         * Stored as a Serializable under the key shared with injectExtras; null overwrites
         * controllerLocator with null.
         */
        public IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            return ((IntentBuilder_) super.extra(CONTROLLER_LOCATOR_EXTRA, controllerLocator));
        }

    }

}
