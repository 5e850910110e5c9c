/*
 * Extends RabConfigurationActivity to fill its collaborators, intent extra and view fields before
 * the parent's logic needs them, and to move chosen parent methods onto the main thread or a
 * background thread. onCreate makes this instance's OnViewChangedNotifier current while init_
 * registers the activity and fills its bean fields, then restores the previous notifier. Each
 * setContentView variant fires that notifier, which calls onViewChanged to bind views by id and
 * then afterViews. Step, message and progress methods post the parent body through
 * UiThreadExecutor, while permission, schedule, location and help-dialog work runs the parent body
 * through BackgroundExecutor. The static intent factories build an Intent aimed at this class and
 * carry an ItemLocator extra.
 */
package com.alvafen.app.common.rab;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.CircularStep;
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

public final class RabConfigurationActivity_
    extends RabConfigurationActivity
    implements HasViews, OnViewChangedListener, BeanHolder
{

    /**
     * Key read by injectExtras_; IntentBuilder_.itemLocator writes the same "itemLocator" literal
     * rather than this constant, so the two strings must stay equal for the extra to arrive.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Owned by this activity; listeners registered during init_ attach here because onCreate makes
     * it the current notifier around that call.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs putBean and getBean, with one entry per class; putting a second bean for the same
     * class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Must run while onViewChangedNotifier_ is current, so that registerOnViewChangedListener
     * attaches this activity to it. It runs before super.onCreate so parent code in onCreate
     * already sees filled fields.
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
        viewModel = RabConfigurationViewModel_.getInstance_(this, null);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(this);
        wifiItemAdapter = WifiItemAdapter_.getInstance_(this, null);
        // Runs last, so itemLocator is set from the launching intent before super.onCreate.
        injectExtras_();
    }

    /**
     * itemLocator keeps its current value when the intent has no extras or lacks the key. The
     * serializable value is cast, so an extra of another type throws ClassCastException.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current; putting it back after
        // super.onCreate limits registration on this activity's notifier to the init_ window.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; it triggers onViewChanged, so view fields stay
        // null until this line runs.
        setContentView(R.layout.rab_configuration);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the parent has inflated the layout, so lookups in onViewChanged can
        // find the views.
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
    public void setIntent(Intent newIntent) {
        // Re-reads extras so a replacement intent can update itemLocator; a new intent without the
        // key leaves the old value in place.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null when no bean was put for the class; the cast is unchecked, so a mismatch
        // surfaces in the caller.
        @SuppressWarnings("unchecked")
        T result = ((T) beans_.get(beanClass));
        return result;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binding order does not matter, but afterViews must stay last so it sees every field
        // bound. An id missing from the layout leaves its field null.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        steps = hasViews.internalFindViewById(R.id.wizard_steps_section);
        step1 = ((CircularStep) hasViews.internalFindViewById(R.id.wizard_step1));
        step2 = ((CircularStep) hasViews.internalFindViewById(R.id.wizard_step2));
        step3 = ((CircularStep) hasViews.internalFindViewById(R.id.wizard_step3));
        step4 = ((CircularStep) hasViews.internalFindViewById(R.id.wizard_step4));
        actions = hasViews.internalFindViewById(R.id.wizard_actions);
        negativeButton = ((TextView) hasViews.internalFindViewById(R.id.wizard_negative_button));
        positiveButton = ((TextView) hasViews.internalFindViewById(R.id.wizard_positive_button));
        neutralButton = ((TextView) hasViews.internalFindViewById(R.id.wizard_neutral_button));
        title = ((TextView) hasViews.internalFindViewById(com.alvafen.R.id.title));
        subtitle = ((TextView) hasViews.internalFindViewById(R.id.rab_configuration_subtitle));
        description = ((TextView) hasViews.internalFindViewById(R.id.rab_configuration_description));
        wifiList = ((ListView) hasViews.internalFindViewById(R.id.wifi_list));
        wifiPasswordComponent = ((PasswordEditText) hasViews.internalFindViewById(R.id.wifi_password));
        afterViews();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Only findViewById plus an unchecked cast; a wrong view type shows up as
        // ClassCastException at the explicit casts in onViewChanged.
        View view = this.findViewById(id);
        @SuppressWarnings("unchecked")
        T tview = ((T) view);
        return tview;
    }

    @Override
    protected void checkConnection() {
        // The parent body is handed to the main-thread executor with no delay. It runs
        // asynchronously, so the caller may return before it completes.
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    protected void failStep1() {
        // Same main-thread hand-off as checkConnection; each fail and step wrapper below follows
        // this pattern and only differs in which parent method runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.failStep1();
            }

        }
        , 0);
    }

    @Override
    protected void failStep2() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.failStep2();
            }

        }
        , 0);
    }

    @Override
    protected void failStep3() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.failStep3();
            }

        }
        , 0);
    }

    @Override
    public void refreshWifiList() {
        // Lets list refreshes be requested from any thread while the parent body still touches
        // views on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.refreshWifiList();
            }

        }
        , 0);
    }

    @Override
    public void configuringWifi() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.configuringWifi();
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.openLogin();
            }

        }
        , 0);
    }

    @Override
    protected void step2() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.step2();
            }

        }
        , 0);
    }

    @Override
    protected void step3() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.step3();
            }

        }
        , 0);
    }

    @Override
    protected void step4() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.step4();
            }

        }
        , 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.refresh();
            }

        }
        , 0);
    }

    @Override
    protected void step1() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.step1();
            }

        }
        , 0);
    }

    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        // Arguments are final so the posted runnable can capture them; they are passed unchanged
        // to the parent.
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.publishProgress(titleResId, messageResId);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    protected void enableCancel(final boolean enable) {
        // The flag is captured at call time, so two quick calls run in call order with their own
        // values.
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.enableCancel(enable);
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.showMessage(messageId);
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity context, final boolean blocking, final String title, final String description) {
        // Holds a reference to the given activity until the posted runnable runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @SuppressWarnings("unchecked")

            public void run() {
                RabConfigurationActivity_.super.showProgressDialog(context, blocking, title, description);
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Task arguments are id, delay in milliseconds and serial: here the parent body waits 1000
        // ms and then runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @SuppressWarnings("unchecked")

            public void execute() {
                try {
                    RabConfigurationActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // A throwable is passed to the default uncaught-exception handler, so a
                    // failure still reaches the process-wide handler instead of ending silently in
                    // the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // No delay and no serial, so it may run in parallel with other background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @SuppressWarnings("unchecked")

            public void execute() {
                try {
                    RabConfigurationActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Serial "checkLocation" makes tasks sharing that serial run one at a time, in submission
        // order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @SuppressWarnings("unchecked")

            public void execute() {
                try {
                    RabConfigurationActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void reEnableHelpDialog() {
        // Also delayed by 1000 ms before the parent body runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @SuppressWarnings("unchecked")

            public void execute() {
                try {
                    RabConfigurationActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Entry point for callers holding a Context; the Intent targets this class.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Variant for androidx fragments, so startForResult can route the result back to that
     * fragment.
     */
    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Builder for launching this activity; a fragment field is set only by the matching
     * constructor, and startForResult uses it to choose the launcher.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<RabConfigurationActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RabConfigurationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context and keeps the fragment for result
            // delivery.
            super(fragment.getActivity(), RabConfigurationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), RabConfigurationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launcher precedence: androidx fragment first, then platform fragment, then an
            // Activity context through ActivityCompat.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive results, so the request code is
                        // dropped and the activity is just started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the same context the intent was built with.
            return new PostActivityStarter(context);
        }

        public RabConfigurationActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Stores the locator under the key that injectExtras_ reads back on the receiving
            // side.
            return super.extra("itemLocator", itemLocator);
        }

    }

}
