/*
 * Base screen for viewing and changing the settings of one item, which can be a device or a
 * controller, shared by screens that pick the view model and the item-specific actions. onCreate
 * builds the view model through createViewModel, and every later method reads the item, its name
 * and its ids from it. The options menu is rebuilt from the account type, mesh state, permissions
 * and firmware state, and selections route to removal, firmware dialogs, OTA updates, cloning, the
 * sniffer or test messages. The name is edited in a dialog, and the picture is taken through an
 * activity result. fetchDate pings the device over BLE and passes its formatted date and time to
 * the abstract callbacks.
 */
package com.alvafen.app.device.details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.common.FirmwareStatusDialog_;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess;
import com.alvafen.app.device.list.CloneConfigurationActivity_;
import com.alvafen.app.device.list.CloneConfigurationViewModel;
import com.alvafen.app.device.test.SendTestMessageActivity_;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.domain.Controller;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.User;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AviOnEditText;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.utilities.NavigationUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class ItemSettingsActivity<VM extends ItemViewModel> extends AuthorizedAviOnActivity
		implements Subscriber
{
	/**
	 * Fragment-manager tag under which the firmware status dialog is shown.
	 */
	private static String FIRMWARE_UPDATES_DIALOG_TAG = "FIRMWARE_UPDATES_DIALOG_TAG";
	
	@ViewById(R.id.settings_header)
	protected SettingsHeader settingsHeader;
	
	@Bean
	protected OverlayDialogHelper overlayDialogHelper;

    @Bean
    protected UnClaimProcess unClaimProcess;

    /**
     * Null until onCreate runs, and every method below dereferences it without a check.
     */
    protected VM viewModel;

	protected abstract VM createViewModel();

	protected abstract boolean isRemoveEnabled();

	protected abstract void updateName(String deviceName);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		viewModel = createViewModel();
	}

	protected abstract void refresh();
	
	@Click(R.id.edit_name)
	protected void editName()
	{
		// Without edit permission the tap does nothing and no dialog opens.
		if (permissionsManager.isEditingAvailable(viewModel.getItem()))
		{
			final EditText input = new AviOnEditText(this);
			input.setText(viewModel.getName());
			final AlertDialog ad = new CustomDialogBuilder(this)
					.setTitle(getString(R.string.edit_name))
					.setCustomView(input)
					.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        // intentionally blank
                    })
					.setNegativeButton(getString(R.string.cancel),
							(dialog, which) -> KeyboardUtils.dismissKeyboard(getBaseContext(), input))
					.create();
			KeyboardUtils.showKeyboard(ad);
			ad.show();
			input.selectAll();
			// The positive button only exists after show, and replacing its listener here stops
			// the dialog from closing by default, so an empty name leaves it open and shows an
			// error.
			ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
				// Only whitespace counts as empty, but updateName gets the untrimmed text, so the
				// leading and trailing spaces of a valid name are kept.
				if (TextUtils.isEmpty(input.getText().toString().trim()))
				{
					input.setError(getString(R.string.device_name_empty));
				}
				else
				{
					updateName(input.getText().toString());
					KeyboardUtils.dismissKeyboard(getBaseContext(), input);
					ad.dismiss();
				}
				
			});
		}
	}
	
	@Click(R.id.item_image)
	protected void editPicture()
	{
		obtainImage();
	}
	
	protected void backToHome()
	{
		unpublishProgress();
		NavigationUtils.navigateParent(this);
	}
	
	protected void loadItemData()
	{
		settingsHeader.setItemTitle(viewModel.getName())
		.setItemImage(viewModel.getPictureResource())
		.setItemImageDate(viewModel.getItem().getPictureLastUpdate())
		.setItemImageSelected(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_device_details, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = super.onPrepareOptionsMenu(menu);

		if (menu != null)
		{
			// Read once and used to enable the send message, force OTA, sniffer and firmware
			// update items.
			boolean meshIsActive = getBLEService().isMeshActive();
			MenuItem removeItem = menu.findItem(R.id.menu_remove);
			if (removeItem != null)
			{
				removeItem.setEnabled(isRemoveEnabled());
				removeItem.setVisible(isRemoveEnabled());
			}
			
			// Gates send message, force OTA and mock success items; it is reassigned further down
			// with a different credential check.
			boolean isAviOnTestAccount = User.isAuthenticated()
			                             && User.getInstance().getCredentials().isTestAccount();
			MenuItem sendMessageItem = menu.findItem(R.id.menu_send_message);
			if (sendMessageItem != null)
			{
				sendMessageItem.setVisible(isAviOnTestAccount);
				sendMessageItem.setEnabled(meshIsActive);
			}
			MenuItem forceOTAItem = menu.findItem(R.id.menu_force_ota);
			if (forceOTAItem != null)
			{
				forceOTAItem.setVisible(isAviOnTestAccount && (viewModel.isDevice() || viewModel.isController()));
				forceOTAItem.setEnabled(meshIsActive);
			}
			MenuItem mockSuccessMessagesItem = menu.findItem(R.id.menu_mock_success_messages);
			if (mockSuccessMessagesItem != null)
			{
				mockSuccessMessagesItem.setVisible(isAviOnTestAccount && (viewModel.isDevice() || viewModel.isController()));
			}
			MenuItem otauItem = menu.findItem(R.id.menu_otau);
			if (otauItem != null) {
			    // Shown only if the item is upgradeable, has descriptor utils, needs a firmware
			    // update, has firmware available and the user may upgrade it; any false step hides
			    // it.
			    if (viewModel.isUpgradeable())
			    {
					if (viewModel.hardwareDescriptorUtils != null
							&& viewModel.hardwareDescriptorUtils.isFirmwareNeedsUpdate())
					{
						if (viewModel.hardwareDescriptorUtils.isAvailableFirmware()
								&& permissionsManager.isUpgradeAvailable(viewModel.getItem()))
						{
							otauItem.setVisible(true);
						}
						else
						{
							otauItem.setVisible(false);
						}
					}
					else
					{
						otauItem.setVisible(false);
					}
				}
				else
				{
					otauItem.setVisible(false);
				}
			}
			MenuItem infoItem = menu.findItem(R.id.menu_info);
			if (infoItem != null) {
				infoItem.setVisible(viewModel.getItem().isHardwareDescriptorable());
			}

            MenuItem cloneItem = menu.findItem(R.id.menu_clone);
			if (cloneItem != null)
			{
			    // The && order matters: the HardwareDescriptorable and Controller casts run only
			    // after isController is true, and the item must be mains powered with at least one
			    // other non-battery controller of the same kind in the current location.
			    if ((viewModel.isController())
			        && (getBLEService().isMeshActive())
			        && (!((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().isBatteryPowered())
			        && (!CloneConfigurationViewModel.getControllersOfSameKindAndNonBattery((Controller) viewModel.getItem(), session.getCurrentLocation()).isEmpty()))
				{
					cloneItem.setVisible(true);
				}
				else
				{
					cloneItem.setVisible(false);
				}
			}
			
			// From here on the flag uses isAviOnTestAccount rather than isTestAccount, and only
			// the sniffer item below reads it.
			isAviOnTestAccount = User.isAuthenticated()
			               && User.getInstance().getCredentials().isAviOnTestAccount();
			MenuItem snifferItem = menu.findItem(R.id.menu_sniffer);
			if (snifferItem != null)
			{
				snifferItem.setVisible(isAviOnTestAccount);
				snifferItem.setEnabled(meshIsActive);
			}
			MenuItem firmwareUpdatesItem = menu.findItem(R.id.firmware_updates);
			if (firmwareUpdatesItem != null) {
				// Visible for installers on hardware-descriptorable items, but only enabled while
				// the mesh is active.
				boolean isVisible = permissionsManager.isInstaller() && viewModel.getItem().isHardwareDescriptorable();
				firmwareUpdatesItem.setVisible(isVisible);
				firmwareUpdatesItem.setEnabled(meshIsActive);
			}
		}

		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				backToHome();
				return true;
			case R.id.menu_remove:
				remove();
				return true;
			case R.id.firmware_updates:
				// The selection counts as handled even when no dialog is shown.
				if (viewModel.getItem().isHardwareDescriptorable()) {
					FirmwareStatusDialog_.builder()
							.itemLocator(viewModel.getItem().getLocator())
							.build()
							.show(getSupportFragmentManager(), FIRMWARE_UPDATES_DIALOG_TAG);
				}
				return true;
			case R.id.menu_send_message:
				if (User.getInstance().getCredentials().isTestAccount())
				{
					launchSendTestMessage();
					return true;
				}
				// falls through to the clone screen
			case R.id.menu_clone:
				CloneConfigurationActivity_.intent(this)
						                   .itemLocator(this.viewModel.getLocator())
						                   .start();
				return true;
			case R.id.menu_force_ota:
				if (User.getInstance().getCredentials().isTestAccount())
				{
					forceOTA();
					return true;
				}
				// falls through to the regular OTA update
			case R.id.menu_otau:
				launchOTAU();
				return true;
			case R.id.menu_sniffer:
				SnifferActivity_.intent(this)
						.itemLocator(viewModel.getLocator())
						.start();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@UiThread
	protected void launchOTAU()
	{
		// The annotation makes the call run on the UI thread even when launchOTAU is called from a
		// BLE callback thread.
		OTAHelper.startOTA(viewModel.getItem(), this);
	}
	
	private void forceOTA()
	{
		// Sends the OTA command straight through the BLE service, skipping the checks in OTAHelper
		// that launchOTAU uses.
		getBLEService().ota(viewModel.getAviId());
	}
	
	private void launchSendTestMessage()
	{
		SendTestMessageActivity_.intent(this)
				.deviceId(viewModel.getAviId())
				.start();
	}
	
	/**
	 * Pings the device and, if its date and time are set, reads and reports them;
	 * otherwise reports that they were not updated.
	 */
	void fetchDate()
	{
		// The same mesh id is used for the ping and for both reads it may trigger.
		long meshAviId = viewModel.getMeshAviId();
		getBLEService().ping(meshAviId, (response, responseCode) -> {
			PingMessageResponse pingMessageResponse = (PingMessageResponse) response;
			// The reads go out only if the view model accepts the ping and the flags equal
			// DATE_TIME_SET; every other outcome, including a failed ping, reports not updated.
			if (viewModel.processPingInfo(response, responseCode)
					&& PingMessageResponse.PingFlags.DATE_TIME_SET.equals(pingMessageResponse.getFlags()))
			{
				// The date and time reads are separate requests whose callbacks can arrive in
				// either order; a read that does not return SUCCESS reports nothing, so its
				// callback is never called.
				getBLEService().readDate(meshAviId, (dateResponse, dateResponseCode) -> {
					if (MessageResponseCode.SUCCESS.equals(dateResponseCode))
					{
						ReadDateMessageResponse dateMessageResponse = (ReadDateMessageResponse) dateResponse;
						// Test accounts get a second line with the same date in UTC, in
						// parentheses, which can differ by a day from the local one.
						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
						if (!User.getInstance().getCredentials().isTestAccount())
						{
							onDateInfoLoaded(sdf.format(dateMessageResponse.getDateFromDevice()));
						}
						else
						{
							SimpleDateFormat utcFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
							utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							onDateInfoLoaded(sdf.format(dateMessageResponse.getDateFromDevice())
							                 + "\n("
							                 + utcFormat.format(dateMessageResponse.getDateFromDevice())
							                 + ")");
						}
					}
				});
				getBLEService().readTime(meshAviId, (timeResponse, timeResponseCode) -> {
					if (MessageResponseCode.SUCCESS.equals(timeResponseCode))
					{
						ReadTimeMessageResponse timeMessageResponse = (ReadTimeMessageResponse) timeResponse;
						// 24-hour clock, e.g. "14:07:09". For test accounts the second line also
						// shows the time in UTC with the zone's short name.
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
						if (!User.getInstance().getCredentials().isTestAccount())
						{
							onTimeInfoLoaded(sdf.format(timeMessageResponse.getTimeFromDevice()));
						}
						else
						{
							SimpleDateFormat utcFormat = new SimpleDateFormat("HH:mm:ss z", Locale.US);
							utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							onTimeInfoLoaded(sdf.format(timeMessageResponse.getTimeFromDevice())
							                 + "\n("
							                 + utcFormat.format(timeMessageResponse.getTimeFromDevice())
							                 + ")");
						}
					}
				});
			}
			else
			{
				onDateAndTimeNotUpdated();
			}
		});
		// Sent right after the ping, without waiting for its reply, and its result is ignored by
		// this callback.
		HardwareDescriptorable item = viewModel.isHardwareDescriptorable() ? (HardwareDescriptorable) viewModel.getItem() : null;
		if (item != null) {
			getBLEService().readAllMicrocontrollersVersion(item, (success, faultCode) -> {

			});
		}
	}
	
	protected void obtainImage()
	{
		if (permissionsManager.isEditingAvailable(viewModel.getItem()))
		{
			// Storage permission is checked before camera permission; if either is missing, the
			// user is asked and no picture screen opens, so they must tap again once it is
			// granted.
			if (PermissionsHelper.isWriteExternalStoragePermissionGranted(this))
			{
				if (PermissionsHelper.isCameraPermissionGranted(this))
				{
					getBLEService().setExtendDisconnectPeriod(true);
					// IMAGE_ACTIVITY_CODE must match the check in onActivityResult.
					startActivityForResult(ObtainImageIntent.build(
							                                          getResources().getString(R.string.take_picture_description),
							                                          viewModel.requestPictureProvider(this),
							                                          getBaseContext()
					                                      ), AviOnApplication.IMAGE_ACTIVITY_CODE);
				}
				else
				{
					permissionsHelper.askForCameraPermission(this);
				}
			}
			else
			{
				permissionsHelper.checkStoragePermission(this, true, false, true);
			}
		}
	}

	protected abstract void onDateAndTimeNotUpdated();

	protected abstract void onTimeInfoLoaded(String time);

	protected abstract void onDateInfoLoaded(String date);
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Other request codes and cancelled results skip the picture handling and go straight to
		// super.
		if (resultCode == RESULT_OK && requestCode == AviOnApplication.IMAGE_ACTIVITY_CODE)
		{
			try
			{
				// The picture comes from the first source present: a content URI, then a bitmap in
				// the "data" extra, then the no-argument changePicture.
				if (intent != null && intent.getData() != null)
				{
					viewModel.changePicture(intent.getData());
				}
				else if (intent != null && intent.getExtras() != null && intent.getExtras()
						.get("data") != null)
				{
					viewModel.changePicture((Bitmap) intent.getExtras()
							.get("data"));
				}
				else
				{
					viewModel.changePicture();
				}
				// Saved only after the picture changed; a FileNotFoundException skips both the
				// save and onImageActive and shows an error instead.
				viewModel.save();
				onImageActive();
			}
			catch (FileNotFoundException e)
			{
				showMessage(R.string.error_fetch_image);
			}
		}
		// Runs for every result, so fragments and helpers still receive their own request codes.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	protected abstract void onImageActive();

	protected abstract void remove();
}
