/*
 * Subclass of the eco controller details screen that wires its dependencies, reads the item
 * locator from the launching intent, binds layout views and reroutes many base-class methods onto
 * a thread. Most of those methods are posted to the main thread through UiThreadExecutor, and a
 * few run on BackgroundExecutor worker threads. In onCreate, init_ injects the singletons and
 * extras and calls afterInject before the base onCreate runs. setContentView then fires the
 * view-change notifier, which calls onViewChanged to bind the views and finally afterViews. The
 * nested IntentBuilder_ builds the launching intent with the locator extra and starts the screen
 * from an activity, a platform fragment or a support fragment.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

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

public final class EcoControllerDetailsActivity_
    extends EcoControllerDetailsActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Key under which a returned ItemLocator is read from the result intent of request code 980.
     * It differs from LOCATOR_EXTRA, which carries the locator that opens this screen.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Key of the Serializable ItemLocator this screen is launched with. IntentBuilder_.locator
     * writes it and injectExtras_ reads it.
     */
    public final static String LOCATOR_EXTRA = "locator";
    /**
     * Per-instance notifier that receives the listener registered in init_. Each setContentView
     * overload fires it, so onViewChanged runs once per content change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored by putBean and looked up by getBean, keyed by their class, with one entry per
     * class.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Fills the injected fields before the base onCreate runs, so base code in onCreate can
     * already use them. The savedInstanceState argument is not read here.
     */
    private void init_(Bundle savedInstanceState) {
        // Registers onto whichever notifier is current, which onCreate has just swapped to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        // Passing null as the second argument gives these helpers no root fragment.
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        // Extras are injected after the dependencies and before afterInject, so afterInject sees
        // both the helpers and the locator.
        injectExtras_();
        afterInject();
    }

    /**
     * Copies the locator extra into the locator field. With no extras or no such key the field
     * keeps its previous value, so an intent without the key does not clear it.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // If a value stored under this key is not an ItemLocator, this cast throws
                // ClassCastException.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    /**
     * Starts an IntentBuilder_ from any Context. With a non-Activity context, startForResult falls
     * back to a plain startActivity.
     */
    public static EcoControllerDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new EcoControllerDetailsActivity_.IntentBuilder_(context);
    }

    /**
     * Posts the base call to the main thread with zero delay. The task is queued even when the
     * caller is already on the main thread, so the base method runs on a later loop turn and this
     * override returns before it. The other UiThreadExecutor overrides below follow the same
     * pattern.
     */
    @Override
    public void checkChanges() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.checkChanges();
            }
        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.checkConnection();
            }
        }, 0);
    }

    /**
     * Runs the base location check on a background thread under the serial key checkLocation, so
     * overlapping calls are queued and run one after another instead of concurrently.
     */
    @Override
    public void checkForLocationServiceOnRab() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {

            @Override
            public void execute() {
                try {
                    EcoControllerDetailsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Runs the base permission check on a background thread after a 1000 ms delay; the call itself
     * returns at once.
     */
    @Override
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {

            @Override
            public void execute() {
                try {
                    EcoControllerDetailsActivity_.super.checkStoragePermission();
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
                EcoControllerDetailsActivity_.super.dismissOverlay();
            }
        }, 0);
    }

    /**
     * Returns the bean stored for that exact class, or null when putBean was never called for it.
     * The cast is unchecked.
     */
    @Override
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    /**
     * Used by onViewChanged. Because the cast is unchecked, a view of the wrong type fails with
     * ClassCastException where the result is assigned, and a missing id yields null.
     */
    @Override
    public<T extends View >T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.launchOTAU();
            }
        }, 0);
    }

    /**
     * Runs the base schedule migration off the main thread, so that code must not touch views
     * directly. This method returns before migration finishes.
     */
    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    EcoControllerDetailsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The base handler runs first for every request code. Only request code 980 is then decoded
     * here, and other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 980:
                // When the result has no intent or no extras, an empty Bundle is used, so
                // getSerializable returns null instead of throwing. Example: data == null leads to
                // onResult(resultCode, null).
                Bundle extras = ((data!= null) && (data.getExtras()!= null)) ? data.getExtras() : new Bundle();
                onResult(resultCode, ((ItemLocator) extras.getSerializable(ITEM_LOCATOR_EXTRA)));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }, 0);
    }

    @Override
    public void onClickALSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickALSCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickAssociatedDeviceCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickAssociatedDeviceCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickBehaviorsCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickBehaviorsCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickColorCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickColorCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickEcoHelper(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickEcoHelper(view);
            }
        }, 0);
    }

    @Override
    public void onClickLevelCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickLevelCell(view);
            }
        }, 0);
    }

    @Override
    public void onClickMSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickMSCell(view);
            }
        }, 0);
    }

    /**
     * Posts twice: the outer task runs on the main thread and queues an inner task, so the base
     * handler runs one loop turn later than in the single-post overrides.
     */
    @Override
    public void onClickMotionEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        EcoControllerDetailsActivity_.super.onClickMotionEvent(view);
                    }
                }, 0);
            }
        }, 0);
    }

    @Override
    public void onClickSensitivityCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickSensitivityCell(view);
            }
        }, 0);
    }

    /**
     * Same double post as onClickMotionEvent.
     */
    @Override
    public void onClickStandByEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        EcoControllerDetailsActivity_.super.onClickStandByEvent(view);
                    }
                }, 0);
            }
        }, 0);
    }

    @Override
    public void onClickTimeCell(@Nullable final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickTimeCell(view);
            }
        }, 0);
    }

    /**
     * Order matters here. The notifier swap must surround init_ so its listener registration lands
     * on this activity's notifier, and after the base onCreate the previously current notifier is
     * restored for later registrations. setContentView comes last, so views are bound and
     * afterViews runs only after the base onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Triggers onViewChanged through the overridden setContentView below.
        setContentView(R.layout.activity_eco_sensor_controller_settings);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0);
    }

    @Override
    protected void onDateInfoLoaded(@NotNull final String dateInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onDateInfoLoaded(dateInfo);
            }
        }, 0);
    }

    @Override
    public void onHaloAppClicked(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onHaloAppClicked(view);
            }
        }, 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onItemNotFound();
            }
        }, 0);
    }

    @Override
    protected void onTimeInfoLoaded(@NotNull final String timeInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onTimeInfoLoaded(timeInfo);
            }
        }, 0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onUnClaimCompleted();
            }
        }, 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onUnClaimFail();
            }
        }, 0);
    }

    /**
     * Looks up each view by id and casts it to the field's type. A field is left null when the
     * layout has no view with that id.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        activeCell = ((CustomCellView) hasViews.internalFindViewById(R.id.active_cell));
        associatedDeviceCell = ((CustomCellView) hasViews.internalFindViewById(R.id.associated_device_cell));
        motionEventSettings = ((CustomCellView) hasViews.internalFindViewById(R.id.motion_event_setting));
        standbyAfter = ((CustomCellView) hasViews.internalFindViewById(R.id.stand_by_after));
        standbySettings = ((CustomCellView) hasViews.internalFindViewById(R.id.standby_setting));
        motionCell = ((CustomCellView) hasViews.internalFindViewById(R.id.motion_cell));
        photocellCell = ((CustomCellView) hasViews.internalFindViewById(R.id.photocell_cell));
        // Assigned without a cast, so the field's declared type decides the inferred view type.
        ecoHelper = hasViews.internalFindViewById(R.id.eco_helper);
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // Click listeners are attached only when the view exists, so a layout without item_image
        // or edit_name offers no picture or name editing.
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EcoControllerDetailsActivity_.this.editPicture();
                }
            });
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EcoControllerDetailsActivity_.this.editName();
                }
            });
        }
        // Runs last, once every view field above has been assigned.
        afterViews();
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.openLogin();
            }
        }, 0);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0);
    }

    /**
     * A second put for the same class replaces the earlier bean.
     */
    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Background task delayed by 1000 ms; like the other background overrides, it returns
     * immediately.
     */
    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {

            @Override
            public void execute() {
                try {
                    EcoControllerDetailsActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Also posted twice, so the base refresh runs two main-thread loop turns after the call.
     */
    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        EcoControllerDetailsActivity_.super.refresh();
                    }
                }, 0);
            }
        }, 0);
    }

    @Override
    public void refreshInfoView(@NotNull final WakeUpMessageResponse expectedStates) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.refreshInfoView(expectedStates);
            }
        }, 0);
    }

    /**
     * Each setContentView overload calls the base method first, so the views exist before
     * notifyViewChanged makes onViewChanged look them up.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Re-reads the locator after the intent is replaced. If the new intent lacks the key, the old
     * locator stays.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.setUpOperableItems();
            }
        }, 0);
    }

    @Override
    public void showMessage(final int resourceId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.showMessage(resourceId);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean autoStart, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.showProgressDialog(activity, autoStart, title, message);
            }
        }, 0);
    }

    /**
     * Unlike the other main-thread posts, this one waits 500 ms before the base method runs.
     */
    @Override
    protected void showSavingOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.showSavingOverlay();
            }
        }, 500);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.updateAssociatedItem();
            }
        }, 0);
    }

    /**
     * Builds with the platform fragment's activity as context, and startForResult then launches
     * through that fragment so the result returns to it.
     */
    public static EcoControllerDetailsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new EcoControllerDetailsActivity_.IntentBuilder_(fragment);
    }

    /**
     * Support-library variant. startForResult prefers this fragment over the platform one.
     */
    public static EcoControllerDetailsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new EcoControllerDetailsActivity_.IntentBuilder_(fragment);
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
     * Fluent builder for the launching intent. locator sets the one extra this screen reads, and
     * startForResult chooses how to launch.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EcoControllerDetailsActivity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, by whichever fragment constructor was used. Both stay null
         * for the Context constructor.
         */
        private androidx.fragment.app.Fragment fragmentSupport;
        private Fragment fragment;

        public IntentBuilder_(Context context) {
            super(context, EcoControllerDetailsActivity_.class);
        }

        public EcoControllerDetailsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        /**
         * Launch target precedence is support fragment, then platform fragment, then an Activity
         * context, so the result returns to the fragment or activity that asked. lastOptions is
         * passed on every path except the support-fragment one.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A plain Context cannot receive results, so on this path the request code
                        // is not used and no result comes back.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned on every path, wrapping the builder's context.
            return new PostActivityStarter(context);
        }

        /**
         * Uses the fragment's host activity as the Context for the intent, so the fragment must be
         * attached when this runs for getActivity to return it.
         */
        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), EcoControllerDetailsActivity_.class);
            fragmentSupport = fragment;
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), EcoControllerDetailsActivity_.class);
            this.fragment = fragment;
        }

    }

}
