/*
 * Wires BaseAssociationActivity to its helpers and launch extras. onCreate installs a per-instance
 * view notifier, then init obtains helper instances and copies intent extras into fields before
 * the parent's onCreate runs. Any later setContentView binds the message views through
 * onViewChanged. Several parent methods are re-routed so callers on any thread can use them: UI
 * ones are posted to the main thread, and slower ones run on AndroidAnnotations' background
 * executor. IntentBuilder_ builds the launch intent with the same extra keys that injectExtras
 * reads back.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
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
import com.alvafen.app.common.ConnectionMessage;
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

/**
 * Implements BeanHolder through the beans map, HasViews through findViewById, and
 * OnViewChangedListener so it can bind its own views when its notifier fires.
 */
public final class BaseAssociationActivity_ extends BaseAssociationActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Keys shared by injectExtras and the IntentBuilder_ setters; changing one side only would
     * leave the field unset on launch.
     */
    public final static String PRESELECTED_AVI_ID_EXTRA = "preselectedAviId";
    public final static String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
    public final static String SELECTABLE_DIM_EXTRA = "selectableDim";

    /**
     * Fired by every setContentView overload; it holds this activity as a listener only because
     * onCreate makes it the current notifier before init registers.
     */
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();
    /**
     * Beans are keyed by exact class, so a second putBean with the same class replaces the first.
     */
    private final Map<Class<?>, Object> beans = new HashMap<Class<?>, Object>();

    /**
     * Called from onCreate before super.onCreate, so the parent's onCreate already sees the
     * helpers and extras; savedInstanceState is not read here.
     */
    private void init(Bundle savedInstanceState) {
        // This static call registers with whichever notifier is current, which at this point is
        // onViewChangedNotifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        injectExtras();
    }

    /**
     * Only keys present in the intent are copied, so a field whose key is absent keeps its earlier
     * value, while a key present with a null value sets the field to null. setIntent runs this
     * again.
     */
    private void injectExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(PRESELECTED_AVI_ID_EXTRA)) {
                // The cast throws ClassCastException if the stored value is not a Long, for
                // example an Integer put under this key.
                preselectedAviId = ((Long) extras_.getSerializable(PRESELECTED_AVI_ID_EXTRA));
            }
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(SELECTABLE_DIM_EXTRA)) {
                selectableDim = ((Integer) extras_.getSerializable(SELECTABLE_DIM_EXTRA));
            }
        }
    }

    /**
     * Typical launch: intent(ctx).preselectedAviId(5L) builds an intent aimed at this class
     * carrying that extra.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    protected void checkConnection() {
        // The parent's check is posted to the main thread and this call returns at once, so the
        // check runs after the current main-thread work, even when called from the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BaseAssociationActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial key "checkLocation" run one after another rather than at the
        // same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    BaseAssociationActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // The parent's storage-permission check runs off the main thread about 1000 ms after this
        // call, which returns immediately.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BaseAssociationActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Returns null when no bean of that class was put; the unchecked cast means a wrongly
        // typed bean fails only where the caller uses it.
        return ((T) beans.get(beanClass));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when the id is not in the current content view.
        return ((T) findViewById(id));
    }

    @Override
    protected void migrateSchedules() {
        // Schedule migration runs on a background thread with no delay; failures reach the default
        // handler as in the other background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BaseAssociationActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current so that init's registration attaches to it; the
        // previous notifier is restored afterwards so other components register elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        // Runs after init, so helper fields and extras are already set when the parent's onCreate
        // executes.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each binding is null if the layout lacks the id, and the cast throws if the view has
        // another type.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
    }

    @Override
    public void openLogin() {
        // Opening the login screen is posted to the main thread, so it is safe to request from a
        // background task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BaseAssociationActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int textId, final int progress) {
        // textId and progress are captured by the posted task; updates from background work run on
        // the main thread in the order they were posted.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BaseAssociationActivity_.super.publishProgress(textId, progress);
            }
        }, 0L);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        // Replaces any bean already stored under the same class.
        beans.put(beanClass, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Runs the parent's help-dialog reset on a background thread about one second after the
        // call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BaseAssociationActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // The notifier fires after the parent has set the layout, so onViewChanged finds the new
        // views, and every call rebinds the fields.
        super.setContentView(layoutResID);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras from the new intent; keys missing from it leave the previous field
        // values in place.
        super.setIntent(newIntent);
        injectExtras();
    }

    @Override
    public void showMessage(final int resId) {
        // The message is shown on the main thread later, not during this call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BaseAssociationActivity_.super.showMessage(resId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean bFull, final String title, final String message) {
        // All four arguments are captured and passed unchanged to the parent on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BaseAssociationActivity_.super.showProgressDialog(activity, bFull, title, message);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        // Posted to the same main-thread queue, so it runs after any publishProgress posted before
        // it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BaseAssociationActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    /**
     * Launching from a platform fragment lets startForResult deliver the result to that fragment.
     */
    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Notifies like the other setContentView overloads, so views added this way are bound too.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * A fluent builder in which each setter returns the builder; whichever fragment field is set
     * decides how startForResult launches.
     */
    public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, BaseAssociationActivity_.class);
        }

        /**
         * The fragment's activity becomes the context, and the fragment is kept so that results go
         * back to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), BaseAssociationActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BaseAssociationActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Checks the support fragment first, then the platform fragment, then an Activity
            // context through ActivityCompat; a plain Context only starts the activity and drops
            // requestCode.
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
            // Wraps the builder's context so the caller can chain post-launch calls.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the boxed value under the key that injectExtras reads; passing null leaves the
         * launched activity's field null.
         */
        public IntentBuilder_ preselectedAviId(Long preselectedAviId) {
            return ((IntentBuilder_) super.extra(PRESELECTED_AVI_ID_EXTRA, preselectedAviId));
        }

        /**
         * The locator is stored as a Serializable, so injectExtras gets it back through
         * getSerializable.
         */
        public IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            return ((IntentBuilder_) super.extra(CONTROLLER_LOCATOR_EXTRA, controllerLocator));
        }

        /**
         * Passing null stores a null Integer under the key, which then overwrites selectableDim
         * when extras are injected.
         */
        public IntentBuilder_ selectableDim(Integer selectableDim) {
            return ((IntentBuilder_) super.extra(SELECTABLE_DIM_EXTRA, selectableDim));
        }

    }

}
