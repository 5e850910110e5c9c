/*
 * Extends SensitivityConfigActivity to fill its fields from singletons and intent extras, bind its
 * views and click handlers once a layout is set, and move several base methods onto the UI thread
 * or a background executor. onCreate installs this activity's own view notifier, runs init_ (which
 * registers the listener, fetches the singletons and reads the extras), calls the base onCreate,
 * restores the previous notifier and then sets the layout. Each setContentView overload fires the
 * notifier, which calls onViewChanged to look up views, attach listeners and call afterViews.
 * IntentBuilder_ writes the same extra keys that injectExtras_ reads back.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.AvionSensitivityPresets;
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

public final class SensitivityConfigActivity_ extends SensitivityConfigActivity implements BeanHolder, HasViews,
        OnViewChangedListener {
    /**
     * injectExtras_ reads configuredSensitivity and configType through literal strings equal to
     * these constants, so a key renamed here must also be renamed there.
     */
    public static final String CONFIGURED_AVI_ON_PRESET_EXTRA = "configuredAviOnPreset";
    public static final String CONFIGURED_SENSITIVITY_EXTRA = "configuredSensitivity";
    public static final String CONFIG_TYPE_EXTRA = "configType";
    public static final String SENSITIVITY_PRESET_EXTRA = "sensitivityPreset";
    /**
     * Collects the listener registered in init_ and is notified by every setContentView overload,
     * which is what triggers onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds one bean per class key; putBean replaces any earlier value for the same class.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    /**
     * Only one constructor sets a fragment, so at most one of the two fragment fields is non-null,
     * and startForResult uses it to choose how to launch.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private androidx.fragment.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, SensitivityConfigActivity_.class);
        }

        /**
         * The fragment's host activity becomes the builder's context, and the fragment is kept so
         * results come back to it.
         */
        public IntentBuilder_(androidx.fragment.app.Fragment androidXFragment) {
            super(androidXFragment.getActivity(), SensitivityConfigActivity_.class);
            this.fragmentSupport_ = androidXFragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SensitivityConfigActivity_.class);
            this.fragment_ = fragment;
        }

        /**
         * The enum is stored as a Serializable extra and read back with getSerializable in
         * injectExtras_.
         */
        public IntentBuilder_ configType(SensitivityConfigActivity.ConfigType configType) {
            return super.extra(CONFIG_TYPE_EXTRA, configType);
        }

        public IntentBuilder_ configuredAviOnPreset(int i) {
            return super.extra(CONFIGURED_AVI_ON_PRESET_EXTRA, i);
        }

        public IntentBuilder_ configuredSensitivity(int i) {
            return super.extra(CONFIGURED_SENSITIVITY_EXTRA, i);
        }

        public IntentBuilder_ sensitivityPreset(AvionSensitivityPresets avionSensitivityPresets) {
            return super.extra(SENSITIVITY_PRESET_EXTRA, avionSensitivityPresets);
        }

        @Override
        public PostActivityStarter startForResult(int i) {
            androidx.fragment.app.Fragment supportFragment = this.fragmentSupport_;
            if (supportFragment != null) {
                supportFragment.startActivityForResult(this.intent, i);
            } else {
                Fragment fragment = this.fragment_;
                if (fragment != null) {
                    fragment.startActivityForResult(this.intent, i, this.lastOptions);
                } else {
                    Context context = this.context;
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, this.intent, i, this.lastOptions);
                    } else {
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }
            return new PostActivityStarter(this.context);
        }
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * The listener is registered on whichever notifier is installed at that moment, which onCreate
     * has just set to this activity's own. Extras are read last, so the base onCreate sees both
     * the singletons and the extra values. ScheduleAndScenesHelper_ receives null as its second
     * argument.
     */
    private void init_(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.aviOnApplication = AviOnApplication_.getInstance();
        this.session = AviOnSession_.getInstance_(this);
        this.permissionsHelper = PermissionsHelper_.getInstance_(this);
        this.permissionsManager = PermissionsManager_.getInstance_(this);
        this.trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        this.scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        this.appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        injectExtras_();
    }

    private void injectExtras_() {
        // A null bundle leaves every field at the superclass default, and a missing key leaves
        // only that field unchanged.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("configuredSensitivity")) {
                super.configuredSensitivity = extras.getInt("configuredSensitivity");
            }
            if (extras.containsKey(CONFIGURED_AVI_ON_PRESET_EXTRA)) {
                super.configuredAviOnPreset = extras.getInt(CONFIGURED_AVI_ON_PRESET_EXTRA);
            }
            if (extras.containsKey(SENSITIVITY_PRESET_EXTRA)) {
                // The extra is cast directly, so a value of another type stored under this key
                // throws ClassCastException.
                super.sensitivityPreset = (AvionSensitivityPresets) extras.getSerializable(SENSITIVITY_PRESET_EXTRA);
            }
            if (extras.containsKey("configType")) {
                super.configType = (SensitivityConfigActivity.ConfigType) extras.getSerializable("configType");
            }
        }
    }

    @Override
    protected void checkConnection() {
        // Posts the base call to the UI thread with zero delay, so callers on any thread can use
        // it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SensitivityConfigActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks that share the serial "checkLocation" run one after another rather than in
        // parallel. Any Throwable goes to the default uncaught-exception handler instead of being
        // lost on the executor thread.
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0, "checkLocation") {
            @Override
            public void execute() {
                try {
                    SensitivityConfigActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    @Override
    protected void checkStoragePermission() {
        // The base method runs on a background thread after a 1000 ms delay.
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    SensitivityConfigActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    @Override
    public <T> T getBean(Class<T> cls) {
        return (T) this.beans_.get(cls);
    }

    @Override
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SensitivityConfigActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    /**
     * The previous notifier is restored before setContentView, so only listeners registered during
     * init_ and the base onCreate belong to this activity's notifier.
     */
    @Override
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier replaceNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(replaceNotifier);
        // The layout is set after the base onCreate, so views are bound and afterViews runs only
        // once base setup has finished.
        setContentView(R.layout.activity_sensitivity);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.userMessage = (UserMessage) hasViews.internalFindViewById(R.id.userMessage);
        this.connectionMessage = (ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage);
        this.seekBar = (SeekBar) hasViews.internalFindViewById(R.id.seekbar);
        this.sensitivityLabel = (TextView) hasViews.internalFindViewById(R.id.sensitivity_value);
        this.sensitivityLow = (Button) hasViews.internalFindViewById(R.id.sensitivity_low);
        this.sensitivityMedium = (Button) hasViews.internalFindViewById(R.id.sensitivity_medium);
        this.sensitivityHigh = (Button) hasViews.internalFindViewById(R.id.sensitivity_high);
        Button lowButton = this.sensitivityLow;
        if (lowButton != null) {
            lowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SensitivityConfigActivity_.this.sensitivityLow();
                }
            });
        }
        Button mediumButton = this.sensitivityMedium;
        if (mediumButton != null) {
            mediumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SensitivityConfigActivity_.this.sensitivityMedium();
                }
            });
        }
        Button highButton = this.sensitivityHigh;
        if (highButton != null) {
            highButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SensitivityConfigActivity_.this.sensitivityHigh();
                }
            });
        }
        afterViews();
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SensitivityConfigActivity_.super.openLogin();
            }
        }, 0);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SensitivityConfigActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0);
    }

    @Override
    public <T> void putBean(Class<T> cls, T t) {
        this.beans_.put(cls, t);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Like checkStoragePermission, this waits 1000 ms and then runs on a background thread
        // with no serial.
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    SensitivityConfigActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    @Override
    public void setContentView(int i) {
        super.setContentView(i);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        injectExtras_();
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SensitivityConfigActivity_.super.showMessage(messageId);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SensitivityConfigActivity_.super.showProgressDialog(activity, progress, title, message);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SensitivityConfigActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }
}
