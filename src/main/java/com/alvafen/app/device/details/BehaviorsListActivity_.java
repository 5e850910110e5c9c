/*
 * Subclass of BehaviorsListActivity that fills the parent's dependency fields, reads the
 * controller locator from the launching intent, binds views once a layout is set, and moves
 * several parent methods onto the main thread or a background executor. onCreate makes this
 * activity's own view-change notifier current while init_ runs, so the listener registration lands
 * on it, then restores the previous notifier. Each setContentView overload then calls
 * onViewChanged, which looks up views, wires the empty-view click and calls afterViews. The static
 * intent methods return a builder that carries the locator extra and starts the activity from a
 * context, platform fragment or support fragment.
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
import org.jetbrains.annotations.NotNull;

public final class BehaviorsListActivity_ extends BehaviorsListActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * The same key is read by injectExtras_ and written by the builder's controllerLocator method,
     * so both sides always agree on it.
     */
    public static final String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keyed by class; getBean returns null for any class that was never passed to putBean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current; during onCreate that is
        // onViewChangedNotifier_ because of the swap made just before init_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = BehaviorsListViewModel_.getInstance_(this, null);
        // Extras are read after the dependencies are filled and before super.onCreate, so the
        // parent's onCreate already sees controllerLocator.
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras, or no locator key, controllerLocator keeps its earlier value; after
        // setIntent, an intent lacking the key leaves the old locator in place.
        if (extras_ != null) {
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
        }
    }

    public static BehaviorsListActivity_.IntentBuilder_ intent(Context context) {
        return new BehaviorsListActivity_.IntentBuilder_(context);
    }

    public static BehaviorsListActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new BehaviorsListActivity_.IntentBuilder_(fragment);
    }

    public static BehaviorsListActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new BehaviorsListActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    protected void checkConnection() {
        // Runs the parent body on the main thread with no delay, so background tasks may call this
        // method safely for UI work.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the parent body off the main thread with no delay under the serial key
        // "checkLocation", so calls sharing that key run one after another; any throwable goes to
        // the default uncaught handler instead of vanishing inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    BehaviorsListActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // The 1000 ms delay postpones the permission check by one second; the empty serial key
        // means these tasks are not queued behind each other.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorsListActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast: the stored object is returned as T, and a mismatch only surfaces where
        // the caller uses it.
        return ((T) beans_.get(clazz));
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterHidesVisibleType"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    protected void migrateSchedules() {
        // Runs with no delay and no serial key, so repeated calls may overlap on background
        // threads.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorsListActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored before setContentView; view binding still reaches this
        // activity because setContentView notifies the instance field directly.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the view fields are still null while the
        // parent's onCreate runs.
        setContentView(R.layout.activity_behaviors_list);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        behaviorsLeftTv = hasViews.internalFindViewById(R.id.leftBehaviors);
        emptyView = hasViews.internalFindViewById(R.id.empty);
        recyclerView = hasViews.internalFindViewById(R.id.list);
        // If the layout has no view with R.id.empty, no click listener is attached and the other
        // fields are still bound.
        View view_lin_emptyView = ((View) emptyView);
        if (view_lin_emptyView != null) {
            view_lin_emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BehaviorsListActivity_.this.emptyClick();
                }
            });
        }
        // afterViews runs only after every view field above has been assigned, and it runs again
        // on each later setContentView call.
        afterViews();
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int titleId, final int messageId) {
        // Both resource ids are captured as final values, so the posted task uses the arguments
        // given at call time.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.publishProgress(titleId, messageId);
            }
        }, 0L);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Delayed by 1000 ms like checkStoragePermission, and also not serialized.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorsListActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies after the parent call, so a new layout rebinds
        // all view fields and reruns afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacement intent is read again at once, so a new locator passed with it overwrites
        // the old one.
        injectExtras_();
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean indeterminate, final String title, final String message) {
        // All four arguments are captured, so the dialog is shown on the main thread with the
        // values from the call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.showProgressDialog(activity, indeterminate, title, message);
            }
        }, 0L);
    }

    @Override
    public void showToast(@NotNull final String text) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.showToast(text);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.unpublishProgress();
            }
        }, 0L);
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
     * Fluent builder: exactly one of the two fragment fields is set when a fragment constructor is
     * used, and neither is set for a plain context.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<BehaviorsListActivity_.IntentBuilder_> {

        private androidx.fragment.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, BehaviorsListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the builder context; a fragment that is not attached
            // yields a null context.
            super(fragment.getActivity(), BehaviorsListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BehaviorsListActivity_.class);
            fragmentSupport_ = fragment;
        }

        public BehaviorsListActivity_.IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            // The locator goes in as a Serializable extra and is cast back to ItemLocator in
            // injectExtras_.
            return super.extra(CONTROLLER_LOCATOR_EXTRA, controllerLocator);
        }

        /**
         * Start routes in priority order: support fragment, then platform fragment, then an
         * activity context, then any other context; in the last case startActivity is used without
         * a request code, so no result returns.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                // Only this route drops lastOptions; the other three pass them on.
                fragmentSupport_.startActivityForResult(intent, requestCode);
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
            return new PostActivityStarter(context);
        }
    }
}
