/*
 * Sets up the schedule dimming screen on top of ScheduleDimmingActivity. onCreate fetches
 * singletons, the save/cancel helper and a dimValuePercentage extra, then setContentView binds the
 * cell, seek bar and label views before calling afterViews. No click listeners are attached and no
 * activity results are handled here. The overridden methods run their superclass bodies on the
 * main thread or on a background thread. IntentBuilder_ launches the screen with the percentage
 * passed as a long extra.
 */
package com.alvafen.app.device.schedule;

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
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.details.CustomCellView;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.MultipleStateSeekBar;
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

public final class ScheduleDimmingActivity_
  extends ScheduleDimmingActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Key that injectExtras_ reads; the builder's dimValuePercentage method writes the same key as a
   * literal string.
   */
  public final static String DIM_VALUE_PERCENTAGE_EXTRA = "dimValuePercentage";
  /**
   * Installed during onCreate so that init_ registers this activity as its listener;
   * setContentView later fires it to bind views.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Backing store for putBean and getBean: one bean per class, with later puts replacing earlier
   * ones.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap has to happen before init_ registers the listener; the previous notifier is
    // restored once super.onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Beans and extras are injected before super.onCreate, so afterInject runs before any view
    // exists.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating the layout fires onViewChanged, which binds every view field and then calls
    // afterViews.
    setContentView(R.layout.activity_schedule_dimming);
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
    saveCancelHelper = SaveCancelHelper_.getInstance_(this, null);
    injectExtras_();
    afterInject();
  }

  private void injectExtras_() {
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_ != null) {
      // Without the key, dimValuePercentage keeps its current value; with it, the value is read as
      // a long, so the starter must put a long.
      if (extras_.containsKey(DIM_VALUE_PERCENTAGE_EXTRA)) {
        dimValuePercentage = extras_.getLong(DIM_VALUE_PERCENTAGE_EXTRA);
      }
    }
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each view is cast to its field type; a layout id that is absent leaves the field null, and a
    // view of another class throws ClassCastException here.
    userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
    connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
    lastDimCell = ((CustomCellView) hasViews.internalFindViewById(R.id.lastDimCell));
    customValueCell = ((CustomCellView) hasViews.internalFindViewById(R.id.customValueCell));
    // customValueContainer is kept as a plain View, so no cast is applied.
    customValueContainer = hasViews.internalFindViewById(R.id.custom_value_container);
    seekBarCustomValue = ((MultipleStateSeekBar) hasViews.internalFindViewById(R.id.value_selector));
    customValueText = ((TextView) hasViews.internalFindViewById(R.id.custom_value_text));
    minValueText = ((TextView) hasViews.internalFindViewById(R.id.min_value_text));
    maxValueText = ((TextView) hasViews.internalFindViewById(R.id.max_value_text));
    // afterViews runs only after all nine fields above are assigned.
    afterViews();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Any later setContentView call rebinds the fields and calls afterViews again.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static ScheduleDimmingActivity_ .IntentBuilder_ intent(Context context) {
    return new ScheduleDimmingActivity_ .IntentBuilder_(context);
  }

  public static ScheduleDimmingActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
    return new ScheduleDimmingActivity_ .IntentBuilder_(supportFragment);
  }

  public static ScheduleDimmingActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
    return new ScheduleDimmingActivity_ .IntentBuilder_(fragment);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked; a wrong target type fails at the caller's assignment.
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
    // A replacement intent updates dimValuePercentage only if it carries the key.
    injectExtras_();
  }

  @Override
  public void checkForLocationServiceOnRab() {
    // Runs on a background thread, one at a time with other "checkLocation" tasks; a Throwable
    // goes to the default uncaught exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
      @Override
      public void execute() {
        try {
          ScheduleDimmingActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void showProgressDialog(final Activity activityToShowDialogFrom, final boolean undelSupport, final String title, final String body) {
    // Queued for the main thread so the dialog is created on the UI thread; the parameters are
    // final so the runnable can capture them.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleDimmingActivity_.super.showProgressDialog(activityToShowDialogFrom, undelSupport, title, body);
      }
    }
    , 0);
  }

  @Override
  protected void reEnableHelpDialog() {
    // Background task delayed by 1000 ms; the caller returns immediately.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          ScheduleDimmingActivity_.super.reEnableHelpDialog();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void checkStoragePermission() {
    // Also delayed by 1000 ms on a background thread, with errors routed to the default uncaught
    // exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          ScheduleDimmingActivity_.super.checkStoragePermission();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void migrateSchedules() {
    // Schedule migration runs on a background thread with no delay, so the caller never blocks on
    // it.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          ScheduleDimmingActivity_.super.migrateSchedules();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void checkConnection() {
    // Connection checks and the message and progress calls below are queued for the main thread
    // because their superclass bodies update views.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleDimmingActivity_.super.checkConnection();
      }
    }
    , 0);
  }

  @Override
  public void showMessage(final int msgKey) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleDimmingActivity_.super.showMessage(msgKey);
      }
    }
    , 0);
  }

  @Override
  public void openLogin() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleDimmingActivity_.super.openLogin();
      }
    }
    , 0);
  }

  @Override
  public void publishProgress(final int titleKey, final int textKey) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleDimmingActivity_.super.publishProgress(titleKey, textKey);
      }
    }
    , 0);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ScheduleDimmingActivity_.super.unpublishProgress();
      }
    }
    , 0);
  }

  /**
   * Builds the launch intent; at most one of the two fragment fields is set, depending on which
   * constructor was used.
   */
  public static class IntentBuilder_
    extends ActivityIntentBuilder<ScheduleDimmingActivity_ .IntentBuilder_>
  {

    private android.app.Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, ScheduleDimmingActivity_.class);
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), ScheduleDimmingActivity_.class);
      fragmentSupport_ = fragment;
    }

    public IntentBuilder_(android.app.Fragment fragment) {
      super(fragment.getActivity(), ScheduleDimmingActivity_.class);
      fragment_ = fragment;
    }

    public ScheduleDimmingActivity_ .IntentBuilder_ dimValuePercentage(long dimValuePercentage) {
      // Written as a long, matching the getLong read in injectExtras_.
      return super.extra("dimValuePercentage", dimValuePercentage);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Support fragment first, then platform fragment, then an Activity context. The
      // support-fragment path omits lastOptions, and a context that is not an Activity starts the
      // screen with no result, so requestCode is not used.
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
