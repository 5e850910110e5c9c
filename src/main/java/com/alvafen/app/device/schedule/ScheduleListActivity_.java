/*
 * Extends ScheduleListActivity with dependency wiring, view binding and thread dispatch. onCreate
 * fills the injected fields in init_ before the parent's onCreate runs, then sets the layout. Each
 * setContentView override fires the notifier, whose registered listener is this activity, so
 * onViewChanged looks up userMessage and connectionMessage once the view tree exists. Most other
 * overrides only re-dispatch the parent's body: UI work is posted through UiThreadExecutor, and
 * blocking work is queued on BackgroundExecutor, some of it after a one-second delay. The nested
 * IntentBuilder_ builds the launch intent and picks how to start it from the caller it was given.
 */
package com.alvafen.app.device.schedule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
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

public final class ScheduleListActivity_ extends ScheduleListActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier: onCreate makes it the current one while init_ runs, so
     * registerOnViewChangedListener attaches this activity to it, and each setContentView fires
     * it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans are keyed by class: putBean overwrites an earlier bean of the same class, and getBean
     * returns null for a class never stored.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Installs this activity's notifier as the current one and keeps the previous one so it
        // can be put back after super.onCreate; without the swap, the listener registered in init_
        // would land on another notifier and never see this layout.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate so the injected fields are already set when the
        // parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the previous notifier is restored; setContentView fires this
        // instance's own notifier, which is what fills the view fields.
        setContentView(R.layout.activity_schedule_list);
    }

    @Override
    public <T> void putBean(final Class<T> beanClass, final T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T> T getBean(final Class<T> beanClass) {
        // Unchecked cast: the value is returned as T without checking, and null comes back for a
        // class never stored.
        return (T) beans_.get(beanClass);
    }

    @Override
    public void onViewChanged(final HasViews hasViews) {
        // Both lookups yield null if the current layout lacks these ids.
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
    }

    private void init_(final Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        // Unlike the other helpers, this one takes a second, fragment argument, which is null
        // here.
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(final int id) {
        return (T) findViewById(id);
    }

    /**
     * The three factories differ only in the IntentBuilder_ constructor they pick, and that choice
     * decides in startForResult which component receives the result.
     */
    public static ScheduleListActivity_.IntentBuilder_ intent(final Context context) {
        return new ScheduleListActivity_.IntentBuilder_(context);
    }

    public static ScheduleListActivity_.IntentBuilder_ intent(final Fragment fragment) {
        return new ScheduleListActivity_.IntentBuilder_(fragment);
    }

    public static ScheduleListActivity_.IntentBuilder_ intent(final androidx.fragment.app.Fragment supportFragment) {
        return new ScheduleListActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void openLogin() {
        // The parent's openLogin is posted to the main thread with no delay, so it can be called
        // from any thread and runs later on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleListActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the parent's check on a background thread under the serial key checkLocation, so
        // BackgroundExecutor runs such checks one after another. A throw is handed to the default
        // uncaught exception handler because no caller would see it on that thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {

            @Override
            public void execute() {
                try {
                    ScheduleListActivity_.super.checkForLocationServiceOnRab();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Queued with a 1000 ms delay and no serial key, so it is not ordered against other
        // background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    ScheduleListActivity_.super.reEnableHelpDialog();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Same one-second delay as reEnableHelpDialog, and likewise not serialized with it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    ScheduleListActivity_.super.checkStoragePermission();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void setComponents() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleListActivity_.super.setComponents();
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleListActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void migrateSchedules() {
        // Migration starts at once on a background thread, and failures go to the default uncaught
        // exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ScheduleListActivity_.super.migrateSchedules();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean resetProgress, final String title, final String message) {
        // The parameters are final so the posted runnable can capture them; the dialog is shown
        // later on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleListActivity_.super.showProgressDialog(activity, resetProgress, title, message);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleListActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // The resource ids are passed through unchanged to the parent on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleListActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ScheduleListActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<ScheduleListActivity_.IntentBuilder_> {

        /**
         * At most one of these two fields is set, by whichever constructor was used;
         * startForResult checks the support fragment first.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(final Context context) {
            super(context, ScheduleListActivity_.class);
        }

        public IntentBuilder_(final Fragment fragment) {
            // The fragment must be attached, because its activity becomes the builder's context.
            super(fragment.getActivity(), ScheduleListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(final androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ScheduleListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(final int requestCode) {
            // Starting from a fragment routes the result to that fragment; this support-fragment
            // path passes no options. An Activity context gets the result itself, while any other
            // context can only start the activity, so requestCode is dropped and no result comes
            // back.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            // The returned starter holds only the context.
            return new PostActivityStarter(context);
        }
    }
}
