/*
 * Subclass of OperableItemSettingsActivity that injects its beans and intent extras, binds views
 * and click handlers once a layout is set, and moves annotated methods onto the UI thread or a
 * background executor. onCreate installs this activity's own view-change notifier and fills every
 * bean field and the locator extras. Only then does it run the superclass onCreate, so a
 * setContentView made during that call reaches onViewChanged. Callbacks such as onDateInfoLoaded,
 * publishProgress and showMessage post the superclass body to the main thread. migrateSchedules,
 * checkStoragePermission, reEnableHelpDialog and checkForLocationServiceOnRab run on
 * BackgroundExecutor. IntentBuilder_ packs the locator extras and starts the activity from a
 * context, a platform fragment or a support fragment.
 */
package com.alvafen.app.settings.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.DiagnoseTool_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.details.TrimmingViewModel_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.device.schedule.ScheduleRepairLauncher_;
import com.alvafen.app.group.GroupRepairLauncher_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.settings.router.Router_;
import com.alvafen.app.settings.viewmodel.SettingsViewModel_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.AvionSensorHelper_;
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

public final class OperableItemSettingsActivity_
    extends OperableItemSettingsActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * IntentBuilder_.locator writes the item's ItemLocator under this key and injectExtras_ reads
     * it back, so both sides depend on the same string.
     */
    public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    public final static String SCENE_LOCATOR_EXTRA = "sceneLocator";
    /**
     * Every setContentView overload fires this notifier, and this activity receives it through the
     * registration made in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds the beans stored by putBean, keyed by class; getBean returns null for a class that was
     * never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    private void init_(Bundle savedInstanceState) {
        // This registers with whichever notifier is currently installed, which onCreate has just
        // swapped to onViewChangedNotifier_; init_ is only called from onCreate after that swap.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(this);
        router = Router_.getInstance_(this, null);
        viewModel = SettingsViewModel_.getInstance_(this, null);
        trimmingViewModel = TrimmingViewModel_.getInstance_(this, null);
        diagnoseTool = DiagnoseTool_.getInstance_(this, null);
        scheduleRepairLauncher = ScheduleRepairLauncher_.getInstance_(this);
        groupRepairLauncher = GroupRepairLauncher_.getInstance_(this);
        avionSensorHelper = AvionSensorHelper_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        // Extras are read last, after every bean field is set and before super.onCreate, so the
        // superclass sees locator and sceneLocator already filled.
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // When there is no extras bundle or a key is absent, locator and sceneLocator keep their
        // current values rather than being reset to null.
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // The cast expects an ItemLocator under this key, as IntentBuilder_ stores; any
                // other Serializable would throw ClassCastException here.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(SCENE_LOCATOR_EXTRA)) {
                sceneLocator = ((ItemLocator) extras_.getSerializable(SCENE_LOCATOR_EXTRA));
            }
        }
    }

    @Override
    protected void checkConnection() {
        // The superclass body is posted to the main thread with zero delay, so it can touch views
        // even when called from a background task; every UI callback below wraps its body the same
        // way.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.checkConnection();
            }

        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial key "checkLocation" makes BackgroundExecutor run tasks that share it one
        // after another instead of in parallel; the other tasks pass an empty key and have no such
        // ordering.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Throwables are handed to the default uncaught-exception handler so a failure
                    // in background work is reported and not lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void checkStoragePermission() {
        // The 1000 ms delay defers the check by one second after the call; reEnableHelpDialog uses
        // the same delay, while the other background tasks start at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        // The unchecked cast holds because the map is only filled by putBean, whose signature
        // pairs each class with an instance of it.
        return ((T) beans_.get(beanClass));
    }

    public<T extends View >T internalFindViewById(int id) {
        // The cast is to the type the caller expects, so a mismatch appears as a
        // ClassCastException at the call site.
        return ((T)findViewById(id));
    }

    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs this activity's notifier and returns the previous one, which is
        // restored after super.onCreate so the swap only spans this activity's setup.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // super.onCreate runs after init_, so the superclass can use the injected beans and extras
        // right away.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onDateAndTimeNotUpdated();
            }

        }, 0L);
    }

    @Override
    public void onDateInfoLoaded(@NotNull final String dateInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onDateInfoLoaded(dateInfo);
            }

        }, 0L);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onItemNotFound();
            }

        }, 0L);
    }

    @Override
    public void onTimeInfoLoaded(@NotNull final String hour) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onTimeInfoLoaded(hour);
            }

        }, 0L);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onUnClaimCompleted();
            }

        }, 0L);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onUnClaimFail();
            }

        }, 0L);
    }

    @Override
    public void onViewChanged(final HasViews hasViews) {
        // This runs after each setContentView, and every lookup returns null when the current
        // layout lacks that id, so userMessage and connectionMessage may also end up null.
        userMessage = ((UserMessage) hasViews.internalFindViewById(com.alvafen.R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(com.alvafen.R.id.connectionMessage));
        View onOffButton = hasViews.internalFindViewById(com.alvafen.R.id.onOffButton);
        View onButtonGroups = hasViews.internalFindViewById(com.alvafen.R.id.onButtonGroups);
        View offButtonGroups = hasViews.internalFindViewById(com.alvafen.R.id.offButtonGroups);
        View item_image = hasViews.internalFindViewById(com.alvafen.R.id.item_image);
        View edit_name = hasViews.internalFindViewById(com.alvafen.R.id.edit_name);
        // Each listener is attached only if its view exists, so one handler serves layouts that
        // include any subset of these five views.
        if (onOffButton!= null) {
            onOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.powerOnOff();
                }
            });
        }
        if (onButtonGroups!= null) {
            onButtonGroups.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.powerOn();
                }
            });
        }
        if (offButtonGroups!= null) {
            offButtonGroups.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.powerOff();
                }
            });
        }
        if (item_image!= null) {
            item_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.editPicture();
                }
            });
        }
        if (edit_name!= null) {
            edit_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.editName();
                }
            });
        }
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.openLogin();
            }

        }, 0L);
    }

    @Override
    public void publishProgress(final int titleId, final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.publishProgress(titleId, messageId);
            }

        }, 0L);
    }

    /**
     * A second put for the same class replaces the earlier bean.
     */
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super.setContentView ensures the views already exist when onViewChanged
        // looks them up; the other two overloads follow the same order.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are re-read after super.setIntent has replaced the intent, so keys present in the
        // new intent overwrite locator and sceneLocator.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showMessage(final int stringId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.showMessage(stringId);
            }

        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title,final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.showProgressDialog(activity, progress, title,message);
            }

        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.unpublishProgress();
            }

        }, 0L);
    }

    /**
     * The three entry points decide where startForResult delivers the result: the context, a
     * platform fragment or a support fragment.
     */
    public static OperableItemSettingsActivity_ .IntentBuilder_ intent(Context context) {
        return new OperableItemSettingsActivity_ .IntentBuilder_(context);
    }

    public static OperableItemSettingsActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new OperableItemSettingsActivity_ .IntentBuilder_(fragment);
    }

    public static OperableItemSettingsActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new OperableItemSettingsActivity_ .IntentBuilder_(supportFragment);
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
     * Only the constructor that is used sets its matching fragment field; the other stays null.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OperableItemSettingsActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OperableItemSettingsActivity_.class);
        }

        public OperableItemSettingsActivity_ .IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(OperableItemSettingsActivity_.LOCATOR_EXTRA, locator);
        }

        public OperableItemSettingsActivity_ .IntentBuilder_ sceneLocator(ItemLocator sceneLocator) {
            return super.extra(OperableItemSettingsActivity_.SCENE_LOCATOR_EXTRA, sceneLocator);
        }

        /**
         * The target is chosen in this order: support fragment, then platform fragment, then an
         * Activity context. For example, a builder made from a support fragment delivers the
         * result to that fragment.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            androidx.fragment.app.Fragment supportFragment = fragmentSupport_;
            if (supportFragment!= null) {
                // No options are passed on this branch, so lastOptions is ignored for support
                // fragments.
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                Fragment fragment = fragment_;
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A plain Context has no startActivityForResult, so the request code is
                        // dropped and the activity is started without a result.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_(Fragment fragment) {
            // fragment.getActivity() supplies the context, so the fragment has to be attached when
            // the builder is created.
            super(fragment.getActivity(), OperableItemSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OperableItemSettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

    }

}
