/*
 * Adds dependency wiring, intent-extra injection, view binding and thread dispatch to the trimming
 * screen, using AndroidAnnotations helpers. onCreate fills the singletons and helpers, reads the
 * controller locator, device id and low-trim flag from the intent, and calls afterInject, all
 * before the parent onCreate. Setting the activity_trimming layout then triggers onViewChanged,
 * which binds four views and calls afterViews. Selected parent methods are rerun on the main
 * thread or on background threads, and the nested builder writes the three extras under the keys
 * injectExtras_ reads.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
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
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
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

public final class TrimmingActivity_
    extends TrimmingActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * These three keys are shared by injectExtras_ and the builder's setters, so they stay
     * consistent by construction.
     */
    public final static String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
    public final static String DEVICE_ID_EXTRA = "deviceId";
    public final static String LOW_TRIM_CONFIGURATION_EXTRA = "lowTrimConfiguration";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans registered through putBean, looked up by exact Class.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Must run before the parent onCreate so afterInject and the parent see the injected helpers
     * and extras.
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
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        injectExtras_();
        afterInject();
    }

    /**
     * Each extra is copied only when its key is present, so missing keys keep the field's current
     * value. For example, the builder's deviceId(42L) stores a long under "deviceId" and getLong
     * reads back 42; an intent without that key leaves deviceId unchanged.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(DEVICE_ID_EXTRA)) {
                deviceId = extras_.getLong(DEVICE_ID_EXTRA);
            }
            // The flag follows the same rule: absent means unchanged, not false.
            if (extras_.containsKey(LOW_TRIM_CONFIGURATION_EXTRA)) {
                lowTrimConfiguration = extras_.getBoolean(LOW_TRIM_CONFIGURATION_EXTRA);
            }
        }
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * The parent's connection check is moved to the main thread.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TrimmingActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    /**
     * Shares the "checkLocation" serial group, so queued checks run one at a time; failures reach
     * the default uncaught exception handler.
     */
    @Override
    public void checkForLocationServiceOnRab() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    TrimmingActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Waits 1000 ms on a background thread before the parent's check, with no serial ordering.
     */
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    TrimmingActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Null when nothing was stored for that class.
     */
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    /**
     * Unchecked cast; the caller's expected view type must match the layout.
     */
    @SuppressWarnings("unchecked")
    public<T extends View >T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Immediate background run; exceptions go to the default uncaught exception handler.
     */
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TrimmingActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Swaps in this instance's notifier only around init_ and the parent onCreate, then sets the
     * layout, which calls onViewChanged through the setContentView override.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        setContentView(R.layout.activity_trimming);
    }

    /**
     * Binds four views with no click listeners; an id absent from the layout leaves its field null
     * before afterViews runs.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        trimCellView = hasViews.internalFindViewById(R.id.trim_label);
        percentagePicker = hasViews.internalFindViewById(R.id.percentage_picker);
        afterViews();
    }

    /**
     * Login is opened on the main thread.
     */
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TrimmingActivity_.super.openLogin();
            }

        }
        , 0);
    }

    /**
     * Resource ids are forwarded to the parent on the main thread.
     */
    @Override
    public void publishProgress(final int titleResourceId, final int messageResourceId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TrimmingActivity_.super.publishProgress(titleResourceId, messageResourceId);
            }

        }
        , 0);
    }

    /**
     * Replaces any bean already stored for that class.
     */
    public<T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * Runs the parent after a 1000 ms background delay.
     */
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    TrimmingActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Each layout change rebinds the views through onViewChanged.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Extras from the new intent overwrite fields only for keys it contains.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Message display on the main thread.
     */
    @Override
    public void showMessage(final int messageRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TrimmingActivity_.super.showMessage(messageRes);
            }

        }
        , 0);
    }

    /**
     * Progress dialog shown on the main thread with the captured arguments.
     */
    @Override
    protected void showProgressDialog(final Activity activity, final boolean light, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TrimmingActivity_.super.showProgressDialog(activity, light, title, message);
            }

        }
        , 0);
    }

    /**
     * Progress is hidden on the main thread.
     */
    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TrimmingActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    /**
     * Takes the context from the fragment's current activity.
     */
    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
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
     * Launch builder; the fragment fields decide where a result is delivered.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TrimmingActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), TrimmingActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), TrimmingActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Serializable extra read back with getSerializable in injectExtras_.
         */
        public TrimmingActivity_.IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            return super.extra(CONTROLLER_LOCATOR_EXTRA, controllerLocator);
        }

        /**
         * Stored as a long, matching getLong on the receiving side.
         */
        public TrimmingActivity_.IntentBuilder_ deviceId(long deviceId) {
            return super.extra(DEVICE_ID_EXTRA, deviceId);
        }

        /**
         * Stored as a boolean, matching getBoolean on the receiving side.
         */
        public TrimmingActivity_.IntentBuilder_ lowTrimConfiguration(boolean lowTrimConfiguration) {
            return super.extra(LOW_TRIM_CONFIGURATION_EXTRA, lowTrimConfiguration);
        }

        /**
         * Same launcher priority as the transitions screen: support fragment, framework fragment,
         * Activity context, otherwise startActivity with no result.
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
            return new PostActivityStarter(context);
        }

    }

}
