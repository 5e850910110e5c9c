/*
 * Sets up the schedule configuration screen on top of ScheduleConfigurationActivity with
 * AndroidAnnotations helpers. onCreate first fetches singletons, beans and the schedule hash code
 * extra. setContentView then fires this activity's view notifier, which binds view fields,
 * attaches click handlers and calls afterViews. Most superclass methods are overridden only to run
 * their body on the main thread or on a background thread. IntentBuilder_ starts the screen from a
 * context or either kind of fragment, and onActivityResult turns request code 840 into an onResult
 * call carrying a dimming value.
 */
package com.alvafen.app.device.schedule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.HelpSaveCancelHelper_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.common.dialview.DialView;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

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

public final class ScheduleConfigurationActivity_
  extends ScheduleConfigurationActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Key that injectExtras_ reads; the builder's scheduleHashCode method writes the same key as a
   * literal string.
   */
  public final static String SCHEDULE_HASH_CODE_EXTRA = "scheduleHashCode";
  /**
   * Same key that onActivityResult reads the returned dimming value from, written there as a
   * literal.
   */
  public final static String DIMMING_VALUE_EXTRA = "dimmingValue";
  /**
   * Installed while onCreate runs so the listener registered in init_ attaches to this activity;
   * each setContentView overload fires it, which runs onViewChanged.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Backing store for putBean and getBean: one bean per class, and a second put for the same class
   * replaces the first.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This notifier must be current before init_ registers the listener, or the registration would
    // land on whichever notifier was current before. The previous one is restored after
    // super.onCreate, so registration is scoped to this creation step.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate, so afterInject sees injected beans and extras but no views
    // yet.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating the layout fires onViewChanged, which binds the view fields and then calls
    // afterViews; this has to come after the notifier set up in init_.
    setContentView(R.layout.activity_device_schedule);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    aviOnApplication = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(this);
    permissionsHelper = PermissionsHelper_.getInstance_(this);
    permissionsManager = PermissionsManager_.getInstance_(this);
    trackEventExecutor = TrackEventExecutor_.getInstance_(this);
    scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
    appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    helpSaveCancelHelper = HelpSaveCancelHelper_.getInstance_(this, null);
    viewModel = ScheduleConfigViewModel_.getInstance_(this, null);
    overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
    scheduleRepairLauncher = ScheduleRepairLauncher_.getInstance_(this);
    injectExtras_();
    afterInject();
  }

  private void injectExtras_() {
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_ != null) {
      // The containsKey guard means a missing extra leaves scheduleHashCode at its current value
      // instead of resetting it to the 0 that getInt would return.
      if (extras_.containsKey(SCHEDULE_HASH_CODE_EXTRA)) {
        scheduleHashCode = extras_.getInt(SCHEDULE_HASH_CODE_EXTRA);
      }
    }
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each lookup is cast to the field's type, so a layout view of another class throws
    // ClassCastException here. An id missing from the layout yields null, and null is stored.
    userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
    connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
    dial = ((DialView) hasViews.internalFindViewById(R.id.schedule_dial));
    days = ((DayCheckGroup) hasViews.internalFindViewById(R.id.days));
    nameLabel = ((TextView) hasViews.internalFindViewById(R.id.name_label));
    timeLabel = ((TextView) hasViews.internalFindViewById(R.id.time_label));
    scheduleDimMode = hasViews.internalFindViewById(R.id.select_dim_mode);
    dimModeText = ((TextView) hasViews.internalFindViewById(R.id.dim_mode_text));
    random = ((ImageButton) hasViews.internalFindViewById(R.id.random));
    toggleButtonLayout = ((ToggleButtonLayout) hasViews.internalFindViewById(com.alvafen.R.id.toggleButtonLayout));
    View view_day_preset = hasViews.internalFindViewById(R.id.day_preset);
    View view_night_preset = hasViews.internalFindViewById(R.id.night_preset);
    View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
    // scheduleDimMode is both a bound field and the click target for dimMode; the null checks
    // below skip listeners for views the layout lacks.
    View view_select_dim_mode = scheduleDimMode;
    if (view_select_dim_mode != null) {
      view_select_dim_mode.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          ScheduleConfigurationActivity_.this.dimMode();
        }
      }
      );
    }
    if (view_day_preset != null) {
      view_day_preset.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          ScheduleConfigurationActivity_.this.dayPreset();
        }
      }
      );
    }
    if (view_night_preset != null) {
      view_night_preset.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          ScheduleConfigurationActivity_.this.nightPreset();
        }
      }
      );
    }
    if (view_edit_name != null) {
      view_edit_name.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view_) {
          ScheduleConfigurationActivity_.this.editName();
        }
      }
      );
    }
    // afterViews runs only once every field above is bound and every listener is attached.
    afterViews();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Calling any setContentView overload again rebinds all fields and calls afterViews again.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static ScheduleConfigurationActivity_ .IntentBuilder_ intent(Context context) {
    return new ScheduleConfigurationActivity_ .IntentBuilder_(context);
  }

  public static ScheduleConfigurationActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
    return new ScheduleConfigurationActivity_ .IntentBuilder_(supportFragment);
  }

  public static ScheduleConfigurationActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
    return new ScheduleConfigurationActivity_ .IntentBuilder_(fragment);
  }

  @Override
  void updateSchedules() {
    // Queued for the main thread with no delay, so the superclass body touches views on the UI
    // thread whichever thread calls this.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.updateSchedules();
      }
    }
    , 0);
  }

  @Override
  public void close() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.close();
      }
    }
    , 0);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 840 is handled here; any other code reaches only the superclass.
    switch (requestCode) {
      case 840:
        // A result with no intent or no extras is replaced by an empty one, so getLong finds no
        // key and onResult receives resultCode with a dimming value of 0.
        if (data == null) {
          data = new Intent();
        }
        android.os.Bundle extras_ = data.getExtras();
        if (extras_ == null) {
          extras_ = new Bundle();
        }
        long eosrActRes_dimmingValue = extras_.getLong("dimmingValue");
        onResult(resultCode, eosrActRes_dimmingValue);
      break;
    }
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked: the caller's target type decides it, and a mismatch fails at the
    // caller's assignment rather than here.
    return ((T) findViewById(id));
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

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public <T> T getBean(Class<T> beanClass) {
    // Returns null when no bean was put for that exact class.
    return ((T) beans_.get(beanClass));
  }

  @Override
  public void setIntent(Intent intent) {
    super.setIntent(intent);
    // Re-reads extras so a replacement intent can update scheduleHashCode; if the new intent lacks
    // the key, the old value stays.
    injectExtras_();
  }

  @Override
  public void checkForLocationServiceOnRab() {
    // Runs on a background thread, and the caller does not wait. Tasks sharing the "checkLocation"
    // serial run one after another, not in parallel. A Throwable is passed to the default uncaught
    // exception handler rather than being dropped by the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
      @Override
      public void execute() {
        try {
          ScheduleConfigurationActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void showProgressDialog(final Activity activityToShowDialogFrom, final boolean undelSupport, final String title, final String body) {
    // The parameters are final so the queued runnable can pass them unchanged to the superclass.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.showProgressDialog(activityToShowDialogFrom, undelSupport, title, body);
      }
    }
    , 0);
  }

  @Override
  protected void setComponents() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.setComponents();
      }
    }
    , 0);
  }

  @Override
  protected void reEnableHelpDialog() {
    // Runs on a background thread after a 1000 ms delay; the caller returns at once.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          ScheduleConfigurationActivity_.super.reEnableHelpDialog();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void checkStoragePermission() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          ScheduleConfigurationActivity_.super.checkStoragePermission();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void checkConnection() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.checkConnection();
      }
    }
    , 0);
  }

  @Override
  public void showMessage(final int msgKey) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.showMessage(msgKey);
      }
    }
    , 0);
  }

  @Override
  public void openLogin() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.openLogin();
      }
    }
    , 0);
  }

  @Override
  public void publishProgress(final int titleKey, final int textKey) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.publishProgress(titleKey, textKey);
      }
    }
    , 0);
  }

  @Override
  protected void migrateSchedules() {
    // Schedule migration runs on a background thread with no delay, and errors go to the default
    // uncaught exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          ScheduleConfigurationActivity_.super.migrateSchedules();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleConfigurationActivity_.super.unpublishProgress();
      }
    }
    , 0);
  }

  /**
   * Builds the launch intent; the two fragment fields record which caller, if any, should receive
   * the result.
   */
  public static class IntentBuilder_
    extends ActivityIntentBuilder<ScheduleConfigurationActivity_ .IntentBuilder_>
  {

    private android.app.Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, ScheduleConfigurationActivity_.class);
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      // The fragment's host activity serves as the context for building the intent.
      super(fragment.getActivity(), ScheduleConfigurationActivity_.class);
      fragmentSupport_ = fragment;
    }

    public IntentBuilder_(android.app.Fragment fragment) {
      super(fragment.getActivity(), ScheduleConfigurationActivity_.class);
      fragment_ = fragment;
    }

    public ScheduleConfigurationActivity_ .IntentBuilder_ scheduleHashCode(int scheduleHashCode) {
      // Stored under the same key that injectExtras_ reads on the started screen.
      return super.extra("scheduleHashCode", scheduleHashCode);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_ .startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_ .startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity _activity = ((Activity) context);
            ActivityCompat.startActivityForResult(_activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
