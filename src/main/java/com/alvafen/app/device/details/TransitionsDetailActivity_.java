/*
 * Adds dependency wiring, intent-extra injection, view binding and thread dispatch to the
 * transitions detail screen, using AndroidAnnotations helpers. onCreate makes this instance's view
 * notifier current, fills the singleton and helper fields and the locator extra, and calls
 * afterInject, all before the parent onCreate runs. Setting the layout then fires onViewChanged,
 * which looks up the views, attaches click handlers and calls afterViews, so views are usable only
 * from that point. Several parent methods are overridden to rerun on the main thread or on a
 * background executor, and the nested builder creates and launches the intent carrying the
 * locator.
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
import com.alvafen.app.device.scena.TransitionViewModel_;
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

public final class TransitionsDetailActivity_
    extends TransitionsDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Key under which the locator travels; injectExtras_ and the builder's locator method repeat
     * the same literal text, so all three must change together.
     */
    public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    /**
     * Notifier owned by this instance; listeners registered while it is current, during init_, are
     * called each time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-instance store behind getBean and putBean, keyed by the Class passed in.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Runs before super.onCreate, so every injected field and the locator are already set when the
     * parent's onCreate and afterInject run. Two fields receive the same application instance.
     */
    private void init_(Bundle savedInstanceState) {
        // Registers with whatever notifier is current, which onCreate has just made this
        // instance's own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        app = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = TransitionViewModel_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        // Extras are read before afterInject so that hook can already use locator.
        injectExtras_();
        afterInject();
    }

    /**
     * Overwrites locator only when the key is present; an intent with no extras, or without that
     * key, leaves the previous value in place, which is null on first creation.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("com.alvafen.app.device.details.DEVICE")) {
                locator = ((ItemLocator) extras_.getSerializable("com.alvafen.app.device.details.DEVICE"));
            }
        }
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Hands the parent's logic to the main thread through UiThreadExecutor with no delay, so it
     * can be called from any thread.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TransitionsDetailActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    /**
     * Runs the parent's check on a background thread in the "checkLocation" serial group, so
     * repeated calls run one after another rather than in parallel. A Throwable from the parent
     * goes to the default uncaught exception handler instead of being lost on the worker thread.
     */
    public void checkForLocationServiceOnRab() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    TransitionsDetailActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Same background pattern, but each run starts after a 1000 ms delay and has no serial group,
     * so overlapping calls may run at the same time.
     */
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    TransitionsDetailActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The parameter is final so the runnable can capture it; the parent then applies it on the
     * main thread.
     */
    @Override
    protected void enableDisableElements(final boolean enabled) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TransitionsDetailActivity_.super.enableDisableElements(enabled);
            }

        }
        , 0);
    }

    /**
     * Returns null for a class never passed to putBean; the cast is unchecked, so a bean stored
     * under a mismatched class fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    /**
     * Lets the view notifier resolve views through this activity; with the unchecked cast, a wrong
     * expected type throws ClassCastException at the assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public<T extends View >T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Background run with no delay and no serial group.
     */
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TransitionsDetailActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so the registration inside init_ lands on it; the
        // previous one is restored right after the parent onCreate so later listeners are not
        // bound here.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        // Reaches onViewChanged even though the notifier was restored, because the setContentView
        // override notifies this instance's own notifier.
        setContentView(R.layout.activity_transition_detail);
    }

    /**
     * Runs once per setContentView call and re-reads every view field; a view missing from the
     * layout leaves its field null and gets no click handler. The three container views are kept
     * only locally, for their listeners.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        hourWheel = hasViews.internalFindViewById(R.id.hour);
        minuteWheel = hasViews.internalFindViewById(R.id.minute);
        secondWheel = hasViews.internalFindViewById(R.id.second);
        startFromOffText = hasViews.internalFindViewById(R.id.start_from_off);
        startFromOffCheck = hasViews.internalFindViewById(R.id.start_from_off_select);
        startFromStatusText = hasViews.internalFindViewById(R.id.start_from_status);
        startFromStatusCheck = hasViews.internalFindViewById(R.id.start_from_status_select);
        isTransitionEnableCheck = hasViews.internalFindViewById(R.id.enable_check);
        selectedSceneName = hasViews.internalFindViewById(R.id.selected_scene);
        sceneTitle = hasViews.internalFindViewById(R.id.start_from_scene);
        sceneContainer = hasViews.internalFindViewById(R.id.from_scene_selection);
        toSceneArrow = hasViews.internalFindViewById(R.id.item_selected);
        View view_start_from_off_container = hasViews.internalFindViewById(R.id.start_from_off_container);
        View view_start_from_status_container = hasViews.internalFindViewById(R.id.start_from_status_container);
        View view_enable_transition_container = hasViews.internalFindViewById(R.id.enable_transition_container);
        // The check box and its surrounding row call different parent methods, fromDeviceOffCheck
        // and fromDeviceOff; the status pair below follows the same split.
        if (startFromOffCheck!= null) {
            startFromOffCheck.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromDeviceOffCheck();
                }

            });
        }
        if (view_start_from_off_container!= null) {
            view_start_from_off_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromDeviceOff();
                }

            });
        }
        if (startFromStatusCheck!= null) {
            startFromStatusCheck.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromSceneLastStatusCheck();
                }

            });
        }
        if (view_start_from_status_container!= null) {
            view_start_from_status_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromSceneLastStatus();
                }

            });
        }
        if (sceneContainer!= null) {
            sceneContainer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromSceneSelectionClick();
                }

            });
        }
        if (view_enable_transition_container!= null) {
            view_enable_transition_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.enableDisableClick();
                }

            });
        }
        // Called only after all views and listeners are in place, and again on each later
        // content-view change.
        afterViews();
    }

    /**
     * Runs the parent's login flow on the main thread.
     */
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TransitionsDetailActivity_.super.openLogin();
            }

        }
        , 0);
    }

    /**
     * Both resource ids are captured and passed unchanged to the parent on the main thread.
     */
    @Override
    public void publishProgress(final int titleResourceId, final int messageResourceId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TransitionsDetailActivity_.super.publishProgress(titleResourceId, messageResourceId);
            }

        }
        , 0);
    }

    /**
     * A second put for the same class replaces the earlier bean.
     */
    public<T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * Delayed background pattern, 1000 ms, like checkStoragePermission.
     */
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    TransitionsDetailActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The three clock values are captured and applied by the parent on the main thread.
     */
    @Override
    protected void refreshClock(final int hours, final int minutes, final int seconds) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TransitionsDetailActivity_.super.refreshClock(hours, minutes, seconds);
            }

        }
        , 0);
    }

    /**
     * Whichever overload is used, a content change triggers onViewChanged so the view fields are
     * rebound.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Re-reads extras so a new intent's locator replaces the old one, but only if the new intent
     * carries the key.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Message display is moved to the main thread.
     */
    @Override
    public void showMessage(final int messageRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TransitionsDetailActivity_.super.showMessage(messageRes);
            }

        }
        , 0);
    }

    /**
     * All four arguments are captured for the main-thread call.
     */
    @Override
    protected void showProgressDialog(final Activity activity, final boolean light, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TransitionsDetailActivity_.super.showProgressDialog(activity, light, title, message);
            }

        }
        , 0);
    }

    /**
     * Dismissal also runs on the main thread, queued behind earlier main-thread tasks.
     */
    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TransitionsDetailActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    /**
     * Uses the fragment's current activity as the builder's context and remembers the fragment so
     * results return to it.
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
     * Builds the intent for this activity and remembers which caller should receive a result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these two is set, by the fragment constructors; startForResult uses them
         * to choose the launcher.
         */
        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TransitionsDetailActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), TransitionsDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), TransitionsDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Stores the locator as a Serializable extra under the key injectExtras_ reads.
         */
        public TransitionsDetailActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra("com.alvafen.app.device.details.DEVICE", locator);
        }

        /**
         * Chooses the launcher in priority order: support fragment, framework fragment, the
         * context as an Activity, then plain startActivity. For example, a builder made from a
         * support fragment with request code 7 delivers the result to that fragment, while one
         * made from a non-Activity Context starts the screen with no result, leaving the request
         * code unused.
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
