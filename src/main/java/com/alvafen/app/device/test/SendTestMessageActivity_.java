/*
 * Extends SendTestMessageActivity with the wiring it relies on. In onCreate it fills the helper
 * and adapter fields and reads the device id extra before the parent's onCreate runs. Setting the
 * layout then triggers onViewChanged, which binds the view fields, hooks up the clear button and
 * calls registerViews. Many parent methods are overridden only to change threads: UI work is
 * posted through UiThreadExecutor, and slower checks run on BackgroundExecutor. The nested
 * IntentBuilder_ builds the launch intent and writes deviceId under the same key that
 * injectExtras_ reads.
 */
package com.alvafen.app.device.test;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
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

public final class SendTestMessageActivity_ extends SendTestMessageActivity implements BeanHolder, HasViews, OnViewChangedListener {
    /**
     * Extra key shared by IntentBuilder_.deviceId and injectExtras_, so the code that writes the
     * id and the code that reads it use the same name.
     */
    public static final String DEVICE_ID_EXTRA = "deviceId";
    /**
     * Collects the listeners that register while it is the current notifier during onCreate; every
     * setContentView override fires it, so onViewChanged runs after each layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Backing store for getBean and putBean, keyed by class, so it holds one bean per class and a
     * later put replaces the earlier one.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    /**
     * Must run while onViewChangedNotifier_ is installed (see onCreate), because the listener
     * registers with whichever notifier is current; the fields it fills are ready before the
     * parent's onCreate can read them.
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
        testMessageAdapter = TestMessageAdapter_.getInstance_(this, null);
        // Extras are read last, once every helper field has been assigned.
        injectExtras_();
    }

    /**
     * Leaves deviceId unchanged when the intent has no extras or lacks the key, so an intent
     * started without an id keeps the field's current value.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(DEVICE_ID_EXTRA)) {
                deviceId = extras_.getLong(DEVICE_ID_EXTRA);
            }
        }
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Posts the parent's check to the UI thread with no delay, so callers on any thread can invoke
     * it.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.checkConnection();
            }
        }, 0L);

    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the parent's check off the UI thread; tasks that share the "checkLocation" serial
        // key run one after another rather than in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Passes any failure to the thread's default uncaught-exception handler, so it
                    // is reported rather than lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Same background pattern, but the 1000 ms delay starts the permission check about one
        // second after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Returns null when no bean is stored for the class; the unchecked cast holds because putBean
     * only stores a T under Class<T>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Schedule migration runs on a background thread with no delay, and failures go to the default
     * handler.
     */
    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier so that init_ registers with it, and restores the
        // previous notifier after the parent's onCreate so other components are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The view fields are still null at this point; they are bound only when setContentView
        // below sends its notification.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Sets the layout and, through the override, triggers onViewChanged to bind the views.
        setContentView(R.layout.activity_send_test_message);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the layout has no view with that id.
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        list = hasViews.internalFindViewById(R.id.list);
        messageToSend = hasViews.internalFindViewById(R.id.messageToSend);
        messageCounter = hasViews.internalFindViewById(R.id.messageCounter);
        device = hasViews.internalFindViewById(R.id.device);
        sendButton = hasViews.internalFindViewById(R.id.sendButton);
        formatButton = hasViews.internalFindViewById(R.id.formatButton);
        pingButton = hasViews.internalFindViewById(R.id.pingButton);
        View view_clearButton = hasViews.internalFindViewById(R.id.clearButton);
        // The clear button is the only view given a click handler here; the null check skips it
        // when the layout lacks that id.
        if (view_clearButton != null) {
            view_clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SendTestMessageActivity_.this.clearButton();
                }
            });
        }
        // Called only after every field above is set, so the parent's registerViews can rely on
        // them.
        registerViews();
    }

    /**
     * This and the other UI-thread wrappers (publishProgress, showMessage, showProgressDialog,
     * unpublishProgress, updateDisplay) post the parent call with a delay of 0; their parameters
     * are final so the Runnable can capture them.
     */
    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.openLogin();
            }
        }, 0L);

    }

    @Override
    public void publishProgress(final int title, final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.publishProgress(title, message);
            }
        }, 0L);

    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Runs on a background thread after a delay of about one second, the same as
        // checkStoragePermission.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies after the parent has set the layout, so the view
        // fields are bound again whenever the content changes.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reads the extras again so that deviceId reflects the replacement intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.showMessage(message);
            }
        }, 0L);

    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean indeterminate, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.showProgressDialog(activity, indeterminate, title, message);
            }
        }, 0L);

    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.unpublishProgress();
            }
        }, 0L);

    }

    /**
     * Runs the display update on the UI thread, so it can be called from background callbacks.
     */
    @Override
    protected void updateDisplay(final TestMessage testMessage) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.updateDisplay(testMessage);
            }
        }, 0L);

    }

    /**
     * Fluent launcher: deviceId adds the extra, and startForResult chooses what starts the
     * activity based on which constructor built the builder.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {
        private androidx.fragment.app.Fragment fragmentSupport;
        private Fragment fragment;

        public IntentBuilder_(Context context) {
            super(context, SendTestMessageActivity_.class);
        }

        /**
         * Takes its context from the fragment's host activity, so the fragment must be attached
         * when the builder is created.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SendTestMessageActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SendTestMessageActivity_.class);
            fragmentSupport = fragment;
        }

        public IntentBuilder_ deviceId(long deviceId) {
            // Stores the id as a long extra under DEVICE_ID_EXTRA, which injectExtras_ reads back
            // with getLong.
            return super.extra(DEVICE_ID_EXTRA, deviceId);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The order of checks is support fragment, then framework fragment, then an Activity
            // context; the support-fragment call passes no options bundle, while the other calls
            // pass lastOptions.
            if (fragmentSupport != null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (context instanceof Activity) {
                    androidx.core.app.ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity can only start the activity, so
                    // requestCode is dropped and no result comes back.
                    context.startActivity(intent, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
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

}
