/*
 * Extends DashboardActivity to supply its collaborators, read its start-page flags from the
 * launching Intent, bind its views once a layout is set, and move selected overridden calls onto
 * the main thread or a background pool. onCreate fills dependencies and extras before the parent's
 * onCreate. Setting activity_dashboard then makes the notifier call onViewChanged, which binds
 * views, attaches header long-press handlers and ends in afterViews. IntentBuilder_ builds the
 * launching Intent, carrying the same three boolean extras that injectExtras_ reads back.
 */
package com.alvafen.app.device;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.session.LogoutRunner_;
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

public final class DashboardActivity_ 
    extends DashboardActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Intent extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which
     * reads them; renaming one side alone would leave the flags at their defaults without any
     * error.
     */
    public static final String START_ON_CONTROLLERS_EXTRA = "startOnControllers";
    public static final String START_ON_DEVICES_EXTRA = "startOnDevices";
    public static final String START_ON_NOTIFICATIONS_EXTRA = "startOnNotifications";
    /**
     * Collects listeners registered while it is the current notifier, then tells them when views
     * are available; here that listener is this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs putBean and getBean with one object per class key; a second put for the same class
     * replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so the registration in init_ lands on it.
        // The previous notifier is restored after the parent's onCreate so other components are
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so dependencies and start flags are already set when the
        // parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the overridden setContentView, which fires onViewChanged and so binds the
        // views.
        setContentView(R.layout.activity_dashboard);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whatever notifier onCreate just installed, which is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each collaborator comes from its getInstance_ factory with this activity as context; the
        // factories taking a second argument get null for it.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        logoutRunner = LogoutRunner_.getInstance_(this, null);
        drawerAdapter = DrawerAdapter_.getInstance_(this, null);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(this);
        // Extras are read after dependencies and before afterInject, so afterInject can already
        // see the start flags.
        injectExtras_();
        afterInject();
    }

    /**
     * Copies only the flags whose key is present: a missing key keeps the field's current value,
     * and an Intent with no extras leaves every flag untouched. Example: an Intent carrying only
     * startOnDevices=true sets startOnDevices and keeps the other two as they were.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(START_ON_DEVICES_EXTRA)) {
                startOnDevices = extras_.getBoolean(START_ON_DEVICES_EXTRA);
            }
            if (extras_.containsKey(START_ON_CONTROLLERS_EXTRA)) {
                startOnControllers = extras_.getBoolean(START_ON_CONTROLLERS_EXTRA);
            }
            if (extras_.containsKey(START_ON_NOTIFICATIONS_EXTRA)) {
                startOnNotifications = extras_.getBoolean(START_ON_NOTIFICATIONS_EXTRA);
            }
        }
    }

    /**
     * Each setContentView variant calls the parent first so the views exist, then notifies, which
     * reaches onViewChanged.
     */
    @Override
    public void setContentView(int layoutResID) {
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
     * Looks up each view by id; a view absent from the layout leaves null in its field. Both
     * header views get the same long-press handler, and afterViews runs last so it sees every
     * field already bound.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        mDrawerList = ((ListView) hasViews.internalFindViewById(R.id.list_menu));
        mToolbar = ((Toolbar) hasViews.internalFindViewById(R.id.custom_toolbar));
        avionFullHeader = hasViews.internalFindViewById(R.id.avion_full_header);
        avionMiniHeader = hasViews.internalFindViewById(R.id.avion_mini_header);
        avionToolbarTitle = ((TextView) hasViews.internalFindViewById(R.id.avion_header_title));
        avionToolbarSubtitle = ((TextView) hasViews.internalFindViewById(R.id.avion_header_subtitle));
        mDrawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        userEmail = ((TextView) hasViews.internalFindViewById(R.id.current_user_email));
        helpImage = ((ImageView) hasViews.internalFindViewById(R.id.avion_header_icon_help));
        {
            // The null check skips wiring the listener when the layout has no view with this id.
            View view = ((View) hasViews.internalFindViewById(R.id.avion_full_header));
            if (view!= null) {
                view.setOnLongClickListener(new View.OnLongClickListener() {


                    @Override
                    public boolean onLongClick(View view) {
                        DashboardActivity_.this.clickFullHeader();
                        // Returning true marks the long press as consumed.
                        return true;
                    }

                });
            }
        }
        {
            View view = ((View) hasViews.internalFindViewById(R.id.avion_mini_header));
            if (view!= null) {
                view.setOnLongClickListener(new View.OnLongClickListener() {


                    @Override
                    public boolean onLongClick(View view) {
                        // The mini header triggers the same clickFullHeader action as the full
                        // header.
                        DashboardActivity_.this.clickFullHeader();
                        return true;
                    }

                });
            }
        }
        afterViews();
    }

    @Override
    public <T>
    void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T>
    T getBean(Class<T> beanClass) {
        // Unchecked cast: the class key decides the returned type, and a class never put returns
        // null.
        return ((T) beans_.get(beanClass));
    }

    /**
     * Three entry points for building the launch Intent: from a context, a framework fragment or
     * an androidx fragment. The fragment forms let startForResult deliver the result to that
     * fragment.
     */
    public static DashboardActivity_ .IntentBuilder_ intent(Context context) {
        return new DashboardActivity_ .IntentBuilder_(context);
    }

    public static DashboardActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new DashboardActivity_ .IntentBuilder_(fragment);
    }

    public static DashboardActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new DashboardActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public <T extends View>
    T internalFindViewById(int id) {
        // Searches the activity's whole content view; onViewChanged relies on it for every
        // binding.
        return findViewById(id);
    }

    @Override
    public void publishProgress(final int title, final int message) {
        // Queued onto the main thread with zero delay, so callers on any thread can use it; the
        // parent's method runs later, not inside this call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DashboardActivity_.super.publishProgress(title, message);
            }

        }, 0);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replacing Intent re-reads the extras, again overwriting only the flags whose keys it
        // contains.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the parent's check on a background thread; tasks sharing the checkLocation serial
        // key run one at a time instead of overlapping. Any throwable goes to the default
        // uncaught-exception handler rather than staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void reEnableHelpDialog() {
        // Same background pattern, but the parent's method runs only after a 1000 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000l, "") {


            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // Background dispatch with no delay; the caller returns at once and errors go to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void updateCredentials() {
        // Runs on the background pool with no delay, so the caller never waits for the update to
        // finish.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.updateCredentials();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void updateItems() {
        // Queued to the main thread, so it can be called from any thread, including the background
        // tasks above.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DashboardActivity_.super.updateItems();
            }

        }, 0);
    }

    @Override
    protected void updateSideMenu() {
        // Same main-thread queuing as updateItems.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DashboardActivity_.super.updateSideMenu();
            }

        }, 0);
    }

    @Override
    protected void getRemoteNotification() {
        // Background fetch with no delay; the caller does not wait for the result.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.getRemoteNotification();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void checkStoragePermission() {
        // Delayed 1000 ms on the background pool, like reEnableHelpDialog.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000l, "") {


            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void checkConnection() {
        // Main-thread dispatch; this call returns before the check runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DashboardActivity_.super.checkConnection();
            }

        }, 0);
    }

    @Override
    public void showMessage(final int messageId) {
        // The message id is captured as a final parameter and shown later on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DashboardActivity_.super.showMessage(messageId);
            }

        }, 0);
    }

    @Override
    public void unpublishProgress() {
        // Hides the progress UI from the main thread, whichever thread asks.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DashboardActivity_.super.unpublishProgress();
            }

        }, 0);
    }

    @Override
    public void openLogin() {
        // Opening the login screen is queued to the main thread like the other UI calls.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DashboardActivity_.super.openLogin();
            }

        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity context, final boolean determinate, final String progressTitle, final String progressMessage) {
        // All four arguments are captured as finals and passed unchanged to the parent on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DashboardActivity_.super.showProgressDialog(context, determinate, progressTitle, progressMessage);
            }

        }, 0);
    }

    /**
     * Fluent Intent builder; which fragment field is set decides who starts the activity in
     * startForResult.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<DashboardActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DashboardActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as context, so the fragment must be attached when
            // the builder is made.
            super(fragment.getActivity(), DashboardActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), DashboardActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Each flag setter stores a boolean extra under the key injectExtras_ reads, and returns
         * the builder for chaining.
         */
        public DashboardActivity_.IntentBuilder_ startOnControllers(boolean startOnControllers) {
            return super.extra(START_ON_CONTROLLERS_EXTRA, startOnControllers);
        }

        public DashboardActivity_.IntentBuilder_ startOnDevices(boolean startOnDevices) {
            return super.extra(START_ON_DEVICES_EXTRA, startOnDevices);
        }

        public DashboardActivity_.IntentBuilder_ startOnNotifications(boolean startOnNotifications) {
            return super.extra(START_ON_NOTIFICATIONS_EXTRA, startOnNotifications);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Picks the starter in this order: androidx fragment, framework fragment, Activity
            // context, then any other context. Only the first three can return a result; a
            // non-Activity context just starts the activity and requestCode is dropped. The
            // androidx path does not pass lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned for follow-up calls on the starting context.
            return new PostActivityStarter(context);
        }

    }

}
