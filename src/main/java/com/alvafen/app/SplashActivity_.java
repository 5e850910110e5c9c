/*
 * Subclass used at runtime for SplashActivity. It injects the session and the version manager,
 * runs afterInject, inflates the layout, notifies view listeners, and runs initialize on
 * BackgroundExecutor. It also keeps a per-activity bean map and offers intent builders for
 * starting the splash from a context, a platform fragment or a support fragment.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.persistence.AppVersionManager_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplashActivity_ extends SplashActivity implements BeanHolder, HasViews {
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	/**
	 * Keyed by class, so each type holds one bean. putBean with the same class replaces the
	 * earlier bean, and getBean returns null for an unknown class.
	 */
	private final Map<Class<?>, Object> beans_ = new HashMap<>();

	@Override
	public <T> void putBean(Class<T> beanClass, T bean) {
		beans_.put(beanClass, bean);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getBean(Class<T> beanClass) {
		return (T) beans_.get(beanClass);
	}

	/**
	 * Injection runs before super.onCreate, so afterInject, and with it the background initialize,
	 * starts before SplashActivity.onCreate resets start and registers the status receiver. This
	 * activity's notifier is active only during that setup, and the previous one is restored
	 * before the layout is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.activity_splash);
	}

	private void init_(Bundle savedInstanceState) {
		session = AviOnSession_.getInstance_(this);
		appVersionManager = AppVersionManager_.getInstance_(this, null);
		afterInject();
	}

	/**
	 * Each setContentView variant notifies listeners after the view is set, so they can look up
	 * views.
	 */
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

	@Override
	@SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	/**
	 * Runs the splash setup off the main thread. Any Throwable goes to the default
	 * uncaught-exception handler instead of stopping silently inside the executor.
	 */
	@Override
	protected void initialize() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
					@Override
					public void execute() {
						try {
							SplashActivity_.super.initialize();
						} catch (Throwable e) {
							Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
						}
					}
				}
		);
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static IntentBuilder_ intent(Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
		return new IntentBuilder_(supportFragment);
	}

	public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
		private Fragment fragment_;
		private androidx.fragment.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, SplashActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), SplashActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
			super(fragment.getActivity(), SplashActivity_.class);
			fragmentSupport_ = fragment;
		}

		/**
		 * Chooses the launcher in this order: support fragment, platform fragment, then activity.
		 * A plain context falls back to startActivity, so no result comes back. The
		 * support-fragment path does not pass lastOptions.
		 */
		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else if (fragment_ != null) {
				fragment_.startActivityForResult(intent, requestCode, lastOptions);
			} else if (context instanceof Activity) {
				ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
			} else {
				context.startActivity(intent, lastOptions);
			}
			return new PostActivityStarter(context);
		}
	}
}
