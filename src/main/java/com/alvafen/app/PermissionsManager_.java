/*
 * Provides one shared PermissionsManager. It is built on the first getInstance_ call with the
 * application context, using the shared AviOnSession_ instance as session and the application
 * context as context. Later calls return the same object and ignore their argument.
 */
package com.alvafen.app;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionsManager_ extends PermissionsManager {
	private Context applicationContext_;
	private Object rootFragment_;

	private PermissionsManager_(Context context) {
		applicationContext_ = context;
	}

	private PermissionsManager_(Context context, Object rootFragment) {
		applicationContext_ = context;
		rootFragment_ = rootFragment;
	}

	public static PermissionsManager_ getInstance_(Context context) {
		if (instance_ == null) {
			// The view notifier is cleared during construction and restored afterwards.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new PermissionsManager_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		session = AviOnSession_.getInstance_(applicationContext_);
		context = applicationContext_;
	}

	private static PermissionsManager_ instance_;
}
