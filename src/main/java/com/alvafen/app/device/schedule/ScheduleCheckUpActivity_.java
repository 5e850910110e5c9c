/*
 * Extends ScheduleCheckUpActivity to fill its collaborators, read the ItemLocator extra, bind its
 * views and move selected base methods onto the main thread or a background executor. onCreate
 * makes this activity's notifier current, runs init_ to register the listener, fill fields and
 * read extras, and only then runs the base onCreate. setContentView then fires onViewChanged,
 * which looks up every view field and calls afterViews. IntentBuilder_ and the static intent
 * methods build launch intents under the same extra key that injectExtras_ reads.
 */
package com.alvafen.app.device.schedule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.CircularStep;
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
 * Implements BeanHolder with a per-activity map, and HasViews with findViewById.
 */
public final class ScheduleCheckUpActivity_ extends ScheduleCheckUpActivity implements BeanHolder, HasViews, OnViewChangedListener {

    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Collects the listeners registered while this activity initialises; each setContentView
     * override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so that the listener registration in
        // init_ lands here. The previous notifier is restored once the base onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the injected fields and itemLocator are already set when
        // the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, which fires onViewChanged after the layout is inflated,
        // so view fields are still unset during super.onCreate.
        setContentView(R.layout.activity_schedule_check_up);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the current notifier, which is onViewChangedNotifier_ only because
        // onCreate swapped it in first.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        // A null root fragment is passed because an activity has none.
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        // getInstance_ builds a new view model on every call, so each activity instance gets its
        // own.
        viewModel = ScheduleCheckUpViewModel_.getInstance_(this, null);
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without extras or without the key, itemLocator keeps whatever value it already had.
        if (extras_ != null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = (ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA);
            }
        }
    }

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

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras so itemLocator follows the replacement intent; if the new intent lacks
        // the key, the earlier value stays.
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // Unchecked cast of the stored value; a key that was never put returns null.
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    /**
     * Runs once per setContentView call, so the fields always point at the views of the latest
     * content.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        deviceImage = hasViews.internalFindViewById(R.id.device_image);
        mProgressBar = hasViews.internalFindViewById(R.id.item_device_image_progress);
        leftButton = (TextView) hasViews.internalFindViewById(R.id.check_up_button_left);
        rightButton = (TextView) hasViews.internalFindViewById(R.id.check_up_button_right);
        steps = hasViews.internalFindViewById(R.id.check_up_steps);
        actions = hasViews.internalFindViewById(R.id.actions);
        title = (TextView) hasViews.internalFindViewById(com.alvafen.R.id.title);
        subtitle = (TextView) hasViews.internalFindViewById(R.id.check_up_subtitle);
        text1 = (TextView) hasViews.internalFindViewById(R.id.check_up_text1);
        text2 = (TextView) hasViews.internalFindViewById(R.id.check_up_text2);
        text3 = (TextView) hasViews.internalFindViewById(R.id.check_up_text3);
        step1 = (CircularStep) hasViews.internalFindViewById(R.id.check_up_step1);
        step2 = (CircularStep) hasViews.internalFindViewById(R.id.check_up_step2);
        step3 = (CircularStep) hasViews.internalFindViewById(R.id.check_up_step3);
        step4 = (CircularStep) hasViews.internalFindViewById(R.id.check_up_step4);
        progressText = (TextView) hasViews.internalFindViewById(R.id.check_up_progress);
        // Called only after every view field above is assigned, so afterViews can use all of them.
        afterViews();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScheduleCheckUpActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity becomes the launch context, and the fragment is kept so
            // startForResult can launch through it.
            super(fragment.getActivity(), ScheduleCheckUpActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ScheduleCheckUpActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Stored under ITEM_LOCATOR_EXTRA, the key injectExtras_ reads back with getSerializable.
         */
        public IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

        /**
         * Launch precedence is support fragment, then platform fragment, then activity. Only a
         * plain Context falls back to startActivity, which has no request code, so no result comes
         * back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Built from the context whichever branch launched the intent.
            return new PostActivityStarter(context);
        }

    }

    public static IntentBuilder_ intent(android.content.Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void bottomButtonsVisibility(final boolean visible) {
        // Posts the base method to the main-thread handler, so the caller returns before it runs;
        // the same pattern is used by every override below that calls UiThreadExecutor.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.bottomButtonsVisibility(visible);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the base check on a background thread under the serial key "checkLocation", so
        // calls queued with that key run one at a time, in order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Hands any failure to the thread's default uncaught-exception handler so it
                    // is not swallowed by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Waits 1000 ms before running the base method in the background; the empty serial key
        // means it is not queued behind other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void failStep1() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.failStep1();
            }
        }, 0L);
    }

    @Override
    protected void failStep2() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.failStep2();
            }
        }, 0L);
    }

    @Override
    protected void failStep3() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.failStep3();
            }
        }, 0L);
    }

    @Override
    protected void migrateSchedules() {
        // Runs in the background with no delay and no serial key, so two calls can overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onStep3ProcessingSchedule(final int scheduleNumber, final int scheduleAmount, final boolean isScene) {
        // The three arguments are captured as finals and passed unchanged to the base method when
        // the posted task runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.onStep3ProcessingSchedule(scheduleNumber, scheduleAmount, isScene);
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int titleRes, final int messageRes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.publishProgress(titleRes, messageRes);
            }
        }, 0L);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Delayed by 1000 ms in the background, like checkStoragePermission.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpActivity_.super.reEnableHelpDialog();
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
                ScheduleCheckUpActivity_.super.refresh();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int resourceId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.showMessage(resourceId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity context, final boolean indeterminate, final String title, final String message) {
        // The activity, title and message are captured and used later on the main thread, not at
        // call time.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.showProgressDialog(context, indeterminate, title, message);
            }
        }, 0L);
    }

    @Override
    protected void step1() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.step1();
            }
        }, 0L);
    }

    @Override
    protected void step2() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.step2();
            }
        }, 0L);
    }

    @Override
    protected void step3() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.step3();
            }
        }, 0L);
    }

    @Override
    protected void step4() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.step4();
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.unpublishProgress();
            }
        }, 0L);
    }
}
