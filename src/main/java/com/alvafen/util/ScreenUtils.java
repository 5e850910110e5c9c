/*
 * Screen helpers: one toggles the window's keep-screen-on flag on the main thread, the other
 * compares the screen's shorter side in dp with a threshold.
 */
package com.alvafen.util;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;

public class ScreenUtils {

	/**
	 * dp thresholds meant for screenSizeBiggerThan.
	 */
	public static final int SIZE_600 = 600;
	public static final int SIZE_720 = 720;

	private static String TAG = ScreenUtils.class.getSimpleName();


	public static void keepScreenON(String TAG, Window window, boolean keepOn) {
		// Window flags are changed by posting to the main looper, so callers on any thread can use
		// this.
		Handler handler = new Handler(Looper.getMainLooper());
		if (keepOn) {
			AviOnLogger.i(TAG, "Keep screen ON");
			handler.post(() -> window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		} else {
			// The flag is cleared only when there is no user, no credentials, or dock mode is off;
			// in dock mode the screen stays on.
			if(User.getInstance() == null || User.getInstance().getCredentials() == null ||
					!User.getInstance().getCredentials().isDockModeEnabled()) {
				AviOnLogger.i(TAG, "Remove keep screen on");
				handler.post(() -> window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
			}
		}
	}

	public static boolean screenSizeBiggerThan(WindowManager manager, int size) {
		DisplayMetrics metrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float density = metrics.density;


		// Uses the shorter side in dp. For example, 1080×1920 pixels at density 3.0 gives 360dp,
		// so SIZE_600 yields false. Equality counts as bigger.
		float pixelsToDp = Math.min(width / density, height / density);

		AviOnLogger.i(TAG, "screenSizeBiggerThan " + size + " is " + (pixelsToDp >= size));

		return pixelsToDp >= size;
	}

}
