/*
 * Adds threading, view binding, dependency wiring and intent extras around the settings screen it
 * extends, so the parent's logic can stay free of that plumbing. Creation runs in a fixed order:
 * shared helpers are looked up and the locator extras are read before the parent's onCreate, and
 * the layout is set afterwards, which binds the views, attaches click handlers and then runs
 * afterViews. Most overridden methods hand the parent's work to another thread: UI updates are
 * posted to the main thread, and schedule migration, dimming changes and permission and location
 * checks go to a background executor. The nested builder puts the locator extras into an intent
 * and starts the screen from a context or either kind of fragment.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.DiagnoseTool_;
import com.alvafen.app.common.LumenPresetManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.PresetManager_;
import com.alvafen.app.common.RGBWRowView;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.device.schedule.ScheduleRepairLauncher_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.MultipleStateSeekBar;
import com.alvafen.util.PermissionsHelper_;
import com.alvafen.util.RGBSeekBar;
import com.alvafen.util.WhiteSeekBar;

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

/**
 * Acts as its own view source and view-change listener, so the notifier can pass this activity
 * back to onViewChanged to look up every view field once a layout is set.
 */
public final class OldOperableItemSettingsActivity_ extends OldOperableItemSettingsActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier. It is installed as the current one only while init_ runs during
     * onCreate, so listener registration lands here and not on any other screen's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds beans stored by class through putBean. Nothing in this class adds to it, so getBean
     * returns null for any class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();
    /**
     * The same key is written by IntentBuilder_.locator and read by injectExtras_, so both sides
     * stay in step through this one constant.
     */
    public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    public final static String SCENE_LOCATOR_EXTRA = "sceneLocator";

    /**
     * Like the other UI-thread overrides below, this posts the parent call to the main thread's
     * handler with no delay and returns right away, so the work runs after the caller's current
     * main-thread task finishes, even when called from the main thread.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.checkConnection();


            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The task is queued under the serial "checkLocation", so calls made while an earlier
        // check is still running wait and run one after another rather than at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            @Override
            public void execute() {


                try {


                    OldOperableItemSettingsActivity_.super.checkForLocationServiceOnRab();


                } catch (Throwable e) {


                    // Anything thrown by the parent method, errors included, is passed to the
                    // process-wide default handler, so a failure acts like a crash on an ordinary
                    // thread and is not silently lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);


                }


            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Waits at least 1000 ms before the parent's storage permission check runs on a background
        // thread, so the check starts a second after the call rather than at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {


                try {


                    OldOperableItemSettingsActivity_.super.checkStoragePermission();


                } catch (Throwable e) {


                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);


                }


            }
        });
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.dismissOverlay();


            }
        }, 0L);
    }

    /**
     * The unchecked cast never fails here, but a bean stored under a mismatched class would throw
     * ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    protected void handleState(final ViewModel.ModelState state) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.handleState(state);


            }
        }, 0L);
    }

    @SuppressWarnings("unchecked")
    public<T extends android.view.View >T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.launchOTAU();


            }
        }, 0L);
    }

    @Override
    public void loadViewComponents() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.loadViewComponents();


            }
        }, 0L);
    }

    @Override
    protected void migrateSchedules() {
        // Schedule migration runs on a background thread, so the parent method must not touch
        // views directly; failures go to the default uncaught handler as above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {


                try {


                    OldOperableItemSettingsActivity_.super.migrateSchedules();


                } catch (Throwable e) {


                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);


                }


            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this screen's notifier current so that init_ registers the activity on it; the
        // previous notifier is put back right after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the parent's onCreate, so helpers, locator and sceneLocator are already set
        // when afterInject and the parent's creation code run.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last triggers onViewChanged, so view fields stay null during the
        // parent's onCreate and are only filled from here on.
        setContentView(R.layout.old_activity_operable_item_settings);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.onDateAndTimeNotUpdated();


            }
        }, 0L);
    }

    @Override
    protected void onDateInfoLoaded(final String date) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.onDateInfoLoaded(date);


            }
        }, 0L);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.onItemNotFound();


            }
        }, 0L);
    }

    @Override
    protected void onTimeInfoLoaded(final String time) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.onTimeInfoLoaded(time);


            }
        }, 0L);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.onUnClaimCompleted();


            }
        }, 0L);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.onUnClaimFail();


            }
        }, 0L);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the current layout has no view with that id; the null
        // checks below guard only the views that get click handlers, not every field bound here.
        userMessage = hasViews.internalFindViewById(R.id.userMessage);
        connectionMessage = hasViews.internalFindViewById(R.id.connectionMessage);
        settingsHeader = hasViews.internalFindViewById(R.id.settings_header);
        powerOffIcon = hasViews.internalFindViewById(R.id.power_off_icon);
        powerOnIcon = hasViews.internalFindViewById(R.id.power_on_icon);
        modeToggleLayout = hasViews.internalFindViewById(R.id.color_mode_toggle);
        modeWhites = hasViews.internalFindViewById(R.id.mode_whites);
        modeRGB = hasViews.internalFindViewById(R.id.mode_rgb);
        tempLayout = hasViews.internalFindViewById(R.id.temperature_layout);
        tempDimLayout = hasViews.internalFindViewById(R.id.temp_dim);
        whiteDimming = hasViews.internalFindViewById(R.id.white_item_dimming);
        rgbwLayout = hasViews.internalFindViewById(R.id.rgbw_layout);
        redSlider = hasViews.internalFindViewById(R.id.red_slider);
        greenSlider = hasViews.internalFindViewById(R.id.green_slider);
        blueSlider = hasViews.internalFindViewById(R.id.blue_slider);
        whiteSlider = hasViews.internalFindViewById(R.id.white_slider);
        genericWhitePresetView = hasViews.internalFindViewById(R.id.generic_white_preset_view);
        genericRgbPresetView = hasViews.internalFindViewById(R.id.generic_rgb_preset_view);
        genericRgbwPresetView = hasViews.internalFindViewById(R.id.generic_rgbw_preset_view);
        lumenPresetViewContainer = hasViews.internalFindViewById(R.id.lm_preset_container);
        lumenPresetView = hasViews.internalFindViewById(R.id.lumen_preset_view);
        rgbLayout = hasViews.internalFindViewById(R.id.rgb_layout);
        rgbDimLayout = hasViews.internalFindViewById(R.id.rgb_dim);
        rgbDimming = hasViews.internalFindViewById(R.id.rgb_item_dimming);
        presetTitle = hasViews.internalFindViewById(R.id.preset_title);
        fanControlsView = hasViews.internalFindViewById(R.id.fan_controls);
        controls = hasViews.internalFindViewById(R.id.controls);
        sceneBlock = hasViews.internalFindViewById(R.id.scene_block);
        groupBlock = hasViews.internalFindViewById(R.id.group_block);
        transitionBlock = hasViews.internalFindViewById(R.id.transition_block);
        countdownBlock = hasViews.internalFindViewById(R.id.countdown_block);
        setDimmerSpeedButton = hasViews.internalFindViewById(R.id.set_dimmer_speed_button);
        powerOnOffButton = hasViews.internalFindViewById(R.id.power_on_off);
        powerOnOffDim = hasViews.internalFindViewById(R.id.power_on_off_dim);
        powerOnOffSeekBar = hasViews.internalFindViewById(R.id.item_dimming);
        controlSection = hasViews.internalFindViewById(R.id.control_section);
        candlelightContainer = hasViews.internalFindViewById(R.id.candlelight_container);
        enableCandlelight = hasViews.internalFindViewById(R.id.enable_candlelight);
        transitionIcon = hasViews.internalFindViewById(R.id.transition_icon);
        trimHighCell = hasViews.internalFindViewById(R.id.trim_high_control);
        groupStatusCell = hasViews.internalFindViewById(R.id.group_status);
        mTextProgress = hasViews.internalFindViewById(R.id.item_text_progress);
        mTextProgressShadow = hasViews.internalFindViewById(R.id.item_text_progress_shadow);
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // Taps on the item image and the edit-name view are routed to editPicture and editName;
        // these two views are used only to attach handlers and are not kept in fields.
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.editPicture();


                }
            });
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.editPicture();


                }
            });
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.editName();


                }
            });
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.editName();


                }
            });
        }
        // Mode toggles call modeWhites or modeRGB on the main thread directly, without going
        // through the posting wrappers.
        if (modeWhites!= null) {
            modeWhites.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.modeWhites();


                }
            });
        }
        if (modeRGB!= null) {
            modeRGB.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.modeRGB();


                }
            });
        }
        // The countdown, group and scene blocks each open their own handler; a layout lacking one
        // of them simply gets no handler for it.
        if (countdownBlock!= null) {
            countdownBlock.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.countdownBlock();


                }
            });
        }
        if (groupBlock!= null) {
            groupBlock.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.groupBlock();


                }
            });
        }
        if (sceneBlock!= null) {
            sceneBlock.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    OldOperableItemSettingsActivity_.this.sceneBlock();


                }
            });
        }
        // Called only after all fields are bound and handlers attached, so afterViews can use any
        // view present in the layout.
        afterViews();
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.openLogin();


            }
        }, 0L);
    }

    @Override
    protected void processDimModelChange(final int progress) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {


                try {


                    OldOperableItemSettingsActivity_.super.processDimModelChange(progress);


                } catch (Throwable e) {


                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);


                }


            }
        });
    }

    /**
     * Both resource ids are captured and the parent's progress display is shown later on the main
     * thread, so callers on background threads can use it.
     */
    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.publishProgress(titleResId, msgResId);


            }
        }, 0L);
    }

    /**
     * A second put for the same class replaces the earlier bean, since the map holds one value per
     * key.
     */
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Waits at least 1000 ms, then runs the parent's help-dialog re-enable on a background
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {


                try {


                    OldOperableItemSettingsActivity_.super.reEnableHelpDialog();


                } catch (Throwable e) {


                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);


                }


            }
        });
    }

    @Override
    public void refresh() {
        // Refresh and the refresh*Info methods below all post to the main thread, so background
        // work can call them to redraw the screen.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.refresh();


            }
        }, 0L);
    }

    @Override
    public void refreshCandlelightInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.refreshCandlelightInfo();


            }
        }, 0L);
    }

    @Override
    public void refreshColorInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.refreshColorInfo();


            }
        }, 0L);
    }

    @Override
    public void refreshInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.refreshInfo();


            }
        }, 0L);
    }

    @Override
    protected void removeGroupTimeoutError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.removeGroupTimeoutError();


            }
        }, 0L);
    }

    /**
     * Every setContentView variant notifies after the layout is set, so setting a new layout
     * rebinds all view fields, re-attaches click handlers and runs afterViews again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    protected void setEnabledColorControls(final boolean deviceIsOn) {
        // The on/off flag is captured and the parent enables or disables color controls on the
        // main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.setEnabledColorControls(deviceIsOn);


            }
        }, 0L);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are read again from the new intent; a key missing from it leaves the earlier
        // locator or sceneLocator value in place instead of clearing it.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.showMessage(messageId);


            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String content) {
        // All four arguments are captured, including the activity, so the dialog is built later on
        // the main thread with the values given at call time.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.showProgressDialog(activity, progress, title, content);


            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.unpublishProgress();


            }
        }, 0L);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which during onCreate is this screen's own
        // notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The same application instance is stored in two fields that the parent uses.
        aviOnApplication = AviOnApplication_.getInstance();
        application = AviOnApplication_.getInstance();
        // Helpers are looked up with this activity as context; some lookups pass a second null
        // argument, and all are set before extras are read and before afterInject.
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        membersRunner = MembersRunner_.getInstance_(this, null);
        favoriteManager = FavoriteManager_.getInstance_(this);
        diagnoseTool = DiagnoseTool_.getInstance_(this, null);
        presetManager = PresetManager_.getInstance_(this, null);
        lumensPresetManager = LumenPresetManager_.getInstance_(this, null);
        scheduleRepairLauncher = ScheduleRepairLauncher_.getInstance_(this);
        // Extras are read before afterInject so that the locators are available there.
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        // An intent started without extras gives null here, in which case both locator fields keep
        // their defaults.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // A value of another type under this key throws ClassCastException during onCreate
                // or setIntent.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(SCENE_LOCATOR_EXTRA)) {
                sceneLocator = ((ItemLocator) extras_.getSerializable(SCENE_LOCATOR_EXTRA));
            }
        }
    }

    /**
     * Starting points for the builder: one takes any context, the others take a framework or an
     * androidx fragment so a result can come back to that fragment.
     */
    public static OldOperableItemSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new OldOperableItemSettingsActivity_.IntentBuilder_(context);
    }

    public static OldOperableItemSettingsActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new OldOperableItemSettingsActivity_.IntentBuilder_(supportFragment);
    }

    public static OldOperableItemSettingsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new OldOperableItemSettingsActivity_.IntentBuilder_(fragment);
    }

    @Override
    protected void publishProgress(final boolean progress) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.publishProgress(progress);


            }
        }, 0L);
    }

    @Override
    protected void publishProgress(final boolean progress, final String content) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {


                OldOperableItemSettingsActivity_.super.publishProgress(progress, content);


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
     * Builds the intent that opens this screen, with the locator extras set through typed methods
     * and the launch routed through whichever caller was given.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OldOperableItemSettingsActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, OldOperableItemSettingsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context for the intent, and the fragment
            // itself is kept so startForResult can deliver the result to it.
            super(fragment.getActivity(), OldOperableItemSettingsActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OldOperableItemSettingsActivity_.class);
            fragmentSupport = fragment;
        }

        /**
         * Puts the locator under LOCATOR_EXTRA and returns the builder so further extras can be
         * chained.
         */
        public OldOperableItemSettingsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        /**
         * Uses the key "sceneLocator", which injectExtras_ reads into the sceneLocator field.
         */
        public OldOperableItemSettingsActivity_.IntentBuilder_ sceneLocator(ItemLocator sceneLocator) {
            return super.extra(SCENE_LOCATOR_EXTRA, sceneLocator);
        }
        /**
         * Chooses the launcher in a fixed order: androidx fragment first, then framework fragment,
         * then an activity context.
         */
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive results, so the screen
                        // starts with plain startActivity and the request code is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context so the caller can continue after
            // the launch.
            return new PostActivityStarter(context);
        }

    }

}
