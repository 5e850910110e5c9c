/*
 * Subclass of ScenesSelectionActivity that supplies its dependencies, intent extras and view
 * references, and moves several parent methods onto the main thread or a background executor.
 * onCreate makes this activity's notifier current while init_ runs. init_ then registers this
 * instance as a view listener, looks up the shared helpers, reads the extras and calls
 * afterInject, all before super.onCreate. Inflating the layout afterwards fires onViewChanged,
 * which binds the view fields and calls afterViews. The nested IntentBuilder_ writes the same
 * extra keys that injectExtras_ reads.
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

public final class ScenesSelectionActivity_
        extends ScenesSelectionActivity
        implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra key for the item locator. IntentBuilder_.itemLocator writes the same literal, so the
     * two must change together.
     */
    public static final String ITEM_LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    /**
     * Extra key for the last selected scene id, matching the literal used by
     * IntentBuilder_.lastSelectedSceneId.
     */
    public static final String LAST_SELECTED_SCENE_ID_EXTRA = "lastSelectedSceneId";
    /**
     * Collects the listener registered in init_. Every setContentView variant fires it, so
     * onViewChanged runs after each content change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored through putBean, keyed by class. getBean returns null for a class that was
     * never put.
     */
    private final Map<Class<?> , Object> BeanHolder_beans_ = new HashMap<Class<?> , Object> ();

    /**
     * A builder made from a plain context uses a result-aware launch in startForResult only if
     * that context is an Activity.
     */
    public static ScenesSelectionActivity_.IntentBuilder_ intent(Context ctx) {
        return new ScenesSelectionActivity_.IntentBuilder_(ctx);
    }

    /**
     * Builder tied to a support fragment, so startForResult delivers the result to that fragment.
     */
    public static ScenesSelectionActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ScenesSelectionActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Builder tied to a platform fragment; startForResult passes lastOptions through that
     * fragment.
     */
    public static ScenesSelectionActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ScenesSelectionActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes onViewChangedNotifier_ current, so the registration in init_ lands on it. The
        // previous notifier is put back right after super.onCreate, leaving other components
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the fields and extras are already set when the parent's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the overridden setContentView, which fires onViewChanged and therefore
        // afterViews.
        setContentView(R.layout.activity_scenes_selection_list);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Looks up shared instances through their getInstance_ factories. The scene helper and
        // view model receive no root fragment.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = SceneListViewModel_.getInstance_(this, null);
        // Extras are read before afterInject, so afterInject already sees itemLocator and
        // lastSelectedSceneId.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after every content change rebinds the view fields and reruns afterViews
        // whenever the content is replaced.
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
    public<T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged through the HasViews interface.
        return findViewById(id);
    }

    private void injectExtras_() {
        // If the intent has no extras, or a key is absent, the matching field keeps its previous
        // value; for example, lastSelectedSceneId keeps its default.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                this.itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(LAST_SELECTED_SCENE_ID_EXTRA)) {
                this.lastSelectedSceneId = extras_.getLong(LAST_SELECTED_SCENE_ID_EXTRA);
            }
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each view is found by id and cast to its expected type. welcomeView is kept as a plain
        // View.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.list_scenes_view));
        welcomeView = hasViews.internalFindViewById(R.id.empty);
        // afterViews runs only after all four view fields are assigned.
        afterViews();
    }

    @Override
    void doScenesListOnUiThread() {
        // Hands the parent implementation to UiThreadExecutor for the main thread with zero delay,
        // so callers on any thread may use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_ .super.doScenesListOnUiThread();
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int messageId) {
        // The message id is captured as final so the posted task can pass it on to the parent.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_ .super.showMessage(messageId);
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_ .super.openLogin();
            }

        }
        , 0);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Both resource ids are captured for the task that the main thread runs later.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_ .super.publishProgress(titleResId, msgResId);
            }

        }
        , 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_ .super.refresh();
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String message) {
        // All four arguments are captured so the parent shows the dialog on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_ .super.showProgressDialog(activity, progress, title, message);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_ .super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the parent check on a background thread after a 1000 ms delay. Any throwable goes
        // to the default uncaught handler instead of being lost on the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    ScenesSelectionActivity_ .super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void reEnableHelpDialog() {
        // Same delayed background pattern as checkStoragePermission: 1000 ms delay, with
        // throwables routed to the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    ScenesSelectionActivity_ .super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks that share the serial "checkLocation" run one after another, so overlapping calls
        // queue instead of running in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    ScenesSelectionActivity_ .super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so a new intent updates itemLocator and lastSelectedSceneId. Fields
        // whose key is missing from the new intent are not cleared.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        return((T) BeanHolder_beans_ .get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        BeanHolder_beans_ .put(beanClass, bean);
    }

    @Override
    protected void checkConnection() {
        // Runs the parent connection check on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_ .super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    protected void migrateSchedules() {
        // Background task with no delay and no serial, so calls may run in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ScenesSelectionActivity_ .super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * A Intent builder to create Intent or ActivityIntentBuilder for ScenesSelectionActivity
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScenesSelectionActivity_.IntentBuilder_ >
    {

        /**
         * Only one of the two fragment fields is set, depending on the constructor; with the
         * Context constructor both stay null.
         */
        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScenesSelectionActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ScenesSelectionActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ScenesSelectionActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment, which does not pass lastOptions; then platform
            // fragment; then an Activity context through ActivityCompat. Any other context starts
            // the activity without a request code, so no result comes back.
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
            // Wraps the builder's context for follow-up calls after the launch.
            return new PostActivityStarter(context);
        }

        /**
         * Add the ItemLocator extra field to the intent.
         */
        public ScenesSelectionActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Same literal as ITEM_LOCATOR_EXTRA, which injectExtras_ reads.
            return super.extra("com.alvafen.app.device.details.DEVICE", itemLocator);
        }

        /**
         * Add the lastSelectedSceneId extra field to the intent.
         */
        public ScenesSelectionActivity_.IntentBuilder_ lastSelectedSceneId(long lastSelectedSceneId) {
            return super.extra("lastSelectedSceneId", lastSelectedSceneId);
        }

    }

}
