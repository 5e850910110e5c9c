/*
 * Sets up the controller settings screen so that its helpers, its "locator" extra and its views
 * are all filled in before the superclass's hooks use them. onCreate swaps in this activity's
 * view-change notifier while init_ injects the helpers and extras and calls afterInject. After the
 * superclass's onCreate it restores the previous notifier and sets the layout, which fires
 * onViewChanged to bind views, attach click handlers and call afterViews. Most overridden
 * callbacks re-post the superclass body to the main thread, a few run it on a background executor,
 * and IntentBuilder_ builds the intent that launches this screen.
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
 * BeanHolder lets helpers store per-activity objects in beans_, and HasViews with
 * OnViewChangedListener routes view lookups through internalFindViewById.
 */
public final class AviOnControllerActivity_
    extends AviOnControllerActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * injectExtras_ reads this key and IntentBuilder_.locator writes it, so changing it on only
     * one side would leave locator unset.
     */
    public final static String LOCATOR_EXTRA = "locator";
    /**
     * This activity owns this notifier; listeners registered while it is current are told each
     * time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keyed by class, so each class holds at most one bean, and a second putBean for the same
     * class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Runs before super.onCreate, so every helper field and the locator are set by the time
     * afterInject and the superclass's onCreate run.
     */
    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current; onCreate has just made that
        // onViewChangedNotifier_, so onViewChanged fires on later setContentView calls.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        // Helpers obtained with a null second argument get no root fragment.
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        // Extras are read before afterInject, so that hook can already use locator.
        injectExtras_();
        afterInject();
    }

    /**
     * Leaves locator untouched when the intent has no extras or no "locator" key, so a value from
     * an earlier intent survives.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier stays current during injection and the superclass's onCreate,
        // and the previous one is restored afterwards, so later components do not register against
        // this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate has finished, and this call is what triggers
        // onViewChanged, so view binding and afterViews come after the superclass's setup.
        setContentView(R.layout.activity_base_sensor_controller_settings);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners, so the view fields are rebound whenever
        // the content view is replaced.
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
        // Re-reads extras so a new intent's locator replaces the old one; if the new intent lacks
        // the key, the previous value is kept.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * These are the entry points for launching this screen; the fragment variants take their
     * context from the fragment's activity.
     */
    public static AviOnControllerActivity_.IntentBuilder_ intent(Context context) {
        return new AviOnControllerActivity_.IntentBuilder_(context);
    }

    public static AviOnControllerActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new AviOnControllerActivity_.IntentBuilder_(fragment);
    }

    public static AviOnControllerActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new AviOnControllerActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Called by onViewChanged through the HasViews interface rather than by calling findViewById
     * directly.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: the caller's expected type decides T, and a mismatch shows up as
        // a ClassCastException where the result is used.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null when the layout lacks that id, and each cast requires the view
        // in the layout to have the declared type.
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
        thirdPartyActiveCell = ((CustomCellView) hasViews.internalFindViewById(R.id.third_party_active_cell));
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // Click listeners are attached only to views that exist in the current layout.
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AviOnControllerActivity_.this.editPicture();
                }

            }
            );
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AviOnControllerActivity_.this.editName();
                }

            }
            );
        }
        // Called last, so afterViews sees every bound view field.
        afterViews();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null when no bean of that class has been stored.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void publishProgress(final int titleId, final int messageId) {
        // Queues the superclass body on the main thread with no delay, and the call returns
        // without waiting for it, so callers on any thread can use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.publishProgress(titleId, messageId);
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.openLogin();
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int message) {
        // The message id is final so the queued Runnable can still read it after this method
        // returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.showMessage(message);
            }

        }
        , 0);
    }

    @Override
    public void onItemNotFound() {
        // As with the other main-thread wrappers, anything the superclass body does is not yet
        // visible to the caller when this returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onItemNotFound();
            }

        }
        , 0);
    }

    /**
     * Each parameter is captured and passed unchanged to the superclass once the main thread runs
     * the task.
     */
    @Override
    protected void showProgressDialog(final android.app.Activity activity, final boolean allowToFinish, final String content, final String descr) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.showProgressDialog(activity, allowToFinish, content, descr);
            }

        }
        , 0);
    }

    /**
     * The superclass body runs later on the main thread, so state it sets is not yet visible to
     * the caller when this returns.
     */
    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.setUpOperableItems();
            }

        }
        , 0);
    }

    /**
     * Completion and failure of the unclaim flow are both delivered on the main thread, whatever
     * thread reports them.
     */
    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onUnClaimCompleted();
            }

        }
        , 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onUnClaimFail();
            }

        }
        , 0);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onBatteryDeviceUnclaimProcess();
            }

        }
        , 0);
    }

    /**
     * Even when called on the main thread, this check is queued to run after the current work
     * finishes rather than inline.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.updateAssociatedItem();
            }

        }
        , 0);
    }

    /**
     * Cell click handlers also go through the main-thread queue, so each runs after the click
     * callback has returned.
     */
    @Override
    public void onClickMotionEvent(@NotNull final View motionEvent) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickMotionEvent(motionEvent);
            }

        }
        , 0);
    }

    @Override
    public void onClickStandByEvent(@NotNull final View standByEvent) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickStandByEvent(standByEvent);
            }

        }
        , 0);
    }

    @Override
    public void onClickMSCell(@NotNull final View msModeCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickMSCell(msModeCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickALSCell(@NotNull final View alsModeCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickALSCell(alsModeCell);
            }

        }
        , 0);
    }

    /**
     * The response is captured by reference, so the queued task sees the object as it is when the
     * task runs, not as it was when posted.
     */
    @Override
    public void refreshInfoView(@NotNull final WakeUpMessageResponse wakeUpMessageResponse) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.refreshInfoView(wakeUpMessageResponse);
            }

        }
        , 0);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Runs the superclass body on a background thread after a 1000 ms delay; any Throwable
        // goes to the default uncaught-exception handler rather than being dropped by the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    AviOnControllerActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Loaded date and time values reach the superclass on the main thread.
     */
    @Override
    protected void onDateInfoLoaded(@NotNull final String monthName) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onDateInfoLoaded(monthName);
            }

        }
        , 0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onDateAndTimeNotUpdated();
            }

        }
        , 0);
    }

    @Override
    protected void onTimeInfoLoaded(@NotNull final String time) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onTimeInfoLoaded(time);
            }

        }
        , 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.refresh();
            }

        }
        , 0);
    }

    @Override
    public void onClickColorCell(@NotNull final View colorCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickColorCell(colorCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickSensitivityCell(@NotNull final View sensitivityCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickSensitivityCell(sensitivityCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickLevelCell(@Nullable final View levelCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickLevelCell(levelCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickTimeCell(@Nullable final View timeCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickTimeCell(timeCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickBehaviorsCell(@NotNull final View behaviorsCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.onClickBehaviorsCell(behaviorsCell);
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Uses the same 1000 ms delayed background run as reEnableHelpDialog, so the permission
        // check never runs on the caller's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    AviOnControllerActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks that share the "checkLocation" serial run one after another instead of
        // overlapping, and this one starts without delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    AviOnControllerActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Dismissing the overlay and launching OTAU both touch the UI, so they are queued to the main
     * thread.
     */
    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.dismissOverlay();
            }

        }
        , 0);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AviOnControllerActivity_.super.launchOTAU();
            }

        }
        , 0);
    }

    @Override
    protected void migrateSchedules() {
        // Runs at once on a background thread, with no delay and no serial key.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    AviOnControllerActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * The intent() factories return this builder; the constructor used decides which component
     * startForResult launches from.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AviOnControllerActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, depending on the constructor used; both stay
         * null for the Context constructor.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AviOnControllerActivity_.class);
        }

        /**
         * The fragment must already be attached, since its activity supplies the builder's
         * context.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), AviOnControllerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), AviOnControllerActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Stores the locator as the "locator" extra that injectExtras_ reads on the receiving
         * side.
         */
        public AviOnControllerActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is support fragment, then framework fragment, then the context if it is
            // an Activity; the result returns to whichever of these started it.
            if (fragmentSupport_ != null) {
                // The support-fragment path passes lastOptions like the other branches.
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive results, so the request
                        // code is dropped and the screen is started plainly.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context, not the fragment.
            return new PostActivityStarter(context);
        }

    }

}
