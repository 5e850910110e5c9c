/*
 * Wires up the settings screen around a locator passed in the launching intent. On creation it
 * fills the helper fields from their singleton accessors and reads the locator extra. Once the
 * layout is set, it binds views and click handlers and then calls afterViews. Most other overrides
 * re-run the parent method on the main thread through UiThreadExecutor or on a worker thread
 * through BackgroundExecutor. The nested builder puts the locator into an intent and starts this
 * screen from a context, a platform fragment or a support fragment.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OverlayDialogHelper_;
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

public final class RabSettingsActivity_
  extends RabSettingsActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Key under which the locator travels as a Serializable extra; the builder's locator() writes it
   * and injectExtras_ reads it back.
   */
  public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.RAB";
  /**
   * Per-instance notifier; it holds this activity as listener and fires onViewChanged each time a
   * content view is set.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Backing store for getBean and putBean, keyed by class, so putting a second bean of the same
   * class replaces the first.
   */
  private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

  @SuppressWarnings("unused")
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
    injectExtras_();
  }

  /**
   * Reads the locator only when extras exist and contain the key. Otherwise the field keeps its
   * value: null on first creation, or the earlier locator when setIntent gets an intent without
   * the key.
   */
  private void injectExtras_() {
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_ != null) {
      if (extras_.containsKey(LOCATOR_EXTRA)) {
        // The cast throws ClassCastException if something other than an ItemLocator was stored
        // under this key.
        this.locator = (ItemLocator) extras_.getSerializable(LOCATOR_EXTRA);
      }
    }
  }

  /**
   * Static entry points that hand back a builder; the overloads differ only in which object later
   * starts the activity.
   */
  public static RabSettingsActivity_.IntentBuilder_ intent(Context context) {
    return new RabSettingsActivity_.IntentBuilder_(context);
  }

  public static RabSettingsActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new RabSettingsActivity_.IntentBuilder_(fragment);
  }

  public static RabSettingsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
    return new RabSettingsActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public <T >T getBean(Class<T> beanClass) {
    // Unchecked cast; returns null when no bean of that class was put.
    return ((T) beans_.get(beanClass));
  }

  @Override
  public <T >void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier swap routes the registration in init_ to this activity. Restoring the previous
    // notifier after super.onCreate keeps later registrations by other objects out of this one.
    OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    // The layout is set after super.onCreate, and the override below then fires onViewChanged, so
    // views are bound and afterViews runs only once the layout exists.
    setContentView(R.layout.activity_rab_settings);
  }

  @Override
  public void setContentView(int layoutResID) {
    // Each setContentView variant notifies after inflating, so the view fields are rebound to the
    // new hierarchy.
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
    super.setIntent(newIntent);
    // Re-reads the extras so the locator follows the newly set intent.
    injectExtras_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Fields become null when the layout lacks an id, which is why each listener below is attached
    // only to a non-null view.
    connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
    settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
    statusImage = ((ImageView) hasViews.internalFindViewById(R.id.rab_status_image));
    rabNetwork = ((TextView) hasViews.internalFindViewById(R.id.rab_network));
    configureButton = ((Button) hasViews.internalFindViewById(R.id.configure_button));
    userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
    View view_item_image = (View) hasViews.internalFindViewById(R.id.item_image);
    View view_edit_name = (View) hasViews.internalFindViewById(R.id.edit_name);
    View view_rab_link = (View) hasViews.internalFindViewById(R.id.rab_link);
    if (view_rab_link != null) {
      view_rab_link.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          RabSettingsActivity_.this.rabLink();
        }

      }
      );
    }
    if (view_item_image!= null) {
      view_item_image.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          RabSettingsActivity_.this.editPicture();
        }

      }
      );
    }
    if (view_edit_name!= null) {
      view_edit_name.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          RabSettingsActivity_.this.editName();
        }

      }
      );
    }
    // The configure button is kept as a field, unlike the other clickable views, which are only
    // local here.
    if (configureButton!= null) {
      configureButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          RabSettingsActivity_.this.configureWifi();
        }

      }
      );
    }
    // Runs last, after every field and listener above is in place.
    afterViews();
  }

  @Override
  protected void checkConnection() {
    // Posts the parent implementation to the main thread with no delay, so callers on worker
    // threads can trigger it.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.checkConnection();
      }

    }
, 0);
  }

  @Override
  protected void checkStoragePermission() {
    // Runs the parent implementation on a worker thread after a 1000 ms delay. Any Throwable goes
    // to the default uncaught handler, so a failure is reported like a crash instead of being lost
    // in the pool.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


      @Override
      public void execute() {
        try {
          RabSettingsActivity_.super.checkStoragePermission();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
);
  }

  @Override
  protected void migrateSchedules() {
    // Same background pattern with no delay.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          RabSettingsActivity_.super.migrateSchedules();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
);
  }

  @Override
  protected void reEnableHelpDialog() {
    // Background run delayed by 1000 ms, like checkStoragePermission.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


      @Override
      public void execute() {
        try {
          RabSettingsActivity_.super.reEnableHelpDialog();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
);
  }

  @Override
  public void checkForLocationServiceOnRab() {
    // Tasks sharing the serial "checkLocation" run one after another in BackgroundExecutor, so
    // overlapping calls to this check never run concurrently.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


      @Override
      public void execute() {
        try {
          RabSettingsActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
);
  }

  @Override
  public void publishProgress(final int title, final int message) {
    // The parameters are final so the runnable can capture them; the parent implementation then
    // runs on the main thread.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.publishProgress(title, message);
      }

    }
, 0);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.unpublishProgress();
      }

    }
, 0);
  }

  @Override
  public void refreshInfo() {
    // Main-thread dispatch, with no delay, like the other wrappers below.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.refreshInfo();
      }

    }
, 0);
  }

  @Override
  protected void onTimeInfoLoaded(final String time) {
    // The loaded string is captured and handed to the parent method on the main thread.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.onTimeInfoLoaded(time);
      }

    }
, 0);
  }

  @Override
  protected void onDateInfoLoaded(final String time) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.onDateInfoLoaded(time);
      }

    }
, 0);
  }

  @Override
  protected void launchOTAU() {
    // Main-thread dispatch with no delay.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.launchOTAU();
      }

    }
, 0);
  }

  @Override
  protected void onDateAndTimeNotUpdated() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.onDateAndTimeNotUpdated();
      }

    }
, 0);
  }

  @Override
  protected void showProgressDialog(final Activity activity, final boolean hideSettings, final String title, final String message) {
    // All four arguments are captured, so the dialog is built on the main thread with the values
    // from the moment of the call.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.showProgressDialog(activity, hideSettings, title, message);
      }

    }
, 0);
  }

  @Override
  public void refresh() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.refresh();
      }

    }
, 0);
  }

  @Override
  protected void showMessage(final String message) {
    // The String and int resource overloads each get their own main-thread wrapper.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.showMessage(message);
      }

    }
, 0);
  }

  @Override
  public void showMessage(final int messageId) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.showMessage(messageId);
      }

    }
, 0);
  }

  @Override
  public void openLogin() {
    // Main-thread dispatch with no delay.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.openLogin();
      }

    }
, 0);
  }

  @Override
  protected void toggleConfigureButton() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.toggleConfigureButton();
      }

    }
, 0);
  }

  @Override
  public void onItemNotFound() {
    // Main-thread dispatch with no delay.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        RabSettingsActivity_.super.onItemNotFound();
      }

    }
, 0);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast; if the caller's expected type does not match the view, the failure shows up
    // as ClassCastException at the caller's assignment.
    return ((T) findViewById(id));
  }

  /**
   * Builds the launching intent, with this activity as target and the locator as an optional
   * extra.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<RabSettingsActivity_.IntentBuilder_>
  {

    /**
     * The constructor that was used sets at most one of these fragment fields, and startForResult
     * checks them first so the result goes back to that fragment.
     */
    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, RabSettingsActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's activity serves as the context that builds the intent.
      super(fragment.getActivity(), RabSettingsActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), RabSettingsActivity_.class);
      fragmentSupport_ = fragment;
    }

    public RabSettingsActivity_.IntentBuilder_ locator(ItemLocator locator) {
      // Stores the locator under LOCATOR_EXTRA; a null locator is stored as is, and injectExtras_
      // then assigns null.
      return super.extra(LOCATOR_EXTRA, locator);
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
            // ActivityCompat handles passing the options bundle across platform levels when
            // starting from an activity.
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      // The returned starter wraps the builder's context, not the fragment, for follow-up calls
      // after launch.
      return new PostActivityStarter(context);
    }

  }

}
