/*
 * Wraps one domain Item, found through an ItemLocator, for a view: it reads names, ids, type and
 * color capabilities, saves edits such as renames, pictures, add and remove, and sends live
 * lighting commands. initialize must run first. It stores the locator and the dirty flag, then
 * resolves the item from the current location, or from its copy when dirty. For hardware items it
 * then initializes hardwareDescriptorUtils and pings. Each lighting setter updates the item's
 * local operation state, sends the matching BLE command, then posts UpdatedOperationEvent. Many
 * getters dereference item or cast it to OperableItem unchecked, so they need an item of that
 * kind.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.bus.UpdatedOperationEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.operation.BoundedOperation;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.util.DateUtils;
import com.alvafen.util.PictureMapper;
import com.alvafen.utilities.misc.ColorsUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * T is the item type held in item. V is the optional view context, which is refreshed after
 * renames and successful pings.
 */
@EBean
public class ItemViewModel<T extends Item, V extends ViewModelContext> extends ViewModel {

	@Bean
	public HardwareDescriptorUtils hardwareDescriptorUtils;

	@Bean
	protected FirmwareManager firmwareManager;

	/**
	 * Null until initialize, and stays null when the locator matches nothing; initialize and
	 * cleanChanges both replace it.
	 */
	protected T item;
	protected EventManager eventManager = new EventManager();
	/**
	 * Read by tryFind on every lookup, so it must be set before find runs; initialize is the only
	 * method here that sets it.
	 */
	protected boolean dirty = false;
	/**
	 * Overwritten by each requestPicture or requestPictureProvider call; changePicture(Bitmap)
	 * reads it without requesting a new one.
	 */
	protected Uri requestedPictureUri;
	/**
	 * Checked both in doAfterInit and inside ping, so setDoPing(false) before initialize
	 * suppresses the first ping as well as later ones.
	 */
	protected boolean doPing = true;
	/**
	 * cleanChanges re-resolves the item only when this is non-null, that is, after initialize.
	 */
	protected ItemLocator itemLocator;

	protected V view;

	protected V getView() {
		return view;
	}

	public void setView(V view) {
		this.view = view;
	}

	@Override
	public void cleanChanges() {
		// After the parent discards changes, the item is looked up again so this model holds the
		// instance now in the location, not the edited one.
		super.cleanChanges();
		if(itemLocator != null) {
			this.item = find(itemLocator);
		}
	}

	public void initialize(ItemLocator itemLocator) {
		initialize(itemLocator, null);
	}

	public void initialize(ItemLocator itemLocator, V view) {
		initialize(itemLocator, view, false);
	}

	public void initialize(ItemLocator itemLocator, V view, boolean dirty) {
		if (itemLocator == null) {
			throw new RuntimeException("Must supply a operableItem locator to initialize ItemViewModel. Check your intent.");
		}
		// Locator, dirty flag and view are stored before find and doAfterInit, because tryFind
		// reads dirty and the ping callback refreshes view.
		this.itemLocator = itemLocator;
		this.dirty = dirty;
		this.view = view;
		item = find(itemLocator);
		doAfterInit();
	}

	protected void doAfterInit() {
		if (isHardwareDescriptorable()) {
			// The descriptor utilities are initialized before ping, so the version read starts
			// only after they hold this item.
			hardwareDescriptorUtils.init((HardwareDescriptorable) getItem());
			if (doPing) {
				ping();
			}
		}
	}

	protected T find(ItemLocator itemLocator) {
		// The cast to T is unchecked, so a mismatched item type is not caught here; an absent item
		// becomes null.
		return (T) tryFind(itemLocator).orNull();
	}

	/**
	 * dirty decides which location is searched. With no location, null is passed to Optional.fromNullable instead of
	 * calling findItem.
	 */
	protected Optional<Item> tryFind(ItemLocator itemLocator) {
		Location location = dirty ? getCurrentLocationCopy() : getCurrentLocation();
		return Optional.fromNullable(location != null ? location.findItem(itemLocator) : null);
	}

	public String getName() {
		return item.getName();
	}

	public boolean isController() {
		// Each type check compares the item's type tag and returns false rather than failing when
		// no item was found.
		return this.item != null && Item.Tag.CONTROLLER.equals(this.item.getTypeTag());
	}

	public boolean isDevice() {
		return this.item != null && Item.Tag.DEVICE.equals(this.item.getTypeTag());
	}

	public boolean isGroup() {
		return this.item != null && Item.Tag.GROUP.equals(this.item.getTypeTag());
	}

	public boolean isScene() {
		return this.item != null && Item.Tag.SCENE.equals(this.item.getTypeTag());
	}

	public void notifyUpdateModel() {
		eventManager.post(new UpdatedModelEvent(getItem()));
	}

	public String getIdentifier() {
		return item.getIdentifier();
	}

	public long getAviId() {
		return item.getAviId();
	}

	public long getMeshAviId() {
		return item.getMeshAviId();
	}

	public ItemLocator getLocator() {
		return item.getLocator();
	}

	public void changeName(String name) {
		// Order is set, save, refresh the view if any, then notify ChangesListener with the same
		// item instance.
		item.setName(name);

		save();
		if (view != null) {
			view.refresh();
		}
		ChangesListener.getInstance().notifyChanges(item);
	}

	public void remove() {
		// Always removes from the current location, even when the model was initialized dirty and
		// the item came from the copy.
		getCurrentLocation().removeItem(item);
		save();
	}


	public Uri requestPicture() {
		// Derives the output URI from the item identifier and keeps it for the following
		// changePicture call.
		requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.getIdentifier());
		return requestedPictureUri;
	}

	public Uri requestPictureProvider(Context context) {
		File photoFile = PictureMapper.allocatePictureFile(item.getIdentifier());
		requestedPictureUri =
				FileProvider.getUriForFile(context, "com.alvafen.fileprovider", photoFile);
		return requestedPictureUri;
	}

	public void changePicture(Uri filenameUri) throws FileNotFoundException {
		// requestPicture() both produces the target URI for preparePicture and sets
		// requestedPictureUri, whose string is then stored.
		PictureMapper.preparePicture(filenameUri, requestPicture());
		changePicture(requestedPictureUri.toString());
	}

	public void changePicture() throws FileNotFoundException {
		PictureMapper.preparePicture(requestPicture());
		changePicture(requestedPictureUri.toString());
	}

	public void changePicture(Bitmap bitmap) {
		// Writes to whatever URI an earlier request call left in requestedPictureUri.
		PictureMapper.saveBitmap(bitmap,
				requestedPictureUri, AviOnApplication.getInstance().getApplicationContext());
		changePicture(requestedPictureUri.toString());
	}

	public void changePicture(String uriString) {

		item.setPictureID(uriString);
		// The picture timestamp is the current time in milliseconds as a string.
		String mills = DateUtils.get().getCurrentTimeInMillis();
		item.setPictureLastUpdate(mills);

		// Clearing the uploaded flag marks the newly stored picture as not yet uploaded before
		// saving.
		item.setPictureUploaded(false);

		save();
	}

	public String getMacAddress() {
		if (isHardwareDescriptorable()) {
			// Returns the MAC address in upper case, or null for items without a hardware
			// descriptor.
			return ((HardwareDescriptorable) this.getItem()).getHardwareDescriptor().getMacAddress().toUpperCase();
		}
		return null;
	}

	public boolean isHardwareDescriptorable() {
		return item instanceof HardwareDescriptorable;
	}

	public boolean isBatteryPowered() {
		if (isHardwareDescriptorable()) {
			return ((HardwareDescriptorable) this.getItem()).getHardwareDescriptor().isBatteryPowered();
		}
		return false;

	}

	public void changeDeviceState() {
		((OperableItem) getItem()).toggle();
	}

	public String getPictureResource() {
		return item.getPicture();
	}

	public String getPictureLastUpdate() {
		return item.getPictureLastUpdate();
	}

	public T getItem() {
		return item;
	}

	public void setDIM(int level) {

		// The local dim state is updated only when the item has a dim operation, but the BLE dim
		// command and the event are sent either way.
		BoundedOperation dimOp = ((OperableItem) getItem()).getOperations().dim();
		if (dimOp != null) {
			dimOp.set(level);
		}

		getBLEService().dim(getAviId(), level);
		eventManager.post(new UpdatedOperationEvent());
	}

	public int getColorValue() {
		return ((OperableItem) getItem()).color();
	}

	public int getRGBWWhiteValue() {
		return ((OperableItem) getItem()).getWhiteRGBW();
	}

	public boolean deviceIsOn() {
		return ((OperableItem) getItem()).isOn();
	}

	public boolean isUpgradeable() {
		return isDevice() || isController();
	}

	public void setRGB(int color) {

		((OperableItem) getItem()).colorMode(ColorMode.RGB);
		((OperableItem) getItem()).color(ColorsUtils.hueFromColor(color).intValue());

		// The stored color is the hue derived from the packed color, while the BLE command gets
		// its separate red, green and blue channels.
		getBLEService().rgb(getAviId(), Color.red(color), Color.green(color), Color.blue(color));
		eventManager.post(new UpdatedOperationEvent());
	}

	public void setRGBW(int hue, int whiteValue) {

		((OperableItem) getItem()).colorMode(ColorMode.RGBW);

		((OperableItem) getItem()).color(hue);
		((OperableItem) getItem()).whiteRGBW(whiteValue);

		// The same int is stored as the item color and split into red, green and blue channels for
		// the command, alongside whiteValue.
		getBLEService().rgbw(getAviId(), Color.red(hue), Color.green(hue), Color.blue(hue), whiteValue);
		eventManager.post(new UpdatedOperationEvent());
	}

	public void setWhite(int value) {

		((OperableItem) getItem()).colorMode(ColorMode.WHITE);
		((OperableItem) getItem()).color(value);

		getBLEService().white(getAviId(), value);
		eventManager.post(new UpdatedOperationEvent());
	}

	public void setHSLCCT(int hue, int saturation, int kelvin) {

		((OperableItem) getItem()).colorMode(ColorMode.HSLCCT);

		((OperableItem) getItem()).HSLCCT(hue, saturation, kelvin);

		getBLEService().hscct(getAviId(), hue, saturation, kelvin);
		eventManager.post(new UpdatedOperationEvent());
	}

	public boolean isColorModeRGBW() {
		return ColorMode.RGBW.equals(((OperableItem) getItem()).colorMode());
	}

	public boolean isColorModeRGB() {
		return ColorMode.RGB.equals(((OperableItem) getItem()).colorMode());
	}

	public boolean isColorModeWhites() {
		return ColorMode.WHITE.equals(((OperableItem) getItem()).colorMode());
	}

	public Device getDeviceItem() {
		return (Device) item;
	}

	public Group getGroupItem(){
		return (Group) item;
	}

	public boolean supportsFanDemo() {
		return ((OperableItem) getItem()).supportFanDemo();
	}

	public boolean supportsRGBW() {
		// Non-groups answer for themselves. Groups check members, so an empty group yields true
		// because no member fails.
		if(!Item.Tag.GROUP.equals(item.getTypeTag())){
			return ((OperableItem) getItem()).supportRGBW();
		}

		// A group supports RGBW only when every member does
		for(OperableItem device: ((Group) getItem()).getDevices()){
			if(!device.supportRGBW()){
				return false;
			}
		}

		return true;
	}

	public boolean supportsRGB() {
		return ((OperableItem) getItem()).supportRGB();
	}

	public boolean supportsWhites() {
		return ((OperableItem) getItem()).supportWhite();
	}

	public void add() {
		getCurrentLocation().addItem(getItem());
		save();
	}

	public boolean hasColor() {
		// True when any one of the three color capabilities holds; for groups the RGBW part
		// follows the member rule above.
		return supportsRGBW() || supportsRGB() || supportsWhites();
	}

	public boolean needsColorModeSelector() {
		// A selector is needed only when the item offers both RGB and white modes.
		return supportsRGB() && supportsWhites();
	}

	public boolean hasActiveSchedule(){
		return ((OperableItem) getItem()).hasActiveSchedule();
	}

	public void setHasMixedDim(boolean hasMixedDim){
		((OperableItem) getItem()).setHasMixedDim(hasMixedDim);
	}

	public boolean isMixedGroup(){
		// True only for a group whose session reports a RAB online and whose item is flagged as
		// having mixed dim.
		return isGroup() && session.hasRabOnline() && ((OperableItem) getItem()).hasMixedDim();
	}

	public void ping() {
		if(doPing) {
			// Skips the read when there is no item or BLE service, when the item has no hardware
			// descriptor, or when it is battery powered.
			if (this.getItem() != null &&
					getBLEService() != null &&
					isHardwareDescriptorable() &&
					!isBatteryPowered()) {
				// processPingInfo is the callback for the response.
				getBLEService().readAllMicrocontrollersVersion((HardwareDescriptorable) this.getItem(), this::processPingInfo);
			}
		}
	}

	public void setDoPing(boolean doPing) {
		this.doPing = doPing;
	}

	public boolean processPingInfo(final MessageResponse response,
								   final MessageResponseCode responseCode) {
		// Any code other than FAIL, including null, counts as success and refreshes the view when
		// one is set.
		if (!MessageResponseCode.FAIL.equals(responseCode)) {
			if(this.view != null) {
				this.view.refresh();
			}
			return true;
		} else {
			return false;
		}
	}

	public CharSequence getScheduleDescription(Resources resources) {
		// Falls back to the localized no_schedule string when there is no active schedule.
		return hasActiveSchedule() ? ((OperableItem) getItem()).getNextScheduleAction() : resources.getString(R.string.no_schedule);
	}

	public void cancelActiveCountdown(){
		((OperableItem) getItem()).setActiveCountdown(false);
		AviOnApplication.getInstance().getCountdownService().stopTimer((OperableItem) this.item);
	}
}
