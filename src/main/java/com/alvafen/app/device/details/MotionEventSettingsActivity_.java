/*
 * Sets up MotionEventSettingsActivity with its helpers, its launch extras and its views, and moves
 * chosen base-class methods onto the UI thread or a background executor. onCreate makes this
 * instance's view-change notifier current while init_ fills the helper fields and reads the
 * extras, then restores the earlier notifier and sets the layout. Each setContentView overload
 * notifies that notifier, so onViewChanged binds the view fields and then calls afterViews. The
 * nested IntentBuilder_ writes the same extra keys that injectExtras_ reads, which links the
 * launching screen to this activity's fields.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OldOperableItemDetailsViewModel_;
import com.alvafen.app.common.PresetManager_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.MotionEventSettingsData;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.AssociationComponent;
import com.alvafen.util.PermissionsHelper_;
import com.alvafen.util.WhiteSeekBar;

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

public final class MotionEventSettingsActivity_
    extends MotionEventSettingsActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them;
     * changing a value here changes both sides together.
     */
    public final static String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";

    public final static String LOCATOR_EXTRA = "locator";

    public final static String STAND_BY_AFTER_EXTRA = "standByAfter";

    public final static String TRANSPORT_DATA_EXTRA = "transportData";

    /**
     * Owned by this instance; it is the current notifier only while init_ and super.onCreate run,
     * so listeners registered in that window, this activity included, get the notifyViewChanged
     * calls made by setContentView.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Backs getBean and putBean, keyed by class: a second putBean for the same class replaces the
     * first bean, and getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    /**
     * Runs before super.onCreate, so every helper field and extra-backed field is already set when
     * the base onCreate starts.
     */
    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current; onCreate has just made
        // onViewChangedNotifier_ current, so this activity's onViewChanged is attached to its own
        // notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        presetManager = PresetManager_.getInstance_(this, null);
        viewModelDevice = OldOperableItemDetailsViewModel_.getInstance_(this, null);
        viewModelController = ControllerDetailsViewModel_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        // Extras are read last, after every helper field has been assigned.
        injectExtras_();
    }

    private void injectExtras_() {
        // getExtras is null when the intent carries no extras; in that case every extra-backed
        // field keeps the value it already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each key is checked before it is read, so a missing extra leaves its field untouched
            // instead of writing null or 0; for example, an intent carrying only locator leaves
            // standByAfter as it was.
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(STAND_BY_AFTER_EXTRA)) {
                standByAfter = extras_.getInt(STAND_BY_AFTER_EXTRA);
            }
            if (extras_.containsKey(TRANSPORT_DATA_EXTRA)) {
                transportData = ((MotionEventSettingsData) extras_.getSerializable(TRANSPORT_DATA_EXTRA));
            }
        }
    }

    /**
     * Launch entry points: the Context form starts from that context, while the two fragment forms
     * also keep the fragment so that startForResult delivers the result to it.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Queues the base checkConnection on the UI thread with zero delay, so it can be called from
     * any thread; the base work runs after this method has returned.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.checkConnection();
            }

        }
        , 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the base method on a background executor under the serial key "checkLocation", so
        // tasks with that key run one after another instead of at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.checkForLocationServiceOnRab();
                } catch (final Throwable exception) {
                    // Passes any throwable from the base method to the thread's default
                    // uncaught-exception handler, so a failure is reported there and not dropped
                    // inside the worker.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    @Override
    protected void checkStoragePermission() {
        // Same background pattern as checkForLocationServiceOnRab, except that the base method
        // starts only after a 1000 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.checkStoragePermission();
                } catch (final Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    /**
     * The cast is unchecked: a bean is returned as T only because putBean stores each bean under
     * its own class as the key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    /**
     * Used by onViewChanged to look up views in this activity; the cast to T is unchecked, so a
     * layout view of a different type fails with ClassCastException when it is assigned.
     */
    @Override
    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Runs the base migrateSchedules on a background executor with no delay.
     */
    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.migrateSchedules();
                } catch (final Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the earlier notifier so it can be restored once init_ and the base onCreate have
        // finished with this instance's notifier current.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restored before setContentView; the notification sent there goes straight to
        // onViewChangedNotifier_, so it does not depend on which notifier is current.
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        // Goes through the override below, which fires notifyViewChanged; that reaches
        // onViewChanged, which binds the view fields and runs afterViews.
        setContentView(R.layout.activity_motion_event_settings);
    }

    /**
     * Reached through the notifier after each setContentView call. A lookup gives null when its id
     * is not in the current layout, and afterViews runs only after all thirteen fields have been
     * assigned.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        associationComponent = hasViews.internalFindViewById(R.id.associate_component);
        textCreateTv = hasViews.internalFindViewById(R.id.text_create);
        powerOnOffDim = hasViews.internalFindViewById(R.id.power_on_off_dim);
        powerOnOffSeekBar = hasViews.internalFindViewById(R.id.item_dimming);
        tempDimLayout = hasViews.internalFindViewById(R.id.temp_dim);
        whiteDimming = hasViews.internalFindViewById(R.id.white_item_dimming);
        genericWhitePresetView = hasViews.internalFindViewById(R.id.white_preset_view);
        durationCell = hasViews.internalFindViewById(R.id.duration_cell);
        settingsHeader = hasViews.internalFindViewById(R.id.settings_header);
        presetTitle = hasViews.internalFindViewById(R.id.preset_title);
        powerOnOffButton = hasViews.internalFindViewById(R.id.power_on_off);
        afterViews();
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.openLogin();
            }

        }
        , 0L);
    }

    /**
     * value is final so that the queued runnable can capture it; the base method gets the value
     * from the time of the call, even if later calls are already queued.
     */
    @Override
    protected void processDimModelChange(final int value) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.processDimModelChange(value);
            }

        }
        , 0L);
    }

    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.publishProgress(titleResId, messageResId);
            }

        }
        , 0L);
    }

    @Override
    public <T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Runs the base method on a background executor after a 1000 ms delay.
     */
    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.reEnableHelpDialog();
                } catch (final Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    /**
     * The notification comes after the base call, so the views exist by the time onViewChanged
     * looks them up; the two other overloads below follow the same order.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Stores the new intent first, so the getIntent call inside injectExtras_ returns it; only
     * keys present in the new intent overwrite fields.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Unlike the other UI-thread wrappers here, this one waits 500 ms before the base showDuration
     * runs.
     */
    @Override
    protected void showDuration() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showDuration();
            }

        }
        , 500L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showMessage(messageId);
            }

        }
        , 0L);
    }

    /**
     * All four arguments are captured as finals and passed unchanged to the base method on the UI
     * thread.
     */
    @Override
    protected void showProgressDialog(final Activity context, final boolean force, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showProgressDialog(context, force, title, message);
            }

        }
        , 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.unpublishProgress();
            }

        }
        , 0L);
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
     * Fluent builder: each extra setter stores a value under the key that injectExtras_ reads and
     * returns the builder, so calls can be chained.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MotionEventSettingsActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, by the matching constructor; startForResult
         * checks them to decide which object launches the activity.
         */
        private Fragment fragment_;

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MotionEventSettingsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity serves as the context, so the fragment needs to be attached
            // when the builder is created.
            super(fragment.getActivity(), MotionEventSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MotionEventSettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        public MotionEventSettingsActivity_.IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            return super.extra(CONTROLLER_LOCATOR_EXTRA, controllerLocator);
        }

        public MotionEventSettingsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        public MotionEventSettingsActivity_.IntentBuilder_ standByAfter(int standByAfter) {
            return super.extra(STAND_BY_AFTER_EXTRA, standByAfter);
        }

        public MotionEventSettingsActivity_.IntentBuilder_ transportData(MotionEventSettingsData transportData) {
            return super.extra(TRANSPORT_DATA_EXTRA, transportData);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The androidx fragment is tried first. The
            // platform fragment comes next, then an Activity context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    // An Activity context can receive the result through ActivityCompat; any other
                    // context cannot, so it uses plain startActivity and requestCode is not used.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
