/*
 * Extends LevelConfigActivity with the wiring it needs at runtime: it fills the inherited helper
 * fields, copies Intent extras into fields, binds the layout's views, and reroutes selected
 * inherited methods onto the main thread or a background pool. In onCreate the helpers and extras
 * are set before the parent's onCreate runs, then the layout is inflated, which triggers
 * onViewChanged to bind every view and call afterViews. Callers build the launching Intent through
 * IntentBuilder_, whose extra keys must match those read back in injectExtras_. A per-instance
 * notifier and a bean map are the only instance state this subclass adds.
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
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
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

/**
 * Implements HasViews so the notifier can look up views through internalFindViewById,
 * OnViewChangedListener to receive the callback after a layout is set, and BeanHolder to keep one
 * object per class in beans_.
 */
public final class LevelConfigActivity_ extends LevelConfigActivity implements BeanHolder, HasViews, OnViewChangedListener
{
    /**
     * Extra keys shared by injectExtras_ and the IntentBuilder_ setters, which repeat the same
     * literals instead of using these constants; renaming one without the others leaves the value
     * unset on the receiving side.
     */
    public static final String CONFIGURED_LEVEL_PERCENTAGE_EXTRA = "configuredLevelPercentage";
    public static final String CONFIGURED_MAX_VALUE_PERCENTAGE_EXTRA = "configuredMaxValuePercentage";
    public static final String CONFIG_TYPE_EXTRA = "configType";
    public static final String IS_ECO_SENSOR_EXTRA = "isEcoSensor";
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    public static final String MESH_AVI_ID_EXTRA = "meshAviId";
    /**
     * Owned by this instance; onCreate installs it as the current notifier so the registration in
     * init_ lands here, and each setContentView overload fires it.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();
    /**
     * Backs getBean and putBean; keyed by class, so storing a second object of the same class
     * replaces the first, and a class never stored yields null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap();

    /**
     * Fills the inherited helpers before super.onCreate runs, so the parent's creation code can
     * already use them. Extras are injected before afterInject so that hook sees the launch
     * values.
     */
    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_; calling init_ outside that window would attach the listener to a
        // different notifier.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.aviOnApplication = AviOnApplication_.getInstance();
        this.session = AviOnSession_.getInstance_(this);
        this.permissionsHelper = PermissionsHelper_.getInstance_(this);
        this.permissionsManager = PermissionsManager_.getInstance_(this);
        this.trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        this.scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        this.appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        this.saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        this.ecoControllerDetailsViewModel = EcoControllerDetailsViewModel_.getInstance_(this, null);
        this.overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        injectExtras_();
        afterInject();
    }

    /**
     * Copies only the keys present; an absent key leaves its field at the existing value, and a
     * null extras bundle changes nothing. For example an Intent carrying only
     * configuredLevelPercentage=25 sets that field to 25 and leaves configType, itemLocator,
     * meshAviId and the rest untouched.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("configuredLevelPercentage")) {
                this.configuredLevelPercentage = extras_.getInt("configuredLevelPercentage");
            }
            if (extras_.containsKey("configuredMaxValuePercentage")) {
                this.configuredMaxValuePercentage = extras_.getInt("configuredMaxValuePercentage");
            }
            if (extras_.containsKey("configType")) {
                // The cast throws ClassCastException if the sender stored a different Serializable
                // under this key.
                this.configType = ((LevelConfigActivity.ConfigType)(extras_.getSerializable("configType")));
            }
            if (extras_.containsKey("itemLocator")) {
                this.itemLocator = ((ItemLocator) extras_.getSerializable("itemLocator"));
            }
            if (extras_.containsKey("meshAviId")) {
                this.meshAviId = extras_.getLong("meshAviId");
            }
            if (extras_.containsKey("isEcoSensor")) {
                this.isEcoSensor = extras_.getBoolean("isEcoSensor");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier for the span of init_ and super.onCreate, then
        // restores the previous one, so the shared current notifier is left as it was found.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflated after the previous notifier is restored; setContentView fires
        // onViewChangedNotifier_ directly, which calls onViewChanged to bind views and then
        // afterViews.
        setContentView(R.layout.activity_motion_level);
    }

    /**
     * Each overload notifies after the base call, so views are rebound whenever content is
     * replaced, not only on the first layout.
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
     * Re-reads extras when a new Intent replaces the current one; keys missing from the new Intent
     * keep their earlier values rather than being reset.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Unchecked cast: the caller's expected type decides T, so a mismatched view type fails with
     * ClassCastException at the assignment site, not here.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Binds every view field from the current layout; an id absent from the layout yields null,
     * and afterViews runs only after all fields are assigned.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        this.userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        this.connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        this.motionLevelConfigured = ((TextView) hasViews.internalFindViewById(R.id.motion_level_configured));
        this.levelSelection = ((SeekBar) hasViews.internalFindViewById(R.id.level_selection));
        this.levelSelectionCCT = ((WhiteSeekBar) hasViews.internalFindViewById(R.id.level_selection_cct));
        this.levelSelected = ((TextView) hasViews.internalFindViewById(R.id.motion_level_value));
        this.motionTv = ((TextView) hasViews.internalFindViewById(R.id.motion_text));
        this.button10 = ((Button) hasViews.internalFindViewById(R.id.motion_10));
        this.button25 = ((Button) hasViews.internalFindViewById(R.id.motion_25));
        this.button50 = ((Button) hasViews.internalFindViewById(R.id.motion_50));
        this.button100 = ((Button) hasViews.internalFindViewById(R.id.motion_100));
        // No explicit cast here; the target type is inferred from the field's declared type.
        this.motionLevelButtons = hasViews.internalFindViewById(R.id.motion_level_default_values);
        this.testModeContainer = hasViews.internalFindViewById(R.id.test_mode_container);
        this.testModeCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.test_mode_cell));
        this.ambientLuxContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.ambient_lux_container));
        this.ambientLuxValue = ((TextView) hasViews.internalFindViewById(R.id.ambient_lux_value));
        this.ambientLuxMeasurementUnit = ((TextView) hasViews.internalFindViewById(R.id.ambient_lux_measurement_unit));
        this.ambientLuxRead = ((Button) hasViews.internalFindViewById(R.id.ambient_lux_read));
        afterViews();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        @SuppressWarnings("unchecked")
        T result = ((T) beans_.get(beanClass));
        return result;
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * This and the following overrides queue the parent's method on the main thread through
     * UiThreadExecutor with no delay, so they may be called from a background thread while the
     * parent's body still runs on the UI thread; the caller does not wait for it.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public  void run() {
                LevelConfigActivity_.super.checkConnection();
            }
        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public  void run() {
                LevelConfigActivity_.super.unpublishProgress();
            }
        }
        , 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public  void run() {
                LevelConfigActivity_.super.showMessage(messageId);
            }
        }
        , 0);
    }

    /**
     * The lux text is captured as a final parameter so the queued Runnable can show it after this
     * method returns.
     */
    @Override
    protected void setAmbientLuxValue(final String ambientLuxValue) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public  void run() {
                LevelConfigActivity_.super.setAmbientLuxValue(ambientLuxValue);
            }
        }
        , 0);
    }

    /**
     * Bus events are handled on the main thread regardless of the thread that calls this method.
     */
    @Override
    public void onEvent(final DismissOverlayEvent event) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public  void run() {
                LevelConfigActivity_.super.onEvent(event);
            }
        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public  void run() {
                LevelConfigActivity_.super.openLogin();
            }
        }
        , 0);
    }

    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public  void run() {
                LevelConfigActivity_.super.publishProgress(titleResId, messageResId);
            }
        }
        , 0);
    }

    /**
     * All four arguments are captured, including the Activity, which the queued Runnable keeps
     * referenced until it runs.
     */
    @Override
    protected void showProgressDialog(final Activity activity, final boolean showing, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public  void run() {
                LevelConfigActivity_.super.showProgressDialog(activity, showing, title, message);
            }
        }
        , 0);
    }

    /**
     * Runs the parent's body on a BackgroundExecutor thread with no delay under the serial name
     * checkLocation, so overlapping calls with that name run one after another instead of in
     * parallel. Any Throwable is passed to the default uncaught-exception handler rather than
     * disappearing inside the pool.
     */
    @Override
    public void checkForLocationServiceOnRab() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public  void execute() {
                try {
                    LevelConfigActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Started with a 1000 ms delay, so the parent's permission check runs about one second after
     * this call returns; the same Throwable forwarding applies.
     */
    @Override
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public  void execute() {
                try {
                    LevelConfigActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Runs the parent's schedule migration in the background without delay; the caller continues
     * at once and learns of a failure only through the uncaught-exception handler.
     */
    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public  void execute() {
                try {
                    LevelConfigActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Also delayed by 1000 ms before the parent's body runs on a pool thread.
     */
    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public  void execute() {
                try {
                    LevelConfigActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Entry points for launching this activity; each returns a builder whose setters add extras
     * and whose start methods send the Intent.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Records which kind of caller created it so startForResult can route the result back to the
     * right fragment or activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these two is set, by the matching constructor; both stay null when the
         * builder is made from a Context.
         */
        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, LevelConfigActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as context; a fragment not attached to an activity
            // gives null here.
            super(fragment.getActivity(), LevelConfigActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), LevelConfigActivity_.class);
            fragmentSupport = fragment;
        }

        /**
         * Chooses the starter in order: support fragment, platform fragment, then an Activity
         * context; a non-Activity Context cannot receive results, so it falls back to
         * startActivity and requestCode is dropped. For example a builder made from an application
         * Context with requestCode 7 just starts the activity, and no result with code 7 comes
         * back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned with the builder's context so callers can chain a transition after
            // starting.
            return new PostActivityStarter(context);
        }

        /**
         * Stored as a Serializable and read back with getSerializable in injectExtras_, so
         * ConfigType has to remain serializable.
         */
        public LevelConfigActivity_.IntentBuilder_ configType(LevelConfigActivity.ConfigType configType) {
            return super.extra("configType", configType);
        }

        public LevelConfigActivity_.IntentBuilder_ configuredLevelPercentage(int configuredLevelPercentage) {
            return super.extra("configuredLevelPercentage", configuredLevelPercentage);
        }

        public LevelConfigActivity_.IntentBuilder_ configuredMaxValuePercentage(int configuredMaxValuePercentage) {
            return super.extra("configuredMaxValuePercentage", configuredMaxValuePercentage);
        }

        public LevelConfigActivity_.IntentBuilder_ isEcoSensor(boolean isEcoSensor) {
            return super.extra("isEcoSensor", isEcoSensor);
        }

        /**
         * ItemLocator likewise travels as a Serializable and is cast back on arrival.
         */
        public LevelConfigActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            return super.extra("itemLocator", itemLocator);
        }

        /**
         * Put as a long and read with getLong; the other setters likewise match the getter types
         * used in injectExtras_.
         */
        public LevelConfigActivity_.IntentBuilder_ meshAviId(long meshAviId) {
            return super.extra("meshAviId", meshAviId);
        }

    }

}
