/*
 * Supplies the single LocationService instance and moves its annotated methods onto the right
 * threads. getInstance_ builds the object on the first call with the application context, fills
 * locationManager, session and context, and then runs afterInject. Later calls return the same
 * object and ignore their argument. start and calculateSunriseSunset are queued on
 * BackgroundExecutor, and any Throwable they raise goes to the default uncaught-exception handler.
 * registerLocationUpdates is posted to the UI thread.
 */
package com.alvafen.app.LocationService;

import android.content.Context;
import android.location.LocationManager;

import com.alvafen.app.AviOnSession_;
import com.alvafen.domain.GeoCoordinate;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationService_ extends LocationService {
	private Context applicationContext_;
	private Object rootFragment_;

	private LocationService_(Context context) {
		applicationContext_ = context;
	}

	private LocationService_(Context context, Object rootFragment) {
		applicationContext_ = context;
		rootFragment_ = rootFragment;
	}

	public static LocationService_ getInstance_(Context context) {
		if (instance_ == null) {
			// The current view notifier is cleared while the bean is built and restored
			// afterwards, so building it during an activity's setup does not attach it to that
			// activity's notifier.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new LocationService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		// All fields are set before afterInject, so registration sees a fully built object.
		locationManager = ((LocationManager) applicationContext_.getSystemService(Context.LOCATION_SERVICE));
		session = AviOnSession_.getInstance_(applicationContext_);
		context = applicationContext_;
		afterInject();
	}

	@Override
	public void calculateSunriseSunset(
			final GeoCoordinate coordinate) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){
			@Override
			public void execute() {
				try {
					LocationService_.super.calculateSunriseSunset(coordinate);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		}
				);
	}

	@Override
	protected void registerLocationUpdates() {
		UiThreadExecutor.runTask("", new Runnable() {
					@Override
					public void run() {
						LocationService_.super.registerLocationUpdates();
					}
				}
				, 0L);
	}

	@Override
	public void start() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){
			@Override
			public void execute() {
				try {
					LocationService_.super.start();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		}
				);
	}

	private static LocationService_ instance_;

}
