/*
 * Concrete activity that is actually launched. It injects the parent's singletons and intent
 * extras, binds view fields once a layout is set, sends UI-thread and background methods to the
 * AndroidAnnotations executors, and builds start intents. In onCreate it makes its own
 * OnViewChangedNotifier current so the listener registration in init_ lands on it. It then runs
 * injection and the parent's onCreate, restores the earlier notifier, and sets the layout, whose
 * notification calls onViewChanged. The static intent methods return an IntentBuilder_ that stores
 * scheduleHashCode under the key injectExtras_ reads.
 */
package com.alvafen.app.device.schedule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ApplyScheduleActivity_
    extends ApplyScheduleActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Must match the key used by IntentBuilder_.scheduleHashCode, which writes the same text as a
     * literal instead of using this constant.
     */
    public final static String SCHEDULE_HASH_CODE_EXTRA = "scheduleHashCode";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-activity bean store behind getBean and putBean, holding one bean per class.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Must run before the parent's onCreate, because that method reads scheduleHashCode and uses
     * the injected fields.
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
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Leaves scheduleHashCode unchanged when the intent has no extras or lacks the key. For
        // example, an intent built with scheduleHashCode(42) sets it to 42.
        if (extras_ != null) {
            if (extras_ .containsKey(SCHEDULE_HASH_CODE_EXTRA)) {
                scheduleHashCode = extras_ .getInt(SCHEDULE_HASH_CODE_EXTRA);
            }
        }
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast; returns null for a class never passed to putBean.
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        // A later call for the same class replaces the earlier bean.
        beans_.put(clazz, bean);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The replaced notifier is kept so it can be restored after the parent's onCreate, leaving
        // this activity's registration only on its own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the setContentView override below, whose notification binds the message
        // views to this layout.
        setContentView(R.layout.activity_apply_schedule);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies, so the view fields are bound again whichever
        // overload installs the layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(final View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ApplyScheduleActivity_.IntentBuilder_ intent(Context context) {
        return new ApplyScheduleActivity_.IntentBuilder_(context);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reads the extras again so scheduleHashCode follows the new intent; the fragment built in
        // onCreate keeps the value it was given.
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These fields stay null if the current layout has no view with these ids.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
    }

    @Override
    public void openLogin() {
        // Each UI method below is posted through UiThreadExecutor with no delay, so callers on any
        // thread reach the parent's code on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ApplyScheduleActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int title, final int msg) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ApplyScheduleActivity_.super.publishProgress(title, msg);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ApplyScheduleActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    protected void setComponents() {
        // setComponents is marked @UiThread in the parent and goes through the same posting.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ApplyScheduleActivity_.super.setComponents();
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ApplyScheduleActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean aggregateMessages, final String title, final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ApplyScheduleActivity_.super.showProgressDialog(activity, aggregateMessages, title, msg);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ApplyScheduleActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the parent's check on a background thread after a 1000 ms delay; any Throwable goes
        // to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            public void execute() {
                try {
                    ApplyScheduleActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The checkLocation serial makes these checks run one at a time, in the order they were
        // submitted, on BackgroundExecutor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            public void execute() {
                try {
                    ApplyScheduleActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void reEnableHelpDialog() {
        // Delayed by 1000 ms, like checkStoragePermission.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            public void execute() {
                try {
                    ApplyScheduleActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // Queued on BackgroundExecutor with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    ApplyScheduleActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Backs the view lookups in onViewChanged.
        return findViewById(id);
    }

    public static ApplyScheduleActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ApplyScheduleActivity_.IntentBuilder_(fragment);
    }

    public static ApplyScheduleActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new ApplyScheduleActivity_.IntentBuilder_(fragment);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ApplyScheduleActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        /**
         * At most one of these two fields is set, by the matching constructor, and startForResult
         * uses whichever is present.
         */
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ApplyScheduleActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the builder's context.
            super(fragment.getActivity(), ApplyScheduleActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ApplyScheduleActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the androidx fragment first, then the framework fragment, then an Activity
            // context. The androidx path passes no options bundle, and a plain Context starts the
            // activity without a result, so requestCode is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_ .startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_ .startActivityForResult(intent, requestCode, lastOptions);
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

        public ApplyScheduleActivity_.IntentBuilder_ scheduleHashCode(int scheduleHashCode) {
            // Returns the builder for chaining, for example
            // intent(context).scheduleHashCode(42).start().
            return super.extra("scheduleHashCode", scheduleHashCode);
        }

    }

}
