/*
 * Extends McWongControllerActivity to supply its collaborators, its "locator" intent extra, its
 * view references and click handlers, and the threads its overridden methods run on. During
 * onCreate the collaborators and the extra are set before the superclass runs. Setting the content
 * view then fires onViewChanged, which binds the views and calls afterViews. Most overrides
 * forward to the superclass through UiThreadExecutor so the body runs on the main thread, while a
 * handful go through BackgroundExecutor instead. IntentBuilder_ builds the launch intent and picks
 * whether a fragment, an activity or a plain context starts it.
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

public final class McWongControllerActivity_
    extends McWongControllerActivity
    implements BeanHolder, HasViews, OnViewChangedListener  {

    /**
     * Key under which the builder's locator method stores the ItemLocator and under which
     * injectExtras_ reads it back, so both sides must keep using this constant.
     */
    public final static String LOCATOR_EXTRA = "locator";
    /**
     * Collects the listeners registered while it is the current notifier during onCreate; each
     * setContentView overload notifies it, which is what makes onViewChanged run.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Backing store for putBean and getBean, keyed by class, so it holds one bean per class and a
     * later put replaces the earlier one.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    /**
     * Fills the inherited collaborator fields, then the locator extra, and only then calls
     * afterInject, so afterInject can rely on all of them being set. Registering this activity
     * first puts it on the notifier that onCreate swapped in. ScheduleAndScenesHelper_,
     * UnClaimProcess_, OverlayDialogHelper_ and SaveCancelHelper_ are given null as their second
     * argument.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        // getExtras returns null when the intent carries no extras at all, hence the null check
        // before the key lookup.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // When the key is missing the locator field keeps whatever value it already had, so an
            // intent without the extra does not clear it.
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                this.locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so that the registrations made inside init_ land on
        // it; the previous notifier is put back right after super.onCreate, leaving other
        // components unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the superclass already sees the injected fields and the
        // locator when its own onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the previous notifier is restored; it goes through the override below,
        // which triggers onViewChanged and from there afterViews.
        setContentView(R.layout.activity_base_sensor_controller_settings);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies only after the layout is in place, so the lookups in
        // onViewChanged find the new views rather than the old ones.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry points for building a launch intent; the fragment variants keep the fragment so that
     * startForResult can deliver the result to it.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    protected void checkConnection() {
        // Posts the superclass call to UiThreadExecutor with no delay, so the body runs on the
        // main thread whichever thread calls this method; the other UI-bound overrides below
        // follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.dismissOverlay();
            }
        }, 0L);
    }

    @Override
    public void onClickALSCell(@NotNull final View view) {
        // Click handlers also go through the posted Runnable, so the superclass body runs after
        // the current click dispatch returns rather than inside it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickALSCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickSensitivityCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickSensitivityCell(view);
            }
        }, 0L);
    }

    @Override
    protected void migrateSchedules() {
        // Runs the superclass body on a BackgroundExecutor thread with no delay and an empty
        // serial; any Throwable is handed to the default uncaught exception handler on that thread
        // instead of being dropped by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    McWongControllerActivity_.super.migrateSchedules();
                } catch (Throwable _t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _t);
                }
            }

        });
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0L);
    }

    @Override
    public void onClickMotionEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickMotionEvent(view);
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // The 1000 ms delay means the permission check starts about one second after this call
        // returns, on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            public void execute() {
                try {
                    McWongControllerActivity_.super.checkStoragePermission();
                } catch (Throwable _t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _t);
                }
            }

        });
    }

    @Override
    protected void onDateInfoLoaded(@NotNull final String dateInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onDateInfoLoaded(dateInfo);
            }
        }, 0L);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onUnClaimFail();
            }
        }, 0L);
    }

    @Override
    public void onClickLevelCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickLevelCell(view);
            }
        }, 0L);
    }

    @Override
    protected void onTimeInfoLoaded(@NotNull final String timeInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onTimeInfoLoaded(timeInfo);
            }
        }, 0L);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onItemNotFound();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity mActivity, final boolean Cancelable, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.showProgressDialog(mActivity, Cancelable, title, message);
            }
        }, 0L);
    }

    @Override
    public void onClickTimeCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickTimeCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickBehaviorsCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickBehaviorsCell(view);
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int title, final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.publishProgress(title, message);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void onClickColorCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickColorCell(view);
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The "checkLocation" serial makes repeated calls queue behind each other, so two location
        // checks never run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            public void execute() {
                try {
                    McWongControllerActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable _t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _t);
                }
            }

        });
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.setUpOperableItems();
            }
        }, 0L);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onUnClaimCompleted();
            }
        }, 0L);
    }

    @Override
    public void refreshInfoView(@NotNull final WakeUpMessageResponse wakeUpMessage) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.refreshInfoView(wakeUpMessage);
            }
        }, 0L);
    }

    @Override
    public void onClickMSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickMSCell(view);
            }
        }, 0L);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }, 0L);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.launchOTAU();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged look views up through the HasViews interface; the result is null when
        // the id is absent from the current layout.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field ends up null if the current layout lacks that id, so code reading these
        // fields has to allow for null.
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        settingsHeader = hasViews.internalFindViewById(R.id.settings_header);
        activeCell = hasViews.internalFindViewById(R.id.active_cell);
        associatedDeviceCell = hasViews.internalFindViewById(R.id.associated_device_cell);
        behaviorsCell = hasViews.internalFindViewById(R.id.behaviors_cell);
        msModeCell = hasViews.internalFindViewById(R.id.ms_mode_cell);
        alsModeCell = hasViews.internalFindViewById(R.id.als_mode_cell);
        motionLevelCell = hasViews.internalFindViewById(R.id.motion_level_cell);
        timeDelay1Cell = hasViews.internalFindViewById(R.id.time_delay_1_cell);
        dimLevelCell = hasViews.internalFindViewById(R.id.dim_level_cell);
        timeDelay2Cell = hasViews.internalFindViewById(R.id.time_delay_2_cell);
        sensitivityCell = hasViews.internalFindViewById(R.id.sensitivity_cell);
        photocellCell = hasViews.internalFindViewById(R.id.photocell_cell);
        alsClosedLoopSettingsCell = hasViews.internalFindViewById(R.id.als_closed_loop_cell);
        // These two views are kept local because only their click listeners are needed, and each
        // listener is attached only when its view exists.
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    McWongControllerActivity_.this.editPicture();
                }
            });
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    McWongControllerActivity_.this.editName();
                }
            });
        }
        // Called last, after every view field and listener is set, and again on each later
        // setContentView call.
        afterViews();
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.refresh();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int string) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.showMessage(string);
            }
        }, 0L);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.updateAssociatedItem();
            }
        }, 0L);
    }

    @Override
    public void onClickStandByEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                McWongControllerActivity_.super.onClickStandByEvent(view);
            }
        }, 0L);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Same one-second delayed background pattern as checkStoragePermission, with failures
        // routed to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            public void execute() {
                try {
                    McWongControllerActivity_.super.reEnableHelpDialog();
                } catch (Throwable _t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _t);
                }
            }

        });
    }

    @Override
    public <T>void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T>T getBean(Class<T> beanClass) {
        // Unchecked cast of the stored bean; returns null when nothing was put for that class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the locator extra so a replacement intent can update it; if the new intent
        // lacks the key, the old locator stays.
        super.setIntent(newIntent);
        injectExtras_();
    }


    /**
     * Carries the target class and the extras; the constructors record which fragment, if any,
     * should launch the activity and receive its result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, McWongControllerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the builder's context, so the fragment should
            // already be attached to an activity when the builder is made.
            super(fragment.getActivity(), McWongControllerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), McWongControllerActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of choice: the androidx fragment, then the platform fragment, then an Activity
            // context. With any other context, such as an application context, the activity is
            // started with no result and requestCode is ignored.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ locator(ItemLocator locator) {
            // Stores the locator under LOCATOR_EXTRA, which the started activity's injectExtras_
            // reads back during init_.
            return ((IntentBuilder_) super.extra(LOCATOR_EXTRA, locator));
        }

    }

}
