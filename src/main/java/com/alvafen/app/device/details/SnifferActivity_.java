/*
 * Adds runtime wiring to SnifferActivity through the AndroidAnnotations library, which the class
 * subclasses. onCreate swaps in its own OnViewChangedNotifier, and init_ then looks up the
 * singleton collaborators, reads the itemLocator extra and calls afterInject before the parent's
 * onCreate runs. setContentView fires the notifier, and onViewChanged binds five views by id and
 * calls afterViews. The overridden action methods wrap the parent method. Some run on a background
 * executor, where errors go to the default uncaught exception handler. Others are posted to the
 * main thread. IntentBuilder_ starts this screen with the locator stored under ITEM_LOCATOR_EXTRA.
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

import androidx.recyclerview.widget.RecyclerView;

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

public final class SnifferActivity_
  extends SnifferActivity
  implements HasViews, OnViewChangedListener, BeanHolder
{

  /**
   * Intent extra key used by IntentBuilder_.itemLocator to store the locator and by injectExtras_
   * to read it back, so both sides rely on this exact string.
   */
  public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
  /**
   * This notifier belongs to this activity alone. onCreate makes it the current one so init_
   * registers this activity as its listener, and every setContentView overload fires it to bind
   * views.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    // Holds one bean per class, so putting a second bean of the same class replaces the first.
    this.beans_.put(beanClass, bean);
  }

  @Override
  public <T> T getBean(Class<T> beanClass) {
    // The cast is unchecked, and the result is null when no bean was put for that class.
    return ((T) this.beans_.get(beanClass));
  }

  /**
   * Called from onCreate before super.onCreate, so collaborators, extras and afterInject are all
   * in place before the parent's creation code runs.
   */
  private void init_(Bundle savedInstanceState) {
    // Registers on whichever notifier is current, which is onViewChangedNotifier_ because onCreate
    // swapped it in just before this call.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    aviOnApplication = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(this);
    permissionsHelper = PermissionsHelper_.getInstance_(this);
    permissionsManager = PermissionsManager_.getInstance_(this);
    trackEventExecutor = TrackEventExecutor_.getInstance_(this);
    scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this, null);
    appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    // Extras are injected before afterInject, so that hook can already read itemLocator.
    injectExtras_();
    afterInject();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Keeps this activity's notifier current only while init_ and super.onCreate run, then
    // restores the previous one.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating here, after super.onCreate, fires onViewChanged, so afterViews runs only once
    // creation has finished.
    setContentView(R.layout.activity_sniffer);
  }

  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      // When the key is missing, itemLocator keeps its earlier value, so a new intent without the
      // extra does not clear the locator.
      if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
        itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
      }
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void checkForLocationServiceOnRab() {
    // Runs the parent check off the main thread. Tasks sharing the serial "checkLocation" run one
    // after another instead of in parallel.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {

      @Override
      public void execute() {
        try {
          SnifferActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable error) {
          // The throwable goes to the default uncaught exception handler rather than being lost
          // inside the executor thread.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        }
      }

    });
  }

  @Override
  public void publishProgress(final int titleResId, final int messageResId) {
    // Posts the parent call to the main thread with no delay, so background tasks can call this to
    // update the progress UI.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SnifferActivity_.super.publishProgress(titleResId, messageResId);
      }
    }, 0);
  }

  @Override
  public void sendPings() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          SnifferActivity_.super.sendPings();
        } catch (Throwable error) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        }
      }

    });
  }

  @Override
  public void showMessage(final int stringResourceId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SnifferActivity_.super.showMessage(stringResourceId);
      }
    }, 0);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SnifferActivity_.super.unpublishProgress();
      }
    }, 0);
  }

  @Override
  public void openLogin() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SnifferActivity_.super.openLogin();
      }
    }, 0);
  }

  @Override
  protected void checkStoragePermission() {
    // Waits 1000 ms, then runs the parent permission check on a background thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

      @Override
      public void execute() {
        try {
          SnifferActivity_.super.checkStoragePermission();
        } catch (Throwable error) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        }
      }

    });
  }

  @Override
  protected void reEnableHelpDialog() {
    // Uses the same 1000 ms delay before running in the background.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

      @Override
      public void execute() {
        try {
          SnifferActivity_.super.reEnableHelpDialog();
        } catch (Throwable error) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        }
      }

    });
  }

  @Override
  protected void migrateSchedules() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          SnifferActivity_.super.migrateSchedules();
        } catch (Throwable error) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        }
      }

    });
  }

  @Override
  protected void showProgressDialog(final Activity activity, final boolean canCancel, final String title, final String description) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SnifferActivity_.super.showProgressDialog(activity, canCancel, title, description);
      }
    }, 0);
  }

  @Override
  protected void checkConnection() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SnifferActivity_.super.checkConnection();
      }
    }, 0);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each field gets the view with that id in the inflated layout, and afterViews runs only after
    // all five are assigned.
    userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
    connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
    itemLabelTw = ((TextView) hasViews.internalFindViewById(R.id.item));
    emptyText = ((TextView) hasViews.internalFindViewById(R.id.empty));
    recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
    afterViews();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Re-reads extras so itemLocator follows the newest intent.
    super.setIntent(newIntent);
    injectExtras_();
  }

  public static SnifferActivity_.IntentBuilder_ intent(Context context) {
    return new SnifferActivity_.IntentBuilder_(context);
  }

  public static SnifferActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new SnifferActivity_.IntentBuilder_(fragment);
  }

  public static SnifferActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
    return new SnifferActivity_.IntentBuilder_(fragment);
  }

  public static class IntentBuilder_
    extends ActivityIntentBuilder<SnifferActivity_.IntentBuilder_>
  {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, SnifferActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // Uses the fragment's host activity as the intent context and keeps the fragment, so
      // startForResult can route the result back to it.
      super(fragment.getActivity(), SnifferActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), SnifferActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Picks the launcher in this order: support fragment, platform fragment, an Activity
      // context, then a plain context. Only the last path starts without a request code, and the
      // support fragment path passes no options.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    public SnifferActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
      return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
    }

  }

}
