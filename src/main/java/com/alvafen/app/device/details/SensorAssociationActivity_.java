/*
 * Adds dependency lookup, intent-extra reading, view binding and thread dispatch on top of
 * SensorAssociationActivity, filling the parent's fields and rerouting many parent methods to the
 * main thread or a background executor. onCreate installs this instance's view-change notifier,
 * runs init_ (helper singletons, then extras, then afterInject), calls the parent onCreate,
 * restores the previous notifier and only then sets the layout. Setting the layout fires
 * onViewChanged, which looks up views, attaches click listeners and calls afterViews.
 * IntentBuilder_ writes the same extra keys that injectExtras_ reads, and a child result with
 * request code 970 is handed to onResult.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.AssociationComponent;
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

public final class SensorAssociationActivity_
    extends SensorAssociationActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra keys are shared by IntentBuilder_, which writes them, and injectExtras_, which reads
     * them, so a key must match on both sides. ITEM_LOCATOR_EXTRA is only read, from the result
     * Intent in onActivityResult.
     */
    public final static String DELAYED_ASSOCIATION_EXTRA = "delayedAssociation";
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    public final static String LOCATOR_EXTRA = "locator";
    public final static String PRESELECTED_ITEM_EXTRA = "preselectedItem";
    public final static String SHOW_UNLINK_EXTRA = "showUnlink";
    public final static String SLOT_STRING_EXTRA = "slotString";
    public final static String TITLE_EXTRA = "title";
    /**
     * Holds the listener registered in init_; every setContentView overload notifies it, which
     * runs onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by their class; getBean returns null for a class never passed to putBean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Order matters: the listener is registered with whichever notifier is current, which onCreate
     * has just set to onViewChangedNotifier_. Helpers are fetched before injectExtras_ and
     * afterInject, so afterInject sees every helper and extra field already set.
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
        unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        membersRunner = MembersRunner_.getInstance_(this, null);
        // Extras come after the helpers and before afterInject, so afterInject can read locator,
        // title and the flags.
        injectExtras_();
        afterInject();
    }

    /**
     * Each field is written only when its key is present; a missing key, or an Intent with no
     * extras at all, leaves the field at its current value. Also called from setIntent, so a new
     * Intent updates only the keys it carries.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // The stored value is cast to ItemLocator; a value of another type under this key
                // throws ClassCastException here.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(SLOT_STRING_EXTRA)) {
                slotString = extras_.getString(SLOT_STRING_EXTRA);
            }
            if (extras_.containsKey(SHOW_UNLINK_EXTRA)) {
                showUnlink = extras_.getBoolean(SHOW_UNLINK_EXTRA);
            }
            if (extras_.containsKey(PRESELECTED_ITEM_EXTRA)) {
                preselectedItem = ((ItemLocator) extras_.getSerializable(PRESELECTED_ITEM_EXTRA));
            }
            if (extras_.containsKey(DELAYED_ASSOCIATION_EXTRA)) {
                delayedAssociation = extras_.getBoolean(DELAYED_ASSOCIATION_EXTRA);
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
        }
    }

    /**
     * Entry points that build the launching Intent; the Context, platform Fragment and support
     * Fragment overloads differ only in how startForResult launches.
     */
    public static SensorAssociationActivity_ .IntentBuilder_ intent(android.content.Context context) {
        return new SensorAssociationActivity_ .IntentBuilder_(context);
    }

    public static SensorAssociationActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new SensorAssociationActivity_ .IntentBuilder_(fragment);
    }

    public static SensorAssociationActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new SensorAssociationActivity_ .IntentBuilder_(supportFragment);
    }

    /**
     * replaceNotifier returns the notifier it displaced, so init_ registers with this activity's
     * notifier and the earlier one is put back after the parent onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Done after the parent onCreate, so the overridden setContentView triggers onViewChanged,
        // and thus afterViews, once the parent has finished creating.
        setContentView(R.layout.activity_sensor_association);
    }

    /**
     * Posts the parent implementation to the main thread with zero delay instead of running it
     * inline; callers must not rely on it having run when this returns. Most of the overrides
     * below follow this pattern.
     */
    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.checkConnection();
            }
        }, 0);
    }

    /**
     * Runs the parent check on a background thread. The serial key "checkLocation" makes tasks
     * sharing that key run one after another rather than in parallel. A throwable is passed to the
     * default uncaught-exception handler rather than being swallowed.
     */
    @Override
    public void checkForLocationServiceOnRab() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    SensorAssociationActivity_.super.checkForLocationServiceOnRab();
                }
                catch (Throwable _throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _throwable);
                }
            }

        });
    }

    /**
     * Background task started after a 1000 ms delay; its empty serial key means no ordering with
     * other background tasks.
     */
    @Override
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    SensorAssociationActivity_.super.checkStoragePermission();
                }
                catch (Throwable _throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _throwable);
                }
            }

        });
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.dismissOverlay();
            }
        }, 0);
    }

    /**
     * Unchecked cast: asking for a class under which a different type was stored fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    /**
     * The cast is unchecked, so a wrong view type surfaces as ClassCastException at the caller's
     * assignment, and an id not in the layout gives null.
     */
    @Override
    public<T extends View > T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.launchOTAU();
            }
        }, 0);
    }

    /**
     * Background task with no delay and no serial key, so it may overlap other unkeyed background
     * tasks.
     */
    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SensorAssociationActivity_.super.migrateSchedules();
                }
                catch (Throwable _throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _throwable);
                }
            }

        });
    }

    /**
     * The parent sees every result first; only request code 970 also reaches onResult. If the
     * child returned no Intent or no extras, an empty Bundle is used, so getSerializable yields
     * null; a cancelled child that sets nothing gives onResult(RESULT_CANCELED, null).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 970) {
            onResult(resultCode, ((ItemLocator) (((data == null)||(data.getExtras() == null))?new Bundle(): data.getExtras()).getSerializable(SensorAssociationActivity_ .ITEM_LOCATOR_EXTRA))) ;
        }
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }, 0);
    }

    /**
     * Cell click handlers are posted to the main thread; the View argument is captured final so
     * the deferred Runnable can pass it on.
     */
    @Override
    public void onClickALSCell(@NotNull final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickALSCell(cell);
            }
        }, 0);
    }

    @Override
    public void onClickBehaviorsCell(@NotNull final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickBehaviorsCell(cell);
            }
        }, 0);
    }

    @Override
    public void onClickColorCell(@NotNull final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickColorCell(cell);
            }
        }, 0);
    }

    @Override
    public void onClickLevelCell(@Nullable final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickLevelCell(cell);
            }
        }, 0);
    }

    @Override
    public void onClickMSCell(@NotNull final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickMSCell(cell);
            }
        }, 0);
    }

    @Override
    public void onClickMotionEvent(@NotNull final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickMotionEvent(cell);
            }
        }, 0);
    }

    @Override
    public void onClickSensitivityCell(@NotNull final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickSensitivityCell(cell);
            }
        }, 0);
    }

    @Override
    public void onClickStandByEvent(@NotNull final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickStandByEvent(cell);
            }
        }, 0);
    }

    @Override
    public void onClickTimeCell(@Nullable final View cell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickTimeCell(cell);
            }
        }, 0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0);
    }

    /**
     * The date string is captured and applied on the main thread after this method has returned.
     */
    @Override
    protected void onDateInfoLoaded(@NotNull final String date) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onDateInfoLoaded(date);
            }
        }, 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onItemNotFound();
            }
        }, 0);
    }

    /**
     * Same deferral as onDateInfoLoaded, for the time string.
     */
    @Override
    protected void onTimeInfoLoaded(@NotNull final String time) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onTimeInfoLoaded(time);
            }
        }, 0);
    }

    /**
     * Unclaim success and failure callbacks both move to the main thread.
     */
    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onUnClaimCompleted();
            }
        }, 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onUnClaimFail();
            }
        }, 0);
    }

    /**
     * Runs on every setContentView call, so views are looked up again and afterViews repeats each
     * time. An id absent from the layout leaves its field null. Click listeners are attached only
     * when the view exists, and afterViews runs last so it sees every bound field.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        associationComponent = ((AssociationComponent) hasViews.internalFindViewById(R.id.associate_component));
        textCreateTv = ((TextView) hasViews.internalFindViewById(R.id.text_create));
        textUnlinkTv = ((TextView) hasViews.internalFindViewById(R.id.text_unlink));
        slotText = ((TextView) hasViews.internalFindViewById(R.id.slot_text));
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SensorAssociationActivity_.this.editPicture();
                }

            });
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SensorAssociationActivity_.this.editName();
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
                SensorAssociationActivity_.super.openLogin();
            }
        }, 0);
    }

    /**
     * Both resource ids are captured and applied later on the main thread.
     */
    @Override
    public void publishProgress(final int messageResId, final int hintResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.publishProgress(messageResId, hintResId);
            }
        }, 0);
    }

    /**
     * A second bean for the same class replaces the first.
     */
    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Background task delayed by 1000 ms; throwables go to the default uncaught-exception handler.
     */
    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    SensorAssociationActivity_.super.reEnableHelpDialog();
                }
                catch (Throwable _throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _throwable);
                }
            }

        });
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.refresh();
            }
        }, 0);
    }

    /**
     * The response object is captured and used on the main thread after this returns.
     */
    @Override
    public void refreshInfoView(@NotNull final WakeUpMessageResponse wakeUpMessageResponse) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.refreshInfoView(wakeUpMessageResponse);
            }
        }, 0);
    }

    /**
     * After the layout is inflated, listeners are notified so fields bind to the new views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Same notification for a View set directly.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Same notification when layout params are given.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Re-reads extras so fields follow the replacement Intent; keys it lacks keep their earlier
     * values.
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
                SensorAssociationActivity_.super.setUpOperableItems();
            }
        }, 0);
    }

    @Override
    public void showMessage(final int resId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.showMessage(resId);
            }
        }, 0);
    }

    /**
     * All four arguments are captured so the dialog is shown on the main thread, possibly after
     * this returns.
     */
    @Override
    protected void showProgressDialog(final android.app.Activity activity, final boolean indeterminate, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.showProgressDialog(activity, indeterminate, title, message);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    /**
     * Deferred to the main thread like the other view-updating calls.
     */
    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.updateAssociatedItem();
            }
        }, 0);
    }

    /**
     * Collects extras on an Intent for SensorAssociationActivity_ and starts it, keeping whichever
     * fragment it was created from so the result is delivered there.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<SensorAssociationActivity_ .IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SensorAssociationActivity_.class);
        }

        /**
         * The host activity is the Intent's context; the fragment itself is kept to receive the
         * result.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), SensorAssociationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SensorAssociationActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Each setter stores its value under the key injectExtras_ reads and returns the builder
         * for chaining.
         */
        public SensorAssociationActivity_ .IntentBuilder_ delayedAssociation(boolean delayedAssociation) {
            return super.extra(DELAYED_ASSOCIATION_EXTRA, delayedAssociation);
        }

        public SensorAssociationActivity_ .IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        /**
         * Launch target in priority order: support fragment, platform fragment, Activity context,
         * then any other context. The support fragment path does not pass lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive results, so requestCode is ignored
                        // and onActivityResult is never called for this launch.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned on every path, including the one that did not start for a result.
            return new PostActivityStarter(context);
        }

        /**
         * The preselected item is stored as a Serializable extra and cast back to ItemLocator on
         * arrival.
         */
        public SensorAssociationActivity_ .IntentBuilder_ preselectedItem(ItemLocator preselectedItem) {
            return super.extra(PRESELECTED_ITEM_EXTRA, preselectedItem);
        }

        public SensorAssociationActivity_ .IntentBuilder_ showUnlink(boolean showUnlink) {
            return super.extra(SHOW_UNLINK_EXTRA, showUnlink);
        }

        /**
         * Strings and booleans are stored under their keys and read back unchanged by
         * injectExtras_.
         */
        public SensorAssociationActivity_ .IntentBuilder_ slotString(String slotString) {
            return super.extra(SLOT_STRING_EXTRA, slotString);
        }

        public SensorAssociationActivity_ .IntentBuilder_ title(String title) {
            return super.extra(TITLE_EXTRA, title);
        }

    }

}
