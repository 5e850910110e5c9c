/*
 * Runnable form of MembersActivity, together with the builder that starts it. onCreate first runs
 * init_, which registers for view callbacks, obtains the shared helpers and session, and copies
 * the intent extras into the inherited fields. It then calls the parent onCreate and finally sets
 * the activity_members layout, whose setContentView fires onViewChanged to bind the two message
 * views. The extra keys defined here are the same ones IntentBuilder_ writes, so a value set on
 * the builder reaches the matching field. Several inherited methods are overridden to run on a
 * background executor or on the UI thread.
 */
package com.alvafen.app.group;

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
import com.alvafen.app.common.ConnectionMessage;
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

public final class MembersActivity_
    extends MembersActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    public final static String ITEM_LOCATOR_EXTRA = "com.alvafen.app.members.DEVICE";
    public final static String NEW_NAME_EXTRA = "com.alvafen.app.members.NAME";
    public final static String MEMBERS_TYPE_EXTRA = "membersType";
    public final static String FINISH_WITH_CREATED_EVENT_EXTRA = "finishWithCreatedEvent";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-activity bean registry keyed by class. getBean returns null for a class never put, and
     * putBean replaces an earlier bean of the same class.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public static MembersActivity_.IntentBuilder_ intent(Context context) {
        return new MembersActivity_.IntentBuilder_(context);
    }

    /**
     * Starting from a fragment keeps that fragment, so startForResult can deliver the result to it
     * rather than only to its activity.
     */
    public static MembersActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new MembersActivity_.IntentBuilder_(supportFragment);
    }

    public static MembersActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MembersActivity_.IntentBuilder_(fragment);
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    public<T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    /**
     * Must run before the parent onCreate, which reads membersType, itemLocator and newName and
     * uses session to look up the item. Running the parent first would see the field defaults and
     * a null session.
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
        injectExtras_();
    }

    /**
     * Only keys present in the bundle overwrite fields. A missing extra keeps its default:
     * membersType GROUP and finishWithCreatedEvent false, while itemLocator and newName stay null.
     * A null bundle changes nothing, and a key holding another type fails the cast with
     * ClassCastException.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator)(extras_.getSerializable(ITEM_LOCATOR_EXTRA)));
            }
            if (extras_.containsKey(NEW_NAME_EXTRA)) {
                newName = extras_.getString(NEW_NAME_EXTRA);
            }
            if (extras_.containsKey(MEMBERS_TYPE_EXTRA)) {
                membersType = ((MembersType) extras_.getSerializable(MEMBERS_TYPE_EXTRA));
            }
            if (extras_.containsKey(FINISH_WITH_CREATED_EVENT_EXTRA)) {
                finishWithCreatedEvent = extras_.getBoolean(FINISH_WITH_CREATED_EVENT_EXTRA);
            }
        }
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap spans both init_ and the parent onCreate, so registrations made during
        // them go to this activity's notifier. The prior notifier is restored before the layout is
        // set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the parent onCreate returns, and its notification fills
        // userMessage and connectionMessage.
        setContentView(R.layout.activity_members);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView variant re-fires the notifier so the message fields follow the new
        // layout; a layout without those ids leaves them null.
        super.setContentView(layoutResID);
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
    public void setIntent(Intent newIntent) {
        // Replacing the intent re-reads the extras, but only keys in the new intent overwrite;
        // other fields keep their earlier values.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the parent check on a background thread after a 1000 ms delay. Any exception goes
        // to the default uncaught-exception handler instead of reaching the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    MembersActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // track and ignore
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void showMessage(final int message) {
        // Wrapped so callers on any thread can use it; the parent call runs on the UI thread with
        // no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.showMessage(message);
            }
        }, 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The checkLocation serial makes queued location checks run one after another rather than
        // in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    MembersActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // track and ignore
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void publishProgress(final int title, final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.publishProgress(title, message);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    protected void migrateSchedules() {
        // Starts without delay or serial, so it can run alongside other background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    MembersActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    // track and ignore
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Like checkStoragePermission, this runs off the UI thread after a 1000 ms delay, with
        // exceptions sent to the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    MembersActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    // track and ignore
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.showProgressDialog(activity, progress, title, message);
            }
        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.openLogin();
            }
        }, 0);
    }

    /**
     * Builds the intent for MembersActivity_. Each setter stores one extra under the matching key
     * constant, and start or startForResult launches the activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MembersActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MembersActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            // A fragment source uses the fragment's current activity as the context, so the
            // fragment must be attached when the builder is made.
            super(fragment.getActivity(), MembersActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), MembersActivity_.class);
            fragment_ = fragment;
        }

        public MembersActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

        public MembersActivity_.IntentBuilder_ newName(String newName) {
            return super.extra(NEW_NAME_EXTRA, newName);
        }

        public MembersActivity_.IntentBuilder_ membersType(MembersType membersType) {
            return super.extra(MEMBERS_TYPE_EXTRA, membersType);
        }

        /**
         * Stored as a boolean extra; MembersActivity passes it on to its fragment.
         */
        public MembersActivity_.IntentBuilder_ finishWithCreatedEvent(boolean finishWithCreatedEvent) {
            return super.extra(FINISH_WITH_CREATED_EVENT_EXTRA, finishWithCreatedEvent);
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
            // The returned starter holds only the context, for follow-up steps after the launch.
            return new PostActivityStarter(context);
        }

    }

}
