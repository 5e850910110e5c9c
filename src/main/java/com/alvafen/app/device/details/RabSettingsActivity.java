/*
 * Settings screen for one Rab device. It owns a RabDetailsViewModel, shows the device's internet
 * status text and icon, opens Wi-Fi configuration, and drives removal through the inherited
 * unClaimProcess using overlay and prompt dialogs. The info dialog is tracked by the dialog
 * reference plus two flags: infoDialogActive (the user opened it) and restoreInfoDialog (onPause
 * closed it). onPause, the save/restore pair and onResumeFragments work together so the dialog
 * reappears after a pause or recreation. Event-bus handlers reload status, fetch fresh info and
 * close dialogs, while a connection-state receiver registered in onStart and removed in onStop
 * updates the menu and configure button.
 */
package com.alvafen.app.device.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.common.InfoDialog;
import com.alvafen.app.common.InfoDialog_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.UnclaimInterface;
import com.alvafen.app.common.rab.RabConfigurationActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissInfoEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RabStatusUpdatedEvent;
import com.alvafen.bus.RefreshInfoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.RemoteStatus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_rab_settings)
public class RabSettingsActivity extends ItemSettingsActivity<RabDetailsViewModel> implements RabDetailsView,
		UnclaimInterface {

	private static String TAG = RabSettingsActivity.class.getSimpleName();
	/**
	 * Bundle keys under which the two info-dialog flags survive activity recreation.
	 */
	public static final String INFO_DIALOG_ACTIVE_ID = "INFO_DIALOG_ACTIVE_ID";
	public static final String INFO_DIALOG_RESTORE_ID = "INFO_DIALOG_RESTORE_ID";

	/**
	 * Identifies which Rab item to load; onCreate passes it to viewModel.initialize.
	 */
	@Extra("com.alvafen.app.device.details.RAB")
	protected ItemLocator locator;

	@ViewById(R.id.configure_button)
	protected Button configureButton;
	@ViewById(R.id.rab_network)
	protected TextView rabNetwork;
	@ViewById(R.id.rab_status_image)
	protected ImageView statusImage;

	/**
	 * A non-null infoDialog means a dialog is showing and receives date, time and device info
	 * updates. The two flags below decide whether showInfo should build one.
	 */
	private InfoDialog infoDialog = null;
	private boolean infoDialogActive = false;
	private boolean restoreInfoDialog = false;
	private OverlayDialog overlayDialog;

	/**
	 * The reference is cleared after dismissing, so a repeated DismissOverlayEvent or
	 * onItemNotFound call does nothing.
	 */
	private void dismissOverlay() {

		if (this.overlayDialog != null) {
			this.overlayDialog.dismiss();
			this.overlayDialog = null;
		}
	}

	/**
	 * Picks icon and text from three cases: online, offline, or neither. For example, online with
	 * an SSID configured gives connected_to_ssid formatted with that SSID, and neither state with
	 * remote status CONFIGURING gives configuring_internet_access. The text is parsed as HTML, so
	 * string resources may carry markup.
	 */
	private void loadStatus() {

		String text;

		if (viewModel.isOnline()) {
			statusImage.setImageResource(R.drawable.rab_status_online);
			if (viewModel.hasSSIDConfigured()) {
				text = getString(R.string.connected_to_ssid, viewModel.getSSID());
			} else {
				text = getString(R.string.connected_to_internet);
			}
		} else if (viewModel.isOffline()) {
			statusImage.setImageResource(R.drawable.rab_indicator_offline);
			if (viewModel.hasSSIDConfigured()) {
				text = getString(R.string.not_connected_to_ssid, viewModel.getSSID());
			} else {
				text = getString(R.string.not_connected_to_internet);
			}
		} else {
			statusImage.setImageResource(R.drawable.rab_indicator_unavailable);
			if (viewModel.getItem().getHardwareDescriptor().getRemoteStatus().equals(RemoteStatus.CONFIGURING)) {
				text = getString(R.string.configuring_internet_access);
			} else {
				text = getString(R.string.internet_access_not_configured);
			}
		}
		rabNetwork.setText(Html.fromHtml(text));
		AviOnLogger.i(TAG, text);
	}

	/**
	 * Shows the dialog when the user asked for it or it must be restored after a pause, reusing an
	 * existing instance instead of building a new one. When neither flag is set, any leftover
	 * dialog is dismissed and dropped.
	 */
	private void showInfo() {

		if (infoDialogActive || restoreInfoDialog) {
			if (infoDialog == null) {
				infoDialog = InfoDialog_.builder()
						.infoType(InfoDialog.InfoType.DISMISS)
						.title(viewModel.getName())
						.hardwareDescriptor(viewModel.getItem().getHardwareDescriptor())
						.shouldDisplayCheckUp(Boolean.FALSE)
						.build();
			}
			infoDialog.show(getSupportFragmentManager(), "INFO_DIALOG_FRAGMENT_ID");
			// Restoring happens once; infoDialogActive stays true until a DismissInfoEvent clears
			// it.
			restoreInfoDialog = false;
		} else if (infoDialog != null) {
			infoDialog.dismiss();
			infoDialog = null;
		}
	}

	@AfterViews
	protected void afterViews() {
		settingsHeader.setDeviceType(viewModel.getItem().getTypeTag());
		setActionBarTitle(getString(R.string.title_edit_rab));
		// The configure button starts enabled or dimmed according to whether the mesh is active.
		toggleConfigureButton();
	}

	@Override
	public void askForForceRemove() {

		final PromptDialog unregisterPrompt = new PromptDialog();
		unregisterPrompt.configureOkCancel(R.string.broken_device_title, R.string.device_broken_text,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Only the positive button acts, by showing progress and then forcing
						// removal; any other button just closes the prompt.
						if (which == DialogInterface.BUTTON_POSITIVE) {

							publishProgress(R.string.unregistering_device, R.string.processing_message);

							unClaimProcess.forceRemove();
						}
					}
				});
		unregisterPrompt.show(getActivity().getSupportFragmentManager(), TAG);
	}

	@Click({ R.id.configure_button })
	void configureWifi() {
		// Without Rab-editing permission the click does nothing.
		if (permissionsManager.isRabEditingAvailable()) {
			RabConfigurationActivity_.intent(this).itemLocator(this.viewModel.getLocator()).start();
		}
	}

	@Override
	protected boolean isRemoveEnabled() {
		return permissionsManager.isClaimingAvailable((viewModel).getItem());
	}

	@Override
	public void onBatteryDeviceUnclaimProcess() {

		this.overlayDialog = OverlayDialog_.builder()
				.overlayType(OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE)
				.itemName(viewModel.getName())
				.build();
		this.overlayDialog.show(getSupportFragmentManager(), OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE.toString());
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The view is attached before initialize because the view model calls back into this
		// activity during and after initialization.
		viewModel.setView(this);
		viewModel.initialize(locator, this);

		// Needs the loaded item, so it must follow initialize.
		unClaimProcess.init(viewModel.getItem(), this, getBLEService());

		// A Rab whose remote status is NOT_CONFIGURED sends the user straight to Wi-Fi
		// configuration on creation, still subject to the permission check in configureWifi.
		if (RemoteStatus.NOT_CONFIGURED.equals(viewModel.getItem().getHardwareDescriptor().getRemoteStatus())) {
			configureWifi();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_rab_settings, menu);
		return true;
	}

	@UiThread
	@Override
	protected void onDateAndTimeNotUpdated() {

		// Updates reach only an open dialog; when none is showing, the values are dropped.
		if (infoDialog != null) {
			infoDialog.updateDate(getString(R.string.no_sync));
			infoDialog.updateTime(getString(R.string.no_sync));
		}
	}

	@UiThread
	@Override
	protected void onDateInfoLoaded(final String date) {
		if (infoDialog != null) {
			infoDialog.updateDate(date);
		}
	}

	@Override
	public void onDeviceUnclaimProcess() {

		this.overlayDialog = OverlayDialog_.builder()
				.overlayType(OverlayDialog.OverlayType.UNCLAIM)
				.itemName(viewModel.getName())
				.build();
		this.overlayDialog.show(getSupportFragmentManager(), OverlayDialog.OverlayType.UNCLAIM.toString());
	}

	public void onEvent(final DismissInfoEvent infoDialogEvent) {
		// The dialog reported its own dismissal, so both the flag and the reference are cleared
		// and onResumeFragments will not reopen it.
		infoDialogActive = false;
		infoDialog = null;
	}

	public void onEvent(final DismissOverlayEvent overlay) {
		dismissOverlay();
	}

	public void onEventMainThread(final RabStatusUpdatedEvent updatedEvent) {
		loadStatus();
	}

	public void onEvent(final RefreshInfoEvent refreshInfoEvent) {
		// Starts a new ping and IP read; their results come back through refreshInfo.
		viewModel.fetchInfo();
	}

	@Override
	public void onEventMainThread(final UpdateCredentialsEvent updateCredentialsEvent) {
		AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating bottom and top menus.");
		this.invalidateOptionsMenu();
	}

	@Override
	@UiThread
	public void onItemNotFound() {

		// Replaces the unclaim overlay with a prompt. Positive retries the unclaim, neutral leads
		// to the force-remove prompt, and the third button just closes.
		dismissOverlay();

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {
					unClaimProcess.unClaim();
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					askForForceRemove();
				}
			}
		};

		final PromptDialog failRemoveDialog = new PromptDialog();
		failRemoveDialog.configure(listener, R.string.device_not_in_range, R.string.remove_failed, R.string.try_again,
				R.string.broken_device, R.string.cancel);
		// commitAllowingStateLoss lets the dialog be added even after the activity state was
		// saved, where a plain commit would throw.
		getSupportFragmentManager().beginTransaction()
				.add(failRemoveDialog, "com.alvafen.app.device.details.FAIL_REMOVE")
				.commitAllowingStateLoss();
	}

	@Override
	protected void onImageActive() {
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Stores the newest intent so later getIntent calls return it rather than the launching
		// one.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Every item is consumed after the superclass has seen it; only menu_info is handled here.
		super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.menu_info) {
			infoDialogActive = true;
			showInfo();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The dialog fragment is dropped on pause, and restoreInfoDialog marks it to be shown
		// again by onResumeFragments.
		if (infoDialog != null) {
			infoDialog.dismiss();
			restoreInfoDialog = true;
			infoDialog = null;
		}
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		infoDialogActive = savedInstanceState.getBoolean(INFO_DIALOG_ACTIVE_ID);
		restoreInfoDialog = savedInstanceState.getBoolean(INFO_DIALOG_RESTORE_ID);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		showInfo();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Only the flags are saved, not the dialog itself; showInfo rebuilds it from them.
		outState.putBoolean(INFO_DIALOG_ACTIVE_ID, infoDialogActive);
		outState.putBoolean(INFO_DIALOG_RESTORE_ID, restoreInfoDialog);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Paired with the unregister in onStop, so the receiver is active only while the activity
		// is started.
		BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived);

		unClaimProcess.registerReceivers();

		// Every start re-reads the item data and status, picking up changes made while stopped.
		refresh();
	}

	@Override
	protected void onStop() {

		super.onStop();

		BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived);

		eventManager.post(new UpdatedModelEvent(viewModel.getItem()));

		unClaimProcess.unRegisterReceivers();
	}

	@UiThread
	@Override
	protected void onTimeInfoLoaded(final String time) {
		if (infoDialog != null) {
			infoDialog.updateTime(time);
		}
	}

	@Override
	public void onUnClaimCompleted() {
		dismissOverlay();
		backToHome();
	}

	@Override
	public void onUnClaimFail() {
		// Hides any progress shown for the removal before reporting the failure.
		unpublishProgress();
		showMessage(getString(R.string.unclaim_fail));
	}

	@Click({ R.id.rab_link })
	void rabLink() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.lighting-vendor.example/s/connectedlighting/products/access-bridge/index.html"));
		startActivity(intent);
	}

	@UiThread
	@Override
	public void refresh() {

		loadItemData();
		loadStatus();
	}

	@UiThread
	@Override
	public void refreshInfo() {
		if (infoDialog != null) {
			// Firmware is passed as a one-element array holding the device version.
			infoDialog.updateFirmwareVersions(new String[] { viewModel.getDeviceVersion() });
			infoDialog.updateMACAddress(viewModel.getDeviceMAC());
			infoDialog.updateRabIp(viewModel.getIp());
		}
	}

	@Override
	protected void remove() {
		unClaimProcess.unClaim();
	}

	@UiThread
	protected void showMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@UiThread
	protected void toggleConfigureButton() {
		// The button is enabled only while the mesh is active; when disabled it is dimmed to 30%
		// opacity.
		final boolean meshActive = getBLEService().isMeshActive();
		this.configureButton.setEnabled(meshActive);
		this.configureButton.setAlpha((float) (meshActive ? 1.0 : 0.3));

	}

	@Override
	protected void updateName(final String name) {
		// refresh follows so the header and status show the new name immediately.
		viewModel.changeName(name);
		refresh();
	}

	/**
	 * Each connection-state broadcast recomputes the options menu and the configure button's
	 * enabled state.
	 */
	private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			invalidateOptionsMenu();
			toggleConfigureButton();
		}
	};

	@Override
	protected RabDetailsViewModel createViewModel() {
		// Uses the single-argument factory, so the view model is built without a root fragment.
		return RabDetailsViewModel_.getInstance_(this);
	}
}
