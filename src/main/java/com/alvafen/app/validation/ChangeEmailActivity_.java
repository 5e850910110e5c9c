/*
 * Subclass that performs the injection, view binding and main-thread dispatch declared on
 * ChangeEmailActivity, and builds intents that start it. onCreate injects the application and view
 * model and runs afterInject before the parent's onCreate, then inflates the layout. The notifier
 * then calls onViewChanged, which looks up the fields, wires the change button and calls
 * afterViews. Each overridden callback is posted to the main thread and runs the parent's version
 * there.
 */
package com.alvafen.app.validation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.common.PasswordEditText;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChangeEmailActivity_ extends ChangeEmailActivity implements BeanHolder, HasViews, OnViewChangedListener {
  /**
   * Target of the view-changed registration made in init_.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installing this notifier first makes the registration in init_ land on it. The previous
    // notifier is put back after the parent's onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_change_email);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The inherited application field and the view model are set before afterInject, which hands
    // the view model this activity.
    aviOnApplication = AviOnApplication_.getInstance();
    viewModel = ChangeEmailViewModel_.getInstance_(this, null);
    afterInject();
  }

  @Override
  public <T> T getBean(Class<T> type) {
    return ((T) beans_.get(type));
  }

  @Override
  public <T> void putBean(Class<T> type, T instance) {
    beans_.put(type, instance);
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
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public void onViewChanged(HasViews hasViews) {
    mEmailView = ((EditText) hasViews.internalFindViewById(R.id.new_email));
    mPasswordViewContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.pass_container));
    mPasswordView = ((PasswordEditText) hasViews.internalFindViewById(R.id.password));
    {
      // The change button is not kept in a field. If the layout lacks it, only the keyboard Done
      // action can submit.
      View view = hasViews.internalFindViewById(R.id.change);
      if (view != null) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ChangeEmailActivity_.this.change();
          }
        });
      }
    }
    // Runs after every lookup, since afterViews uses the email field, the password container and
    // the password view.
    afterViews();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  @Override
  public void onChangeEmailError() {
    // Posts to the main thread with no delay and calls the parent's method there. Calling it
    // through super rather than this keeps the override from posting itself again in a loop.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ChangeEmailActivity_.super.onChangeEmailError();
      }
    }
    , 0);
  }

  @Override
  public void openLogin() {
    // openLogin, publishProgress, showMessage and unpublishProgress come from the parent class and
    // get the same main-thread posting.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ChangeEmailActivity_.super.openLogin();
      }
    }
    , 0);
  }

  @Override
  public void onChangeEmailStart() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ChangeEmailActivity_.super.onChangeEmailStart();
      }
    }
    , 0);
  }

  @Override
  public void onChangeEmailSuccess() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ChangeEmailActivity_.super.onChangeEmailSuccess();
      }
    }
    , 0);
  }

  @Override
  public void onUnexpectedError() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ChangeEmailActivity_.super.onUnexpectedError();
      }
    }
    , 0);
  }

  @Override
  public void publishProgress(final int titleResId, final int msgResId) {
    // The parameters are final so that the runnable can capture them; their values are passed
    // unchanged to the parent.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ChangeEmailActivity_.super.publishProgress(titleResId, msgResId);
      }
    }
    , 0);
  }

  @Override
  public void showMessage(final int messageId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ChangeEmailActivity_.super.showMessage(messageId);
      }
    }
    , 0);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ChangeEmailActivity_.super.unpublishProgress();
      }
    }
    , 0);
  }

  public static ChangeEmailActivity_.IntentBuilder_ intent(Context context) {
    return new ChangeEmailActivity_.IntentBuilder_(context);
  }

  public static ChangeEmailActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new ChangeEmailActivity_.IntentBuilder_(fragment);
  }

  public static ChangeEmailActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
    return new ChangeEmailActivity_.IntentBuilder_(fragment);
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<ChangeEmailActivity_.IntentBuilder_> {
    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, ChangeEmailActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), ChangeEmailActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      // Uses the fragment's host activity as the context and keeps the fragment so that
      // startForResult can route the result to it.
      super(fragment.getActivity(), ChangeEmailActivity_.class);
      fragmentSupport_ = fragment;
    }

    /**
     * Uses the same launch order as the tour builder: support fragment, then platform fragment,
     * then an Activity context.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            androidx.core.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            // A non-Activity context cannot receive a result, so the request code is dropped on
            // this path.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }
  }
}
