/*
 * Drives the app's runtime permission requests for camera, fine location and external storage,
 * using Dexter for the system prompts and custom dialogs for explanations and a settings shortcut.
 * A location or storage check runs on its background serial queue, claims one shared "asking" flag
 * under the object lock, then either acts at once, shows an explanation dialog whose dismissal
 * fires the request, or shows a settings dialog. The flag is released by the request callbacks, a
 * dialog's dismissal or an early exit, so only one location or storage flow runs at a time.
 * Storage checks also wait until location is granted or canReachRab() is true.
 */
package com.alvafen.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.persistence.UserManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/**
 * Singleton scope means every activity shares the same dialogs and flags below, so a flow begun
 * from one screen blocks checks from another until it finishes.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PermissionsHelper {

	private static final String TAG = PermissionsHelper.class.getSimpleName();

	@RootContext
	protected Context context;

	@App
	public AviOnApplication aviOnApplication;

	private AlertDialog deniedDialog;
	private AlertDialog explanationDialog;

	/**
	 * Guards against stacking a second copy of either dialog when checks arrive while one is still
	 * on screen.
	 */
	private boolean isShowingExplanationDialog = false;
	private boolean isShowingDeniedDialog = false;

	/**
	 * While either of these is true, both check methods return at once. The last holder to clear
	 * it is the request callback, the dismissal of the settings dialog, or an explanation dialog
	 * that could not be shown.
	 */
	private boolean isAskingForLocationPermission = false;
	private boolean isAskingForStoragePermission = false;
	/**
	 * Known only from a Dexter denial response and kept for the singleton's lifetime; until a
	 * denial arrives, the check methods assume the prompt can still be shown.
	 */
	private boolean isLocationPermissionPermanentlyDenied = false;
	private boolean isStoragePermissionPermanentlyDenied = false;

	/**
	 * A null context yields false rather than an exception; the same holds for the other static
	 * checks except isPermissionGranted.
	 */
	public static boolean isCameraPermissionGranted(Context context) {
		return context != null && isPermissionGranted(context, Manifest.permission.CAMERA);
	}

	public static boolean isLocationPermissionGranted(Context context) {
		return context != null && isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public static boolean isPermissionGranted(Context context, String permissionKey) {
		return androidx.core.content.ContextCompat.checkSelfPermission(context, permissionKey) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isWriteExternalStoragePermissionGranted(Context context) {
		return context != null
				&& isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * True after the user has denied once without choosing "don't ask again"; a null activity
	 * yields false.
	 */
	public static boolean shouldShowLocationRequestPermissionRationale(AuthorizedAviOnActivity activity) {
		return activity != null
				&& androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
						activity,
				Manifest.permission.ACCESS_FINE_LOCATION
		);
	}

	public static boolean shouldShowWriteExternalStorageRequestPermissionRationale(AuthorizedAviOnActivity activity) {
		return activity != null
				&& androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
						activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		);
	}

	/**
	 * No shared flag is used here: a permanent denial opens a cancelable settings dialog, a plain
	 * denial is only logged, and a rationale request goes straight on to the system prompt.
	 */
	public void askForCameraPermission(AuthorizedAviOnActivity activity) {
		// Dexter itself turns down a request while another one is ongoing.
		{
			Dexter.withContext(activity).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
				@Override
				public void onPermissionGranted(PermissionGrantedResponse response) {
					AviOnLogger.i(TAG, "Camera permission just granted :)");
				}

				@Override
				public void onPermissionDenied(PermissionDeniedResponse response) {
					AviOnLogger.i(TAG, "Camera onPermissionDenied(), permanently -> " + response.isPermanentlyDenied());

					if(response.isPermanentlyDenied()) {
						showDeniedPermissionsDialog(activity, R.string.permission_title_camera, R.string.permission_msg_required_camera, true);
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
					AviOnLogger.i(TAG, "Camera onPermissionRationaleShouldBeShown()");
					token.continuePermissionRequest();
				}
			}).check();
		}
	}

	@Background(serial = "locationPermit")
	public void checkForLocation(AuthorizedAviOnActivity activity) {
		// Testing and setting the flag under the lock keeps two concurrent callers from both
		// passing the guard.
		synchronized (this) {
			if(isAskingForLocationPermission || isAskingForStoragePermission
					|| activity == null || ! activity.isAvailable()) {
				AviOnLogger.i(TAG, "checkForLocation() is already working");
				return;
			}
			isAskingForLocationPermission = true;
		}
		AviOnLogger.i(TAG, "checkForLocation()");
		// When the permission is already held, scanning and location start only if the BLE service
		// exists, and the flag is released straight away.
		if (isLocationPermissionGranted(context)) {
			AviOnLogger.i(TAG, "Location permission already granted :)");
			if (aviOnApplication != null) {
				if (aviOnApplication.getBLEService() != null) {
					aviOnApplication.getBLEService().startScan();
					aviOnApplication.getLocationService().start();
				}
			}
			isAskingForLocationPermission = false;
		} else if (! shouldShowLocationRequestPermissionRationale(activity)
				&& isLocationPermissionPermanentlyDenied) {
			showDeniedPermissionsDialog(activity, R.string.permission_title_location, R.string.permission_msg_required_location, false);
		} else {
			showExplanationPermissionsDialog(activity, R.string.permission_title_location, R.string.permission_msg_explanation_location, true);
		}
	}

	/**
	 * Reached only from the explanation dialog's dismissal; both grant and denial release the
	 * location flag, and a denial records whether it was permanent.
	 */
	private void askForLocationPermission(final AuthorizedAviOnActivity activity) {
		// Dexter itself turns down a request while another one is ongoing.
		{
			Dexter.withContext(activity).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
				@Override
				public void onPermissionGranted(PermissionGrantedResponse response) {
					AviOnLogger.i(TAG, "Location permission just granted :)");
					// After a fresh grant, BLE is paused and resumed rather than just started,
					// because it was stopped when the request was launched.
					if (AviOnApplication.getInstance().getBLEService() != null) {
						AviOnApplication.getInstance().getBLEService().pauseAndResume();
					}
					AviOnApplication.getInstance().getLocationService().start();
					isAskingForLocationPermission = false;
				}

				@Override
				public void onPermissionDenied(PermissionDeniedResponse response) {
					AviOnLogger.i(TAG, "Location permission onPermissionDenied(), permanently -> " + response.isPermanentlyDenied());
					isLocationPermissionPermanentlyDenied = response.isPermanentlyDenied();
					isAskingForLocationPermission = false;
				}

				@Override
				public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
					AviOnLogger.i(TAG, "Location permission onPermissionRationaleShouldBeShown()");
					token.continuePermissionRequest();
				}
			}).check();
			// This runs right after the request is launched, not after the answer, so BLE is
			// stopped while the prompt is open.
			if (AviOnApplication.getInstance().getBLEService() != null) {
				AviOnApplication.getInstance().getBLEService().stopBLE();
			}
		}
	}

	/**
	 * needForImages and needForFirmware choose between dialog branches, and
	 * showSettingsIfPermanentlyDenied decides whether a permanent denial opens settings or just
	 * ends the flow.
	 */
	@Background(serial = "storagePermit")
	public void checkStoragePermission(AuthorizedAviOnActivity activity, boolean needForImages, boolean needForFirmware, boolean showSettingsIfPermanentlyDenied) {
		synchronized (this) {
			if(isAskingForStoragePermission || isAskingForLocationPermission
						|| activity == null || !activity.isAvailable()) {
				AviOnLogger.i(TAG, "checkStoragePermission() is already working");
				return;
			}
			isAskingForStoragePermission = true;
		}
		// With neither location nor canReachRab(), the check gives up and releases the flag so a
		// later call can retry.
		if (isLocationPermissionGranted(context) || aviOnApplication.canReachRab()) {
			// Read before the requested mark is stored, so only the very first call sees true. For
			// example, on a fresh install with storage not granted, isFirstRequest is true and the
			// explanation dialog appears even though the system offers no rationale yet.
			boolean isFirstRequest = ! UserManager.wasStoragePermissionRequested();
			UserManager.storagePermissionRequested(true);

			AviOnLogger.i(TAG, "checkStoragePermission()");
			if (isWriteExternalStoragePermissionGranted(context)) {
				AviOnLogger.i(TAG, "WriteExternalStorage permission already granted");
				isAskingForStoragePermission = false;
			} else if (isFirstRequest || shouldShowWriteExternalStorageRequestPermissionRationale(activity)) {
				//I need to show dialog
				if (needForImages) {
					showExplanationPermissionsDialog(activity, R.string.permission_title_storage, R.string.permission_msg_explanation_storage, false);
				} else if (needForFirmware) {
					showExplanationPermissionsDialog(activity, R.string.permission_title_storage, R.string.permission_msg_explanation_storage, false);
				} else {
					showExplanationPermissionsDialog(activity, R.string.permission_title_storage, R.string.permission_msg_explanation_storage, false);
				}
			} else if (! isStoragePermissionPermanentlyDenied) {
				// A later request after a non-permanent denial with no rationale skips the
				// explanation and prompts directly.
				askForStoragePermission(activity);
			} else {
				AviOnLogger.i(TAG, "WriteExternalStorage permission denied permanently");
				// With settings disabled, the flow ends quietly and the flag is freed; otherwise
				// the flag stays held until the settings dialog is dismissed.
				if (showSettingsIfPermanentlyDenied) {
					if (needForImages) {
						showDeniedPermissionsDialog(activity, R.string.permission_title_storage, R.string.permission_msg_required_storage, true);
					} else if (needForFirmware) {
						showDeniedPermissionsDialog(activity, R.string.permission_title_storage, R.string.permission_msg_required_storage, true);
					} else {
						showDeniedPermissionsDialog(activity, R.string.permission_title_storage, R.string.permission_msg_required_storage, true);
					}
				} else {
					isAskingForStoragePermission = false;
				}
			}
		} else {
			isAskingForStoragePermission = false;
			AviOnLogger.i(TAG, "checkStoragePermission() no rab online and waiting for Location");
		}
	}

	private void askForStoragePermission(final AuthorizedAviOnActivity activity) {
		// Dexter itself turns down a request while another one is ongoing.
		{
			Dexter.withContext(activity).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
				@Override
				public void onPermissionGranted(PermissionGrantedResponse response) {
					AviOnLogger.i(TAG, "Write external storage permission just granted :)");
					isAskingForStoragePermission = false;
				}

				@Override
				public void onPermissionDenied(PermissionDeniedResponse response) {
					AviOnLogger.i(TAG, "Write external storage onPermissionDenied(), permanently -> " + response.isPermanentlyDenied());
					// On a permanent denial the flag is kept, and the settings dialog's dismissal
					// releases it.
					isStoragePermissionPermanentlyDenied = response.isPermanentlyDenied();

					if (isStoragePermissionPermanentlyDenied) {
						showDeniedPermissionsDialog(
								activity,
								R.string.permission_title_storage,
								R.string.permission_msg_required_storage,
								true
						);
					} else {
						isAskingForStoragePermission = false;
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
					AviOnLogger.i(TAG, "Write external storage onPermissionRationaleShouldBeShown()");
					token.continuePermissionRequest();
				}
			}).check();
		}
	}

	/**
	 * Runs on the UI thread. cancelable decides whether back or an outside tap can dismiss it;
	 * either way, dismissal releases both asking flags.
	 */
	@UiThread
	protected void showDeniedPermissionsDialog(
			final AuthorizedAviOnActivity activity, int titleResId, int messageResId, boolean cancelable) {
		AviOnLogger.i(TAG, "showDeniedPermissionsDialog()");
		// A second call while one is visible returns without touching the asking flags, which the
		// visible dialog's dismissal will clear.
		if(isShowingDeniedDialog) {
			AviOnLogger.i(TAG, "showDeniedPermissionsDialog() is already working");
			return;
		}
		isShowingDeniedDialog = true;
        deniedDialog = new CustomDialogBuilder(activity)
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setCancelable(cancelable)
				.setPositiveButton(context.getString(R.string.settings),
                        (DialogInterface ignored, int which) -> {
							// Both flags are cleared before leaving for settings, so a check made
							// on return can start a new flow.
							isAskingForLocationPermission = false;
							isAskingForStoragePermission = false;
							ignored.dismiss();
							// Opens this app's details page in system settings. NEW_TASK is needed
							// because the activity is started from the root context rather than
							// from the activity.
							Intent i = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", context.getPackageName(), null));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
                        })
				.create();


		deniedDialog.show();
		// Fires on any dismissal, including the settings button's own dismiss(), and resets all
		// flow state.
		deniedDialog.setOnDismissListener(dialog -> {
			isAskingForLocationPermission = false;
			isAskingForStoragePermission = false;
			isShowingDeniedDialog = false;
		});
	}

	/**
	 * isLocation picks which asking flag to release and which request to fire when the dialog
	 * closes.
	 */
	@UiThread
	protected void showExplanationPermissionsDialog(
			final AuthorizedAviOnActivity activity, int titleResId, int messageResId, final boolean isLocation) {
		AviOnLogger.i(TAG, "showExplanationPermissionsDialog()");
		// When this dialog cannot be shown, the caller's flag is released here; otherwise that
		// flow would stay blocked for good.
		if(isShowingExplanationDialog || activity == null || ! activity.isAvailable()) {
			AviOnLogger.i(TAG, "showExplanationPermissionsDialog() is already working");
			if(isLocation) {
				isAskingForLocationPermission = false;
			} else {
				isAskingForStoragePermission = false;
			}
			return;
		}
		isShowingExplanationDialog = true;
		explanationDialog = new CustomDialogBuilder(activity)
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setPositiveButton(context.getString(R.string.ok),
                        (ignored, which) -> ignored.dismiss())
				.create();

		explanationDialog.show();
		// Any dismissal, whether by OK, back or an outside tap, goes on to the system prompt, so
		// an explanation is always followed by a request.
		explanationDialog.setOnDismissListener(dialog -> {
			if(isLocation) {
				askForLocationPermission(activity);
			} else {
				askForStoragePermission(activity);
			}
			isShowingExplanationDialog = false;
		});
	}

}
