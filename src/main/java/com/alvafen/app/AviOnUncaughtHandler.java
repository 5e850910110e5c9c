/*
 * Acts as a crash handler. When both data beans are injected, it increments the stored crash
 * counter, resets connection and date data, and saves the app data. It then logs, stops running
 * services and finally passes the exception to the handler given through setHandler.
 */
package com.alvafen.app;

import android.util.Log;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.rating.AppDataManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class AviOnUncaughtHandler implements Thread.UncaughtExceptionHandler {

	private static String TAG = AviOnUncaughtHandler.class.getSimpleName();
	/**
	 * Must be set through setHandler before any exception arrives, because uncaughtException calls
	 * it unconditionally as its last step.
	 */
	private Thread.UncaughtExceptionHandler mHandler;

	@Bean
	protected
	AppDataCollector appDataCollector;

	@Bean
	protected
	AppDataManager appDataManager;

	public AviOnUncaughtHandler() {
	}

	public void setHandler(Thread.UncaughtExceptionHandler handler) {
		mHandler = handler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// If either bean is missing, the crash-count save is skipped, but service shutdown and
		// chaining still run.
		if (appDataCollector != null && appDataManager != null) {
			AviOnLogger.i(TAG, "increaseCrashCounter()");
			appDataCollector.increaseCrashCounter();
			appDataCollector.resetConnectionsAndDate();
			// The reset happens before the save, so the saved data already holds the incremented
			// counter and the reset values.
			appDataManager.save(appDataCollector.getAppData());
		}
		AviOnLogger.i(TAG, "Exit due an uncaughtException");
		e.printStackTrace();
		Log.d(TAG, "STOP SERVICES");
		// The BLE service, the changes service (each if started) and location updates are shut
		// down before the chained handler runs.
		if (AviOnApplication.getInstance().getBLEService() != null) {
			AviOnApplication.getInstance().getBLEService().close();
		}
		if (AviOnApplication.getInstance().getChangesService() != null) {
			AviOnApplication.getInstance().getChangesService().forceStop();
		}
		AviOnApplication.getInstance().getLocationService().stop();

		// Chaining last means cleanup is finished before the delegated handler sees the crash.
		mHandler.uncaughtException(thread, e);
	}
}
