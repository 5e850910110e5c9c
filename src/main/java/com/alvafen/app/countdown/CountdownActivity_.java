/*
 * Extends CountdownActivity with dependency wiring, view binding and thread dispatch through the
 * AndroidAnnotations runtime. onCreate fills the services and the ItemLocator extra before the
 * superclass runs. setContentView then fires this activity's own OnViewChangedNotifier, which
 * calls onViewChanged to look up views, attach click handlers and call afterViews. Several
 * superclass methods are overridden only to re-run the inherited code on the main thread through
 * UiThreadExecutor or on a worker thread through BackgroundExecutor. IntentBuilder_ builds intents
 * that carry the ItemLocator under ITEM_LOCATOR_EXTRA and starts the activity from a support
 * fragment, a platform fragment or a context.
 */
package com.alvafen.app.countdown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import antistatic.spinnerwheel.WheelVerticalView;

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
import com.alvafen.util.HoloCircularTimer;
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

public final class CountdownActivity_
    extends CountdownActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Intent extra key for the ItemLocator; injectExtras_ reads it and IntentBuilder_.itemLocator
     * writes it, so both sides must keep using this one constant.
     */
    public final static String ITEM_LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    /**
     * Owned by this activity; each setContentView overload calls notifyViewChanged on it, which
     * reaches onViewChanged because init_ registered this activity while this notifier was the
     * current one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by their class through putBean and getBean; storing a class twice keeps only the
     * last bean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this activity's notifier current and returns the one it replaced,
        // so the registerOnViewChangedListener call in init_ attaches to this notifier; the old
        // one is put back right after super.onCreate so later registrations elsewhere are not
        // captured here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the injected services, the view model and
        // itemLocator are already set when the superclass onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate, so view fields are still null during the superclass
        // onCreate; this call triggers onViewChanged through the setContentView override below.
        setContentView(R.layout.activity_countdown);
    }

    /**
     * Assigns each inherited dependency from its singleton or per-context factory, then reads the
     * intent extras, and calls afterInject last so it can use all of them.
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
        viewModel = CountdownViewModel_.getInstance_(this, null);
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        // With no extras, or with extras lacking ITEM_LOCATOR_EXTRA, itemLocator keeps its current
        // value, which is null on first creation; a value of another Serializable type makes the
        // cast throw ClassCastException.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                this.itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
        }
    }

    /**
     * Looks up every field by id in the current content view; an id missing from the layout leaves
     * that field null, and each click handler is attached only when its button was found.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        time = ((TextView) hasViews.internalFindViewById(R.id.time));
        timeSeconds = ((TextView) hasViews.internalFindViewById(R.id.time_seconds));
        hourLetter = ((TextView) hasViews.internalFindViewById(R.id.hour_letter));
        minuteLetter = ((TextView) hasViews.internalFindViewById(R.id.minute_letter));
        pause = ((ImageView) hasViews.internalFindViewById(R.id.pause));
        startStop = ((Button) hasViews.internalFindViewById(R.id.start_stop));
        // Kept as a plain View, so no cast is applied to this container.
        buttons = hasViews.internalFindViewById(R.id.buttons);
        on = ((Button) hasViews.internalFindViewById(R.id.on));
        off = ((Button) hasViews.internalFindViewById(R.id.off));
        flash = ((Button) hasViews.internalFindViewById(R.id.flash));
        countdown = ((HoloCircularTimer) hasViews.internalFindViewById(R.id.countdown));
        hour = ((WheelVerticalView) hasViews.internalFindViewById(R.id.hour));
        minute = ((WheelVerticalView) hasViews.internalFindViewById(R.id.minute));
        timerSelectorLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.timer_selector_layout));
        timerCounterLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.timer_counter_layout));
        if (on!= null) {
            on.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Each handler forwards the click to the matching inherited action method, on
                    // the main thread where click callbacks are delivered.
                    CountdownActivity_.this.on();
                }

            }
            );
        }
        if (off!= null) {
            off.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CountdownActivity_.this.off();
                }

            }
            );
        }
        if (flash!= null) {
            flash.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CountdownActivity_.this.flash();
                }

            }
            );
        }
        if (startStop!= null) {
            startStop.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CountdownActivity_.this.startStop();
                }

            }
            );
        }
        // Called last, after all fields and listeners are set; since every setContentView call
        // notifies again, a second setContentView rebinds the views and runs afterViews a second
        // time.
        afterViews();
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null when no bean was stored for the class; the cast is unchecked, so it relies
        // on putBean having stored a bean of the matching type.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Every setContentView variant notifies only after the superclass has attached the views,
        // so the lookups in onViewChanged see the new layout.
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras from the new intent; if it lacks the key, itemLocator keeps the
        // value from the earlier intent.
        injectExtras_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry points for IntentBuilder_, one per kind of caller; the fragment forms let
     * startForResult deliver the result to that fragment.
     */
    public static CountdownActivity_.IntentBuilder_ intent(Context context) {
        return new CountdownActivity_.IntentBuilder_(context);
    }

    public static CountdownActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new CountdownActivity_.IntentBuilder_(fragment);
    }

    public static CountdownActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new CountdownActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    protected void checkConnection() {
        // The inherited checkConnection is handed to UiThreadExecutor with zero delay, so it runs
        // on the main thread whatever thread calls this override; refreshView, the progress and
        // message methods, updateCounter, openLogin and onTickReceived follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Plain findViewById on the activity; it returns null for an id not in the current layout,
        // which the null checks in onViewChanged rely on.
        return findViewById(id);
    }

    @Override
    protected void refreshView() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.refreshView();
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the inherited check on a BackgroundExecutor worker after a 1000 ms delay;
        // reEnableHelpDialog uses the same delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    CountdownActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught exception handler, so a
                    // failure on the worker reaches the same handler as crashes elsewhere; every
                    // background override here does this.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void publishProgress(final int msg, final int progress) {
        // The arguments are final so the Runnable can carry them unchanged to the superclass call
        // on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.publishProgress(msg, progress);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.showMessage(messageResId);
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean show, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.showProgressDialog(activity, show, title, message);
            }

        }
        , 0);
    }

    @Override
    void updateCounter() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.updateCounter();
            }

        }
        , 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Unlike the other background tasks, this one has the serial checkLocation, so overlapping
        // calls run one after another in submission order, and it starts with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    CountdownActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void initService() {
        // Starts the inherited initService on a worker thread at once; the caller does not wait
        // for it to finish.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CountdownActivity_.super.initService();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    CountdownActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // migrateSchedules likewise runs on a worker with no delay, so callers must not assume the
        // migration is done when this returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CountdownActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.openLogin();
            }

        }
        , 0);
    }

    @Override
    void onTickReceived(final Intent intent) {
        // The intent is final so the Runnable can pass it to the superclass on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.onTickReceived(intent);
            }

        }
        , 0);
    }

    /**
     * Builder that starts this activity; at most one of the two fragment fields is set, chosen by
     * the constructor, and startForResult uses it to pick who launches the intent.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CountdownActivity_.IntentBuilder_>
    {

        private androidx.fragment.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, CountdownActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity becomes the builder context, so the fragment must be
            // attached when the builder is made.
            super(fragment.getActivity(), CountdownActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CountdownActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Stores the locator as a Serializable extra under ITEM_LOCATOR_EXTRA, matching the
            // key injectExtras_ reads, and returns the builder for chaining.
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if ((context)instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity)(context)), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the intent
                        // is started plainly and requestCode is ignored.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
