/*
 * Wires the controller-settings activity together using AndroidAnnotations. During onCreate it
 * fills the dependency fields, reads the intent extras and calls afterInject, all before the
 * parent onCreate runs. Setting the controller_settings layout then fires the view-changed
 * notifier, which binds the widgets, attaches the picture and name click handlers and calls
 * afterViews, so views are only usable from that point. Most of its methods pass the parent
 * implementation on to the UI thread or a background thread. The nested builder writes the same
 * extra keys that injectExtras_ reads back when the activity starts.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public final class ControllersDetailsActivity_
    extends ControllersDetailsActivity
    implements HasViews, OnViewChangedListener, BeanHolder
{

    /**
     * Keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them.
     * ITEM_LOCATOR_EXTRA is the exception: it is read only from result data in onActivityResult.
     */
    public final static String SLOT_STRING_EXTRA = "slotString";
    public final static String SHOW_UNLINK_EXTRA = "showUnlink";
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    public final static String LOCATOR_EXTRA = "locator";
    public final static String DELAYED_ASSOCIATION_EXTRA = "delayedAssociation";
    public final static String PRESELECTED_ITEM_EXTRA = "preselectedItem";
    /**
     * Per-activity notifier. Listeners registered while it is the current notifier are called each
     * time setContentView runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store keyed by class. It holds at most one instance per class, and a later putBean for
     * the same class replaces the earlier one.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /**
     * Runs inside onCreate while onViewChangedNotifier_ is the current notifier, so the
     * registration below attaches this activity to its own notifier. afterInject is called last so
     * that it sees every injected field and extra.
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
        injectExtras_();
        afterInject();
    }

    /**
     * Only keys present in the bundle overwrite fields. A missing key, or a null bundle, leaves
     * the field as it was: the Java default on first launch, or the earlier value when called
     * again from setIntent.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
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
        }
    }

    /**
     * Entry points that build the launch intent. The fragment overloads let startForResult deliver
     * the result back to that fragment instead of to its activity.
     */
    public static ControllersDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new ControllersDetailsActivity_.IntentBuilder_(context);
    }

    public static ControllersDetailsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ControllersDetailsActivity_.IntentBuilder_(fragment);
    }

    public static ControllersDetailsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ControllersDetailsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes init_ register with this activity's notifier. Restoring the
        // previous one afterwards leaves the global notifier as it was for other components.
        // Because setContentView comes after the restore, the layout is inflated only once
        // super.onCreate has finished.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This call fires onViewChanged, which binds the views and then calls afterViews.
        setContentView(R.layout.controller_settings);
    }

    /**
     * All three setContentView overloads notify listeners right after the layout is set, so views
     * are bound again whenever the content changes.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    /**
     * Re-reads extras whenever the intent is replaced. For example, a new intent carrying only
     * showUnlink=true updates showUnlink and keeps the existing locator.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Each lookup yields null if the current layout lacks that id. The click handlers are attached
     * only when their view exists. afterViews runs after every field is bound, so it can rely on
     * them.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        associationComponentView = ((AssociationComponent) hasViews.internalFindViewById(R.id.associate_component));
        textCreateTv = ((TextView) hasViews.internalFindViewById(R.id.text_create));
        textUnlinkTv = ((TextView) hasViews.internalFindViewById(R.id.text_unlink));
        View view_item_pic = hasViews.internalFindViewById(R.id.item_image);
        View view_name = hasViews.internalFindViewById(R.id.edit_name);
        if (view_item_pic!= null) {
            view_item_pic.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ControllersDetailsActivity_.this.editPicture();
                }

            }
            );
        }
        if (view_name!= null) {
            view_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ControllersDetailsActivity_.this.editName();
                }

            }
            );
        }
        afterViews();
    }

    /**
     * Returns null for a class that was never stored. The unchecked cast holds because putBean
     * only accepts a bean that matches its class key.
     */
    @SuppressWarnings("unchecked")
    public <T >T getBean(Class<T > beanClass) {
        return (T) beans_.get(beanClass);
    }

    public <T >void putBean(Class<T > beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Queues the parent call for the main thread with no delay, and the caller returns without
     * waiting. The parameters are final so the Runnable can capture them. The same pattern repeats
     * in every UiThreadExecutor wrapper below.
     */
    protected void showProgressDialog(final Activity activity, final boolean status, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .showProgressDialog(activity, status, title, message);
            }

        }
        , 0);
    }

    /**
     * Lets background work show a message without touching views off the UI thread.
     */
    public void showMessage(final int msgId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .showMessage(msgId);
            }

        }
        , 0);
    }

    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onItemNotFound();
            }

        }
        , 0);
    }

    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .unpublishProgress();
            }

        }
        , 0);
    }

    public void publishProgress(final int title, final int msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .publishProgress(title, msg);
            }

        }
        , 0);
    }

    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .dismissOverlay();
            }

        }
        , 0);
    }

    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onDateAndTimeNotUpdated();
            }

        }
        , 0);
    }

    /**
     * The two unclaim callbacks may be called from any thread; the parent code always runs on the
     * UI thread.
     */
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onUnClaimCompleted();
            }

        }
        , 0);
    }

    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onUnClaimFail();
            }

        }
        , 0);
    }

    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onBatteryDeviceUnclaimProcess();
            }

        }
        , 0);
    }

    /**
     * Runs on the UI thread, so the parent can rebuild the operable-item views.
     */
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .setUpOperableItems();
            }

        }
        , 0);
    }

    /**
     * The parent handler runs first for every request code. Only request code 970 is then routed
     * to onResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 970:
                // When data or its extras are null, an empty bundle stands in, so onResult
                // receives the result code with a null locator instead of throwing.
                Bundle bundle_ = ((data!= null)&&(data.getExtras()!= null))?data.getExtras():new Bundle();
                onResult(resultCode, ((ItemLocator) bundle_.getSerializable(ITEM_LOCATOR_EXTRA)));
                break;
        }
    }

    /**
     * The wake-up response is captured and handed to the parent on the UI thread, where views may
     * be updated.
     */
    public void refreshInfoView(final WakeUpMessageResponse wakeUpResponse) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .refreshInfoView(wakeUpResponse);
            }

        }
        , 0);
    }

    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .refresh();
            }

        }
        , 0);
    }

    /**
     * Runs the parent check on a background thread with no delay. Tasks sharing the serial
     * "checkLocation" run one after another rather than in parallel. Any throwable goes to the
     * default uncaught-exception handler instead of being dropped by the executor.
     */
    public void checkForLocationServiceOnRab() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    ControllersDetailsActivity_.super .checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Time and date results arrive from outside the UI thread and are shown only after being
     * posted to the main thread.
     */
    protected void onTimeInfoLoaded(final @org.jetbrains.annotations.NotNull String time) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onTimeInfoLoaded(time);
            }

        }
        , 0);
    }

    protected void onDateInfoLoaded(final @org.jetbrains.annotations.NotNull String date) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onDateInfoLoaded(date);
            }

        }
        , 0);
    }

    /**
     * Cell click handlers also go through the UI queue, so the parent's handling runs after the
     * current event has finished dispatching.
     */
    public void onClickTimeCell(final @org.jetbrains.annotations.Nullable View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickTimeCell(view);
            }

        }
        , 0);
    }

    public void onClickSensitivityCell(final @org.jetbrains.annotations.NotNull View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickSensitivityCell(view);
            }

        }
        , 0);
    }

    public void onClickALSCell(final @org.jetbrains.annotations.NotNull View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickALSCell(view);
            }

        }
        , 0);
    }

    public void onClickMSCell(final @org.jetbrains.annotations.NotNull View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickMSCell(view);
            }

        }
        , 0);
    }

    public void onClickBehaviorsCell(final @org.jetbrains.annotations.NotNull View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickBehaviorsCell(view);
            }

        }
        , 0);
    }

    public void onClickLevelCell(final @org.jetbrains.annotations.Nullable View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickLevelCell(view);
            }

        }
        , 0);
    }

    public void onClickColorCell(final @org.jetbrains.annotations.NotNull View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickColorCell(view);
            }

        }
        , 0);
    }

    public void onClickMotionEvent(final @org.jetbrains.annotations.NotNull View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickMotionEvent(view);
            }

        }
        , 0);
    }

    public void onClickStandByEvent(final @org.jetbrains.annotations.NotNull View view) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .onClickStandByEvent(view);
            }

        }
        , 0);
    }

    /**
     * Posted to the UI thread because the parent may start another screen or touch views.
     */
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .launchOTAU();
            }

        }
        , 0);
    }

    /**
     * Runs the schedule migration off the main thread with no delay. Errors are passed to the
     * default uncaught-exception handler.
     */
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ControllersDetailsActivity_.super .migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Called after association changes so the parent can refresh the views on the UI thread.
     */
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .updateAssociatedItem();
            }

        }
        , 0);
    }

    /**
     * Runs in the background after a 1000 ms delay, which the BackgroundExecutor task takes in
     * milliseconds.
     */
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    ControllersDetailsActivity_.super .reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Posted to the UI thread so the parent can update the connection message view.
     */
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .checkConnection();
            }

        }
        , 0);
    }

    /**
     * Also delayed by 1000 ms on a background thread before the parent permission check runs.
     */
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    ControllersDetailsActivity_.super .checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Posted to the UI thread so the parent can start the login screen.
     */
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ControllersDetailsActivity_.super .openLogin();
            }

        }
        , 0);
    }

    /**
     * Fluent builder for the launch intent. Each setter stores one extra under the matching key
     * constant and returns the builder so calls can be chained.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ControllersDetailsActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, ControllersDetailsActivity_ .class);
        }

        /**
         * Both fragment constructors take the fragment's host activity as context, so the fragment
         * must be attached when the builder is created.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ControllersDetailsActivity_ .class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ControllersDetailsActivity_ .class);
            fragmentSupport = fragment;
        }

        /**
         * Chooses who receives the result, in this order: a support fragment, then a platform
         * fragment, then an Activity context.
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
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the
                        // activity is started plainly and requestCode is not used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter lets the caller chain further actions using the same context.
            return new PostActivityStarter(context);
        }

        public ControllersDetailsActivity_.IntentBuilder_ slotString(String slotString) {
            return super.extra(SLOT_STRING_EXTRA, slotString);
        }

        public ControllersDetailsActivity_.IntentBuilder_ showUnlink(boolean showUnlink) {
            return super.extra(SHOW_UNLINK_EXTRA, showUnlink);
        }

        /**
         * ItemLocator is stored as a Serializable extra, matching the getSerializable cast in
         * injectExtras_.
         */
        public ControllersDetailsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        /**
         * Stored as a boolean. If the extra is absent, injectExtras_ leaves delayedAssociation at
         * its current value rather than resetting it.
         */
        public ControllersDetailsActivity_.IntentBuilder_ delayedAssociation(boolean delayedAssociation) {
            return super.extra(DELAYED_ASSOCIATION_EXTRA, delayedAssociation);
        }

        public ControllersDetailsActivity_.IntentBuilder_ preselectedItem(ItemLocator preselectedItem) {
            return super.extra(PRESELECTED_ITEM_EXTRA, preselectedItem);
        }

    }

}
