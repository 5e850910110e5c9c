/*
 * Subclasses PhoneRegisterActivity to supply its beans, bind its views and move the annotated
 * methods onto the right threads. onCreate creates the session, view model and logout runner and
 * runs afterInject before the base onCreate. setContentView then fires the notifier, whose
 * onViewChanged looks up every view, wires the country field click and calls afterViews.
 * registerPhoneInBackground runs on a background executor, while openLogin, publishProgress,
 * showMessage and unpublishProgress are forwarded to the UI-thread executor.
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
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.session.LogoutRunner_;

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

public final class PhoneRegisterActivity_ extends PhoneRegisterActivity implements BeanHolder, HasViews, OnViewChangedListener {
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The notifier is swapped in around init_ so the listener registered there attaches to
		// this activity's own notifier; the previous notifier is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Setting the layout last triggers onViewChanged, so views are bound and afterViews runs
		// only after injection and the base onCreate.
		setContentView(R.layout.activity_phone_register);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		aviOnApplication = AviOnApplication_.getInstance();
		session = AviOnSession_.getInstance_(this);
		// Each call creates a new view model instance tied to this activity, so its error map is
		// not shared with another screen.
		phoneRegisterViewModel = PhoneRegisterViewModel_.getInstance_(this, null);
		logoutRunner = LogoutRunner_.getInstance_(this, null);
		afterInject();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getBean(Class<T> beanClass) {
		// Returns null for any class not stored through putBean; the cast is unchecked.
		return (T) beans_.get(beanClass);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView overload notifies again, so the view fields are looked up against
		// the new content.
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
	public void onViewChanged(HasViews hasViews) {
		subtitle = (TextView) hasViews.internalFindViewById(R.id.subtitle);
		mCountryCode = (EditText) hasViews.internalFindViewById(R.id.country_code);
		mPhoneNumber = (EditText) hasViews.internalFindViewById(R.id.phone_number);
		mVerifyButton = (TextView) hasViews.internalFindViewById(R.id.verify);
		mLogoutNotNowButton = (TextView) hasViews.internalFindViewById(R.id.logout_not_now);
		mPhoneRegisterForm = hasViews.internalFindViewById(R.id.phone_register_form);
		mPhoneRegisterSpinner = (LinearLayout) hasViews.internalFindViewById(R.id.phone_register_spinner);
		// The click hook for the country picker is attached only when the field was found in the
		// layout.
		if (mCountryCode != null) {
			mCountryCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PhoneRegisterActivity_.this.codeClick();
				}
			});
		}
		afterViews();
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
		return new IntentBuilder_(supportFragment);
	}

	public static IntentBuilder_ intent(Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	@Override
	public void openLogin() {
		// Runs the base method through the main-thread executor with no delay, so callers on
		// background threads can use it.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PhoneRegisterActivity_.super.openLogin();
			}
		}, 0);
	}

	@Override
	public void publishProgress(final int titleResId, final int toastResId) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PhoneRegisterActivity_.super.publishProgress(titleResId, toastResId);
			}
		}, 0);
	}

	@Override
	public void showMessage(final int msgResId) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PhoneRegisterActivity_.super.showMessage(msgResId);
			}
		}, 0);
	}

	@Override
	public void unpublishProgress() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PhoneRegisterActivity_.super.unpublishProgress();
			}
		}, 0);
	}

	public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

		private androidx.fragment.app.Fragment fragmentSupport_;

		private Fragment fragment_;

		public IntentBuilder_(Context context) {
			super(context, PhoneRegisterActivity_.class);
		}

		public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
			super(fragment.getActivity(), PhoneRegisterActivity_.class);
			fragmentSupport_ = fragment;
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), PhoneRegisterActivity_.class);
			fragment_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Starts through the support fragment first, then the platform fragment, so the result
			// returns to that fragment. Otherwise an Activity context starts for a result, and any
			// other context starts plainly, where no result can come back.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else if (fragment_ != null) {
				fragment_.startActivityForResult(intent, requestCode, lastOptions);
			} else {
				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
				} else {
					context.startActivity(intent, lastOptions);
				}
			}
			return new PostActivityStarter(context);
		}
	}

	@Override
	protected void registerPhoneInBackground() {
		// Runs the base method on the background executor; any throwable is passed to the default
		// uncaught exception handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					PhoneRegisterActivity_.super.registerPhoneInBackground();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public <T> void putBean(Class<T> beanClass, T bean) {
		// A later put for the same class replaces the earlier bean.
		beans_.put(beanClass, bean);
	}
}
