/*
 * Sets up a behavior time screen on top of its parent activity with AndroidAnnotations runtime
 * helpers. onCreate resolves shared helpers and a new BehaviorViewModel_, then copies the two
 * locators and two boolean flags from the intent and calls afterExtras. Setting the layout then
 * fires the notifier, which binds the message views, the header cell and the date-and-time wheel,
 * and finally calls afterViews. Parent methods are rerouted so UI updates run on the main thread
 * and slower checks run on background threads. The nested builder writes the four extras that
 * injectExtras_ reads.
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
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.IdLocator;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import datewheel.SingleDateAndTimePicker;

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

public final class BehaviorTimeActivity_ extends BehaviorTimeActivity implements BeanHolder, HasViews, OnViewChangedListener {
  /**
   * Keys shared by IntentBuilder_ and injectExtras_; both sides must use the same name for a value
   * to arrive.
   */
  public static final String BEHAVIOR_ID_EXTRA = "behaviorId";
  public static final String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
  /**
   * The two boolean flags travel as primitive extras; when a key is absent, the field keeps its
   * current value.
   */
  public static final String IS_FROM_TIME_EXTRA = "isFromTime";
  public static final String IS_NEW_BEHAVIOR_EXTRA = "isNewBehavior";
  /**
   * Notifier owned by this activity; it is fired by every setContentView override.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Class-keyed beans for BeanHolder; putting the same class twice keeps only the later bean.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  /**
   * Runs while this activity's notifier is current, so registration lands on it; all helpers exist
   * before super.onCreate, and viewModel is a new instance per creation.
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
    viewModel = BehaviorViewModel_.getInstance_(this, null);
    injectExtras_();
  }

  /**
   * Reads only present keys, and getBoolean is reached only after containsKey, so a missing flag
   * is not forced to false. afterExtras runs on every pass, even when the bundle is null, both
   * from init_ and after setIntent. It must therefore cope with unset fields and with being called
   * repeatedly.
   */
  private void injectExtras_() {
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_ != null) {
      if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
        controllerLocator = (ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA);
      }
      if (extras_.containsKey(BEHAVIOR_ID_EXTRA)) {
        behaviorId = (IdLocator) extras_.getSerializable(BEHAVIOR_ID_EXTRA);
      }
      if (extras_.containsKey(IS_FROM_TIME_EXTRA)) {
        isFromTime = extras_.getBoolean(IS_FROM_TIME_EXTRA);
      }
      if (extras_.containsKey(IS_NEW_BEHAVIOR_EXTRA)) {
        isNewBehavior = extras_.getBoolean(IS_NEW_BEHAVIOR_EXTRA);
      }
    }
    afterExtras();
  }

  public static BehaviorTimeActivity_.IntentBuilder_ intent(Context context) {
    return new BehaviorTimeActivity_.IntentBuilder_(context);
  }

  /**
   * Defers the parent's check to the main thread without delay so background code may call it.
   */
  @Override
  protected void checkConnection() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorTimeActivity_.super.checkConnection();
      }
    }, 0);
  }

  /**
   * Runs the parent's enable/disable pass on the main thread, so it can be triggered from a worker
   * thread once background work finishes.
   */
  @Override
  protected void checkEnableDisableElements() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorTimeActivity_.super.checkEnableDisableElements();
      }
    }, 0);
  }

  /**
   * Background run with no delay; tasks sharing the serial key run one after another. Throwables
   * go to the default uncaught-exception handler.
   */
  @Override
  public void checkForLocationServiceOnRab() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {
      @Override
      public void execute() {
        try {
          BehaviorTimeActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Starts on a background thread about 1000 ms after the call, with no serial key.
   */
  @Override
  protected void checkStoragePermission() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
      @Override
      public void execute() {
        try {
          BehaviorTimeActivity_.super.checkStoragePermission();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Null when nothing was stored for the class; the unchecked cast trusts that the stored object
   * is a T.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> beanClass) {
    return (T) beans_.get(beanClass);
  }

  /**
   * A mismatched view type surfaces as a ClassCastException only at the caller's assignment.
   */
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  /**
   * Immediate background run with no serial key, so it can overlap other background tasks.
   */
  @Override
  protected void migrateSchedules() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          BehaviorTimeActivity_.super.migrateSchedules();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * The notifier must be swapped before init_ registers the listener and restored after
   * super.onCreate. Setting the layout last ensures the extras, and so afterExtras, are handled
   * before afterViews runs.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    setContentView(R.layout.activity_behavior_time);
  }

  /**
   * Casts each view to its field type; an id missing from the layout leaves that field null.
   * afterViews runs after all four are bound, so it can use the picker and the header cell.
   */
  @Override
  public void onViewChanged(HasViews hasViews) {
    userMessage = (UserMessage) hasViews.internalFindViewById(R.id.userMessage);
    connectionMessage = (ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage);
    wheelHeaderCell = (CustomCellView) hasViews.internalFindViewById(R.id.wheel_header_cell);
    wheelPicker = (SingleDateAndTimePicker) hasViews.internalFindViewById(R.id.single_day_picker);
    afterViews();
  }

  /**
   * Main-thread hop, letting background code open the login screen.
   */
  @Override
  public void openLogin() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorTimeActivity_.super.openLogin();
      }
    }, 0);
  }

  /**
   * The final ids are captured by the Runnable; the parent call runs later on the main thread.
   */
  @Override
  public void publishProgress(final int titleId, final int msgId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorTimeActivity_.super.publishProgress(titleId, msgId);
      }
    }, 0);
  }

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  /**
   * Background run delayed about one second, with no serial key.
   */
  @Override
  protected void reEnableHelpDialog() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
      @Override
      public void execute() {
        try {
          BehaviorTimeActivity_.super.reEnableHelpDialog();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * The parent installs the layout first, then the notifier rebinds views and reruns afterViews;
   * every content replacement repeats this.
   */
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  /**
   * Reruns injectExtras_ and therefore afterExtras; flags absent from the new intent keep their
   * old values.
   */
  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    injectExtras_();
  }

  /**
   * showMessage, showProgressDialog and unpublishProgress all defer to the main thread with no
   * delay.
   */
  @Override
  public void showMessage(final int stringId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorTimeActivity_.super.showMessage(stringId);
      }
    }, 0);
  }

  @Override
  protected void showProgressDialog(final Activity activity, final boolean cancellable, final String title, final String detail) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorTimeActivity_.super.showProgressDialog(activity, cancellable, title, detail);
      }
    }, 0);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorTimeActivity_.super.unpublishProgress();
      }
    }, 0);
  }

  /**
   * The builder takes the fragment's activity as its context and later launches through the
   * fragment so the result returns to it.
   */
  public static BehaviorTimeActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new BehaviorTimeActivity_.IntentBuilder_(fragment);
  }

  public static BehaviorTimeActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
    return new BehaviorTimeActivity_.IntentBuilder_(fragment);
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
   * At most one of fragment_ and fragmentSupport_ is set, depending on which constructor ran;
   * startForResult branches on that.
   */
  public static class IntentBuilder_ extends ActivityIntentBuilder<BehaviorTimeActivity_.IntentBuilder_> {
    private Fragment fragment_;

    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, BehaviorTimeActivity_.class);
    }

    /**
     * Order: support fragment, then platform fragment, then an Activity context. A non-Activity
     * context can only startActivity, so requestCode is ignored there.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_ != null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else if (fragment_ != null) {
        fragment_.startActivityForResult(intent, requestCode, lastOptions);
      } else {
        if (context instanceof Activity) {
          androidx.core.app.ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent, lastOptions);
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Locators travel as Serializable extras; a null argument still adds the key, so the target
     * field ends up null.
     */
    public IntentBuilder_ behaviorId(IdLocator behaviorId) {
      return super.extra(BEHAVIOR_ID_EXTRA, behaviorId);
    }

    public IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
      return super.extra(CONTROLLER_LOCATOR_EXTRA, controllerLocator);
    }

    /**
     * Written as a primitive boolean, matching the getBoolean read in injectExtras_.
     */
    public IntentBuilder_ isFromTime(boolean isFromTime) {
      return super.extra(IS_FROM_TIME_EXTRA, isFromTime);
    }

    public IntentBuilder_ isNewBehavior(boolean isNewBehavior) {
      return super.extra(IS_NEW_BEHAVIOR_EXTRA, isNewBehavior);
    }

    public IntentBuilder_(Fragment fragment)  {
      super(fragment.getActivity(), BehaviorTimeActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment)  {
      super(fragment.getActivity(), BehaviorTimeActivity_.class);
      fragmentSupport_ = fragment;
    }
  }
}
