/*
 * Wires the scene-controller settings screen so that its dependencies, intent extra and views are
 * set before the base class uses them, and so that named callbacks run on a chosen thread.
 * onCreate injects the singletons and the locator extra, calls afterInject, runs the base
 * onCreate, and then inflates the layout. Each setContentView then fires onViewChanged, which
 * binds the view fields, the association cell list and the click listeners before calling
 * afterViews. Most overridden callbacks re-post the base method to the main thread with no delay.
 * Four run it on a background executor and hand any Throwable to the default uncaught-exception
 * handler, and a nested builder creates the launching Intent.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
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
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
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

import java.util.ArrayList;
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
 * Acts as the HasViews source for view lookups and keeps a per-instance bean map, while every
 * screen behaviour stays in SceneControllerDetailsActivity.
 */
public final class SceneControllerDetailsActivity_ extends SceneControllerDetailsActivity implements HasViews, OnViewChangedListener, BeanHolder {

    /**
     * Key shared by injectExtras_ and IntentBuilder_.locator; both sides must use the same string
     * or the locator is never read back.
     */
    public static final String LOCATOR_EXTRA = "locator";
    /**
     * Holds the listeners registered while it is the current notifier (this activity, through
     * init_) and calls them each time content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs getBean and putBean; it starts empty and is keyed by exact class, so a lookup by a
     * supertype or interface returns null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap();

    public SceneControllerDetailsActivity_() {
    }

    /**
     * Runs inside onCreate while onViewChangedNotifier_ is the current notifier, so the
     * registration below attaches this activity to its own notifier. Dependencies are assigned
     * before injectExtras_ and afterInject, so afterInject can already use them and the locator.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.aviOnApplication = AviOnApplication_.getInstance();
        this.session = AviOnSession_.getInstance_(this);
        this.permissionsHelper = PermissionsHelper_.getInstance_(this);
        this.permissionsManager = PermissionsManager_.getInstance_(this);
        this.trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        // The null second argument passes no root fragment to these helpers.
        this.scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
        this.appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        this.unClaimProcess = UnClaimProcess_.getInstance_(this, null);
        this.overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
        this.saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
        this.injectExtras_();
        this.afterInject();
    }

    /**
     * Reads the locator only when extras exist and contain the key; otherwise the locator field
     * keeps whatever value it already had.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // The cast throws ClassCastException if something other than an ItemLocator was
                // stored under this key.
                this.locator = ((ItemLocator)extras_.getSerializable(LOCATOR_EXTRA));
            }

        }
    }

    @Override
    protected void checkConnection() {
        // Posts the base call to the main-thread queue with a 0 ms delay, so this method returns
        // before the base method runs.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.checkConnection();
            }
        }, 0l);

    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs with no delay under serial key "checkLocation", so tasks sharing that key run one
        // at a time in submission order. Any Throwable is passed to the default uncaught-exception
        // handler rather than vanishing on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0l, "checkLocation") {
            public void execute() {
                try {
                    SceneControllerDetailsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Waits 1000 ms before calling the base method; the empty serial key means it is not
        // queued behind other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            public void execute() {
                try {
                    SceneControllerDetailsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    protected void dismissOverlay() {
        // Posted to the main thread, because overlay views may only be changed there.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.dismissOverlay();
            }
        }, 0l);

    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; returns null when no bean was put under exactly this class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // The cast is checked only where the caller assigns the result, so a view of the wrong
        // type fails there with ClassCastException.
        return ((T) findViewById(id));
    }

    @Override
    protected void launchOTAU() {
        // Posted to the main thread with no delay, like the other UI callbacks.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.launchOTAU();
            }
        }, 0l);

    }

    @Override
    protected void migrateSchedules() {
        // Runs immediately on a background thread with no serial key, so it may overlap other
        // background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0l, "") {
            public void execute() {
                try {
                    SceneControllerDetailsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        // Posted to the main thread so the base method can touch views, whichever thread reports
        // the unclaim step.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }, 0l);

    }

    @Override
    public void onClickALSCell(@NotNull final View view) {
        // The final view parameter is captured by the Runnable and reaches the base method
        // unchanged once the main thread runs it.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickALSCell(view);
            }
        }, 0l);

    }

    @Override
    public void onClickBehaviorsCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickBehaviorsCell(view);
            }
        }, 0l);

    }

    @Override
    public void onClickColorCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickColorCell(view);
            }
        }, 0l);

    }

    @Override
    public void onClickLevelCell(@Nullable final View view) {
        // The view is @Nullable here, so a null is forwarded to the base method as is.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickLevelCell(view);
            }
        }, 0l);

    }

    @Override
    public void onClickMSCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickMSCell(view);
            }
        }, 0l);

    }

    @Override
    public void onClickMotionEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickMotionEvent(view);
            }
        }, 0l);

    }

    @Override
    public void onClickSensitivityCell(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickSensitivityCell(view);
            }
        }, 0l);

    }

    @Override
    public void onClickStandByEvent(@NotNull final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickStandByEvent(view);
            }
        }, 0l);

    }

    @Override
    public void onClickTimeCell(@Nullable final View view) {
        // Also accepts a null view and forwards it unchanged.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onClickTimeCell(view);
            }
        }, 0l);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier while init_ and the base onCreate run, so listeners
        // registered in that window attach here, then restores the previous notifier.
        // setContentView comes last, so view fields are still null during afterInject and the base
        // onCreate and are bound only when onViewChanged fires.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_scene_controller_settings);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        // Posted to the main thread so the base method can update the screen when the date and
        // time were not updated.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0l);

    }

    @Override
    protected void onDateInfoLoaded(@NotNull final String date) {
        // The date string is captured and passed to the base method on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onDateInfoLoaded(date);
            }
        }, 0l);

    }

    @Override
    public void onEvent(@NotNull final WakeUpPushEvent push) {
        // The push object is handed to the base method on the main thread, whichever thread
        // delivered the event.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onEvent(push);
            }
        }, 0l);

    }

    @Override
    public void onItemNotFound() {
        // Posted to the main thread, so the base reaction to a missing item runs after the current
        // task finishes.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onItemNotFound();
            }
        }, 0l);

    }

    @Override
    protected void onTimeInfoLoaded(@NotNull final String time) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onTimeInfoLoaded(time);
            }
        }, 0l);

    }

    @Override
    public void onUnClaimCompleted() {
        // Unclaim results are delivered on the main thread for both the success and the failure
        // callback.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onUnClaimCompleted();
            }
        }, 0l);

    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.onUnClaimFail();
            }
        }, 0l);

    }

    /**
     * Called after every setContentView. Each lookup may return null when the layout lacks that
     * id; fields take the value as returned, but association cells and clickable views are
     * null-checked first. Example: if only association_cell_1 and association_cell_3 exist, the
     * list holds those two in that order. afterViews runs last, after all fields, listeners and
     * the list are set.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        this.userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        this.connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        this.settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        this.modeCell = ((CustomCellView) hasViews.internalFindViewById(R.id.mode_cell));
        this.associatedItemCell = ((CustomCellView) hasViews.internalFindViewById(R.id.associated_item_cell));
        this.invalidStateWarning = ((TextView) hasViews.internalFindViewById(R.id.invalid_state_warning));
        // A new list is built on every call, so repeated setContentView calls replace the cells
        // rather than add to them.
        ArrayList<SceneControllerAssociationCellView> list = new ArrayList<>();
        SceneControllerAssociationCellView associationCell1 = ((SceneControllerAssociationCellView) hasViews.internalFindViewById(R.id.association_cell_1));
        SceneControllerAssociationCellView associationCell2 = ((SceneControllerAssociationCellView) hasViews.internalFindViewById(R.id.association_cell_2));
        SceneControllerAssociationCellView associationCell3 = ((SceneControllerAssociationCellView) hasViews.internalFindViewById(R.id.association_cell_3));
        SceneControllerAssociationCellView associationCell4 = ((SceneControllerAssociationCellView) hasViews.internalFindViewById(R.id.association_cell_4));
        View itemImage = hasViews.internalFindViewById(R.id.item_image);
        View editName = hasViews.internalFindViewById(R.id.edit_name);
        if (associationCell1 != null) {
            list.add(associationCell1);
        }
        if (associationCell2 != null) {
            list.add(associationCell2);
        }
        if (associationCell3 != null) {
            list.add(associationCell3);
        }
        if (associationCell4 != null) {
            list.add(associationCell4);
        }
        if (itemImage != null) {
            // Tapping the image calls editPicture on this activity.
            itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SceneControllerDetailsActivity_.this.editPicture();
                }
            });
        }
        if (editName != null) {
            // Tapping the name field calls editName on this activity.
            editName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SceneControllerDetailsActivity_.this.editName();
                }
            });
        }
        this.associationCells = list;
        this.afterViews();
    }

    @Override
    public void openLogin() {
        // Posted to the main thread so the base method can open the login screen from any calling
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.openLogin();
            }
        }, 0l);

    }

    @Override
    public void publishProgress(final int layout, final int id) {
        // The layout and id ints are forwarded unchanged to the base method on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.publishProgress(layout, id);
            }
        }, 0l);

    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        // A second put with the same class replaces the earlier bean.
        beans_.put(beanClass, bean);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Waits 1000 ms on a background thread before calling the base method; errors go to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            public void execute() {
                try {
                    SceneControllerDetailsActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.refresh();
            }
        }, 0l);

    }

    @Override
    public void refreshInfoView(@NotNull final WakeUpMessageResponse response) {
        // The response is captured and passed to the base method on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.refreshInfoView(response);
            }
        }, 0l);

    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifies only after the base inflates the content, so onViewChanged sees the new
        // hierarchy; the other two overloads follow the same order.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the locator from the new intent; if that intent lacks the extra, the previous
        // locator stays.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void setUpOperableItems() {
        // Posted to the main thread so that the base method can change views.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.setUpOperableItems();
            }
        }, 0l);

    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.showMessage(messageId);
            }
        }, 0l);

    }

    @Override
    protected void showProgressDialog(final android.app.Activity context, final boolean withMax, final String title, final String message) {
        // The activity, flag and strings are captured and forwarded unchanged when the main thread
        // runs the task.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.showProgressDialog(context, withMax, title, message);
            }
        }, 0l);

    }

    @Override
    protected void showRetryOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.showRetryOverlay();
            }
        }, 0l);

    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.unpublishProgress();
            }
        }, 0l);

    }

    @Override
    protected void updateAssociatedItem() {
        // Posted to the main thread so that the associated-item cell is updated there.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SceneControllerDetailsActivity_.super.updateAssociatedItem();
            }
        }, 0l);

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
     * The three factories differ only in the caller they record, which decides how startForResult
     * launches.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Builds an Intent aimed at this activity and records the fragment, if any, that asked for it,
     * so a result returns to that fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        private androidx.fragment.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, SceneControllerDetailsActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            // Needs an attached fragment, because the Intent is built from the fragment's
            // activity.
            super(fragment.getActivity(), SceneControllerDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), SceneControllerDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_ locator(ItemLocator locator) {
            // Stores the locator under LOCATOR_EXTRA, where injectExtras_ reads it back as a
            // Serializable.
            return ((IntentBuilder_) super.extra(LOCATOR_EXTRA, locator));
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
