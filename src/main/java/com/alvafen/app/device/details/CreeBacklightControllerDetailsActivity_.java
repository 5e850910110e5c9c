/*
 * Adds dependency wiring, view binding, launch intents and thread dispatch to the controller
 * settings screen. onCreate installs this activity's view-change notifier and fills the helper
 * fields and the locator extra through init_. It then runs the superclass onCreate and sets the
 * layout. setContentView fires onViewChanged, which binds the views, attaches click handlers and
 * only then calls afterViews. Many superclass methods are overridden only to move their body to
 * the main thread through UiThreadExecutor, or to a worker thread through BackgroundExecutor.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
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
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements BeanHolder to keep a per-activity map of beans by class, HasViews so view lookups go
 * through internalFindViewById, and OnViewChangedListener to receive the callback once a layout is
 * set.
 */
public final class CreeBacklightControllerDetailsActivity_ extends CreeBacklightControllerDetailsActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Notifier owned by this activity; every setContentView overload calls notifyViewChanged on
     * it, and that is what reaches onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored through putBean, keyed by their class, so there is one bean per class and a
     * second put for the same class replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so registerOnViewChangedListener calls
        // made during init_ attach to it; the previous notifier is restored right after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate, so the superclass onCreate already sees the helper
        // fields, the locator extra and whatever afterInject set up.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, so onViewChanged and afterViews run only after the superclass
        // onCreate has finished.
        setContentView(R.layout.activity_cree_controller_settings);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on the notifier installed in onCreate; without this, setContentView would
        // never reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        // Each helper comes from its getInstance_ factory with this activity as context; the
        // factories that take a second argument get null as their root fragment.
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        paletteAdapter = PaletteAdapter_.getInstance_(this, null);
        // Extras are read after the helpers exist and before afterInject, so afterInject can
        // already use locator.
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // When the intent has no extras or lacks LOCATOR_EXTRA, locator keeps the value it already
        // had and is not reset to null.
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // The cast throws ClassCastException if the extra holds a Serializable of another
                // type.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handler runs first for every request code; only request code 980 is
        // routed on to onResult here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 980:
                // A missing result intent or extras bundle is replaced by an empty Bundle, so
                // onResult still runs and receives resultCode with a null ItemLocator.
                Bundle resultExtras = data == null ? null : data.getExtras();
                if (resultExtras == null) {
                    resultExtras = new Bundle();
                }
                ItemLocator newItemLocator = ((ItemLocator) resultExtras.getSerializable(ITEM_LOCATOR_EXTRA));
                onResult(resultCode, newItemLocator);
                break;
            default:
                break;
        }
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast of the stored bean; returns null when nothing was put for that class.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * The overloads differ only in what IntentBuilder_ later launches from: a plain context, a
     * framework fragment or an AndroidX fragment.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up by id in the layout just set; an id missing from the layout leaves
        // its field null, and a view of another type throws ClassCastException at the cast.
        this.userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        this.connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        this.settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        this.associatedDeviceCell = ((CustomCellView) hasViews.internalFindViewById(R.id.associated_device_cell));
        this.enableBacklightCell = ((CustomCellView) hasViews.internalFindViewById(R.id.enable_backlight_cell));
        this.colorSelectedCell = ((CustomCellView) hasViews.internalFindViewById(R.id.color_selected_cell));
        this.toneEnableCell = ((CustomCellView) hasViews.internalFindViewById(R.id.tone_enable_cell));
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // Click handlers are attached only when the view exists in the layout, so a layout without
        // the picture or name view does not fail here.
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreeBacklightControllerDetailsActivity_.this.editPicture();
                }
            });
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreeBacklightControllerDetailsActivity_.this.editName();
                }
            });
        }
        // afterViews is called last, so it sees every bound view field and both click handlers.
        afterViews();
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras keeps locator in step with a replaced intent; as in injectExtras_,
        // a new intent without the key leaves the old locator in place.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the content is set, so the lookups in onViewChanged
        // find views of the new layout.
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

    @Override
    public<T extends View> T internalFindViewById(int id) {
            // Plain findViewById with an unchecked cast to whatever type the caller assigns the
            // result to.
            return (T) findViewById(id);
    }

    /**
     * Builder for intents that open this activity; the constructor used decides how startForResult
     * launches it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, by the matching constructor; both stay null when
         * the builder was made from a Context.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CreeBacklightControllerDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity becomes the context the intent is built with.
            super(fragment.getActivity(), CreeBacklightControllerDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CreeBacklightControllerDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_ locator(ItemLocator locator) {
            // Stores the locator under LOCATOR_EXTRA, the key injectExtras_ reads when the
            // activity starts.
            return super.extra(LOCATOR_EXTRA, locator);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is AndroidX fragment, then framework fragment, then an Activity
            // context, so when a fragment was given the result goes back to that fragment.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    // Only an Activity can receive a result; any other context starts the activity
                    // without a request code, so no onActivityResult follows.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context, whichever launch path was taken.
            return new PostActivityStarter(context);
        }

    }

    /**
     * LOCATOR_EXTRA is read when this screen starts; ITEM_LOCATOR_EXTRA is read from the result of
     * request 980.
     */
    public final static String LOCATOR_EXTRA = "locator";

    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";

    @Override
    public void setUpOperableItems() {
        // Overrides of this form hand the superclass call to UiThreadExecutor with no delay, so
        // the body runs on the main thread and a caller on a worker thread returns without waiting
        // for it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.setUpOperableItems();
            }
        }, 0L);

    }

    /**
     * The response is captured by the Runnable and passed unchanged to the superclass once it runs
     * on the main thread.
     */
    @Override
    public void refreshInfoView(@NotNull final WakeUpMessageResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.refreshInfoView(response);
            }
        }, 0L);

    }

    @Override
    public void onClickMSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickMSCell(view);
            }
        }, 0L);

    }

    @Override
    public void onClickTimeCell(@Nullable final View chosenItem) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickTimeCell(chosenItem);
            }
        }, 0L);

    }

    @Override
    public void onClickLevelCell(@Nullable final View chosenItem) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickLevelCell(chosenItem);
            }
        }, 0L);

    }

    @Override
    public void onClickSensitivityCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickSensitivityCell(view);
            }
        }, 0L);

    }

    @Override
    public void onClickALSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickALSCell(view);
            }
        }, 0L);

    }

    @Override
    public void onClickColorCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickColorCell(view);
            }
        }, 0L);

    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onItemNotFound();
            }
        }, 0L);

    }

    /**
     * The loaded date string reaches the superclass on the main thread, so the superclass may
     * update views with it; onTimeInfoLoaded works the same way.
     */
    @Override
    protected void onDateInfoLoaded(@NotNull final String response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onDateInfoLoaded(response);
            }
        }, 0L);

    }

    @Override
    protected void onTimeInfoLoaded(@NotNull final String response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onTimeInfoLoaded(response);
            }
        }, 0L);

    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }, 0L);

    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onUnClaimCompleted();
            }
        }, 0L);

    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onUnClaimFail();
            }
        }, 0L);

    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.openLogin();
            }
        }, 0L);

    }

    @Override
    public void onClickStandByEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickStandByEvent(view);
            }
        }, 0L);

    }

    @Override
    public void onClickMotionEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickMotionEvent(view);
            }
        }, 0L);

    }

    @Override
    public void onClickBehaviorsCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickBehaviorsCell(view);
            }
        }, 0L);

    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.checkConnection();
            }
        }, 0L);

    }

    @Override
    protected void checkEnableDisableElements() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.checkEnableDisableElements();
            }
        }, 0L);

    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.launchOTAU();
            }
        }, 0L);

    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.updateAssociatedItem();
            }
        }, 0L);

    }

    /**
     * Only the int resource ids are captured and carried across to the main thread.
     */
    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.showMessage(messageId);
            }
        }, 0L);

    }

    @Override
    public void publishProgress(final int titleId, final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.publishProgress(titleId, messageId);
            }
        }, 0L);

    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.unpublishProgress();
            }
        }, 0L);

    }

    @Override
    public void refresh() {
        // The superclass refresh is reached through two nested main-thread tasks: the outer one
        // runs first, then queues the inner one that makes the call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        CreeBacklightControllerDetailsActivity_.super.refresh();
                    }
                }, 0L);
            }
        }, 0L);

    }

    /**
     * All four arguments are captured at call time and handed unchanged to the superclass on the
     * main thread.
     */
    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0L);

    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0L);

    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.dismissOverlay();
            }
        }, 0L);

    }

    @Override
    protected void checkStoragePermission() {
        // BackgroundExecutor.Task takes an id, a delay in milliseconds and a serial; here the
        // superclass check runs on a worker thread about one second after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable from the superclass body goes to the default
                    // uncaught-exception handler together with the worker thread, so it is
                    // reported like an uncaught failure and not lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Uses the serial checkLocation, so overlapping calls run one after another on the worker
        // pool rather than at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Runs on a worker thread with no delay; the caller returns before the schedules are
        // migrated.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Uses the same one-second delay on a worker thread as checkStoragePermission.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
