/*
 * Subclass of LoginRegisterActivity that supplies its dependencies, view bindings, click listeners
 * and thread dispatch. onCreate injects the session and view model, runs the parent onCreate, then
 * inflates activity_login. Each setContentView overload fires the notifier, whose callback
 * onViewChanged binds the views, attaches click handlers and finally calls afterViews(). The
 * overridden work methods run the parent's body either on a background executor or on the UI
 * thread, so callers may invoke them from any thread. IntentBuilder_ starts this screen from a
 * context or from either kind of fragment.
 */
package com.alvafen.app.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.PasswordEditText;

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

public final class LoginRegisterActivity_ extends LoginRegisterActivity
    implements HasViews, OnViewChangedListener, BeanHolder {
  /**
   * Per-activity notifier; init_ registers this activity with it, and every setContentView
   * overload fires it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * Storage behind BeanHolder, keyed by class; a second putBean for the same class replaces the
   * first.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This notifier is made current during init_ and super.onCreate so the listener registration
    // lands on it, and the previous one is restored before inflating.
    OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Injection runs before super.onCreate, so the parent's onCreate already sees session and
    // viewModel set.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    // Inflating here fires onViewChanged, so views are bound and afterViews runs before onCreate
    // returns.
    setContentView(R.layout.activity_login);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    session = AviOnSession_.getInstance_(this);
    // Each activity gets its own new view model, with no root fragment.
    viewModel = LoginRegisterViewModel_.getInstance_(this, null);
  }

  @Override
  public void createSessionOnBackground() {
    // The parent body is queued on BackgroundExecutor with an empty id and serial and zero delay,
    // so this call returns before the work finishes.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginRegisterActivity_.super.createSessionOnBackground();
        } catch (Throwable e) {
          // Any throwable is passed to the default uncaught-exception handler, so a failure on the
          // worker thread is reported instead of staying inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void createUserOnBackground() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginRegisterActivity_.super.createUserOnBackground();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void loginFinished() {
    // Uses the same background dispatch as the two methods above, so a caller cannot rely on its
    // effects when it returns.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          LoginRegisterActivity_.super.loginFinished();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void onLoginGettingInfoError() {
    // Posted to the UI thread with zero delay; when called from a worker thread, it returns before
    // the parent body runs.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginRegisterActivity_.super.onLoginGettingInfoError();
      }
    }, 0L);
  }

  @Override
  public void publishProgress(final boolean show) {
    // show is final so the runnable can capture it; the value is read when the task runs, not when
    // it is posted.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginRegisterActivity_.super.publishProgress(show);
      }
    }, 0L);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after the content is set lets onViewChanged find the new views; setting content
    // again binds the fields again and reattaches the listeners.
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
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked, so a view of the wrong type fails with ClassCastException at the
    // caller's assignment, not here.
    return (T) findViewById(id);
  }

  @Override
  public void showMessage(final @Nullable String message) {
    // message may be null and is passed on unchanged.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginRegisterActivity_.super.showMessage(message);
      }
    }, 0L);
  }

  @Override
  public void unexpectedRegisterError(final @NotNull BaseLoginError errorMessage) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginRegisterActivity_.super.unexpectedRegisterError(errorMessage);
      }
    }, 0L);
  }

  @Override
  public void userCreated() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        LoginRegisterActivity_.super.userCreated();
      }
    }, 0L);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // An id missing from the inflated layout yields null; only the three clickable views are
    // null-checked below, and afterViews runs either way.
    mLoginFormView = hasViews.internalFindViewById(R.id.login_form);
    mLoginStatusView = hasViews.internalFindViewById(R.id.login_status);
    mLoginStatusMessageView = (TextView) hasViews.internalFindViewById(R.id.login_status_message);
    mLoginFormContainerView = (RelativeLayout) hasViews.internalFindViewById(R.id.login_form_container);
    signInTextView = (TextView) hasViews.internalFindViewById(R.id.sign_in_button);
    versionTextView = (TextView) hasViews.internalFindViewById(R.id.version_text);
    signUpTextView = (TextView) hasViews.internalFindViewById(R.id.sign_up_link);
    logo = (ConstraintLayout) hasViews.internalFindViewById(com.alvafen.R.id.logo);
    peak = (ImageView) hasViews.internalFindViewById(R.id.peak);
    mEmailView = (EditText) hasViews.internalFindViewById(R.id.email);
    passwordComponent = (PasswordEditText) hasViews.internalFindViewById(R.id.password);
    mFirstNameView = (EditText) hasViews.internalFindViewById(R.id.first_name);
    mLastNameView = (EditText) hasViews.internalFindViewById(R.id.last_name);
    mEmailViewContainer = (LinearLayout) hasViews.internalFindViewById(R.id.email_container);
    mPasswordViewContainer = (LinearLayout) hasViews.internalFindViewById(R.id.pass_container);
    mFirstNameViewContainer = (LinearLayout) hasViews.internalFindViewById(R.id.first_name_container);
    mLastNameViewContainer = (LinearLayout) hasViews.internalFindViewById(R.id.last_name_container);
    city = (ImageView) hasViews.internalFindViewById(R.id.city);
    marketingCheck = (SwitchCompat) hasViews.internalFindViewById(R.id.chk_marketing_opt_in);
    marketingCheckContainer = hasViews.internalFindViewById(R.id.chk_marketing_opt_in_container);
    termsConditionsText = (TextView) hasViews.internalFindViewById(R.id.terms_check);
    termsConditionsCheck = (SwitchCompat) hasViews.internalFindViewById(R.id.terms_and_condition_switch);
    forgotPassword = (TextView) hasViews.internalFindViewById(R.id.forgot_link);
    // Each listener forwards the click to this activity's handler: sign in to loginClick, sign up
    // to registerClick, forgot to forgotClick.
    if (signInTextView != null) {
      signInTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          LoginRegisterActivity_.this.loginClick();
        }
      });
    }
    if (signUpTextView != null) {
      signUpTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          LoginRegisterActivity_.this.registerClick();
        }
      });
    }
    if (forgotPassword != null) {
      forgotPassword.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          LoginRegisterActivity_.this.forgotClick();
        }
      });
    }
    // Called last, after every field above is assigned and every listener is attached.
    afterViews();
  }

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public <T> T getBean(Class<T> beanClass) {
    // Returns null for a class that was never put; the cast is unchecked.
    return (T) beans_.get(beanClass);
  }

  public static LoginRegisterActivity_.IntentBuilder_ intent(Context context) {
    return new LoginRegisterActivity_.IntentBuilder_(context);
  }

  public static LoginRegisterActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new LoginRegisterActivity_.IntentBuilder_(fragment);
  }

  public static LoginRegisterActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment
      ) {
    return new LoginRegisterActivity_.IntentBuilder_(supportFragment);
  }

  public static class IntentBuilder_ extends ActivityIntentBuilder<LoginRegisterActivity_.IntentBuilder_> {
    private Fragment fragment_;

    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, LoginRegisterActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's host activity becomes the context, so the fragment must be attached when
      // the builder is created.
      super(fragment.getActivity(), LoginRegisterActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), LoginRegisterActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The support fragment is tried first, then the framework fragment, so the result reaches
      // onActivityResult of the fragment that made the builder. Failing both, an Activity context
      // starts for a result, and any other context starts the screen with requestCode ignored.
      if (fragmentSupport_ != null) {
        fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
      } else if (fragment_ != null) {
        fragment_.startActivityForResult(intent, requestCode, lastOptions);
      } else {
        if (context instanceof Activity) {
          ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent, lastOptions);
        }
      }
      return new PostActivityStarter(context);
    }
  }
}
