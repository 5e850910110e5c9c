/*
 * Screen for adding a device, built as a subclass that sets up its helper fields, binds its two
 * message views, and moves several superclass methods onto other threads. onCreate fills the
 * helper fields before the superclass runs. It then sets the layout, which fires the view-change
 * notice that binds userMessage and connectionMessage. UI calls such as showMessage and
 * publishProgress are queued to the main thread. Checks like the storage-permission check and
 * schedule migration run on BackgroundExecutor, and any error they throw goes to the thread's
 * default uncaught-exception handler. IntentBuilder_ starts this screen from a Context or from
 * either Fragment type.
 */
package com.alvafen.app.device.add;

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
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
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

public final class AddNewDeviceActivity_ extends AddNewDeviceActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Listeners registered while this notifier is the current one are told whenever setContentView
     * replaces the view tree.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds beans keyed by class for getBean and putBean; a second put with the same class
     * replaces the earlier value.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Queued to the main thread with no delay, so the caller returns before the superclass check
     * runs.
     */
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceActivity_.super.checkConnection();
            }

        }
        , 0L);
    }

    public void checkForLocationServiceOnRab() {
        // The "checkLocation" serial makes overlapping calls run one after another on
        // BackgroundExecutor instead of side by side.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            public void execute() {
                try {
                    AddNewDeviceActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable throwable) {
                    // Without this catch the error would stay inside the executor; passing it on
                    // lets the app's default handler see it.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    protected void checkStoragePermission() {
        // Runs on BackgroundExecutor about one second after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            public void execute() {
                try {
                    AddNewDeviceActivity_.super.checkStoragePermission();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public <T> T getBean(Class<T> key) {
        // Unchecked cast: an absent key gives null, and the caller's type must match what putBean
        // stored.
        return (T) beans_.get(key);
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    AddNewDeviceActivity_.super.migrateSchedules();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registerOnViewChangedListener call in init_ attach this activity to
        // its own notifier. The old notifier is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, so the superclass onCreate runs before userMessage and
        // connectionMessage are bound. This call fires onViewChanged.
        setContentView(R.layout.activity_add_new_device);
    }

    private void init_(Bundle savedInstanceState) {
        // Must run while onViewChangedNotifier_ is current, as onCreate arranges.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        // Passes a null root fragment, since no fragment owns this helper here.
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    }

    public void onViewChanged(HasViews hasViews) {
        // Runs after each setContentView; an id missing from the new layout leaves its field null.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
    }

    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceActivity_.super.openLogin();
            }

        }
        , 0L);
    }

    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceActivity_.super.publishProgress(titleResId, msgResId);
            }

        }
        , 0L);
    }

    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    protected void reEnableHelpDialog() {
        // Like checkStoragePermission, this runs on BackgroundExecutor about one second after the
        // call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            public void execute() {
                try {
                    AddNewDeviceActivity_.super.reEnableHelpDialog();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Rebinds the view fields each time the content changes.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void showMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceActivity_.super.showMessage(message);
            }

        }
        , 0L);
    }

    /**
     * All four arguments are final so the queued Runnable can read them later on the main thread.
     */
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceActivity_.super.showProgressDialog(activity, progress, title, message);
            }

        }
        , 0L);
    }

    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                AddNewDeviceActivity_.super.unpublishProgress();
            }

        }
        , 0L);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Builds the Intent for this screen and chooses how to launch it based on what the builder was
     * made from.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AddNewDeviceActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AddNewDeviceActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the Context, so the fragment must be attached
            // or getActivity returns null.
            super(fragment.getActivity(), AddNewDeviceActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), AddNewDeviceActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Choice order: support fragment, then framework fragment, then an Activity context. A
         * plain Context cannot receive a result, so requestCode is dropped and startActivity is
         * used. The support-fragment branch passes no lastOptions.
         */
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the Context so callers can chain steps after the start.
            return new PostActivityStarter(context);
        }

    }

}
