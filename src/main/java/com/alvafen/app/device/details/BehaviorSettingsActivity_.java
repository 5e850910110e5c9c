/*
 * Sets up a behavior settings screen on top of its parent activity, using the AndroidAnnotations
 * runtime helpers. onCreate does three things in order. It resolves the shared helpers and a new
 * BehaviorViewModel_, then copies the controller and behavior locators from the launching intent,
 * then sets the layout. Setting the layout fires the view-changed notifier, which binds the eight
 * views and calls afterViews. Several parent methods are rerouted so that UI work runs on the main
 * thread and slower checks run on background threads, while the nested builder writes the same two
 * extras that injectExtras_ reads.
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
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.IdLocator;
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

public final class BehaviorSettingsActivity_ extends BehaviorSettingsActivity implements BeanHolder, HasViews, OnViewChangedListener {
  /**
   * Intent extra keys: IntentBuilder_ writes under these names and injectExtras_ reads under them,
   * so renaming one side alone leaves the fields unset.
   */
  public static final String BEHAVIOR_ID_EXTRA = "behaviorId";
  public static final String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
  /**
   * Notifier owned by this activity; init_ registers the activity as its listener, and every
   * setContentView override fires it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Beans keyed by class for the BeanHolder contract; a second putBean for the same class replaces
   * the first.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  /**
   * Runs inside onCreate while onViewChangedNotifier_ is the current notifier, so the listener
   * registration lands on this activity's own notifier. All helpers are resolved before
   * super.onCreate, so the parent can already use them there, and viewModel is a fresh instance
   * each time the activity is created.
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
    overlayDialogHelper = OverlayDialogHelper_.getInstance_(this, null);
    viewModel = BehaviorViewModel_.getInstance_(this, null);
    injectExtras_();
  }

  /**
   * Copies only the keys that are present, so a missing key or a null extras bundle leaves the
   * field at its current value instead of clearing it. The serializable values are cast straight
   * to the locator types; a value of another type under the same key throws ClassCastException.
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
    }
  }

  public static BehaviorSettingsActivity_.IntentBuilder_ intent(Context context) {
    return new BehaviorSettingsActivity_.IntentBuilder_(context);
  }

  /**
   * Hands the parent's check to the main thread through UiThreadExecutor with no delay, so workers
   * may call it from any thread.
   */
  @Override
  protected void checkConnection() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorSettingsActivity_.super.checkConnection();
      }
    }, 0);
  }

  /**
   * Runs the parent's check on a background thread without delay; the serial key queues it behind
   * any other task with the same key, so two of these checks never overlap. Any Throwable is
   * forwarded to the default uncaught-exception handler instead of being lost inside the executor.
   */
  @Override
  public void checkForLocationServiceOnRab() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {
      @Override
      public void execute() {
        try {
          BehaviorSettingsActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Background run that starts about 1000 ms after the call, with no serial key; errors go to the
   * default uncaught-exception handler.
   */
  @Override
  protected void checkStoragePermission() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
      @Override
      public void execute() {
        try {
          BehaviorSettingsActivity_.super.checkStoragePermission();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Returns null when no bean was stored for the class; the cast is unchecked, so the stored
   * object must really be a T.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> beanClass) {
    return (T) beans_.get(beanClass);
  }

  /**
   * Unchecked cast: a view of another type only fails, with a ClassCastException, where the caller
   * assigns the result.
   */
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  /**
   * Runs the parent's migration on a background thread at once; with no serial key it may run
   * alongside other background tasks.
   */
  @Override
  protected void migrateSchedules() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          BehaviorSettingsActivity_.super.migrateSchedules();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * The notifier swap must come before init_ registers the listener, and the previous notifier is
   * put back after super.onCreate. Setting the layout last fires notifyViewChanged, so
   * onViewChanged and afterViews run only once the helpers and extras are in place.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    setContentView(R.layout.activity_behavior_settings);
  }

  /**
   * Binds views by id with casts to the field types; an id missing from the layout leaves that
   * field null. afterViews runs only after all eight fields are assigned.
   */
  @Override
  public void onViewChanged(HasViews hasViews) {
    userMessage = (UserMessage) hasViews.internalFindViewById(R.id.userMessage);
    connectionMessage = (ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage);
    behaviorName = (CustomCellView) hasViews.internalFindViewById(R.id.behavior_cell_name);
    behaviorActive = (CustomCellView) hasViews.internalFindViewById(R.id.behavior_cell_active);
    behaviorDateFrom = (CustomCellView) hasViews.internalFindViewById(R.id.behavior_cell_from);
    behaviorModesFrom = (CustomCellView) hasViews.internalFindViewById(R.id.behavior_cell_modes_from);
    behaviorDateTo = (CustomCellView) hasViews.internalFindViewById(R.id.behavior_cell_to);
    behaviorModesTo = (CustomCellView) hasViews.internalFindViewById(R.id.behavior_cell_modes_to);
    afterViews();
  }

  /**
   * Same main-thread hop as checkConnection, so background work can open the login screen.
   */
  @Override
  public void openLogin() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorSettingsActivity_.super.openLogin();
      }
    }, 0);
  }

  /**
   * Both ids are final so the Runnable can capture them; the parent runs later on the main thread.
   */
  @Override
  public void publishProgress(final int titleId, final int msgId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorSettingsActivity_.super.publishProgress(titleId, msgId);
      }
    }, 0);
  }

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  /**
   * Delayed background run like checkStoragePermission, starting about one second after the call.
   */
  @Override
  protected void reEnableHelpDialog() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
      @Override
      public void execute() {
        try {
          BehaviorSettingsActivity_.super.reEnableHelpDialog();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Each setContentView variant lets the parent install the hierarchy first and then notifies. As
   * a result, onViewChanged rebinds against the new views and reruns afterViews every time the
   * content is replaced.
   */
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  /**
   * Rereads the extras from the new intent; keys absent from it keep the values taken from the old
   * one.
   */
  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    injectExtras_();
  }

  /**
   * showMessage, showProgressDialog and unpublishProgress all defer the parent call to the main
   * thread in the same way as checkConnection.
   */
  @Override
  public void showMessage(final int stringId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorSettingsActivity_.super.showMessage(stringId);
      }
    }, 0);
  }

  @Override
  protected void showProgressDialog(final Activity activity, final boolean cancellable, final String title, final String detail) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorSettingsActivity_.super.showProgressDialog(activity, cancellable, title, detail);
      }
    }, 0);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BehaviorSettingsActivity_.super.unpublishProgress();
      }
    }, 0);
  }

  /**
   * Uses the fragment's activity as the builder's context; startForResult then launches through
   * the fragment itself.
   */
  public static BehaviorSettingsActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new BehaviorSettingsActivity_.IntentBuilder_(fragment);
  }

  public static BehaviorSettingsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
    return new BehaviorSettingsActivity_.IntentBuilder_(fragment);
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
   * The constructors set at most one of fragment_ and fragmentSupport_, and that choice picks the
   * branch in startForResult.
   */
  public static class IntentBuilder_ extends ActivityIntentBuilder<BehaviorSettingsActivity_.IntentBuilder_> {
    private Fragment fragment_;

    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, BehaviorSettingsActivity_.class);
    }

    /**
     * Tries the support fragment first, then the platform fragment, then an Activity context. A
     * plain Context cannot receive a result, so it starts the screen with startActivity and
     * requestCode is dropped. The returned PostActivityStarter wraps the builder's context.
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
     * Stores the locator as a Serializable extra; passing null still adds the key, so
     * injectExtras_ would then set behaviorId to null.
     */
    public IntentBuilder_ behaviorId(IdLocator behaviorId) {
      return super.extra(BEHAVIOR_ID_EXTRA, behaviorId);
    }

    public IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
      return super.extra(CONTROLLER_LOCATOR_EXTRA, controllerLocator);
    }

    public IntentBuilder_(Fragment fragment)  {
      super(fragment.getActivity(), BehaviorSettingsActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment)  {
      super(fragment.getActivity(), BehaviorSettingsActivity_.class);
      fragmentSupport_ = fragment;
    }
  }
}
