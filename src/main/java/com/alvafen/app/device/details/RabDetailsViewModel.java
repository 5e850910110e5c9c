/*
 * Presents one Rab item to a RabDetailsView: it asks the BLE service for a ping and for the device
 * IP, stores the returned IP in the item's hardware descriptor, and tells the view to redraw its
 * info panel. Most getters read straight from the item or its descriptor. doAfterInit, the BLE
 * callbacks and changePicture all call the view, so setView must be called before initialization.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.Rab;

import org.androidannotations.annotations.EBean;

@EBean
public class RabDetailsViewModel extends ItemViewModel<Rab, ViewModelContext> {

	private RabDetailsView view;

	private void fetchIp() {
		// Any response code other than FAIL counts as success. The IP is written into the
		// descriptor before refreshInfo, so the view reads the new value through getIp.
		getBLEService().readIP(item, (RabIPMessageResponse response, MessageResponseCode responseStatus) -> {
			if (!MessageResponseCode.FAIL.equals(responseStatus)) {
				item.getHardwareDescriptor().updateIp(response.getIp());

				view.refreshInfo();
			}
		});
	}

	@Override
	public void changeName(final String name) {
		super.changeName(name);
		getApplication().getChangesService().itemUpdated(getItem());
	}

	@Override
	public void changePicture(final String name) {
		super.changePicture(name);
		view.refresh();
	}

	@Override
	protected void doAfterInit() {
		super.doAfterInit();

		fetchInfo();
		view.refresh();
	}

	public void fetchInfo() {

		// With no item loaded nothing is requested. Otherwise the ping and the IP read are issued
		// one after another, and fetchIp does not wait for the ping result.
		if (this.item != null) {
			getBLEService().ping(getAviId(),
					(MessageResponse data, MessageResponseCode responseCode) -> processPingInfo(data, responseCode));
			fetchIp();
		}
	}

	public String getDeviceMAC() {
		return getHardwareDescriptor().getFormattedMacAddress();
	}

	public String getDeviceVersion() {
		return getHardwareDescriptor().getAvionFirmware();
	}

	public HardwareDescriptor getHardwareDescriptor() {
		return getItem().getHardwareDescriptor();
	}

	public String getIp() {
		return getHardwareDescriptor().getIp();
	}

	public String getLocationName() {
		return item.getLocation().getName();
	}

	public String getSSID() {
		return item.getSsid();
	}

	public boolean hasSSIDConfigured() {
		return item.hasSSIDConfigured();
	}

	public Boolean isConfigured() {
		return item.isConfigured();
	}

	public Boolean isOffline() {
		return item.isOffline();
	}

	public Boolean isOnline() {
		return item.isOnline();
	}

	/**
	 * Returns true and refreshes the view's info panel for any code but FAIL. The response data
	 * itself is never read.
	 */
	@Override
	public boolean processPingInfo(final MessageResponse data, final MessageResponseCode responseCode) {
		if (!MessageResponseCode.FAIL.equals(responseCode)) {
			view.refreshInfo();
			return true;
		}
		return false;
	}

	public void setView(final RabDetailsView view) {
		this.view = view;
	}

	@Override
	protected RabDetailsView getView() {
		return view;
	}
}
