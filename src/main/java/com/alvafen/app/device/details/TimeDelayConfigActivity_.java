/*
 * Subclasses TimeDelayConfigActivity to fill its dependency fields, intent extras and view fields,
 * and to move a set of base methods onto the UI thread or a background executor. In onCreate, this
 * instance's view-change notifier is made current, then init_ fetches singletons, reads the extras
 * and calls afterInject before the base onCreate runs. After the previous notifier is restored,
 * setContentView inflates the layout and triggers onViewChanged, which binds the views and then
 * calls afterViews. setIntent re-reads the extras for a new intent. IntentBuilder_ writes the same
 * extra keys into an Intent and starts the activity from a context, a support fragment or a
 * platform fragment.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import antistatic.spinnerwheel.WheelVerticalView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.SaveCancelHelper_;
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

public final class TimeDelayConfigActivity_
    extends TimeDelayConfigActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Each key is read by injectExtras_ and written by the matching IntentBuilder_ setter through
     * the same constant, so the sending and receiving sides always agree on the string.
     */
    public final static String LOCATOR_EXTRA = "locator";
    public final static String HOUR_SELECTED_EXTRA = "hourSelected";
    public final static String MINUTE_SELECTED_EXTRA = "minuteSelected";
    public final static String SECOND_SELECTED_EXTRA = "secondSelected";
    public final static String FULL_NIGHT_SELECTED_EXTRA = "fullNightSelected";
    public final static String CONFIG_TYPE_EXTRA = "configType";
    public final static String TITLE_EXTRA = "title";
    public final static String USE_HOUR_MIN_SEC_FORMAT_EXTRA = "useHourMinSecFormat";
    public final static String IS_SAVING_DELAYED_EXTRA = "isSavingDelayed";
    public final static String HAS_DUSK_TO_DAWN_EXTRA = "hasDuskToDawn";
    /**
     * Notifier that holds this activity as its listener; the registration in init_ only lands here
     * because onCreate makes this notifier current first.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing store for getBean and putBean, keyed by class; a second put for the same class
     * replaces the earlier bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?>, Object>();

    /**
     * The order is required: the listener registration goes to whichever notifier is current, and
     * the beans and extras are filled before afterInject so that hook can use them.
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
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        // Runs before the base onCreate, so the base class already sees the values passed by the
        // caller.
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        // getExtras can return null for an intent without extras; then no field changes. Likewise
        // a missing key leaves its field as it was: an intent carrying only hourSelected=2 sets
        // hourSelected to 2 and leaves minuteSelected untouched.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // The cast is unchecked at compile time; a value of another Serializable type
                // would throw ClassCastException here.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(HOUR_SELECTED_EXTRA)) {
                hourSelected = extras_.getInt(HOUR_SELECTED_EXTRA);
            }
            if (extras_.containsKey(MINUTE_SELECTED_EXTRA)) {
                minuteSelected = extras_.getInt(MINUTE_SELECTED_EXTRA);
            }
            if (extras_.containsKey(SECOND_SELECTED_EXTRA)) {
                secondSelected = extras_.getInt(SECOND_SELECTED_EXTRA);
            }
            if (extras_.containsKey(FULL_NIGHT_SELECTED_EXTRA)) {
                fullNightSelected = extras_.getBoolean(FULL_NIGHT_SELECTED_EXTRA);
            }
            if (extras_.containsKey(CONFIG_TYPE_EXTRA)) {
                // Same cast rule as the locator: the stored value must be a
                // TimeDelayConfigActivity.ConfigType.
                configType = ((TimeDelayConfigActivity.ConfigType) extras_.getSerializable(CONFIG_TYPE_EXTRA));
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
            if (extras_.containsKey(USE_HOUR_MIN_SEC_FORMAT_EXTRA)) {
                useHourMinSecFormat = extras_.getBoolean(USE_HOUR_MIN_SEC_FORMAT_EXTRA);
            }
            if (extras_.containsKey(IS_SAVING_DELAYED_EXTRA)) {
                isSavingDelayed = extras_.getBoolean(IS_SAVING_DELAYED_EXTRA);
            }
            if (extras_.containsKey(HAS_DUSK_TO_DAWN_EXTRA)) {
                hasDuskToDawn = extras_.getBoolean(HAS_DUSK_TO_DAWN_EXTRA);
            }
        }
    }

    /**
     * Entry point for building a launch intent from any Context; the builder's setters add the
     * extras and a start call launches it.
     */
    public static TimeDelayConfigActivity_.IntentBuilder_ intent(Context context) {
        return new TimeDelayConfigActivity_.IntentBuilder_(context);
    }

    /**
     * Keeps the support fragment, so a start for result is delivered to that fragment rather than
     * to its activity.
     */
    public static TimeDelayConfigActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new TimeDelayConfigActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Same as the support variant, for a platform fragment.
     */
    public static TimeDelayConfigActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new TimeDelayConfigActivity_.IntentBuilder_(fragment);
    }

    @Override
    protected void checkConnection() {
        // Posts the base checkConnection to the main thread with no delay, so callers on any
        // thread end up touching views from the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeDelayConfigActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the base check on the background executor; tasks sharing the serial "checkLocation"
        // run one after another rather than in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    {
                        // The base call runs on a worker thread where no caller can catch, so any
                        // Throwable goes to the default uncaught-exception handler.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Starts the base storage check about 1000 ms after the call, on a background thread, with
        // no serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T >T getBean(Class<T> clazz) {
        // Returns null for a class that was never put.
        return ((T) beans_.get(clazz));
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; asking for the wrong view type fails at the assignment in
        // onViewChanged with ClassCastException.
        return ((T) findViewById(id));
    }

    @Override
    protected void migrateSchedules() {
        // Schedule migration runs off the UI thread with no delay and no serial, so several calls
        // may overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current; it is restored after the base
        // onCreate, so the global slot is not left pointing at this activity.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        // Called after the base onCreate, so the view fields are bound and afterViews runs only
        // after afterInject; the override below triggers the binding.
        setContentView(R.layout.activity_time_delay);
    }

    @Override
    public void onTimeTypeSelected(final View view) {
        // Marshals the time-type selection handler onto the UI thread; the view is captured as a
        // final parameter for the Runnable.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeDelayConfigActivity_.super.onTimeTypeSelected(view);
            }
        }, 0);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup casts to the type the base class declares; an id absent from the layout
        // leaves its field null. afterViews is called only once every field has been assigned.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        titleTv = ((TextView) hasViews.internalFindViewById(R.id.delay_time_name));
        hourIndicatorTv = ((TextView) hasViews.internalFindViewById(R.id.hour_indicator));
        hourWheel = ((WheelVerticalView) hasViews.internalFindViewById(R.id.hour));
        minuteWheel = ((WheelVerticalView) hasViews.internalFindViewById(R.id.minute));
        secondWheel = ((WheelVerticalView) hasViews.internalFindViewById(R.id.second));
        duskToDawnControl = ((LinearLayout) hasViews.internalFindViewById(R.id.dusk_to_dawn));
        duskToDawnIndicator = ((ImageView) hasViews.internalFindViewById(R.id.dusk_to_dawn_indicator));
        timeContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.container));
        customControl = ((LinearLayout) hasViews.internalFindViewById(R.id.custom_timer));
        customTimerIndicator = ((ImageView) hasViews.internalFindViewById(R.id.custom_indicator));
        afterViews();
    }

    @Override
    public void openLogin() {
        // Opening the login screen is posted to the UI thread, so it can be requested from
        // background work.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeDelayConfigActivity_.super.openLogin();
            }
        }, 0);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Both resource ids are passed through unchanged; the base method runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeDelayConfigActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0);
    }

    @Override
    public<T >void putBean(Class<T> clazz, T bean) {
        // Stores a bean under its class for later getBean lookups.
        beans_.put(clazz, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Like checkStoragePermission, this waits about 1000 ms and then runs on a background
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    protected void refreshClock(final int hour, final int minute, final int seconds) {
        // The hour, minute and seconds values are captured by the Runnable, so the clock is
        // updated on the UI thread with the values as they were at the call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeDelayConfigActivity_.super.refreshClock(hour, minute, seconds);
            }
        }, 0);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies after inflating, so the view fields are re-bound
        // whenever the content is replaced.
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

    @Override
    public void setIntent(Intent newIntent) {
        // Extras of the new intent overwrite the fields they contain; fields whose keys are absent
        // keep their earlier values.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showMessage(final int resId) {
        // Message display is posted to the UI thread with the resource id captured.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeDelayConfigActivity_.super.showMessage(resId);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean indeterminate, final String title, final String msg) {
        // The activity, mode and texts are captured and the base dialog is shown on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeDelayConfigActivity_.super.showProgressDialog(activity, indeterminate, title, msg);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        // Hiding the progress display is also posted to the UI thread, so it is ordered with the
        // publishProgress posts.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TimeDelayConfigActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    /**
     * Fluent builder: each setter stores one extra and returns the builder, and startForResult
     * picks where the launch comes from.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TimeDelayConfigActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two fragment fields is set, depending on which constructor was
         * used.
         */
        private androidx.fragment.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, TimeDelayConfigActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            // The fragment's activity serves as the context for the intent.
            super(fragment.getActivity(), TimeDelayConfigActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TimeDelayConfigActivity_.class);
            fragment_ = fragment;
        }

        public TimeDelayConfigActivity_.IntentBuilder_ locator(ItemLocator locator) {
            // ItemLocator is put as a Serializable, matching the getSerializable read in
            // injectExtras_.
            return super.extra(LOCATOR_EXTRA, locator);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ hourSelected(int hourSelected) {
            return super.extra(HOUR_SELECTED_EXTRA, hourSelected);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ minuteSelected(int minuteSelected) {
            return super.extra(MINUTE_SELECTED_EXTRA, minuteSelected);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ secondSelected(int secondSelected) {
            return super.extra(SECOND_SELECTED_EXTRA, secondSelected);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ fullNightSelected(boolean fullNightSelected) {
            return super.extra(FULL_NIGHT_SELECTED_EXTRA, fullNightSelected);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ configType(TimeDelayConfigActivity.ConfigType configType) {
            return super.extra(CONFIG_TYPE_EXTRA, configType);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ title(String title) {
            return super.extra(TITLE_EXTRA, title);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ useHourMinSecFormat(boolean useHourMinSecFormat) {
            return super.extra(USE_HOUR_MIN_SEC_FORMAT_EXTRA, useHourMinSecFormat);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ isSavingDelayed(boolean isSavingDelayed) {
            return super.extra(IS_SAVING_DELAYED_EXTRA, isSavingDelayed);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ hasDuskToDawn(boolean hasDuskToDawn) {
            return super.extra(HAS_DUSK_TO_DAWN_EXTRA, hasDuskToDawn);
        }

        /**
         * Launch sources are tried in a fixed order: support fragment, platform fragment, activity
         * context, plain context. The support-fragment call passes no options bundle. A
         * non-activity context uses startActivity, so the request code is dropped and no result
         * comes back.
         */
        @Override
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
            // A PostActivityStarter built on the same context is returned for any follow-up calls
            // after the launch.
            return new PostActivityStarter(context);
        }

    }

}
