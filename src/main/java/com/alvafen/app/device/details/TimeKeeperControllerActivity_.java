/*
 * Subclass of TimeKeeperControllerActivity that fills in its helpers, its intent extra and its
 * views, and moves many inherited methods onto the UI thread or a background thread. onCreate
 * first sets the helper fields and the locator extra through init_, then lets the superclass
 * create, then sets the layout. Setting the layout triggers onViewChanged, which finds views,
 * attaches click listeners and calls afterViews. The overridden methods put the superclass body in
 * a Runnable posted through UiThreadExecutor, or in a BackgroundExecutor task whose throwables go
 * to the default uncaught exception handler. IntentBuilder_ builds the launch intent and chooses
 * whether a support fragment, a framework fragment or a plain context starts it.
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

public final class TimeKeeperControllerActivity_ extends TimeKeeperControllerActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Key under which the ItemLocator travels as a Serializable extra. Both injectExtras_ and
     * IntentBuilder_.locator use it, so the launching side and the receiving side stay in
     * agreement.
     */
    public final static String LOCATOR_EXTRA = "locator";
    /**
     * Holds the view-change listeners registered during init_ and calls them each time a content
     * view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in around init_ and super.onCreate. Any listener that registers
        // through the static registerOnViewChangedListener during those calls therefore lands on
        // this activity's notifier. The previous notifier is restored afterwards, so later
        // registrations elsewhere do not end up here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate. afterInject has run by then, and afterViews
        // runs only now, through setContentView, then notifyViewChanged, then onViewChanged.
        setContentView(R.layout.activity_time_keeper_controller_settings);
    }

    /**
     * Order matters here. The listener must be registered while the swapped notifier is current.
     * afterInject runs last, so it sees every helper field and the locator already set.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        // Helpers whose factory takes a second argument receive null for it here, so no root
        // fragment is passed to them.
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        injectExtras_();
        afterInject();
    }

    /**
     * locator is left unchanged when the intent has no extras or the key is absent. On first
     * creation that means it stays at its default; after setIntent it keeps the earlier value.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // If the extra under this key holds some other Serializable type, this cast throws
                // ClassCastException.
                locator = ((com.alvafen.domain.ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    /**
     * Every setContentView variant notifies the listeners. View fields and click listeners are
     * therefore rebound whenever the content is replaced, not just on first creation, and
     * afterViews runs again each time.
     */
    @Override
    public void setContentView(int layoutResID) {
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

    /**
     * Re-reads the locator when a new intent replaces the current one. A new intent without the
     * key keeps the old locator.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Static entry points for launching this activity. Callers chain locator(...) and then start
     * it, for example with startForResult.
     */
    public static TimeKeeperControllerActivity_.IntentBuilder_ intent(android.content.Context context) {
        return new TimeKeeperControllerActivity_.IntentBuilder_(context);
    }

    public static TimeKeeperControllerActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TimeKeeperControllerActivity_.IntentBuilder_(fragment);
    }

    public static TimeKeeperControllerActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new TimeKeeperControllerActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Runs after each content change. A lookup returns null when the current layout lacks that id,
     * so listeners are attached only to views that were found, and afterViews is called at the end
     * even if some fields are null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        settingsHeader = hasViews.internalFindViewById(R.id.settings_header);
        refreshPeriodCell = hasViews.internalFindViewById(R.id.refresh_period_cell);
        // These two views are kept only as locals. They serve just as click targets that forward
        // to editPicture and editName.
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TimeKeeperControllerActivity_.this.editPicture();
                }
            });
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TimeKeeperControllerActivity_.this.editName();
                }
            });
        }
        afterViews();
    }

    /**
     * Unchecked cast to the caller's expected type. If the caller asks for the wrong View subtype,
     * the ClassCastException surfaces at the caller's assignment, not here.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Bean registry keyed by class. A second putBean for the same class replaces the first, and
     * getBean returns null for a class that was never put.
     */
    private Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    /**
     * Returns at once. The superclass check runs on a background thread with no delay, in the
     * "checkLocation" serial group, so repeated calls run one after another rather than at the
     * same time.
     */
    @Override
    public void checkForLocationServiceOnRab() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    TimeKeeperControllerActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Throwables from the background body are forwarded to the thread's default
                    // uncaught exception handler instead of being dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The body is posted to the main thread with zero delay. The call returns before the
     * superclass method runs, even when it is made on the UI thread, so callers must not rely on
     * its effects right after it returns.
     */
    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.launchOTAU();
            }
        }
        , 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.checkConnection();
            }
        }
        , 0);
    }

    /**
     * Runs the superclass permission check on a background thread after a 1000 ms delay. The empty
     * serial string puts it in no group, so it may overlap other background tasks.
     */
    @Override
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    TimeKeeperControllerActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.dismissOverlay();
            }
        }
        , 0);
    }

    /**
     * Schedule migration runs off the UI thread with no delay and no serial group. Concurrent
     * calls can therefore run in parallel.
     */
    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TimeKeeperControllerActivity_.super.migrateSchedules();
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
                TimeKeeperControllerActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }
        , 0);
    }

    /**
     * The view parameter is final so the posted Runnable can capture it. The same reference
     * reaches the superclass when the Runnable runs on the UI thread.
     */
    @Override
    public void onClickALSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickALSCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickBehaviorsCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickBehaviorsCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickColorCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickColorCell(view);
            }
        }
        , 0);
    }

    /**
     * Unlike most click handlers here, the view may be null, and it is passed through unchanged.
     */
    @Override
    public void onClickLevelCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickLevelCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickMSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickMSCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickMotionEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickMotionEvent(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickRefreshPeriodCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickRefreshPeriodCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickSensitivityCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickSensitivityCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickStandByEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickStandByEvent(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickTimeCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onClickTimeCell(view);
            }
        }
        , 0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onDateAndTimeNotUpdated();
            }
        }
        , 0);
    }

    /**
     * The loaded string is captured and handed to the superclass on the UI thread. Callers on a
     * background thread can report results without touching views themselves.
     */
    @Override
    protected void onDateInfoLoaded(@NotNull final String dateInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onDateInfoLoaded(dateInfo);
            }
        }
        , 0);
    }

    @Override
    protected void onTimeInfoLoaded(@NotNull final String timeInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onTimeInfoLoaded(timeInfo);
            }
        }
        , 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onItemNotFound();
            }
        }
        , 0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onUnClaimCompleted();
            }
        }
        , 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.onUnClaimFail();
            }
        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.openLogin();
            }
        }
        , 0);
    }

    /**
     * Both resource ids are captured when the call is made, so the values shown are those passed
     * in, even if the UI thread runs the body later.
     */
    @Override
    public void publishProgress(final int titleId, final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.publishProgress(titleId, messageId);
            }
        }
        , 0);
    }

    /**
     * Re-enables the help dialog on a background thread after a 1000 ms delay, in no serial group.
     */
    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    TimeKeeperControllerActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.refresh();
            }
        }
        , 0);
    }

    @Override
    public void refreshInfoView(@NotNull final WakeUpMessageResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.refreshInfoView(response);
            }
        }
        , 0);
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.setUpOperableItems();
            }
        }
        , 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.showMessage(messageId);
            }
        }
        , 0);
    }

    /**
     * All four arguments are captured and forwarded together on the UI thread, where the
     * superclass shows the dialog for the given activity.
     */
    @Override
    protected void showProgressDialog(final Activity context, final boolean indeterminate, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.showProgressDialog(context, indeterminate, title, message);
            }
        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.unpublishProgress();
            }
        }
        , 0);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeKeeperControllerActivity_.super.updateAssociatedItem();
            }
        }
        , 0);
    }

    /**
     * Builds the Intent that targets this activity and records which fragment, if any, built it,
     * so that startForResult can route the result back to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TimeKeeperControllerActivity_.IntentBuilder_>
    {

        /**
         * At most one of the two fragment fields is set, depending on which constructor was used.
         * Both are null when the builder was made from a Context.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TimeKeeperControllerActivity_.class);
        }

        /**
         * The fragment's host activity serves as the context for the intent.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TimeKeeperControllerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), TimeKeeperControllerActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Stores the locator under LOCATOR_EXTRA and returns this builder for chaining.
         */
        public TimeKeeperControllerActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        /**
         * Launch precedence is support fragment first, then framework fragment, then context. The
         * support fragment path does not pass lastOptions. For a context that is not an Activity,
         * the plain startActivity path ignores requestCode; for example, startForResult(5) from an
         * application context just opens the screen and no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            }
            else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
                else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    }
                    else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context, so the caller can chain follow-up
            // steps on it.
            return new PostActivityStarter(context);
        }

    }

}
