/*
 * Subclasses CustomOTAUActivity to supply its dependencies, intent extras and views, and to run
 * its calls on the right thread. onCreate runs init_, which looks up the helper instances and
 * reads the extras before the superclass onCreate runs. setContentView then triggers
 * onViewChanged, which binds every view field and calls afterViews. Screen-facing overrides post
 * the superclass body to the main thread, while checkForLocationServiceOnRab,
 * checkStoragePermission, migrateSchedules and reEnableHelpDialog run it on a background thread,
 * two of them after a delay. IntentBuilder_ builds and launches this screen with its itemLocator
 * and microcontrollerId extras.
 */
package com.alvafen.app.ota.custom;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.CircularStep;
import com.alvafen.util.HoloCircularProgressBar;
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
 * Injection, view binding and thread switching all live in this subclass, so this is the class to
 * launch; IntentBuilder_ targets it.
 */
public final class CustomOTAUActivity_ extends CustomOTAUActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * These keys are shared by injectExtras_ and IntentBuilder_; if only one side changed a key,
     * the field would arrive unset.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    public final static String MICROCONTROLLER_ID_EXTRA = "microcontrollerId";
    /**
     * Holds the listener registered in init_; each setContentView overload tells it the views
     * exist, which drives onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-instance registry behind getBean and putBean; keys are exact classes, so a bean is found
     * only under the class it was put with.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Order matters here: the listener is registered first so later setContentView calls reach
     * onViewChanged, and dependencies are assigned before extras are read. afterInject runs last,
     * so it sees both.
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
        appDataManager = AppDataManager_.getInstance_(this, null);
        appDataCollector = AppDataCollector_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        // The intent may carry no extras at all; then neither field is touched and both keep their
        // current values.
        final Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // Each key is checked separately, so a missing key leaves the existing value in place,
            // which matters when setIntent runs this again.
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                this.itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(MICROCONTROLLER_ID_EXTRA)) {
                // Bundle.getInt yields 0 if the stored value is not an int.
                this.microcontrollerId = extras_.getInt(MICROCONTROLLER_ID_EXTRA);
            }
        }
    }

    @Override
    protected void animateProgress(final HoloCircularProgressBar progress, final boolean finish, final int duration) {
        // The call is posted to the main thread with no delay, so a background caller can still
        // drive the progress animation.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.animateProgress(progress, finish, duration);
            }


        }, 0);
    }

    @Override
    protected void checkConnection() {
        // Connection checks touch the screen, so they are posted to the main thread as well.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.checkConnection();
            }


        }, 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs on a background thread; the serial key checkLocation makes overlapping calls run
        // one after another rather than at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {



            @Override
            public void execute() {
                try {
                    CustomOTAUActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // A throwable goes to the default uncaught-exception handler, so it surfaces
                    // instead of vanishing inside the executor; every background override here
                    // does the same.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void checkStoragePermission() {
        // Waits 1000 ms, then runs the superclass check off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void enableCancel(final boolean isCancelable) {
        // The flag is captured when the call is made and applied later on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.enableCancel(isCancelable);
            }


        }, 0);
    }

    /**
     * failStep1 to failStep4 and step1 to step4 each post their superclass body to the main
     * thread, so any thread can report step results.
     */
    @Override
    public void failStep1() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.failStep1();
            }


        }, 0);
    }

    @Override
    public void failStep2() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.failStep2();
            }


        }, 0);
    }

    @Override
    public void failStep3() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.failStep3();
            }


        }, 0);
    }

    @Override
    public void failStep4() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.failStep4();
            }


        }, 0);
    }

    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> clazz) {
        // Returns null when no bean was put for clazz; the cast is unchecked, so a mismatched T
        // fails only when the caller uses the result.
        return ((T) beans_.get(clazz));
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        // The same unchecked cast over findViewById; the result is null before a layout is set or
        // when the id is not in it.
        return ((T) findViewById(id));
    }

    @Override
    protected void migrateSchedules() {
        // Starts the schedule migration off the main thread at once, with no delay and no serial
        // key.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The instance notifier is swapped in so the registration inside init_ lands on it. The
        // previous one is restored after super.onCreate, so later registrations from elsewhere do
        // not land here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Dependencies and extras are set before the superclass onCreate, so that method already
        // sees them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate; this call fires onViewChanged, so view
        // fields are usable from here on.
        setContentView(R.layout.otau_layout);
    }

    @Override
    public void onOtaProgressUpdate(final int progress) {
        // Progress values may come from a background thread; each one is captured and posted to
        // the main thread, and posts run in the order they were made.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.onOtaProgressUpdate(progress);
            }


        }, 0);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every lookup goes through hasViews; a view missing from the layout leaves its field
        // null, and afterViews runs only after all fields are assigned.
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        debugView = hasViews.internalFindViewById(R.id.textview_scrollview);
        mDataField = hasViews.internalFindViewById(R.id.data_value);
        // This id comes from the com.alvafen.nodeble resource package, not this app's R.
        titleText = hasViews.internalFindViewById(com.alvafen.R.id.title);
        processTitle = hasViews.internalFindViewById(R.id.ota_process_title);
        text1 = hasViews.internalFindViewById(R.id.ota_text1);
        text2 = hasViews.internalFindViewById(R.id.ota_text2);
        text3 = hasViews.internalFindViewById(R.id.ota_text3);
        text4 = hasViews.internalFindViewById(R.id.ota_text4);
        cancelButton = hasViews.internalFindViewById(R.id.ota_button_left);
        startOverButton = hasViews.internalFindViewById(R.id.ota_button_center);
        textDo = hasViews.internalFindViewById(R.id.ota_button_right);
        otaExplanation = hasViews.internalFindViewById(R.id.ota_explanation);
        stepsLayout = hasViews.internalFindViewById(R.id.ota_steps);
        step1 = hasViews.internalFindViewById(R.id.ota_step1);
        step2 = hasViews.internalFindViewById(R.id.ota_step2);
        step3 = hasViews.internalFindViewById(R.id.ota_step3);
        step4 = hasViews.internalFindViewById(R.id.ota_step4);
        otaUpdateProgress = hasViews.internalFindViewById(R.id.ota_progress);
        deviceImage = hasViews.internalFindViewById(R.id.device_image);
        mProgressBar = hasViews.internalFindViewById(R.id.item_device_image_progress);
        afterViews();
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.openLogin();
            }


        }, 0);
    }

    @Override
    public void publishProgress(final int title, final int message) {
        // title and message are captured as ints and applied on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.publishProgress(title, message);
            }


        }, 0);
    }

    public<T >void putBean(Class<T> clazz, T bean) {
        // A second put for the same class replaces the first bean.
        beans_.put(clazz, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Waits 1000 ms on a background thread before re-enabling the help dialog.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void scrollDebugToBottom() {
        // Scrolling touches the scroll view, so it is posted to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.scrollDebugToBottom();
            }


        }, 0);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent) {
        // A new intent reads the extras again; keys absent from it leave the old values.
        super.setIntent(intent);
        injectExtras_();
    }

    @Override
    public void showMessage(final int stringId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.showMessage(stringId);
            }


        }, 0);
    }

    @Override
    public void showMessageLog(final String message) {
        // The message string is captured now and shown later on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.showMessageLog(message);
            }


        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity act, final boolean showCancel, final String dialogTitle, final String dialogBtLabel) {
        // All four arguments, including the activity, are held by the posted runnable until it
        // runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.showProgressDialog(act, showCancel, dialogTitle, dialogBtLabel);
            }


        }, 0);
    }

    @Override
    public void step1() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.step1();
            }


        }, 0);
    }

    @Override
    public void step2() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.step2();
            }


        }, 0);
    }

    @Override
    public void step3() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.step3();
            }


        }, 0);
    }

    @Override
    public void step4() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.step4();
            }


        }, 0);
    }

    @Override
    public void stepFinished() {
        // stepFinished, unpublishProgress and the two wake-up calls also post to the main thread
        // with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.stepFinished();
            }


        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.unpublishProgress();
            }


        }, 0);
    }

    @Override
    public void wakeUpForComplete() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.wakeUpForComplete();
            }


        }, 0);
    }

    @Override
    public void wakeUpForStart() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CustomOTAUActivity_.super.wakeUpForStart();
            }


        }, 0);
    }

    /**
     * The three factories differ only in which builder constructor they pick; the fragment forms
     * let startForResult route the launch through that fragment.
     */
    public static CustomOTAUActivity_.IntentBuilder_ intent(Context context) {
        return new CustomOTAUActivity_.IntentBuilder_(context);
    }

    public static CustomOTAUActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CustomOTAUActivity_.IntentBuilder_(fragment);
    }

    public static CustomOTAUActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new CustomOTAUActivity_.IntentBuilder_(supportFragment);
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

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CustomOTAUActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CustomOTAUActivity_.class);
        }

        public CustomOTAUActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Stores the locator under the same key that injectExtras_ reads, so it comes back
            // through getSerializable.
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

        public CustomOTAUActivity_.IntentBuilder_ microcontrollerId(int microcontrollerId) {
            // Stores the id as an int, matching the getInt read in injectExtras_.
            return super.extra(MICROCONTROLLER_ID_EXTRA, microcontrollerId);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch route is chosen in this order: support fragment, then framework fragment,
            // then an Activity context, so a result comes back to whichever of them made the
            // request.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so the screen is started
                        // plainly and requestCode is not used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context the launch used.
            return new PostActivityStarter(context);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context; getActivity() returns null if the
            // fragment is not attached yet.
            super(fragment.getActivity(), CustomOTAUActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CustomOTAUActivity_.class);
            fragmentSupport_ = fragment;
        }

    }

}
