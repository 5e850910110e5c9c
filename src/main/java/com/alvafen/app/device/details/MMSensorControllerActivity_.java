/*
 * Sets up the MMSensorControllerActivity screen: it supplies the helpers the screen uses, reads
 * the "locator" extra, binds views and moves many base-class methods onto the main thread or
 * background threads through the AndroidAnnotations executors. In onCreate the helpers and extras
 * are filled in before the base onCreate runs, and then the layout is set. Setting the layout
 * notifies onViewChanged, which binds the view fields and click handlers and then calls
 * afterViews. Most overridden callbacks post the base method to the main thread, while a few run
 * the base method on background threads. The nested IntentBuilder_ builds the start intent,
 * carrying the locator under the same key that injectExtras_ reads.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as its own bean holder, view source and view-change listener, so onViewChanged is called on
 * this instance once a layout is in place.
 */
public final class MMSensorControllerActivity_ extends MMSensorControllerActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Holds the same key that injectExtras_ and IntentBuilder_.locator use as a literal, so a
     * change here must be made in all three places.
     */
    public static final String LOCATOR_EXTRA = "locator";
    /**
     * Owned by this instance. Every setContentView overload fires it, which in turn calls
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keyed by class, so putBean with a class already stored replaces the earlier bean.
     */
    private Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity's own notifier is made current only while init_ and the base onCreate run,
        // so listeners registered in that window attach to it. The previous notifier is restored
        // right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so helpers, the locator and afterInject are in place before
        // the base class's onCreate code uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored. It goes through the override below, which fires
        // onViewChanged and therefore afterViews.
        setContentView(R.layout.activity_base_sensor_controller_settings);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity with the notifier made current in onCreate, so the later
        // setContentView reaches onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        // The helpers fetched with a null second argument are given no root fragment, only this
        // activity as their context.
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        // Extras are read before afterInject, so afterInject can already use locator when the
        // intent carries one.
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras, or no "locator" key, the field keeps whatever value it had: null on
        // first creation, or the previous locator when called again from setIntent.
        if (extras_ != null) {
            if (extras_.containsKey("locator")) {
                // The cast assumes the extra was stored as an ItemLocator, as
                // IntentBuilder_.locator does.
                locator = ((com.alvafen.domain.ItemLocator) extras_.getSerializable("locator"));
            }
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the current layout lacks that id. The fields are simply
        // assigned, with no null check.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        activeCell = ((CustomCellView) hasViews.internalFindViewById(R.id.active_cell));
        associatedDeviceCell = ((CustomCellView) hasViews.internalFindViewById(R.id.associated_device_cell));
        behaviorsCell = ((CustomCellView) hasViews.internalFindViewById(R.id.behaviors_cell));
        msModeCell = ((CustomCellView) hasViews.internalFindViewById(R.id.ms_mode_cell));
        alsModeCell = ((CustomCellView) hasViews.internalFindViewById(R.id.als_mode_cell));
        motionLevelCell = ((CustomCellView) hasViews.internalFindViewById(R.id.motion_level_cell));
        timeDelay1Cell = ((CustomCellView) hasViews.internalFindViewById(R.id.time_delay_1_cell));
        dimLevelCell = ((CustomCellView) hasViews.internalFindViewById(R.id.dim_level_cell));
        timeDelay2Cell = ((CustomCellView) hasViews.internalFindViewById(R.id.time_delay_2_cell));
        sensitivityCell = ((CustomCellView) hasViews.internalFindViewById(R.id.sensitivity_cell));
        photocellCell = ((CustomCellView) hasViews.internalFindViewById(R.id.photocell_cell));
        alsClosedLoopSettingsCell = ((CustomCellView) hasViews.internalFindViewById(R.id.als_closed_loop_cell));
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // Click handlers are attached only when the view exists, so a layout without item_image or
        // edit_name just has no picture or name editing.
        if (view_item_image != null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MMSensorControllerActivity_.this.editPicture();
                }
            });
        }
        if (view_edit_name != null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MMSensorControllerActivity_.this.editName();
                }
            });
        }
        // Runs only after every view field above is assigned. Because each setContentView call
        // fires this method again, a second call rebinds the views and repeats afterViews.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base layout is set first, so the lookups in onViewChanged find the new views.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent, for example from onNewIntent, re-reads extras, so a new "locator"
        // overwrites the field. An intent without that key leaves the old locator in place.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast. It returns null when no bean was stored for the class, and it fails at
        // the call site if a bean of another type was stored under that key.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged look views up through the HasViews interface.
        return findViewById(id);
    }

    @Override
    protected void dismissOverlay() {
        // runTask posts the base method to the main-thread queue with no delay, so this call
        // returns before dismissOverlay actually runs, even when made on the main thread. The
        // callbacks below that use UiThreadExecutor follow the same pattern, which lets background
        // code call UI methods.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.dismissOverlay();
            }
        }, 0);
    }

    @Override
    public void publishProgress(final int titleId, final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.publishProgress(titleId, messageId);
            }
        }, 0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onUnClaimCompleted();
            }
        }, 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onUnClaimFail();
            }
        }, 0);
    }

    @Override
    public void refreshInfoView(@NotNull final WakeUpMessageResponse wakeResponse) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.refreshInfoView(wakeResponse);
            }
        }, 0);
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.setUpOperableItems();
            }
        }, 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onItemNotFound();
            }
        }, 0);
    }

    @Override
    public void onClickColorCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickColorCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickMSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickMSCell(view);
            }
        }, 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.refresh();
            }
        }, 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.showMessage(messageId);
            }
        }, 0);
    }

    @Override
    public void onClickALSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickALSCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickStandByEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickStandByEvent(view);
            }
        }, 0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0);
    }

    @Override
    public void onClickSensitivityCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickSensitivityCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickTimeCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickTimeCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickLevelCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickLevelCell(view);
            }
        }, 0);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Runs the base method on a background thread about 1000 ms after the call. The empty
        // serial means the task is not ordered behind other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    MMSensorControllerActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    // Anything thrown is handed to the process's default uncaught-exception
                    // handler rather than lost in the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onClickMotionEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickMotionEvent(view);
            }
        }, 0);
    }

    @Override
    public void onClickBehaviorsCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onClickBehaviorsCell(view);
            }
        }, 0);
    }

    @Override
    protected void onDateInfoLoaded(@NotNull final String modifiedDate) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onDateInfoLoaded(modifiedDate);
            }
        }, 0);
    }

    @Override
    protected void onTimeInfoLoaded(@NotNull final String modifiedTime) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onTimeInfoLoaded(modifiedTime);
            }
        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancellable, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.showProgressDialog(activity, cancellable, title, message);
            }
        }, 0);
    }

    @Override
    protected void migrateSchedules() {
        // Starts at once on a background pool. Since its serial is empty, it can overlap with
        // other background tasks started here.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MMSensorControllerActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.updateAssociatedItem();
            }
        }, 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial "checkLocation" run one at a time in submission order, so
        // repeated calls queue up instead of overlapping.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    MMSensorControllerActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.launchOTAU();
            }
        }, 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Like reEnableHelpDialog, it waits about one second before running the base check on a
        // background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    MMSensorControllerActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MMSensorControllerActivity_.super.openLogin();
            }
        }, 0);
    }

    /**
     * Entry point for starting this screen. Chain locator(...) and then a start call on the
     * returned builder.
     */
    public static MMSensorControllerActivity_.IntentBuilder_ intent(Context context) {
        return new MMSensorControllerActivity_.IntentBuilder_(context);
    }

    public static MMSensorControllerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MMSensorControllerActivity_.IntentBuilder_(fragment);
    }

    /**
     * This overload takes an AndroidX fragment, so results are delivered to that fragment.
     */
    public static MMSensorControllerActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new MMSensorControllerActivity_.IntentBuilder_(fragment);
    }

    /**
     * Keeps whichever fragment started it, so startForResult can route the result back to that
     * fragment rather than to its activity.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<MMSensorControllerActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MMSensorControllerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, so the fragment should be attached
            // when this is built.
            super(fragment.getActivity(), MMSensorControllerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MMSensorControllerActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Priority order: AndroidX fragment, then platform fragment, then an Activity context.
            // This overload passes no launch options to the AndroidX fragment, while the other
            // routes pass lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive results, so requestCode
                        // is dropped and the screen is started plainly.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned on every branch so the caller can chain post-start steps such as
            // transitions on the same context.
            return new PostActivityStarter(context);
        }

        public MMSensorControllerActivity_.IntentBuilder_ locator(ItemLocator locator) {
            // Stores the locator as an extra under "locator", which injectExtras_ reads back when
            // the screen is created.
            return super.extra("locator", locator);
        }

    }

}
