/*
 * Subclass of PaletteActivity that performs the AndroidAnnotations wiring. It injects beans and
 * launch extras, binds views once the layout is set, and reroutes annotated methods onto the UI
 * thread or a background executor. onCreate injects before calling the parent and then sets the
 * layout. Each setContentView variant notifies onViewChanged, which finds the views and runs
 * afterViews. IntentBuilder_ is the matching way to start this screen, writing the two extras that
 * injectExtras_ reads back.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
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

public final class PaletteActivity_
    extends PaletteActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_ and injectExtras_; changing one side alone breaks the
     * hand-off of the starting color.
     */
    public final static String ORIGINAL_COLOR_VALUE_EXTRA = "originalColorValue";
    public final static String ORIGINAL_COLOR_NUMBER_EXTRA = "originalColorNumber";
    /**
     * Notifier owned by this activity. Listeners registered while it is the current notifier are
     * called whenever the content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored by putBean, keyed by class.
     */
    private Map<Class<?> , Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current so that init_ registers the listener on it. The
        // previous notifier is restored afterwards, so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before the parent onCreate, so every injected field is set before any
        // parent code uses it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after the notifier is restored still reaches this activity, because
        // setContentView notifies this activity's own notifier directly. This is what triggers
        // onViewChanged and afterViews.
        setContentView(R.layout.activity_palette);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just made this activity's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        paletteAdapter = PaletteAdapter_.getInstance_(this, null);
        // Extras are read last, after all beans exist.
        injectExtras_();
    }

    private void injectExtras_() {
        // With no extras, or with a key missing, the fields keep their prior values, which are 0
        // on first creation.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ORIGINAL_COLOR_VALUE_EXTRA)) {
                originalColorValue = ((int) extras_.getInt(ORIGINAL_COLOR_VALUE_EXTRA));
            }
            if (extras_.containsKey(ORIGINAL_COLOR_NUMBER_EXTRA)) {
                originalColorNumber = ((int) extras_.getInt(ORIGINAL_COLOR_NUMBER_EXTRA));
            }
        }
    }

    /**
     * Entry points for starting this screen from a context or from either kind of fragment. The
     * extras are set on the returned builder.
     */
    public static PaletteActivity_.IntentBuilder_ intent(Context context) {
        return new PaletteActivity_.IntentBuilder_(context);
    }

    public static PaletteActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new PaletteActivity_.IntentBuilder_(fragment);
    }

    public static PaletteActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new PaletteActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    protected void checkConnection() {
        // Posts the parent's check to the UI thread with no delay, so callers on any thread may
        // use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.checkConnection();
            }
        }
        , 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the parent's location check off the UI thread. Tasks sharing the serial name
        // "checkLocation" run one after another rather than in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    PaletteActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable exception) {
                    // Any failure is handed to the default uncaught exception handler instead of
                    // ending silently inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Waits 1000 ms, then runs the parent's storage permission check in the background.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    PaletteActivity_.super.checkStoragePermission();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }

    /**
     * Unchecked cast: a bean stored under a class comes back as that type, or null if none was
     * stored.
     */
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Casts to whatever type the caller assigns to; a mismatched type fails with
        // ClassCastException at the call site.
        return ((T) findViewById(id));
    }

    @Override
    protected void migrateSchedules() {
        // Schedule migration runs in the background with no delay and no serial name, so it is not
        // queued behind other serial tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PaletteActivity_.super.migrateSchedules();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields inherited from the base activity are filled here too, before afterViews relies on
        // gridView.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        gridView = ((GridView) hasViews.internalFindViewById(R.id.grid_colors));
        // afterViews runs only after the views are bound, and it runs again on every
        // setContentView call.
        afterViews();
    }

    @Override
    public void openLogin() {
        // Opens the login screen on the UI thread, whatever thread calls this.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.openLogin();
            }
        }
        , 0);
    }

    @Override
    public void publishProgress(final int titleId, final int messageId) {
        // The parameters are final so the runnable can capture them for the later UI-thread call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.publishProgress(titleId, messageId);
            }
        }
        , 0);
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        // A later put for the same class replaces the earlier bean.
        beans_.put(beanClass, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Runs in the background after a 1000 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    PaletteActivity_.super.reEnableHelpDialog();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change rebinds the views and reruns afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A new intent re-reads the extras, so later code such as updateAdapter sees the new
        // original color number.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.showMessage(messageId);
            }
        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean final_, final String titleText, final String message) {
        // Shows the progress dialog on the UI thread with the captured arguments.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.showProgressDialog(activity, final_, titleText, message);
            }
        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.unpublishProgress();
            }
        }
        , 0);
    }

    @Override
    protected void updateAdapter() {
        // This override is what makes the @UiThread annotation on updateAdapter take effect: the
        // parent body is posted to the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.updateAdapter();
            }
        }
        , 0);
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

    /**
     * Builder that holds the launch intent and remembers which fragment, if any, must start it so
     * that results return to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<PaletteActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PaletteActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PaletteActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), PaletteActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Both setters write int extras under the keys that injectExtras_ reads.
         */
        public PaletteActivity_.IntentBuilder_ originalColorNumber(int originalColorNumber) {
            return super.extra(ORIGINAL_COLOR_NUMBER_EXTRA, originalColorNumber);
        }

        public PaletteActivity_.IntentBuilder_ originalColorValue(int originalColorValue) {
            return super.extra(ORIGINAL_COLOR_VALUE_EXTRA, originalColorValue);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so callers can chain a transition animation after starting.
            return new PostActivityStarter(context);
        }

    }

}
