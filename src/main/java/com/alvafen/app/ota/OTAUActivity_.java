/*
 * Subclass of OTAUActivity that fills the injected helper fields and the launch extras, binds each
 * layout view to its field, and moves annotated methods onto the main thread or a background
 * executor. onCreate makes its own view-change notifier current while init_ and the base onCreate
 * run, then restores the previous one and sets the layout. Every setContentView overload notifies
 * listeners, so onViewChanged binds the views and calls afterViews. Main-thread overrides post the
 * superclass call with UiThreadExecutor; background ones run it through BackgroundExecutor and
 * pass any Throwable to the default uncaught-exception handler. IntentBuilder_ builds the start
 * intent with the item locator and microcontroller id extras.
 */
package com.alvafen.app.ota;

import android.app.Activity;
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

public final class OTAUActivity_
    extends OTAUActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * IntentBuilder_ writes these keys and injectExtras_ reads them; renaming only one side leaves
     * the matching field unset.
     */
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    public static final String MICROCONTROLLER_ID_EXTRA = "microcontrollerId";
    /**
     * Notifier owned by this activity; the listener that init_ registers attaches to it, not to
     * whichever notifier was current before.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans are keyed by class, so storing a second value for the same class replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: init_ registers this activity on the notifier made current here, so
        // the swap must come before init_. Restoring the previous notifier after super.onCreate
        // keeps later registrations elsewhere off this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored and still reaches onViewChanged,
        // because setContentView notifies onViewChangedNotifier_ directly.
        setContentView(R.layout.otau_layout);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // These fields belong to the superclasses and are assigned before injectExtras_ and
        // afterInject, so afterInject can use both the beans and the extras.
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
        // A missing bundle or key leaves the field as it was, so a bare intent keeps itemLocator
        // null and microcontrollerId unchanged.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                // The stored value must be an ItemLocator; any other Serializable makes this cast
                // throw ClassCastException.
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(MICROCONTROLLER_ID_EXTRA)) {
                microcontrollerId = extras_.getInt(MICROCONTROLLER_ID_EXTRA);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the view tree is attached, so every call rebinds all
        // view fields and runs afterViews again.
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
        super.setIntent(newIntent);
        // Replacing the intent reinjects the extras: keys present in the new intent overwrite the
        // fields, and absent keys keep the old values.
        injectExtras_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // The cast is unchecked; an absent key returns null, and a value of the wrong type fails
        // only where the caller uses it.
        return ((T) beans_.get(key));
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; an id that is not in the current layout returns null.
        return ((T) findViewById(id));
    }

    /**
     * Ids missing from the layout leave their field null. The title id comes from the
     * com.alvafen.nodeble resource package, not from this app's R.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        debugView = ((ScrollView) hasViews.internalFindViewById(R.id.textview_scrollview));
        mDataField = ((TextView) hasViews.internalFindViewById(R.id.data_value));
        titleText = ((TextView) hasViews.internalFindViewById(com.alvafen.R.id.title));
        processTitle = ((TextView) hasViews.internalFindViewById(R.id.ota_process_title));
        text1 = ((TextView) hasViews.internalFindViewById(R.id.ota_text1));
        text2 = ((TextView) hasViews.internalFindViewById(R.id.ota_text2));
        text3 = ((TextView) hasViews.internalFindViewById(R.id.ota_text3));
        text4 = ((TextView) hasViews.internalFindViewById(R.id.ota_text4));
        cancelButton = ((TextView) hasViews.internalFindViewById(R.id.ota_button_left));
        startOverButton = ((TextView) hasViews.internalFindViewById(R.id.ota_button_center));
        textDo = ((TextView) hasViews.internalFindViewById(R.id.ota_button_right));
        otaExplanation = ((LinearLayout) hasViews.internalFindViewById(R.id.ota_explanation));
        stepsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.ota_steps));
        step1 = ((CircularStep) hasViews.internalFindViewById(R.id.ota_step1));
        step2 = ((CircularStep) hasViews.internalFindViewById(R.id.ota_step2));
        step3 = ((CircularStep) hasViews.internalFindViewById(R.id.ota_step3));
        step4 = ((CircularStep) hasViews.internalFindViewById(R.id.ota_step4));
        otaUpdateProgress = ((TextView) hasViews.internalFindViewById(R.id.ota_progress));
        deviceImage = ((RoundedImageView) hasViews.internalFindViewById(R.id.device_image));
        mProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.item_device_image_progress));
        // afterViews runs last, once every field above has been assigned, even those that stayed
        // null.
        afterViews();
    }

    @Override
    protected void animateProgress(final HoloCircularProgressBar progressBar, final boolean cancel, final int durationInMillis) {
        // With an empty id and zero delay the superclass call is posted to the main thread, so the
        // override returns before the animation starts, whatever thread called it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.animateProgress(progressBar, cancel, durationInMillis);
            }
        }, 0L);
    }

    @Override
    public void cancelOta(final View view) {
        // Posted like the other main-thread wrappers, so a click returns at once and cancellation
        // happens on a later loop pass.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.cancelOta(view);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks that share the serial name "checkLocation" run one after another on the background
        // executor, never in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {

            @Override
            public void execute() {
                try {
                    OTAUActivity_.super.checkForLocationServiceOnRab();
                } catch (final Throwable e) {
                    // A failure on the worker thread goes to the process-wide default handler
                    // instead of being dropped with the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // The permission check starts after a 1000 ms delay on a background thread, not at the
        // moment of the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    OTAUActivity_.super.checkStoragePermission();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void enableCancel(final boolean enable) {
        // Because this is posted, a caller such as restartProcess continues before the button
        // state actually changes on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.enableCancel(enable);
            }
        }, 0L);
    }

    @Override
    public void failStep2() {
        // This wrapper is what makes the failure screens safe to trigger from any thread: the
        // superclass body always runs on the main thread, in the order the calls were posted.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.failStep2();
            }
        }, 0L);
    }

    @Override
    public void failStep3() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.failStep3();
            }
        }, 0L);
    }

    @Override
    public void failStep4() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.failStep4();
            }
        }, 0L);
    }

    @Override
    protected void migrateSchedules() {
        // Schedule migration runs on a background thread with no delay and no serial name, so
        // overlapping calls may run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    OTAUActivity_.super.migrateSchedules();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Each progress value posts its own task, and the tasks run on the main thread in the order
     * they were posted.
     */
    @Override
    public void onOtaProgressUpdate(final int progress) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.onOtaProgressUpdate(progress);
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.openLogin();
            }
        }, 0L);
    }

    /**
     * The resource ids are captured as finals and are resolved only when the posted task runs.
     */
    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Like checkStoragePermission, this waits 1000 ms and then runs on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    OTAUActivity_.super.reEnableHelpDialog();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void scrollDebugToBottom() {
        // Scrolling is deferred to the main thread, so it happens after any view updates that were
        // posted earlier.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.scrollDebugToBottom();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    public void showMessageLog(final String data) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.showMessageLog(data);
            }
        }, 0L);
    }

    /**
     * The activity, flags and strings are captured when the call is made; the dialog is built
     * later on the main thread.
     */
    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.showProgressDialog(activity, progress, title, message);
            }
        }, 0L);
    }

    /**
     * The step overrides post the OTAUActivity version, which in turn calls its base, so even the
     * main button's call to step4 on the main thread is deferred one loop pass.
     */
    @Override
    public void step1() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.step1();
            }
        }, 0L);
    }

    @Override
    public void step1dfu() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.step1dfu();
            }
        }, 0L);
    }

    @Override
    public void step2() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.step2();
            }
        }, 0L);
    }

    @Override
    public void step3() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.step3();
            }
        }, 0L);
    }

    @Override
    public void step4() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.step4();
            }
        }, 0L);
    }

    @Override
    public void stepFinished() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.stepFinished();
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void wakeUpForComplete() {
        // Both wake-up overrides run the superclass body on the main thread, posted with no delay.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.wakeUpForComplete();
            }
        }, 0L);
    }

    @Override
    public void wakeUpForStart() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OTAUActivity_.super.wakeUpForStart();
            }
        }, 0L);
    }

    /**
     * Entry points for starting this activity from a Context, a framework Fragment or a support
     * Fragment; each returns a builder that the item locator and microcontroller id extras are
     * chained onto.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }



    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * Only the constructor that was used sets one of these fields; the context constructor
         * leaves both null.
         */
        private androidx.fragment.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, OTAUActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), OTAUActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OTAUActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Support fragment first, then framework fragment, then an Activity context. For
            // example, a builder made from an Activity has both fragment fields null and reaches
            // ActivityCompat.startActivityForResult with the request code.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the
                        // activity is started plainly and the request code is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // ItemLocator is stored as a Serializable extra under ITEM_LOCATOR_EXTRA and read back
            // with getSerializable in injectExtras_.
            return ((IntentBuilder_) super.extra(ITEM_LOCATOR_EXTRA, itemLocator));
        }

        public IntentBuilder_ microcontrollerId(int microcontrollerId) {
            // Stored as an int extra, so injectExtras_ reads it with getInt under the same key.
            return ((IntentBuilder_) super.extra(MICROCONTROLLER_ID_EXTRA, microcontrollerId));
        }

    }
}
