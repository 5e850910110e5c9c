/*
 * Binds one OperableItem, shown as a device, group or scene row, to a list row and keeps the row's
 * widgets in step with the item's state. showItem swaps which item the row observes, precomputes
 * the name text and calls updateView. After that, item state changes, bus events (firmware,
 * sorting, connection, BLE data, per-item refresh) and dimmer drags all lead back to updateView.
 * updateView decides "selected" on the calling thread, posts the widget work to a handler in
 * separate try blocks so one failing section does not skip the others, and sets the OTA alert
 * icons directly. Dimmer levels leave the row as local broadcasts, and scene rows start or stop
 * their scene through the BLE service.
 */
package com.alvafen.app.device.list;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import androidx.core.text.PrecomputedTextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.app.component.RoundedImageViewWithShadow_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.bus.AvailableFirmwareEvent;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.OTALaunchEvent;
import com.alvafen.bus.SafeModeActionUnavailableEvent;
import com.alvafen.bus.SortItemsEvent;
import com.alvafen.bus.UpdateItemViewEvent;
import com.alvafen.domain.Capability;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.Item.Tag;
import com.alvafen.domain.ItemStateObservable;
import com.alvafen.domain.ItemStateObserver;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.RelatedItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.FontUtils;
import com.alvafen.util.MultipleStateSeekBar;
import com.alvafen.util.PictureMapper;
import com.alvafen.util.ViewUtils;
import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rits.cloning.Immutable;

/** A deep copy of an item keeps the row that shows the item (the row is no part of the item's data). */
@Immutable
public class OperableItemListItemViewHolder extends ViewHolder<OperableItem>
		implements ItemStateObserver, Subscriber {

	/**
	 * Tag passed to every AviOnLogger call in this class.
	 */
	private static String TAG = OperableItemListItemViewHolder.class.getSimpleName();
	
	/**
	 * Item currently shown; null until the first showItem call. This holder is registered as its
	 * state observer.
	 */
	private OperableItem operableItem;

	private View mBgLayout;
	private TextView imageTag;
	private ImageView imageTagProgressShadow;
	private TextView tagLabel;
	private TextView sensorConfigurationRequiredLabel;
	private TextView mScheduleLabel;
	private AppCompatTextView mLabel;
	private ImageView mCountdownOnOffImage;
	private View mOnOffLedLight;
	private MultipleStateSeekBar mDimmer;
	private View onOffButtons;
	private TextView offButton;
	private TextView onButton;
	private RoundedImageViewWithShadow_ mThumbnailWithShadow;
	private ImageView arrow;
	private ProgressBar mProgressBar;
	private ImageView mAlertIcon;
	private ImageView mDFUAlertIcon;
	private View mHandlerView;
	private View mOverView;
	private ViewGroup container;
	private TextView mTextProgress;
	private ImageView mTextProgressShadow;
    private LinearLayout arrowView;

	/**
	 * The constructor registers this holder here so the onEventMainThread methods receive events.
	 * The OTA and safe-mode click handlers post their events through it too.
	 */
	private EventManager eventManager = new EventManager();
	
	/**
	 * Action and extra keys used by sendDimming: the level goes under DIM_CHANGE and the item's
	 * avi id under ID.
	 */
	public static String BROADCAST_ACTION_DIM = "com.alvafen.app.device.list.DeviceListItem.DIM";
	public static String BROADCAST_ACTION_DIM_EXTRA = "com.alvafen.app.device.list.DeviceListItem.DIM_CHANGE";
	public static String BROADCAST_ACTION_DIM_EXTRA_ID = "com.alvafen.app.device.list.DeviceListItem.ID";

	
	/**
	 * Set from SortItemsEvent for every row. When true, updateView shows the overlay and the drag
	 * handle.
	 */
	private boolean onSortMode = false;
	
    /**
     * Level last sent live during a drag, or -1 when none was sent. Example: a live send of 128
     * followed by a release at 128 sends nothing more. If live sending was off, the value stays
     * -1, so the final level is sent once on release.
     */
    private int lastDimSent = -1;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the holder. updateView
     * and updateLastSeenView post all widget changes through it.
     */
    private final Handler uiThreadHandler = new Handler();

	/**
	 * Precomputed name text from prepareValuesForUpdate. updateView applies it, or falls back to
	 * plain setText when applying it throws.
	 */
	private PrecomputedTextCompat namePrecomputed;

	/**
	 * Light face for the name and schedule labels, applied in bold in the constructor.
	 */
	private Typeface customFont = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
	
	private Typeface mediumFont = FontUtils.getTypeface(FontUtils.Fonts.MEDIUM);


	private PermissionsManager permissionsManager;

	/**
	 * Text metrics of mLabel, read once in the constructor and reused for every precomputed name.
	 */
	private PrecomputedTextCompat.Params paramsForName;

	public OperableItemListItemViewHolder(View view, AviOnListAdapter listAdapter) {
		super(view, listAdapter);
		// Registering here means a holder receives bus events from the moment it exists, even
		// before showItem has set an item.
		eventManager.register(this);

		permissionsManager = PermissionsManager_.getInstance_(view.getContext());

		mBgLayout = view.findViewById(R.id.bg_layout);
		imageTag = view.findViewById(R.id.item_text_tag);
		imageTagProgressShadow = view.findViewById(R.id.item_text_tag_shadow);

		tagLabel = view.findViewById(R.id.item_tag_label);
		mLabel = view.findViewById(R.id.item_device_label);
		mScheduleLabel = view.findViewById(R.id.item_schedule);
		sensorConfigurationRequiredLabel = view.findViewById(R.id.sensor_configuration_needed);
		mCountdownOnOffImage = view.findViewById(R.id.countdown_on_off_image);
		mOnOffLedLight = view.findViewById(R.id.item_led_light);
		mDimmer = view.findViewById(R.id.item_dimming);
		onOffButtons = view.findViewById(R.id.on_off_buttons);
		offButton = view.findViewById(R.id.button_off);
		onButton = view.findViewById(R.id.button_on);
		mProgressBar = view.findViewById(R.id.item_device_image_progress);
		mThumbnailWithShadow = view.findViewById(R.id.item_device_thumbnail_with_shadow);
		mAlertIcon = view.findViewById(R.id.firmware_on_off_image);
		mDFUAlertIcon = view.findViewById(R.id.dfu_alert);
		mHandlerView = view.findViewById(R.id.handler_view);
		mOverView = view.findViewById(R.id.over_view);
		mTextProgress = view.findViewById(R.id.item_text_progress);
		mTextProgressShadow = view.findViewById(R.id.item_text_progress_shadow);
        arrowView = view.findViewById(R.id.arrow_view);
		arrow = view.findViewById(R.id.arrow);
		container = view.findViewById(R.id.container);
		
		FontUtils.applyFont(tagLabel, FontUtils.Fonts.MEDIUM, true);
		FontUtils.applyFont(mTextProgress, FontUtils.Fonts.MEDIUM);
		
		mLabel.setTypeface(customFont, Typeface.BOLD);
		mScheduleLabel.setTypeface(customFont, Typeface.BOLD);
		mTextProgress.setTypeface(mediumFont, Typeface.BOLD);

		// Read after mLabel's typeface is set just above, so the precomputed name is measured with
		// the font the label will actually draw.
		this.paramsForName = TextViewCompat.getTextMetricsParams(mLabel);
		
		if (mDimmer != null) {
			mDimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Sends the final level on release only when the item has dim operations and
					// the level differs from the last live send. lastDimSent is always reset so
					// the next drag starts clean.
					if (operableItem != null && operableItem.getOperations() != null &&operableItem.getOperations().hasDim()) {
						if (lastDimSent != operableItem.dim()) {
							sendDimming(operableItem.dim());
						}
					}
					lastDimSent = -1;
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Reacts only to user drags. The setProgress calls in updateView pass fromUser
					// false, so they never echo a level back out.
					if (operableItem != null &&operableItem.supportDim() && fromUser) {
						// A user-chosen level replaces any mixed group state before the new level
						// is stored on the item.
						operableItem.setHasMixedDim(false);
						operableItem.dim(progress);
						// Live sending during the drag happens for non-group items while the mesh
						// is active, and for groups only when the permission allows live group
						// dimming. In every other case the level goes out only in
						// onStopTrackingTouch.
						if ((AviOnApplication.getInstance().isMeshActive() && !Tag.GROUP.equals(operableItem.getTypeTag()))
								|| (Tag.GROUP.equals(operableItem.getTypeTag()) && permissionsManager.isGroupLiveDimAvailable())) {
							lastDimSent = progress;
							sendDimming(progress);
						}
						// Refreshes the row, including the percentage label, with the level just
						// stored.
						updateView();
					}
				}
			});
			// Slider range 0..255, the same scale as the item's dim values. updateView uses 255 as
			// the full-on default.
			mDimmer.setMax(255);
		}
		
		if (mAlertIcon != null) {
			// Both alert icons post the same OTALaunchEvent carrying the current item. In sort
			// mode updateView makes them unclickable.
			mAlertIcon.setOnClickListener(v -> eventManager.post(new OTALaunchEvent(operableItem)));
		}
		
		if (mDFUAlertIcon != null) {
			mDFUAlertIcon.setOnClickListener(v -> eventManager.post(new OTALaunchEvent(operableItem)));
		}
		
		if (arrowView != null) {
			// In safe mode the settings screen is not opened and a SafeModeActionUnavailableEvent
			// is posted instead. With no item bound, the click does nothing.
			arrowView.setOnClickListener(v -> {
				if (AviOnApplication.getInstance().getBLEService() != null &&
						AviOnApplication.getInstance().getBLEService().isOnSafeMode()) {
					eventManager.post(new SafeModeActionUnavailableEvent());
				} else {
					if (operableItem != null) {
						OperableItemSettingsActivity_.intent(itemView.getContext()).locator(operableItem.getLocator()).start();
					}
				}
			});	
		}

		// The item is cast to Scene. updateView makes these buttons visible only in its branch for
		// items that are neither devices nor groups.
		if (offButton != null && onButton != null) {
			offButton.setOnClickListener(v -> {
				if (AviOnApplication.getInstance().getBLEService() != null) {
					AviOnApplication.getInstance().getBLEService().stopScene((Scene) operableItem);
				}
			});
			onButton.setOnClickListener(v -> {
				if (AviOnApplication.getInstance().getBLEService() != null) {
					AviOnApplication.getInstance().getBLEService().startScene((Scene) operableItem);
				}
			});
		}

		// Swallows clicks while the overlay is shown
		mOverView.setOnClickListener(v -> {

		});
		// Test accounts refresh the device's last-seen label every second
		if (User.getInstance().getCredentials() != null && User.getInstance().getCredentials().isAviOnTestAccount()) {
			final Handler handler = new Handler();
			final Runnable lastSeenUpdater = new Runnable() {
				@Override
				public void run() {
					// The label is refreshed only for devices that have a positive raw last-seen
					// value. The runnable reschedules itself every 1000 ms in either case.
					if (operableItem != null && Tag.DEVICE.equals(operableItem.getTypeTag()) && operableItem.getLastSeenRaw() > 0) {
						updateLastSeenView();
					}
					handler.postDelayed(this, 1000);
				}
			};
			// Runs only while the row is attached, so a discarded row is not kept alive.
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					// Removing first ensures a detach and reattach never leaves two loops posting
					// in parallel.
					handler.removeCallbacks(lastSeenUpdater);
					handler.postDelayed(lastSeenUpdater, 1000);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					handler.removeCallbacks(lastSeenUpdater);
				}
			});
		}
		
	}
	
	/**
	 * Needs a non-null operableItem. It must run before updateView whenever the item or its name
	 * may have changed, as showItem and the firmware event handler do.
	 */
	private void prepareValuesForUpdate() {
		this.namePrecomputed = PrecomputedTextCompat.create(operableItem.getName(), paramsForName);
	}
	
	/**
	 * Fire-and-forget local broadcast of the level (0..255) and the item's avi id. This row does
	 * nothing with any reply.
	 */
	private void sendDimming(final int dim) {
		Intent dimIntent = new Intent(BROADCAST_ACTION_DIM);
		dimIntent.putExtra(BROADCAST_ACTION_DIM_EXTRA, dim);
		dimIntent.putExtra(BROADCAST_ACTION_DIM_EXTRA_ID, operableItem.getAviId());
		LocalBroadcastManager.getInstance(itemView.getContext()).sendBroadcast(dimIntent);
	}

	/**
	 * Only shows or updates the label and never hides it. updateView hides tagLabel before calling
	 * this, so the label stays invisible when the capability or the text is missing. Exceptions
	 * are only logged.
	 */
	private void setLastSeenLabel() {
		try {
			// The last-seen label is shown only for credentials with the installer capability;
			// the label is made visible only when last-seen text exists.
			if (User.getInstance().getCredentials() != null && User.getInstance().getCredentials().hasCapability(Capability.INSTALLER)) {
				if (operableItem.getLastSeen() != null) {
					tagLabel.setVisibility(View.VISIBLE);
					tagLabel.setText(operableItem.getLastSeen());
				}
			}
		} catch (Exception e) {
			AviOnLogger.e(TAG, "Error updating tag view: " + e.getMessage());
		}
	}

	/**
	 * Puts the slider in its mixed-values state only for a group whose members differ in dim level
	 * while RAB is reachable. updateView calls this after setting the progress, so it applies
	 * last.
	 */
	private void updateGroupStatus() {
		try {
			mDimmer.setMixedValuesState(Tag.GROUP.equals(operableItem.getTypeTag()) && AviOnApplication.getInstance().canReachRab() && getItem().hasMixedDim());
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating operableitem GroupStatus: " + e.getMessage()));
			AviOnLogger.e(TAG, "Error updating GroupStatus view: " + e.getMessage());
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Posts through the UI handler because the last-seen runnable and other callers need not run
	 * on that thread.
	 */
	private void updateLastSeenView() {
		if (operableItem != null && Tag.DEVICE.equals(operableItem.getTypeTag())) {
			uiThreadHandler.post(() -> setLastSeenLabel());
		}
	}

	private void updateView() {
		if (operableItem != null) {
			// Example: a scene row is always selected, a group that is off but has mixed dims is
			// selected, and a device that is off is not. The flag drives the highlighted look of
			// every widget below.
			boolean selected = Tag.SCENE.equals(operableItem.getTypeTag()) || operableItem.isOn() || (Tag.GROUP.equals(operableItem.getTypeTag()) && operableItem.hasMixedDim());

			uiThreadHandler.post(() -> {
				try {
					AviOnLogger.v(TAG, "updating OperableItemListItemViewHolder: " + operableItem.getName() + " - PIC downloaded " + operableItem.isPictureDownloaded());
					
					try {
						TextViewCompat.setPrecomputedText(mLabel, namePrecomputed);
					} catch (Exception e) {
						mLabel.setText(operableItem.getName());
						FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating precomputed name: " + e.getMessage()));
						AviOnLogger.e(TAG, "Error updating precomputed name: " + e.getMessage());
						e.printStackTrace();
					}

					try {
						// The thumbnail receives the inverted selected flag, the same flag that
						// turns the thumbnail shadow on below.
						PictureMapper.setImage(operableItem.getTypeTag(), mThumbnailWithShadow.getImageView(), 
								mProgressBar, operableItem.getPicture(), operableItem.getPictureLastUpdate(), !selected);
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating image: " + e.getMessage()));
						AviOnLogger.e(TAG, "Error updating image: " + e.getMessage());
						e.printStackTrace();
					}

					// Every tag widget is hidden first and each branch shows only what it needs:
					// devices get the last-seen label, groups the group label, and all other items
					// the scene tag and the on/off buttons.
					try {
						tagLabel.setSelected(selected);
						tagLabel.setVisibility(View.INVISIBLE);
						imageTag.setVisibility(View.INVISIBLE);
						imageTagProgressShadow.setVisibility(View.INVISIBLE);
						onOffButtons.setVisibility(View.GONE);
						if (Tag.DEVICE.equals(operableItem.getTypeTag())) {
							setLastSeenLabel();
						} else if (Tag.GROUP.equals(operableItem.getTypeTag())) {
							tagLabel.setVisibility(View.VISIBLE);
							tagLabel.setText(R.string.group_caps);
						} else {
							// With a picture the tag gets a 5 dp margin, no letter spacing, the
							// with-image colour and a shadow. Without one it gets a 15 dp margin,
							// 0.1 letter spacing and no shadow.
							boolean hasImage = operableItem.getPicture() != null;
							tagLabel.setVisibility(View.INVISIBLE);
							imageTag.setVisibility(View.VISIBLE);
							imageTag.setText(R.string.scene_caps);
							imageTag.setTextColor(hasImage ? getContentView().getResources().getColor(R.color.image_tag_with_image, AviOnApplication.getInstance().getTheme()) :
								getContentView().getResources().getColor(R.color.image_tag_no_image, AviOnApplication.getInstance().getTheme()));
							FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageTag.getLayoutParams();
							int margin = hasImage ?	ViewUtils.dpToPixels(AviOnApplication.getInstance(), 5) :
								ViewUtils.dpToPixels(AviOnApplication.getInstance(), 15);
							layoutParams.setMargins(margin, margin, margin, margin);
							imageTag.setLayoutParams(layoutParams);
							imageTag.setLetterSpacing(hasImage ? 0 : 0.1f);
							imageTagProgressShadow.setVisibility(hasImage ? View.VISIBLE : View.INVISIBLE);
							onOffButtons.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating tag viewholder: " + e.getMessage()));
						AviOnLogger.e(TAG, "Error updating tag view: " + e.getMessage());
						e.printStackTrace();
					}
					
					try {
						// When selected: dim 0 with last value 0 shows full (255), a nonzero dim
						// shows the dim, and otherwise the last value shows (dim 0, last 180 gives
						// 180). When not selected the slider shows 0.
						if (operableItem.supportDim()) {
							if (selected) {
								if (operableItem.dim() == 0 && operableItem.dimLastValue() == 0)
									mDimmer.setProgress(255);
								else if (operableItem.dim() != 0)
									mDimmer.setProgress(operableItem.dim());					
								else
									mDimmer.setProgress(operableItem.dimLastValue());

							} else {
								mDimmer.setProgress(0);
							}
						}
						// Dimmable items show the slider, non-dimmable non-scene items show the
						// LED, and the scene check comes last so scenes show neither.
						if (operableItem.supportDim()) {
							mOnOffLedLight.setVisibility(View.GONE);
							mDimmer.setVisibility(View.VISIBLE);
						} else if (!Tag.SCENE.equals(operableItem.getTypeTag())) {
							mOnOffLedLight.setVisibility(View.VISIBLE);
							mDimmer.setVisibility(View.GONE);
						}
						if (Tag.SCENE.equals(operableItem.getTypeTag())) {
							mOnOffLedLight.setVisibility(View.GONE);
							mDimmer.setVisibility(View.GONE);
						}
						
						// The slider accepts touches only when the permissions manager allows
						// control of this item.
						mDimmer.setEnabled(permissionsManager.isControlAvailable(operableItem));
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating powerdim viewholder: " + e.getMessage()));
						AviOnLogger.e(TAG, "Error updating powerdim view: " + e.getMessage());
						e.printStackTrace();
					}

					try {
						mBgLayout.setSelected(selected);
						mLabel.setSelected(selected);
						mScheduleLabel.setSelected(selected);
						mOnOffLedLight.setSelected(selected);
						mThumbnailWithShadow.setHasShadow(!selected);
						arrow.setSelected(selected);
						// Shows the next scheduled action when a schedule is active, otherwise the
						// no-schedule text.
						if (operableItem.hasActiveSchedule()) {
							mScheduleLabel.setText(operableItem.getNextScheduleAction());
						} else {
							mScheduleLabel.setText(R.string.no_schedule);
						}
						// A sensor whose first child is a controller without an operable item still needs configuration
						Optional<Item> childItem;
						// Short-circuit order matters here: childItem is assigned only after the
						// device checks pass, and it is read only once isPresent has confirmed it.
						boolean controllerISOff = (operableItem instanceof Device &&
								((Device)operableItem).getHardwareDescriptor().supportMMSSensor() &&
								!((Device)operableItem).getChildren().isEmpty() &&
								(childItem = AviOnApplication.getInstance().getSession().getCurrentLocation().findItem(((RelatedItem) ((Device)operableItem).getChildren().get(0)).getAvid())).isPresent() &&
								(childItem.get() instanceof Controller) &&
								!(((Controller) childItem.get()).hasOperableItem()));
						
						// The configuration notice takes the place of the schedule label.
						// INVISIBLE keeps the schedule's space in the layout.
						if (controllerISOff) {
							sensorConfigurationRequiredLabel.setVisibility(View.VISIBLE);
							mScheduleLabel.setVisibility(View.INVISIBLE);
						} else {
							sensorConfigurationRequiredLabel.setVisibility(View.GONE);
							mScheduleLabel.setVisibility(View.VISIBLE);
						}
						mCountdownOnOffImage.setSelected(selected);
						if (operableItem.isActiveCountdown()) {
							mCountdownOnOffImage.setVisibility(View.VISIBLE);
						} else {
							mCountdownOnOffImage.setVisibility(View.GONE);
						}

						mAlertIcon.setSelected(selected);

						// In sort mode the overlay covers the row and swallows clicks, the alert
						// icons stop responding, and the handle is shown and set as the drag
						// handle. Otherwise the overlay appears only for devices with a mandatory
						// OTA.
						if (onSortMode || operableItem.isBeingSorted()) {
							mOverView.setVisibility(View.VISIBLE);
							mAlertIcon.setClickable(false);
							mDFUAlertIcon.setClickable(false);
							mHandlerView.setVisibility(View.VISIBLE);
							setDragHandleView(mHandlerView);
						} else {
							mOverView.setVisibility(Tag.DEVICE.equals(operableItem.getTypeTag()) && ((Device)operableItem).getHardwareDescriptor().getMandatoryOta() != null ? View.VISIBLE : View.GONE);
							mAlertIcon.setClickable(true);
							mDFUAlertIcon.setClickable(true);
							mHandlerView.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating misc viewholder: " + e.getMessage()));
						AviOnLogger.e(TAG, "Error updating misc view: " + e.getMessage());
						e.printStackTrace();
					}

					try {
						// The percentage is cleared first, then shown only when permitted, for
						// dimmable non-scene items without mixed dims and a nonzero slider. It
						// reads the slider progress set earlier in this same block.
						mTextProgress.setVisibility(View.GONE);
						mTextProgress.setText("");
						mTextProgressShadow.setVisibility(View.GONE);
						if (mDimmer != null &&
								permissionsManager.isVisibleDimLevelAvailable() && !Tag.SCENE.equals(operableItem.getTypeTag()) &&
								operableItem.supportDim() &&
								!operableItem.hasMixedDim() &&
								(mDimmer.getProgress() != 0)) {
							mTextProgress.setVisibility(View.VISIBLE);
							mTextProgress.setText(AviOnApplication.getInstance().getResources().getString(R.string.dim_level_value, OperableItem.getPercentDimFromFullValue(mDimmer.getProgress())));
							mTextProgressShadow.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating progress viewholder: " + e.getMessage()));
						AviOnLogger.e(TAG, "Error updating progress view: " + e.getMessage());
						e.printStackTrace();
					}
					// Runs after every section above, so the mixed-values state is applied on top
					// of the progress just set.
					updateGroupStatus();
				} catch (Exception e) {					
					FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating operableitem viewholder: " + e.getMessage()));
					AviOnLogger.e(TAG, "Error updating main view: " + e.getMessage());
					e.printStackTrace();
				}
			});

			// This block is not posted, so it runs on the calling thread right away. Both icons
			// are hidden first and then handed to OTAHelper only while the BLE service exists and
			// is not in safe mode.
			try {
				mAlertIcon.setVisibility(View.INVISIBLE);
				mDFUAlertIcon.setVisibility(View.INVISIBLE);
				// The alert icon is also skipped for devices in DFU status. The DFU icon check
				// below does not exclude them.
				if (AviOnApplication.getInstance().getBLEService() != null
						&& !AviOnApplication.getInstance().getBLEService().isOnSafeMode()
						&& Tag.DEVICE.equals(operableItem.getTypeTag()) && !((Device)operableItem).getHardwareDescriptor().isOnDFUStatus()) {
					OTAHelper.showAlertIcon(((Device)operableItem).getHardwareDescriptor(), mAlertIcon, container, mDFUAlertIcon, permissionsManager.isDeviceUpgradingAvailable());
				} else {
					mAlertIcon.setVisibility(View.INVISIBLE);
				}

				if (AviOnApplication.getInstance().getBLEService() != null
						&& !AviOnApplication.getInstance().getBLEService().isOnSafeMode()
						&& Tag.DEVICE.equals(operableItem.getTypeTag())) {
					OTAHelper.showDFUAlertIcon(((Device)operableItem).getHardwareDescriptor(), mDFUAlertIcon, mAlertIcon, permissionsManager.isDeviceUpgradingAvailable());
				} else {
					mDFUAlertIcon.setVisibility(View.INVISIBLE);
				}
				// A mandatory OTA hides the settings arrow and shows the click-swallowing overlay,
				// so the row cannot be used except through the alert icons.
				if (Tag.DEVICE.equals(operableItem.getTypeTag()) && ((Device)operableItem).getHardwareDescriptor().getMandatoryOta() != null) {
					arrowView.setVisibility(View.GONE);
					mOverView.setVisibility(View.VISIBLE);
				} else if (arrowView != null) {
					arrowView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating operableitem OTA icons: " + e.getMessage()));
				AviOnLogger.e(TAG, "Error updating OTA view: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

    /**
     * Every row reacts to this event, not only the row of the affected device, and each one
     * rebuilds its name text and refreshes.
     */
    public void onEventMainThread(AvailableFirmwareEvent event) {
		prepareValuesForUpdate();
        updateView();
    }

	@Override
	public void onStateChanged(ItemStateObservable stateObservable) {
		updateView();

	}

	@Override
	public OperableItem getItem() {
		return operableItem;
	}

	@Override
	public void showItem(OperableItem item) {
		if (operableItem != null) {
			operableItem.removeStateObserver(this);
		}
		this.operableItem = item;
		this.operableItem.addStateObserver(this);
		prepareValuesForUpdate();
		updateView();
	}
	
    public void onEventMainThread(UpdateItemViewEvent event) {
    	// Dereferences operableItem, so this assumes showItem has already run. Only the row whose
    	// avi id matches refreshes.
    	if (event.getId() == operableItem.getAviId()) {
			updateView();
    	}
    }

    public void onEventMainThread(SortItemsEvent event) {
        // Every row takes the new sort mode and redraws with or without the overlay and the drag
        // handle.
        onSortMode = event.isOnSortMode();
        updateView();
    }
    
	public void onEventMainThread(ConnectionEvent connectionEvent) {
		AviOnLogger.i(TAG, "ConnectionEvent received, state: " + connectionEvent.isConnected());
		// Any connection change refreshes the row, since safe mode and BLE service state decide
		// the OTA icons.
		updateView();
	}

	public void onEventMainThread(AviOnBleDataEvent aviONBleDataEvent) {
		// Refreshes only when the BLE data targets this row's item id. Like the id check above, it
		// assumes an item is bound.
		if(aviONBleDataEvent.getBleTarget() == operableItem.getAviId()) {
			updateView();
		}
	}
	
}
