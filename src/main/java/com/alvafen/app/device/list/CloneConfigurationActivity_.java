/*
 * Subclasses CloneConfigurationActivity to wire it up through AndroidAnnotations. init_ fills the
 * helpers, the two view models and the save and overlay helpers, reads the item locator from the
 * intent and calls afterInject, all before the parent onCreate runs. Setting the layout afterwards
 * fires onViewChanged, which finds the message views and the list and then calls afterViews.
 * Parent methods that must run on a given thread are re-dispatched to the main thread or the
 * background executor. The nested IntentBuilder_ puts the locator under the shared key and starts
 * the screen from a context or a fragment.
 */
package com.alvafen.app.device.list;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.details.MMSensorControllerViewModel_;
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

public final class CloneConfigurationActivity_
    extends CloneConfigurationActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Key shared by injectExtras_ and the builder's itemLocator method; an intent filled by hand
     * must use this string.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed store behind putBean and getBean; one entry per class, and a later put
     * overwrites the earlier one.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    /**
     * Order matters: helpers and view models first, then extras, then afterInject, so afterInject
     * can use itemLocator and every helper, and all of it precedes the parent onCreate.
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
        viewModel = CloneConfigurationViewModel_.getInstance_(this, null);
        mmsensorViewModel = MMSensorControllerViewModel_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        injectExtras_();
        afterInject();
    }

    /**
     * Leaves itemLocator untouched when there are no extras or the key is missing; a value of
     * another type under this key makes the cast throw.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                this.itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
        }
    }

    public static CloneConfigurationActivity_.IntentBuilder_ intent(Context context) {
        return new CloneConfigurationActivity_.IntentBuilder_(context);
    }

    public static CloneConfigurationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CloneConfigurationActivity_.IntentBuilder_(fragment);
    }

    public static CloneConfigurationActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new CloneConfigurationActivity_.IntentBuilder_(fragment);
    }

    /**
     * Posts the parent connection check to the main thread and returns before it runs, even when
     * called from the main thread itself.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CloneConfigurationActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // No delay; tasks sharing the checkLocation serial run one after another rather than at
        // the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    CloneConfigurationActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Any error from the parent call goes to the thread's default uncaught handler
                    // instead of being swallowed by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void checkStoragePermission() {
        // Waits 1000 ms, then runs the parent storage permission check off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000l, "") {


            @Override
            public void execute() {
                try {
                    CloneConfigurationActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> clazz) {
        // Yields null for a class never passed to putBean; the unchecked cast depends on putBean
        // having stored that type.
        return ((T) beans_.get(clazz));
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T extends View > T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    protected void migrateSchedules() {
        // Starts the parent schedule migration on a background thread with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0l, "") {


            @Override
            public void execute() {
                try {
                    CloneConfigurationActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier while init_ registers the view listener, then puts the
        // previous notifier back once the parent onCreate returns.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        // Because the layout is set last, onViewChanged and afterViews run only after injection,
        // afterInject and the parent onCreate.
        setContentView(R.layout.activity_clone_configuration);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        // The list view is looked up with the message views before afterViews, so afterViews can
        // set it up.
        recyclerView = hasViews.internalFindViewById(R.id.items_list_view);
        afterViews();
    }

    @Override
    public void openLogin() {
        // Queued on the main thread, so the parent login step runs after the caller has returned.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CloneConfigurationActivity_.super.openLogin();
            }

        }
        , 0);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Title and message resource ids are captured when called and used once the queued task
        // runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CloneConfigurationActivity_.super.publishProgress(titleResId, msgResId);
            }

        }
        , 0);
    }

    @Override
    public<T > void putBean(Class<T> clazz, T t) {
        beans_.put(clazz, t);
    }

    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000l, "") {


            @Override
            public void execute() {
                try {
                    CloneConfigurationActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Every setContentView overload notifies the listener, so replacing the content view looks up
     * the view fields again and reruns afterViews.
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
     * A new intent refreshes itemLocator when it carries the key; afterInject is not called again
     * here.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showMessage(final int messageId) {
        // The message id is captured and shown later on the main thread, after the calling code
        // continues.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CloneConfigurationActivity_.super.showMessage(messageId);
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity context, final boolean canBeCanceled, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CloneConfigurationActivity_.super.showProgressDialog(context, canBeCanceled, title, message);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CloneConfigurationActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    /**
     * Builds the launch intent for this screen; itemLocator stores the locator under the key
     * injectExtras_ reads.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CloneConfigurationActivity_.IntentBuilder_>
    {

        /**
         * Set only by the fragment constructors, one at a time; both stay null when built from a
         * context.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CloneConfigurationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CloneConfigurationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CloneConfigurationActivity_.class);
            fragmentSupport_ = fragment;
        }

        public CloneConfigurationActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

        /**
         * Tries the support fragment, then the platform fragment, then an Activity context, so the
         * result comes back to whichever launched the screen.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // The support fragment call takes no options, so lastOptions is not applied on
                // this path.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context has nowhere to deliver a result, so the screen is
                        // started plainly and requestCode is unused.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
