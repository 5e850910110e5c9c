/*
 * Runs the settings screen for one device, group or scene, using an
 * OldOperableItemDetailsViewModel that onCreate initializes from the locator extras.
 * loadViewComponents runs after views bind, again on every resume, and after member or schedule
 * results; it builds presets, listeners, color mode and menus, then ends in refresh, which derives
 * control state from the view model and permissionsManager. Power, dim and color input writes the
 * view model and sends commands through the BLE service. Group and scene removal goes through a
 * confirmation dialog, BLE or server deletion, and broadcast receivers that finish the screen.
 * Receivers and view model events are registered in onStart and released in onStop, which also
 * saves the model.
 */
package com.alvafen.app.device.details;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.common.ConfirmationDialog;
import com.alvafen.app.common.DiagnoseTool;
import com.alvafen.app.common.HardwareDescriptorUtils;
import com.alvafen.app.common.InfoDialog;
import com.alvafen.app.common.InfoDialog_;
import com.alvafen.app.common.LumenPresetManager;
import com.alvafen.app.common.OldOperableItemDetailsViewModel;
import com.alvafen.app.common.OldOperableItemDetailsViewModel_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PresetManager;
import com.alvafen.app.common.PresetType;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.RGBWRowView;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.common.UnclaimInterface;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.countdown.CountdownActivity_;
import com.alvafen.app.device.schedule.ScheduleRepairLauncher;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.DiagnoseToolEvent;
import com.alvafen.bus.DismissInfoEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RefreshInfoEvent;
import com.alvafen.bus.RetryEvent;
import com.alvafen.bus.SceneEditEvent;
import com.alvafen.bus.SyncInfoEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.bus.UpdatedOperationEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Preset;
import com.alvafen.domain.Scene;
import com.alvafen.domain.User;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.rest.PushChanges;
import com.alvafen.util.DateUtils;
import com.alvafen.util.FontUtils;
import com.alvafen.util.MultipleStateSeekBar;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.RGBSeekBar;
import com.alvafen.util.ScreenUtils;
import com.alvafen.util.ViewUtils;
import com.alvafen.util.WhiteSeekBar;
import com.alvafen.utilities.NavigationUtils;
import com.alvafen.utilities.misc.ColorsUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Activity bound to the old settings layout; it implements DialogInterface.OnClickListener itself
 * so the removal ConfirmationDialog in remove() reports back to onClick.
 */
@EActivity(R.layout.old_activity_operable_item_settings)
public class OldOperableItemSettingsActivity extends ItemSettingsActivity<OldOperableItemDetailsViewModel>
    implements OperableItemDetailsView,
    UnclaimInterface, DialogInterface.OnClickListener, LifecycleOwner {
  /**
   * Milliseconds given to removeTimeout; if no change result cancels it first,
   * removeGroupTimeoutError shows an error and closes the screen.
   */
  private static final int REMOVE_TIMEOUT = 15000;
  public static final int ANIMATION_DURATION = 500;

  /**
   * Bundle key for infoDialogActive, written in onSaveInstanceState and read back in
   * onRestoreInstanceState.
   */
  public static final String INFO_DIALOG_ACTIVE_ID = "INFO_DIALOG_ACTIVE_ID";

  /**
   * Bundle key for restoreInfoDialog, saved and restored alongside INFO_DIALOG_ACTIVE_ID.
   */
  public static final String INFO_DIALOG_RESTORE_ID = "INFO_DIALOG_RESTORE_ID";

  /**
   * Fragment tag under which the group or scene removal confirmation dialog is shown.
   */
  private static final String REMOVE_TAG = "com.alvafen.app.group.REMOVE";
  private static String TAG = OldOperableItemSettingsActivity.class.getSimpleName();

  public static final float PRESET_ENABLE_OPACITY = 1f;
  public static final float PRESET_DISABLE_OPACITY = 0.5f;

  @ViewById(R.id.power_off_icon)
  protected ImageView powerOffIcon;
  @ViewById(R.id.power_on_icon)
  protected ImageView powerOnIcon;
  @ViewById(R.id.controls)
  protected LinearLayout controls;
  @ViewById(R.id.lm_preset_container)
  protected LinearLayout lumenPresetViewContainer;
  @ViewById(R.id.control_section)
  protected View controlSection;
  @ViewById(R.id.preset_title)
  protected TextView presetTitle;
  @ViewById(R.id.lumen_preset_view)
  protected GenericLumensPresetView lumenPresetView;
  @ViewById(R.id.temperature_layout)
  protected LinearLayout tempLayout;
  @ViewById(R.id.rgb_layout)
  protected LinearLayout rgbLayout;
  @ViewById(R.id.transition_block)
  protected LinearLayout transitionBlock;
  @ViewById(R.id.transition_icon)
  protected ImageView transitionIcon;
  @ViewById(R.id.group_block)
  protected LinearLayout groupBlock;
  @ViewById(R.id.scene_block)
  protected LinearLayout sceneBlock;
  @ViewById(R.id.countdown_block)
  protected LinearLayout countdownBlock;
  @ViewById(R.id.temp_dim)
  protected LinearLayout tempDimLayout;
  @ViewById(R.id.rgb_dim)
  protected LinearLayout rgbDimLayout;
  @ViewById(R.id.rgbw_layout)
  protected LinearLayout rgbwLayout;
  @ViewById(R.id.fan_controls)
  protected FanControlsView fanControlsView;
  @ViewById(R.id.power_on_off)
  protected Button powerOnOffButton;
  @ViewById(R.id.power_on_off_dim)
  protected LinearLayout powerOnOffDim;
  @ViewById(R.id.item_dimming)
  protected MultipleStateSeekBar powerOnOffSeekBar;
  @ViewById(R.id.rgb_item_dimming)
  protected RGBSeekBar rgbDimming;
  @ViewById(R.id.white_item_dimming)
  protected WhiteSeekBar whiteDimming;
  @ViewById(R.id.mode_whites)
  protected Button modeWhites;
  @ViewById(R.id.mode_rgb)
  protected Button modeRGB;
  @ViewById(R.id.color_mode_toggle)
  protected LinearLayout modeToggleLayout;
  @ViewById(R.id.red_slider)
  protected RGBWRowView redSlider;
  @ViewById(R.id.green_slider)
  protected RGBWRowView greenSlider;
  @ViewById(R.id.blue_slider)
  protected RGBWRowView blueSlider;
  @ViewById(R.id.white_slider)
  protected RGBWRowView whiteSlider;
  @ViewById(R.id.enable_candlelight)
  protected Switch enableCandlelight;
  @ViewById(R.id.candlelight_container)
  protected LinearLayout candlelightContainer;
  @ViewById(R.id.generic_white_preset_view)
  protected GenericPresetsView genericWhitePresetView;
  @ViewById(R.id.generic_rgb_preset_view)
  protected GenericPresetsView genericRgbPresetView;
  @ViewById(R.id.generic_rgbw_preset_view)
  protected GenericPresetsView genericRgbwPresetView;
  @ViewById(R.id.trim_high_control)
  protected CustomCellView trimHighCell;
  @ViewById(R.id.group_status)
  protected CustomCellView groupStatusCell;
  @ViewById(R.id.item_text_progress)
  protected TextView mTextProgress;
  @ViewById(R.id.item_text_progress_shadow)
  protected ImageView mTextProgressShadow;
  @ViewById(R.id.set_dimmer_speed_button)
  protected View setDimmerSpeedButton;
  @Extra("com.alvafen.app.device.details.DEVICE")
  protected ItemLocator locator;
  @Extra
  protected ItemLocator sceneLocator = null;
  @App
  protected AviOnApplication application;
  @Bean
  protected ScheduleRepairLauncher scheduleRepairLauncher;
  @Bean
  protected FavoriteManager favoriteManager;
  @Bean
  protected DiagnoseTool diagnoseTool;
  @Bean
  protected LumenPresetManager lumensPresetManager;
  @Bean
  protected PresetManager presetManager;
  @Bean
  protected MembersRunner membersRunner;
  /**
   * Created in afterInject; its observed state drives the saving, error and saved overlays through
   * handleState, and it receives the high trim values from lumen preset selection.
   */
  private TrimmingViewModel trimmingModel;

  /**
   * RGB by default; setupView switches it to RGBW for RGBW-capable items, and the same value is
   * handed to both color preset views.
   */
  private PresetType presetType;

  private MultiplexDeviceDetailsViewModel multiplexDeviceDetailsViewModel;

  /**
   * The currently shown info dialog, or null; set to null on pause, on DismissInfoEvent, or when
   * showInfo dismisses it.
   */
  private InfoDialog infoDialog = null;

  /**
   * True once the user opens info from the menu; showInfo keeps the dialog up while it is set, and
   * DismissInfoEvent clears it.
   */
  private boolean infoDialogActive = false;

  /**
   * Set in onPause when an info dialog was open, so the next showInfo reopens it once and then
   * clears the flag.
   */
  private boolean restoreInfoDialog = false;

  private ProgressDialog progressDialog;

  /**
   * Schedules removeGroupTimeoutError after a server-side group delete; onGroupRemoved cancels it
   * when a DELETE change result arrives.
   */
  private ThrottledCommand removeTimeout = ThrottledCommand.create(REMOVE_TIMEOUT);

  /**
   * Set by remove() only for groups, so onClick can tell a group confirmation from a scene
   * confirmation; a negative answer resets it.
   */
  private boolean removingGroup = false;

  /**
   * Limits favorite toggles to one view model update per 1000 ms window.
   */
  private ThrottledCommand favoritesThrottler = ThrottledCommand.create(1_000);

  /**
   * White channel passed with hue-derived colors for RGBW items on the hue slider; this class
   * never changes it from 0.
   */
  private int whiteValue = 0;

  private OverlayDialog overlayDialog;

  /**
   * Set in setupView when product CCT presets are used and the first one reports isCustomPreset;
   * while true, setEnabledColorControls leaves the 2700 and 5000 presets alone.
   */
  private boolean usingCustomCCTPresets;

  /**
   * On a BLE connection change, rebuilds the options menu and reevaluates whether the transition
   * block can be edited.
   */
  private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      supportInvalidateOptionsMenu();
      enableTransitionEdit();
    }
  };

  /**
   * Second receiver on the same connection action; it only rebuilds the options menu.
   */
  private BroadcastReceiver connectionStateChangedReceived = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      supportInvalidateOptionsMenu();
    }
  };

  /**
   * When the BLE service reports a group update, queues the current item as updated in the changes
   * service so the server copy follows.
   */
  private BroadcastReceiver groupUpdatedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      AviOnApplication.getInstance().getChangesService().itemUpdated(viewModel.getItem());
    }
  };

  /**
   * Set only after the user confirms group removal; the receivers below ignore removal broadcasts
   * until then, and the model update receiver switches from refreshing to closing the screen.
   */
  private boolean groupRemoved = false;

  /**
   * Forwards BLE group removal broadcasts to onGroupRemovedBLE, but only after this screen started
   * a removal.
   */
  private BroadcastReceiver onGroupRemovedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (groupRemoved) {
        onGroupRemovedBLE(intent);
      }
    }
  };

  /**
   * Handles the changes executor's model-updated broadcast: during a group removal it ends the
   * screen through onGroupRemoved, otherwise it redraws from the updated model.
   */
  private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (groupRemoved) {
        onGroupRemoved(intent);
      } else {
        refresh();
      }
    }
  };

  /**
   * Handles the broadcast for no applied changes; during a group removal the screen still closes,
   * so a failed delete does not leave the progress dialog up.
   */
  private BroadcastReceiver changesFailBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (groupRemoved) {
        onGroupRemoved(intent);
      }
    }
  };

  /**
   * The transition block is only editable for scenes and only with the scene transition
   * permission; devices and groups always get it disabled.
   */
  private void enableTransitionEdit() {
    boolean enableTransitionEdit = viewModel.isScene() && permissionsManager.isScenesTransitionAvailable();

    transitionBlock.setEnabled(enableTransitionEdit);

    transitionIcon.setEnabled(enableTransitionEdit);
  }

  private BluetoothLeService getBleService() {
    return application.getBLEService();
  }

  /**
   * Picks the group status text: "various levels" for a mixed group, otherwise all on or all off
   * from the group's own on state.
   */
  private int getMemberStatusCellRes() {
    if (viewModel.isMixedGroup()) {
      return R.string.member_status_various_levels;
    } else {
      return viewModel.getGroupItem().isOn() ? R.string.member_status_all_on : R.string.member_status_all_off;
    }
  }

  /**
   * Hides both power icons and all three color layouts, used when the item has no color capability
   * or is an empty group.
   */
  private void hideComponents() {
    powerOffIcon.setVisibility(View.GONE);
    powerOnIcon.setVisibility(View.GONE);
    tempLayout.setVisibility(View.GONE);
    rgbLayout.setVisibility(View.GONE);
    rgbwLayout.setVisibility(View.GONE);
  }

  /**
   * Sets the color section from the view model. Items with a mode selector start in RGB when their
   * color mode is RGB or RGBW, otherwise in whites. Items without a selector try whites, then RGB,
   * then RGBW. Candlelight disables the white controls. The slider not in use is reset to its mode
   * default so it shows no stale value.
   */
  private void initColorMode() {
    tempDimLayout.setSelected(viewModel.deviceIsOn() && !viewModel.isCandlelightActive());
    rgbDimLayout.setSelected(true);
    tempDimLayout.setEnabled(viewModel.deviceIsOn() && !viewModel.isCandlelightActive());
    rgbDimLayout.setEnabled(viewModel.deviceIsOn());
    modeToggleLayout.setEnabled(viewModel.deviceIsOn());
    whiteDimming.setTemperatureBounds(viewModel.getItem().getWhiteMin(), viewModel.getItem().getWhiteMax());
    modeToggleLayout.setVisibility(viewModel.needsColorModeSelector() ? View.VISIBLE : View.GONE);
    if (!viewModel.isEmptyGroup()) {
      if (viewModel.needsColorModeSelector()) {
        // RGBW color mode shares the RGB layout here; only items without the selector get the
        // per-channel RGBW sliders.
        if (viewModel.isColorModeRGB() || viewModel.isColorModeRGBW()) {
          modeRGB();
          rgbDimming.setProgress(viewModel.getColorValue());
          whiteDimming.setTemperatureValue(ColorOperation.defaultValue(ColorMode.WHITE));
          // Products flagged RGBW-preset-only hide the hue slider row, leaving only presets; the
          // same test appears in modeRGB and the RGBW branch.
          rgbDimLayout.setVisibility(
              viewModel.getItem().isHardwareDescriptorable() && ((HardwareDescriptorable) viewModel
                  .getItem()).getHardwareDescriptor()
                  .getProduct()
                  .isRgbwPresetOnly() ? View.GONE : View.VISIBLE);
          genericRgbPresetView.setPresetValues(rgbDimming,
              whiteDimming,
              0);
        } else {
          modeWhites();
          whiteDimming.setTemperatureValue(viewModel.getColorValue());
          rgbDimming.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
          genericWhitePresetView.setPresetValues(rgbDimming,
              whiteDimming,
              0);
        }
      } else {
        // Candlelight drives the white level itself, so the stored color value is only pushed to
        // the white slider when candlelight is off.
        if (viewModel.supportsWhites()) {
          modeWhites();
          if (!viewModel.isCandlelightActive()) {
            whiteDimming.setTemperatureValue(viewModel.getColorValue());
          }
          genericWhitePresetView.setPresetValues(rgbDimming,
              whiteDimming,
              0);
        } else if (viewModel.supportsRGB()) {
          modeRGB();
          rgbDimming.setProgress(viewModel.getColorValue());
          genericRgbPresetView.setPresetValues(rgbDimming,
              whiteDimming,
              0);
        } else if (viewModel.supportsRGBW()) {
          // Splits the stored color into channel sliders; for example 0xFF336699 gives red 51,
          // green 102, blue 153, while white comes from its own view model value.
          modeRGBW();
          int colorValue = viewModel.getColorValue();
          rgbDimming.setProgress(colorValue);
          redSlider.getSlider().setProgress(Color.red(colorValue));
          greenSlider.getSlider().setProgress(Color.green(colorValue));
          blueSlider.getSlider().setProgress(Color.blue(colorValue));
          whiteSlider.getSlider().setProgress(viewModel.getRGBWWhiteValue());
          AviOnLogger.d(TAG, "rgbw color value: " + colorValue);
          AviOnLogger.d(TAG, "rgbw rgbDimming progress: " + rgbDimming.getProgress());
          rgbDimLayout.setVisibility(
              viewModel.getItem().isHardwareDescriptorable() && ((HardwareDescriptorable) viewModel
                  .getItem()).getHardwareDescriptor()
                  .getProduct()
                  .isRgbwPresetOnly() ? View.GONE : View.VISIBLE);
          genericRgbwPresetView.setPresetValues(redSlider.getSlider(),
              greenSlider.getSlider(),
              blueSlider.getSlider(),
              whiteSlider.getSlider());
          // Enables every control in the section so the RGBW sliders respond; refresh later
          // applies the on-state and permission rules.
          ViewUtils.setEnabledRecursive(controlSection, true);
        } else {
          hideComponents();
        }
      }
    } else {
      hideComponents();
    }
  }

  /**
   * Dimmer speed button is shown only for items that support speed dimming and opens
   * DimmerSpeedDialog.
   */
  private void initDimmerSpeed() {
    setDimmerSpeedButton.setOnClickListener(view -> showDimmerSpeedDialog());

    setDimmerSpeedButton.setVisibility(viewModel.getItem().supportSpeedDimmer() ? View.VISIBLE : View.GONE);
  }

  /**
   * Shows the fan controls and builds their view model only for items supporting fan demo;
   * otherwise multiplexDeviceDetailsViewModel stays null.
   */
  private void initFanControls() {
    if (viewModel.supportsFanDemo()) {
      fanControlsView.setVisibility(View.VISIBLE);
      multiplexDeviceDetailsViewModel =
          new MultiplexDeviceDetailsViewModel(fanControlsView, viewModel);
    }
  }

  /**
   * Shows the stored favorite state for this location, then routes toggles through
   * favoritesThrottler so rapid taps within a second collapse before the view model and the
   * UpdatedModelEvent listeners see them.
   */
  private void initFavorites() {
    settingsHeader.setItemFavChecked(
        favoriteManager.isFavorite(session.getCurrentLocation(), viewModel.getItem()));
    settingsHeader.setItemFavChangeListener((compoundButton, checked) -> favoritesThrottler.post(() -> {
      if (checked) {
        AviOnLogger.d(TAG, "Add item to Favorites");
        viewModel.addFavorite();
      } else {
        AviOnLogger.d(TAG, "Remove item from Favorites");
        viewModel.removeFavorite();
      }
      eventManager.post(new UpdatedModelEvent());
    }));
  }

  /**
   * A sceneLocator extra means the item is being edited as a member of a scene.
   */
  private boolean isEditingSceneMember() {
    return sceneLocator != null;
  }

  /**
   * Final step of a server-side group removal: a DELETE result cancels the pending timeout, then
   * the progress dialog is hidden and the screen closes for any result.
   */
  private void onGroupRemoved(Intent intent) {
    if (((PushChanges.ChangesAction) intent.getSerializableExtra(ChangesExecutor.CHANGE_ACTION))
        .equals(PushChanges.ChangesAction.DELETE)) {
      removeTimeout.cancel();
    }
    publishProgress(false);
    finish();
  }

  /**
   * Ignores removal broadcasts for other groups; a missing id reads as 0, which only matches an
   * item whose id is 0. On a match, the view model removal is called with true.
   */
  private void onGroupRemovedBLE(Intent intent) {
    if (intent.getLongExtra(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), 0) != viewModel.getAviId()) {
      return;
    }
    viewModel.removeGroup(true);
  }

  /**
   * Wires every interactive control once per loadViewComponents; calling it again replaces the
   * previous listeners.
   */
  private void registerCallbacks() {
    powerOnOffButton.setOnClickListener(view -> {
      viewModel.changeDeviceState();
      refresh();
      updateDevice();
    });

    // The dim row toggles power the same way as the button; updateDevice then sends the current
    // dim level for dimmable items.
    powerOnOffDim.setOnClickListener(view -> {
      viewModel.changeDeviceState();
      refresh();
      updateDevice();
    });
    // Dim slider ranges 0 to 255 (set in setupView). Release always sends the final level over BLE
    // and stores it, even for groups that did not dim live while dragging.
    powerOnOffSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        getBLEService().dim(viewModel.getAviId(), seekBar.getProgress());
        processDimModelChange(seekBar.getProgress());
        eventManager.post(new UpdatedOperationEvent());
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          viewModel.setHasMixedDim(false);
          // Non-group items always dim live while dragging. Groups dim live only when the live group
          // dim permission is granted. Otherwise they are dimmed once, on release.
          boolean isNotGroup = !viewModel.isGroup();
          if (isNotGroup || viewModel.isGroup() && permissionsManager.isGroupLiveDimAvailable()) {
            getBLEService().dim(viewModel.getAviId(), progress);
            processDimModelChange(progress);
            eventManager.post(new UpdatedOperationEvent());
          }
        }

        // The percent label is skipped for scenes and non-dimmable items, but programmatic
        // progress changes still update it.
        if (seekBar != null) {
          if (!Item.Tag.SCENE.equals(viewModel.getItem().getTypeTag()) && viewModel.getItem().supportDim()) {
            updateDimLevel(progress);
          }
        }
      }
    });
    // Releasing or dragging the white slider syncs the white preset view's selection with the new
    // temperature.
    whiteDimming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        genericWhitePresetView.setPresetValues(null, ((WhiteSeekBar) seekBar), 0);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // A manual white temperature resets the hue slider to its default, so only one color
          // mode shows a chosen value.
          viewModel.setWhite(whiteDimming.getTemperatureValue());
          rgbDimming.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
          genericWhitePresetView.setPresetValues(null, ((WhiteSeekBar) seekBar), 0);
        }
      }
    });
    // Returning true consumes the touch, so the white slider ignores drags while the item is off
    // or the slider is disabled.
    whiteDimming.setOnTouchListener((v, event) -> !viewModel.deviceIsOn()
        || !(whiteDimming.isEnabled()));
    // Hue slider: progress is a hue turned into a color by ColorsUtils.colorFromHue; RGBW items
    // get it with the whiteValue field as white channel, others as plain RGB.
    rgbDimming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        genericRgbPresetView.setPresetValues(((RGBSeekBar) seekBar), null, 0);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          if (viewModel.supportsRGBW()) {
            viewModel.setRGBW(ColorsUtils.colorFromHue(progress), whiteValue);
          } else {
            viewModel.setRGB(ColorsUtils.colorFromHue(progress));
          }
          // Picking a hue resets the white slider to its default temperature, mirroring the white
          // slider listener.
          whiteDimming.setTemperatureValue(ColorOperation.defaultValue(ColorMode.WHITE));
        }

        if (fromUser) {
          genericRgbPresetView.setPresetValues(((RGBSeekBar) seekBar), null, 0);
        }
      }
    });
    // Consumes touches while the item is off or the hue slider is disabled, the same rule as the
    // white slider.
    rgbDimming.setOnTouchListener((v, event) -> !viewModel.deviceIsOn()
        || !(rgbDimming.isEnabled()));

    transitionBlock.setOnClickListener(v -> TransitionsDetailActivity_.intent(OldOperableItemSettingsActivity.this)
        .locator(viewModel.getItem().getLocator())
        .start());

    // Stores the candlelight flag first so later UI reads see it, then sends it over BLE and
    // redraws once the command returns.
    enableCandlelight.setOnCheckedChangeListener((buttonView, isChecked) -> {
      viewModel.setCandlelightIsActive((isChecked));

      getBLEService().enableCandlelight(viewModel.getAviId(), isChecked, (status, handle) -> refresh());
    });

    setupRGBWDimming();

    enableTransitionEdit();

    // Opens trimming for the high trim value of this controller; lowTrimConfiguration false
    // selects the high side.
    trimHighCell.setOnClickListener(v -> TrimmingActivity_.intent(OldOperableItemSettingsActivity.this)
        .controllerLocator(viewModel.getItem().getLocator())
        .deviceId(viewModel.getAviId())
        .lowTrimConfiguration(false)
        .start());
  }

  /**
   * Queues the group delete with the changes service and arms the timeout; a changes broadcast or
   * removeGroupTimeoutError then closes the screen.
   */
  private void removeGroupFromServer() {
    AviOnApplication.getInstance().getChangesService().itemDeleted(viewModel.getItem());
    removeTimeout.post(this::removeGroupTimeoutError);
  }

  /**
   * Scene mode hides the whole bottom controls block. Otherwise each block is enabled from
   * permissions, and scenes swap the group block for the transition block.
   */
  private void setBottomMenu() {
    if (!viewModel.isInSceneMode()) {
      transitionBlock.setVisibility(View.GONE);

      // Group block: anyone with group editing, or with group access on a non-group item to add it
      // to a group.
      ViewUtils.enableDisableView(groupBlock,
          permissionsManager.isGroupEditingAvailable() || (permissionsManager.hasGroupAccess() && !viewModel
              .isGroup()));

      ViewUtils.enableDisableView(countdownBlock,
          permissionsManager.isCountdownAvailable(viewModel.getItem()));

      // Scenes cannot be grouped, so the group block is replaced by the transition block, which
      // needs the transition permission.
      if (viewModel.isScene()) {
        groupBlock.setVisibility(View.GONE);

        transitionBlock.setVisibility(View.VISIBLE);

          boolean sceneAccess = permissionsManager.isScenesEditingAvailable() || (permissionsManager
              .hasScenesAccess() && !viewModel.isScene());

          ViewUtils.enableDisableView(sceneBlock, sceneAccess);
          ViewUtils.enableDisableView(transitionBlock, permissionsManager.isScenesTransitionAvailable());
        }
    } else {
      controls.setVisibility(View.GONE);
    }
  }

  private void setOnOffText() {
    if (viewModel.deviceIsOn()) {
      powerOnOffButton.setText(getString(R.string.on));
    } else {
      powerOnOffButton.setText(getString(R.string.off));
    }
  }

  /**
   * Dimmable items show the dim row with the slider at the item's dim level; others show a plain
   * on/off button, disabled for an empty group. The dim row only looks selected when the item is
   * on and controllable.
   */
  private void setPowerOnOff() {
    FontUtils.applyFont(powerOnOffButton, FontUtils.Fonts.LIGHT);
    powerOnOffButton.setSelected(viewModel.deviceIsOn());
    powerOnOffDim.setSelected(viewModel.deviceIsOn() && permissionsManager.isControlAvailable(viewModel.getItem()));
    if (viewModel.getItem().supportDim()) {
      powerOnOffDim.setVisibility(View.VISIBLE);
      powerOnOffButton.setVisibility(View.GONE);

      powerOnOffSeekBar.setProgress(viewModel.getItem().dim());
      updateDimLevel(viewModel.getItem().dim());


    } else {
      powerOnOffButton.setVisibility(View.VISIBLE);
      powerOnOffButton.setEnabled(!viewModel.isEmptyGroup());
      powerOnOffDim.setVisibility(View.GONE);
    }
  }

  /**
   * Header schedule text comes from the view model, rendered with this activity's resources.
   */
  private void setScheduleInfo() {
    settingsHeader.setItemScheduleDescription(viewModel.getScheduleDescription(getResources()).toString());
  }

  /**
   * One listener serves all four RGBW sliders, so any channel change sends the full current color
   * and white together.
   */
  private void setupRGBWDimming() {
    SeekBar.OnSeekBarChangeListener rgbwSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        genericRgbwPresetView.setPresetValues(redSlider.getSlider(),
            greenSlider.getSlider(), blueSlider.getSlider(), whiteSlider.getSlider());
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // Packs the three channel values with alpha 1; for example red 255, green 128, blue 0
          // gives 0x01FF8000, sent with the white slider value.
          viewModel.setRGBW(
              Color.argb(1, redSlider.getProgressValue(),
                  greenSlider.getProgressValue(),
                  blueSlider.getProgressValue()),
              whiteSlider.getProgressValue());
          genericRgbwPresetView.setPresetValues(redSlider.getSlider(),
              greenSlider.getSlider(), blueSlider.getSlider(), whiteSlider.getSlider());
        }
      }
    };

    redSlider.setOnSeekBarChangeListener(rgbwSeekBarListener);
    greenSlider.setOnSeekBarChangeListener(rgbwSeekBarListener);
    blueSlider.setOnSeekBarChangeListener(rgbwSeekBarListener);
    whiteSlider.setOnSeekBarChangeListener(rgbwSeekBarListener);

    genericRgbwPresetView.updateStatus(true);
  }

  /**
   * Sets the title by item kind, chooses color, white and lumen preset sets, applies fonts, and
   * decides which control sections and the high trim cell are shown.
   */
  private void setupView() {
    if (viewModel.isDevice()) {
      setActionBarTitle(getString(R.string.title_edit_device));
    } else if (viewModel.isGroup()) {
      setActionBarTitle(getString(R.string.title_edit_group));
    } else {
      setActionBarTitle(getString(R.string.title_edit_scene));
    }
    // Default RGB presets are kept unless the product defines at least 5 of its own; for example a
    // product with 4 presets still gets the defaults.
    presetType = PresetType.RGB;
    Set<Preset> rgbPresets = this.presetManager.getDefaultPresets(presetType);
    // product presets replace the defaults only when the product defines at least 5 of them
    if (viewModel.getItem().isHardwareDescriptorable() && presetManager
        .getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor()
                .getProduct(),
            presetType).size() >= 5) {
      rgbPresets = presetManager.getPresetsForProduct(
          ((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().getProduct(),
          presetType);
    }
    // RGBW items prefer product RGBW presets (5 or more). A group without its own descriptor uses
    // its first device's product when that product has vendor code 23 and product code 2 and at
    // least 5 RGBW presets. Otherwise the RGB set chosen above is kept.
    if (viewModel.supportsRGBW()) {
      if ((viewModel.getItem().isHardwareDescriptorable() && presetManager
          .getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor()
                  .getProduct(),
              PresetType.RGBW).size() >= 5)) {
        rgbPresets =
            presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem())
                    .getHardwareDescriptor().getProduct(),
                PresetType.RGBW);
      } else if (!viewModel.getItem().isHardwareDescriptorable() && viewModel.isGroup()
          && !viewModel.getGroupItem()
          .getDevices()
          .isEmpty()
          && viewModel.getGroupItem().getDevices().get(0).getHardwareDescriptor()
          .getProduct() != null
          && viewModel.getGroupItem().getDevices()
          .get(0)
          .getHardwareDescriptor()
          .getProduct()
          .getVendorCode() == 23
          && viewModel.getGroupItem().getDevices()
          .get(0)
          .getHardwareDescriptor()
          .getProduct()
          .getProductCode() == 2) {
        if (presetManager.getPresetsForProduct(viewModel.getGroupItem()
            .getDevices()
            .get(0)
            .getHardwareDescriptor()
            .getProduct(), PresetType.RGBW).size()
            >= 5) {
          rgbPresets = presetManager.getPresetsForProduct(viewModel.getGroupItem()
              .getDevices()
              .get(0)
              .getHardwareDescriptor()
              .getProduct(), PresetType.RGBW);
        }
      }
      presetType = PresetType.RGBW;
    }
    this.genericRgbPresetView.init(this.whiteDimming, this.rgbDimming, this.viewModel,
        this.viewModel.deviceIsOn(), sortPresets(rgbPresets), this.presetType);
    this.genericRgbwPresetView.init(this.whiteDimming, this.rgbDimming, this.viewModel,
        this.viewModel.deviceIsOn(), sortPresets(rgbPresets), this.presetType);
    // Lumen presets appear only for hardware-descriptor items outside scene member editing, and
    // only when the product has at least one.
    boolean shouldDisplayLumenPresets = false;
    if (viewModel.getItem().isHardwareDescriptorable() && !isEditingSceneMember()) {
      HardwareDescriptorUtils hardwareDescriptorUtils = new HardwareDescriptorUtils();
      hardwareDescriptorUtils.init((HardwareDescriptorable) viewModel.getItem());
      List<?> lumenPresets =
          Lists.newArrayList(lumensPresetManager.getLumenPresetsForProduct(hardwareDescriptorUtils
              .getProduct()));
      shouldDisplayLumenPresets = lumenPresets.size() > 0;
      if (lumenPresets.size() > 0) {
        lumenPresetViewContainer.setVisibility(View.VISIBLE);
      } else {
        lumenPresetViewContainer.setVisibility(View.GONE);
      }
    } else {
      lumenPresetViewContainer.setVisibility(View.GONE);
    }
    // White presets follow the same rule: CCT defaults unless the product has at least 5 CCT
    // presets.
    PresetType whitePresetType = PresetType.CCT;

    Set<Preset> defaultWhitePresets = this.presetManager.getDefaultPresets(whitePresetType);
    if ((viewModel.getItem().isHardwareDescriptorable() && presetManager
        .getPresetsForProduct(((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor()
                .getProduct(),
            whitePresetType).size() >= 5)) {
      defaultWhitePresets = presetManager.getPresetsForProduct(
          ((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().getProduct(),
          whitePresetType);

      // Only the first preset the set's iterator returns is checked for the custom flag.
      usingCustomCCTPresets =
          defaultWhitePresets.iterator().next().isCustomPreset();
    }

    this.genericWhitePresetView.init(this.whiteDimming, this.rgbDimming, this.viewModel,
        this.viewModel.deviceIsOn(), sortPresets(defaultWhitePresets), whitePresetType);

    FontUtils.applyFont(presetTitle, FontUtils.Fonts.REGULAR);
    FontUtils.applyFont(modeWhites, FontUtils.Fonts.REGULAR);
    FontUtils.applyFont(modeRGB, FontUtils.Fonts.REGULAR);
    FontUtils.applyFont(mTextProgress, FontUtils.Fonts.MEDIUM);
    mTextProgress.setTypeface(FontUtils.getTypeface(FontUtils.Fonts.MEDIUM), Typeface.BOLD);
    settingsHeader.setSceneMode(viewModel.isInSceneMode());
    settingsHeader.setDeviceType(viewModel.getItem().getTypeTag());
    candlelightContainer.setVisibility(viewModel.hasCandlelight() ? View.VISIBLE : View.GONE);
    Boolean deviceIsAvailable = permissionsManager.isControlAvailable(viewModel.getItem());
    // Controls stay usable while the item is off when lumen presets are shown, since those adjust
    // trim rather than the light state.
    ViewUtils.setEnabledRecursive(controlSection,
        deviceIsAvailable && (viewModel.deviceIsOn() || shouldDisplayLumenPresets));
    // Dim commands take 0 to 255, so the slider range matches the raw value sent by the BLE dim
    // call.
    this.powerOnOffSeekBar.setMax(255);

    // High trim is shown only for devices with the trimming permission whose product and
    // descriptor both support trimming; devices are cast to HardwareDescriptorable here.
    if (viewModel.isDevice() && permissionsManager.isHighTrimmingAvailable()
        && ((HardwareDescriptorable) viewModel.getItem())
        .getHardwareDescriptor()
        .getProduct()
        .hasTrimming()
        && ((HardwareDescriptorable) viewModel.getItem())
        .getHardwareDescriptor()
        .supportsTrimming()) {

      trimHighCell.setVisibility(View.VISIBLE);

      trimHighCell.setValue(getResources().getString(R.string.percentage_from_to,
          viewModel.getDeviceItem().getHighTrimPercentage()));
    } else {
      trimHighCell.setVisibility(View.GONE);
    }
  }

  private void showDimmerSpeedDialog() {
    new DimmerSpeedDialog(this, viewModel).show();
  }

  /**
   * Sends the new power state. Dimmable items resend their stored dim level, scenes start or stop,
   * and everything else gets a plain power command. An UpdatedOperationEvent follows in every
   * case.
   */
  private void updateDevice() {
    if (viewModel.getItem().supportDim()) {
      getBLEService().dim(viewModel.getAviId(), viewModel.getItem().dim());
    } else if (viewModel.isScene()) {
      if (viewModel.deviceIsOn()) {
        getBLEService().startScene((Scene) viewModel.getItem());
      } else {
        getBLEService().stopScene((Scene) viewModel.getItem());
      }
    } else {
      getBLEService().power(viewModel.getAviId(), viewModel.deviceIsOn());
    }

    eventManager.post(new UpdatedOperationEvent());
  }

  /**
   * Shows a percentage label converted from the 0 to 255 level by OperableItem; level 0 or no
   * visible dim permission hides it and clears the text.
   */
  private void updateDimLevel(int progress) {
    if (permissionsManager.isVisibleDimLevelAvailable() && progress != 0) {
      mTextProgress.setVisibility(View.VISIBLE);
      mTextProgress.setText(getResources().getString(R.string.dim_level_value,
          OperableItem.getPercentDimFromFullValue(progress)));
      mTextProgressShadow.setVisibility(View.VISIBLE);
    } else {
      mTextProgress.setVisibility(View.GONE);
      mTextProgress.setText("");
      mTextProgressShadow.setVisibility(View.GONE);
    }
  }

  /**
   * Group status is shown only for groups while the session reports hasRabOnline; the slider's
   * mixed state follows the group in all cases.
   */
  private void updateGroupStatus() {
    boolean shouldDisplayGroupStatus = viewModel.isGroup() && session.hasRabOnline();
    groupStatusCell.setVisibility(shouldDisplayGroupStatus ? View.VISIBLE : View.GONE);
    if (shouldDisplayGroupStatus) {
      groupStatusCell.setValue(getString(getMemberStatusCellRes()));
    }
    powerOnOffSeekBar.setMixedValuesState(viewModel.isMixedGroup());
  }

  /**
   * Builds the trimming model once injection is done and observes it with this activity as
   * lifecycle owner, so updates stop when the activity is destroyed.
   */
  @AfterInject
  protected void afterInject() {
    // handleState is @UiThread, so each observed state is handled on the main thread.
    trimmingModel = new TrimmingViewModel.TrimmingViewModelFactory().create(TrimmingViewModel.class);
    trimmingModel.getState().observe(this, state -> handleState(state));
  }

  /**
   * Builds the screen once the bound views are available.
   */
  @AfterViews
  protected void afterViews() {
    loadViewComponents();
  }

  /**
   * Confirmation for removing a device that cannot be reached; OK shows progress and starts a
   * forced removal through unClaimProcess.
   */
  @Override
  public void askForForceRemove() {
    DialogInterface.OnClickListener onClickListener = (dialogInterface, which) -> {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        publishProgress(R.string.unregistering_device, R.string.processing_message);
        unClaimProcess.forceRemove();
      }
    };

    PromptDialog promptDialog = new PromptDialog();

    promptDialog.configurePositiveNegative(onClickListener, R.string.device_broken_text,
        R.string.broken_device_title, R.string.ok, R.string.cancel);

    promptDialog.show(getSupportFragmentManager(), "com.alvafen.app.device.details.FORCE_REMOVE");
  }

  /**
   * Hides any progress, then scene mode returns to the scene editor with finish while normal mode
   * navigates to the parent screen.
   */
  @Override
  protected void backToHome() {
    unpublishProgress();

    if (viewModel.isInSceneMode()) {
      finish();
    } else {
      NavigationUtils.navigateParent(this);
    }
  }

  /**
   * Opens the countdown screen for this item's locator.
   */
  @Click(R.id.countdown_block)
  void countdownBlock() {
    CountdownActivity_.intent(OldOperableItemSettingsActivity.this)
        .itemLocator(viewModel.getLocator())
        .start();
  }

  /**
   * Dismisses a dialog this activity built itself first; only when none exists does it hide one
   * shown by overlayDialogHelper.
   */
  @UiThread
  protected void dismissOverlay() {
    if (overlayDialog != null) {
      overlayDialog.dismiss();
      overlayDialog = null;
    } else if (overlayDialogHelper != null && overlayDialogHelper.isShowingDialog()) {
      overlayDialogHelper.hideDialog();
    }
  }

  /**
   * Renaming is allowed only outside scene mode and with editing permission for the item.
   */
  @Click(R.id.edit_name)
  @Override
  protected void editName() {
    if (!viewModel.isInSceneMode()
        && permissionsManager.isEditingAvailable(viewModel.getItem())) {
      super.editName();
    }
  }

  /**
   * Same guard as editName, for changing the picture.
   */
  @Click(R.id.item_image)
  @Override
  protected void editPicture() {
    if (!viewModel.isInSceneMode()
        && permissionsManager.isEditingAvailable(viewModel.getItem())) {
      super.editPicture();
    }
  }

  /**
   * Groups open member editing with MEMBERS_RESULT_CODE so onActivityResult rebuilds the screen;
   * other items open the chooser to join a group.
   */
  @Click(R.id.group_block)
  void groupBlock() {
    if (viewModel.isGroup()) {
      membersRunner.startGroup(viewModel.getItem(), MEMBERS_RESULT_CODE);
    } else {
      membersRunner.startMembersChooser(viewModel.getItem(), MembersActivity.MembersType.GROUP);
    }
  }

  /**
   * Called once group members are removed; the group itself is then deleted on the server.
   */
  @Override
  public void groupMembersRemoved() {
    removeGroupFromServer();
  }

  /**
   * Maps trimming model state to overlays in priority order: saving, then error, then saved.
   * Saving shows a new dialog only if none is already showing.
   */
  @UiThread
  protected void handleState(ViewModel.ModelState state) {
    if (state.isSavingDialogShown()) {
      if (!overlayDialogHelper.isShowingDialog()) {
        overlayDialogHelper.showGenericSavingDialog(getSupportFragmentManager());
      } else {
        overlayDialogHelper.updateToGenericSavingDialog();
      }
    } else if (state.isErrorDialogShown()) {
      overlayDialogHelper.updateToGenericSaveErrorDialog();
    } else if (state.isSavedDialogShown()) {
      overlayDialogHelper.updateToGenericSavedDialog();
    }
  }

  /**
   * Devices need claiming permission to be removed, groups need group creation permission, and
   * scenes need scene creation permission.
   */
  @Override
  protected boolean isRemoveEnabled() {
    if (viewModel.isDevice()) {
      Device device = (Device) viewModel.getItem();
      return permissionsManager.isClaimingAvailable(device);
    } else if (viewModel.isGroup()) {
      return permissionsManager.isGroupCreateAvailable();
    } else {
      return permissionsManager.isScenesCreateAvailable();
    }
  }

  /**
   * Order matters: setupView initializes the preset views that initColorMode fills, the listeners
   * exist before values are set, and refresh runs last over the finished layout.
   */
  @UiThread
  @Override
  public void loadViewComponents() {
    setupView();
    registerCallbacks();
    initFanControls();
    initColorMode();
    initDimmerSpeed();
    initFavorites();
    setScheduleInfo();
    setBottomMenu();
    refreshCandlelightInfo();
    refresh();
  }

  /**
   * Shows the hue layout and hides the white and RGBW ones.
   */
  @Click(R.id.mode_rgb)
  void modeRGB() {
    modeWhites.setSelected(false);
    modeRGB.setSelected(true);
    tempLayout.setVisibility(View.GONE);
    rgbwLayout.setVisibility(View.GONE);
    rgbLayout.setVisibility(View.VISIBLE);
    rgbDimLayout.setVisibility(
        viewModel.getItem().isHardwareDescriptorable() && ((HardwareDescriptorable) viewModel.getItem())
            .getHardwareDescriptor()
            .getProduct()
            .isRgbwPresetOnly() ? View.GONE : View.VISIBLE);
    // Posting defers enabling until the current main-thread work ends, so the on-state applied
    // here comes after the enable calls refresh makes in the same pass.
    rgbDimming.post(new Runnable() {
      @Override
      public void run() {
        rgbDimming.setEnabled(viewModel.deviceIsOn());
      }
    });
  }

  /**
   * Shows the per-channel RGBW layout with every slider enabled, hiding the hue and white layouts
   * along with the hue row.
   */
  void modeRGBW() {
    rgbwLayout.setVisibility(View.VISIBLE);
    redSlider.setEnabled(true);
    greenSlider.setEnabled(true);
    blueSlider.setEnabled(true);
    whiteSlider.setEnabled(true);
    genericRgbwPresetView.setEnabled(true);
    tempLayout.setVisibility(View.GONE);
    rgbLayout.setVisibility(View.GONE);
    rgbDimLayout.setVisibility(View.GONE);
  }

  /**
   * Shows the white temperature layout and hides both color layouts.
   */
  @Click(R.id.mode_whites)
  void modeWhites() {
    modeWhites.setSelected(true);
    modeRGB.setSelected(false);
    rgbLayout.setVisibility(View.GONE);
    rgbwLayout.setVisibility(View.GONE);
    tempLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    AviOnLogger.d(TAG, "onActivityResult, resultCode: " + resultCode);
    switch (requestCode) {
      case SCHEDULES_SELECTION_RESULT_CODE:
      case MEMBERS_RESULT_CODE:
        // MEMBERS_RESULT_CODE is the one passed to startGroup. It and
        // SCHEDULES_SELECTION_RESULT_CODE reinitialize the view model and rebuild the screen.
        viewModel.initialize(locator, this, sceneLocator);
        loadViewComponents();
        break;
    }
  }

  /**
   * Shows the battery device unclaim overlay; dismissOverlay later closes it through the
   * overlayDialog reference.
   */
  @Override
  public void onBatteryDeviceUnclaimProcess() {
    overlayDialog = OverlayDialog_.builder()
        .overlayType(OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE)
        .itemName(viewModel.getName())
        .build();

    overlayDialog.show(getSupportFragmentManager(), OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE.toString());
  }

  /**
   * Answer from the removal confirmation. For groups, groupRemoved is set before removal starts so
   * the receivers react. An active countdown is cancelled first. With an active mesh the group is
   * removed over BLE; otherwise it is removed from the model and deleted on the server. For scenes
   * a saving overlay shows while the scene is removed.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      if (removingGroup) {
        groupRemoved = true;
        publishProgress(true);
        if ((this.viewModel.getItem()).isActiveCountdown()) {
          this.viewModel.cancelActiveCountdown();
        }
        if (getBLEService().isMeshActive()) {
          getBleService().removeGroup(viewModel.getAviId());
        } else {
          viewModel.removeGroup(false);
          removeGroupFromServer();
        }
      } else {
        overlayDialogHelper.showSavingDialog(getSupportFragmentManager(), viewModel.getName());
        viewModel.removeScene();
      }
    } else {
      // Any non-positive answer resets the group flag, so a later scene confirmation is not
      // mistaken for a group one.
      removingGroup = false;
    }
  }

  /**
   * The view model must be initialized here, before views bind, because afterViews and onStart
   * read it; unClaimProcess gets the same item and the BLE service.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    viewModel.initialize(locator, this, sceneLocator);
    unClaimProcess.init(viewModel.getItem(), this, getBLEService());
  }

  /**
   * Scene mode uses the base menu instead of the full item menu built by the superclass.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (viewModel.isInSceneMode()) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_base, menu);
      return true;
    } else {
      return super.onCreateOptionsMenu(menu);
    }
  }

  /**
   * Marks both date and time as not synced in an open info dialog.
   */
  @Override
  @UiThread
  protected void onDateAndTimeNotUpdated() {
    if (infoDialog != null) {
      infoDialog.updateDate(getString(R.string.no_sync));
      infoDialog.updateTime(getString(R.string.no_sync));
    }
  }

  @Override
  @UiThread
  protected void onDateInfoLoaded(String date) {
    if (infoDialog != null) {
      infoDialog.updateDate(date);
    }
  }

  /**
   * Shows the regular unclaim overlay, tracked in overlayDialog for dismissOverlay.
   */
  @Override
  public void onDeviceUnclaimProcess() {
    overlayDialog = OverlayDialog_.builder()
        .overlayType(OverlayDialog.OverlayType.UNCLAIM)
        .itemName(viewModel.getName())
        .build();

    overlayDialog.show(getSupportFragmentManager(), OverlayDialog.OverlayType.UNCLAIM.toString());
  }

  /**
   * Closes any overlay; dismissOverlay runs on the main thread, whatever thread posts the event.
   */
  public void onEvent(DismissOverlayEvent event) {
    dismissOverlay();
  }

  @Override
  public void onEventMainThread(UpdateCredentialsEvent event) {
    AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating bottom and top menus.");
    setBottomMenu();
    supportInvalidateOptionsMenu();
  }

  /**
   * Removal could not reach the device: retry starts the unclaim again, while the neutral button
   * offers a forced removal through askForForceRemove.
   */
  @Override
  @UiThread
  public void onItemNotFound() {
    dismissOverlay();

    DialogInterface.OnClickListener onClickListener = (dialogInterface, which) -> {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        unClaimProcess.unClaim();
      } else if (which == DialogInterface.BUTTON_NEUTRAL) {
        askForForceRemove();
      }
    };

    PromptDialog promptDialog = new PromptDialog();

    promptDialog.configure(onClickListener, R.string.device_not_in_range,
        R.string.remove_failed, R.string.try_again,
        R.string.broken_device, R.string.cancel);
    promptDialog.show(getSupportFragmentManager(), "com.alvafen.app.device.details.FAIL_REMOVE");
  }

  /**
   * Both parameters are ignored; the high trim value is read from lumenPresetView and sent with
   * the item's current dim level, and RetryEvent calls this again with the same selection.
   */
  public void onLumenPresetSelected(int preset, boolean isCustom) {
    trimmingModel.configureDimmingValues(viewModel.getAviId(),
        TrimmingViewModel.TrimConfiguration.HIGH_TRIM,
        lumenPresetView.getSelectedValue(),
        viewModel.getItem().dim(),
        false);
  }

  /**
   * Replaces the stored intent so later getIntent calls see the newest one.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  /**
   * The menu item is always reported as handled, after the superclass has also seen it.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
      case R.id.menu_info:
        infoDialogActive = true;
        showInfo();
        break;

      case R.id.menu_diagnose:
        diagnoseTool.diagnose(viewModel.getItem(), session, trackEventExecutor);
        break;

      case R.id.menu_schedule_repair:
        scheduleRepairLauncher.launchDeviceScheduleRepair(getSupportFragmentManager(),
            viewModel.getAviId());
        break;
    }

    return true;
  }

  /**
   * An open info dialog is dismissed and flagged for restore, so showInfo on the next resume
   * reopens it; a showing progress dialog is dismissed and dropped.
   */
  @Override
  protected void onPause() {
    super.onPause();

    if (infoDialog != null) {
      infoDialog.dismiss();
      restoreInfoDialog = true;
      infoDialog = null;
    }

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Scene mode uses the base menu, which has no diagnose or repair entries, so their lookup is
   * skipped.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (viewModel.isInSceneMode()) {
      return super.onPrepareOptionsMenu(menu);
    }

    menu.findItem(R.id.menu_diagnose)
        .setVisible(viewModel.isDevice() && permissionsManager.isDiagnoseAvailable());
    // Schedule repair is offered only to test accounts with the repair permission, and only for
    // devices.
    menu.findItem(R.id.menu_schedule_repair)
        .setVisible(permissionsManager.isScheduleRepairAvailable() && User.getInstance()
            .getCredentials()
            .isAviOnTestAccount() && viewModel.isDevice());

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Restores the info dialog flags so onResumeFragments can reopen it after recreation.
   */
  @Override
  public void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);

    infoDialogActive = bundle.getBoolean(INFO_DIALOG_ACTIVE_ID);

    restoreInfoDialog = bundle.getBoolean(INFO_DIALOG_RESTORE_ID);
  }

  /**
   * Rebuilds the screen on every resume, then reopens the info dialog if a flag asks for it.
   */
  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();

    loadViewComponents();
    showInfo();
  }

  /**
   * Flags are written before super so they are part of the saved state.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    bundle.putBoolean(INFO_DIALOG_ACTIVE_ID, infoDialogActive);

    bundle.putBoolean(INFO_DIALOG_RESTORE_ID, restoreInfoDialog);

    super.onSaveInstanceState(bundle);
  }

  /**
   * Everything registered here is released in onStop, which keeps registration paired with the
   * visible period of the activity.
   */
  @Override
  protected void onStart() {
    super.onStart();
    viewModel.registerEvents();
    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived);
    unClaimProcess.registerReceivers();
    BluetoothLeServiceAction.ON_GROUP_UPDATED.register(this, groupUpdatedReceiver);
    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, connectionStateChangedReceived);
    BluetoothLeServiceAction.ON_GROUP_REMOVED.register(this, onGroupRemovedReceiver);
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(changesFailBroadcastReceiver,
            new IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED));
  }

  @Override
  protected void onStop() {
    super.onStop();
    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived);
    // Saves pending view model changes and announces them before events are released.
    viewModel.save();
    viewModel.notifyUpdateModel();
    viewModel.unRegisterEvents();
    unClaimProcess.unRegisterReceivers();
    BluetoothLeServiceAction.ON_GROUP_UPDATED.unregister(this, groupUpdatedReceiver);
    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, connectionStateChangedReceived);
    BluetoothLeServiceAction.ON_GROUP_REMOVED.unregister(this, onGroupRemovedReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(changesFailBroadcastReceiver);
    // Hides any removal progress, then posts the item so other screens update from it.
    publishProgress(false);
    eventManager.post(new UpdatedModelEvent(viewModel.getItem()));
  }

  @Override
  @UiThread
  protected void onTimeInfoLoaded(String time) {
    if (infoDialog != null) {
      infoDialog.updateTime(time);
    }
  }

  @Override
  @UiThread
  public void onUnClaimCompleted() {
    dismissOverlay();

    backToHome();
  }

  @Override
  @UiThread
  public void onUnClaimFail() {
    unpublishProgress();

    showMessage(R.string.unclaim_fail);
  }

  @Background
  protected void processDimModelChange(int progress) {
    viewModel.getItem().dim(progress);
    refresh();
  }

  /**
   * Uses the group removal message text; errors from the string lookup or dialog are caught and
   * printed.
   */
  @UiThread
  protected void publishProgress(boolean active) {
    try {
      publishProgress(active, getResources().getString(R.string.remove_group_message));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Derives power, color, schedule and group status from the view model; color controls need the
   * item on and controllable, while the dim controls only need control permission.
   */
  @Override
  @UiThread
  public void refresh() {
    Boolean isControlAvailable = permissionsManager.isControlAvailable(viewModel.getItem());
    setPowerOnOff();
    setOnOffText();
    setEnabledColorControls(viewModel.deviceIsOn() && isControlAvailable);
    loadItemData();
    setScheduleInfo();
    powerOnOffDim.setEnabled(isControlAvailable);
    powerOnOffSeekBar.setEnabled(isControlAvailable);
    updateGroupStatus();
  }

  /**
   * Syncs the candlelight switch from the model; setting it fires the switch listener, which sends
   * candlelight again over BLE.
   */
  @Override
  @UiThread
  public void refreshCandlelightInfo() {
    if (viewModel.hasCandlelight()) {
      enableCandlelight.setChecked(viewModel.isCandlelightActive());
    }
  }

  /**
   * Reruns the whole color mode setup when the view model reports new color data.
   */
  @UiThread
  @Override
  public void refreshColorInfo() {
    initColorMode();
  }

  /**
   * Fills firmware versions and MAC address into the info dialog when one is open.
   */
  @Override
  @UiThread
  public void refreshInfo() {
    if (infoDialog != null) {
      infoDialog.updateFirmwareVersions(viewModel.hardwareDescriptorUtils.getFirmwares());

      infoDialog.updateMACAddress(viewModel.hardwareDescriptorUtils.getDeviceMAC());
    }
  }

  /**
   * Keeps the screen on during removal. Devices start an unclaim directly; groups and scenes first
   * need confirmation in onClick.
   */
  @Override
  protected void remove() {
    ScreenUtils.keepScreenON(TAG, getWindow(), true);
    keepScreenOn = true;
    if (viewModel.isDevice()) {
      unClaimProcess.unClaim();
    } else {
      ConfirmationDialog dialog = new ConfirmationDialog();

      if (viewModel.isGroup()) {
        dialog.configure(this, R.string.dialog_remove_group_title, R.string.dialog_remove_group_text,
            R.string.dialog_remove_device_ok);
        removingGroup = true;
      } else {
        dialog.configure(this, R.string.dialog_remove_scene_text,
            R.string.dialog_remove_device_ok, R.string.dialog_remove_device_ok);
      }
      dialog.show(getSupportFragmentManager(), REMOVE_TAG);
    }
  }

  /**
   * Reached when no change result cancelled removeTimeout within 15 seconds: progress is hidden, a
   * generic error is shown and the screen closes.
   */
  @UiThread
  protected void removeGroupTimeoutError() {
    publishProgress(false);
    Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
    finish();
  }

  /**
   * Scenes open scene member editing. Non-sceneable devices go through
   * OperableItemHelper.startScenes, and sceneable devices and all other items open the scene
   * member chooser with an empty callback.
   */
  @Click(R.id.scene_block)
  protected void sceneBlock() {
    if (Item.Tag.SCENE.equals(viewModel.getItem().getTypeTag())) {
      MembersRunner_.getInstance_(this).startScene(viewModel.getItem());
    } else if (Item.Tag.DEVICE.equals(viewModel.getItem().getTypeTag())) {
      if (!viewModel.getItem().isSceneable()) {
        OperableItemHelper.startScenes(OldOperableItemSettingsActivity.this,
            getSupportFragmentManager(), viewModel.getItem());
      } else {
        MembersRunner_
            .getInstance_(OldOperableItemSettingsActivity.this)
            .startMembersChooser(viewModel.getItem(), () -> {
            }, MembersActivity.MembersType.SCENE);
      }
    } else {
      MembersRunner_
          .getInstance_(OldOperableItemSettingsActivity.this)
          .startMembersChooser(viewModel.getItem(), () -> {
          }, MembersActivity.MembersType.SCENE);
    }
  }

  /**
   * Closes the saving overlay first and finishes the activity in its callback, so the overlay is
   * gone before the screen closes.
   */
  @Override
  public void sceneRemoved() {
    AviOnLogger.d(TAG, "sceneRemoved");
    overlayDialogHelper.hideDialogSafeMode(new OverlayDialogHelper.DialogCallback() {
      @Override
      public void onFinish() {
        OldOperableItemSettingsActivity.this.finish();
      }
    });
  }

  /**
   * Candlelight keeps the white controls and presets disabled even when enable is true; the hue
   * controls follow enable alone.
   */
  @UiThread
  protected void setEnabledColorControls(boolean enable) {
    modeToggleLayout.setEnabled(enable);
    modeWhites.setEnabled(enable);
    modeRGB.setEnabled(enable);

    tempDimLayout.setEnabled(enable && !viewModel.isCandlelightActive());
    tempDimLayout.setSelected(enable && !viewModel.isCandlelightActive());
    whiteDimming.setSelected(enable && !viewModel.isCandlelightActive());
    whiteDimming.setEnabled(enable && !viewModel.isCandlelightActive());
    genericWhitePresetView.updateStatus((enable && !viewModel.isCandlelightActive()));
    genericRgbPresetView.updateStatus(enable);
    rgbDimLayout.setEnabled(enable);
    rgbDimLayout.setSelected(enable);
    rgbDimming.setSelected(enable);
    rgbDimming.setEnabled(enable);
    // Default 2700 K and 5000 K white presets are disabled when they fall outside the item's
    // range, for example a 3000 to 6500 range disables 2700; product custom presets are left
    // untouched.
    if (viewModel.supportsWhites()) {
      if (viewModel.getItem().getWhiteMin() > 2700
          && !usingCustomCCTPresets) {
        genericWhitePresetView.disablePreset2700();
      }
      if (viewModel.getItem().getWhiteMax() < 5000
          && !usingCustomCCTPresets) {
        genericWhitePresetView.disablePreset5000();
      }
    }
  }

  /**
   * Nothing happens without a hardware descriptor. While either flag is set the dialog is built
   * once, shown, the restore flag cleared, the device pinged and its date fetched; with neither
   * flag an open dialog is closed.
   */
  protected void showInfo() {
    Optional<HardwareDescriptor> optionalHardwareDescriptor = viewModel.getHardwareDescriptor();
    if (optionalHardwareDescriptor.isPresent()) {
      HardwareDescriptor hardwareDescriptor = optionalHardwareDescriptor.get();
      if (infoDialogActive || restoreInfoDialog) {
        if (infoDialog == null) {
          infoDialog = InfoDialog_
              .builder()
              .infoType(InfoDialog.InfoType.REFRESH_AND_SYNC)
              .title(viewModel.getName())
              .hardwareDescriptor(hardwareDescriptor)
              .shouldDisplayCheckUp(true)
              .build();
        }
        infoDialog.show(getSupportFragmentManager(), "INFO_DIALOG_FRAGMENT_ID");
        restoreInfoDialog = false;
        viewModel.ping();
        fetchDate();

      }
      else if (infoDialog != null) {
        infoDialog.dismiss();
        infoDialog = null;
      }
    }
  }

  /**
   * Copies the set into a list sorted by ascending order value; for example orders 3, 1, 2 give 1,
   * 2, 3.
   */
  public List<Preset> sortPresets(
      Set<Preset> rgbPresets) {
    List<Preset> sortedPresets = new ArrayList<>(rgbPresets);
    Collections.sort(sortedPresets, OldOperableItemSettingsActivity::comparePresetOrder);
    return sortedPresets;
  }

  /**
   * Negative when preset comes first, for example order 1 against 4 gives -3.
   */
  static int comparePresetOrder(Preset preset, Preset otherPreset) {
    return preset.getOrder() - otherPreset.getOrder();
  }

  /**
   * Sets the device clock to the current time over BLE, then reads the date back so the info
   * dialog shows the result.
   */
  void updateDate() {
    Long aviId = viewModel.getAviId();
    getBLEService().setDate(aviId, DateUtils.get().now(),
        (status, handle) -> fetchDate());
  }

  /**
   * Renames in the model, queues the update for the server, and redraws.
   */
  @Override
  protected void updateName(String newName) {
    viewModel.changeName(newName);
    aviOnApplication.getChangesService().itemUpdated(viewModel.getItem());
    refresh();
  }

  /**
   * Supplies the generated view model instance that the superclass stores in viewModel.
   */
  @Override
  protected OldOperableItemDetailsViewModel createViewModel() {
    return OldOperableItemDetailsViewModel_.getInstance_(this);
  }

  /**
   * Clears the active flag and drops the reference once the info dialog closes itself, so showInfo
   * will not reopen it.
   */
  public void onEvent(DismissInfoEvent event) {
    infoDialogActive = false;
    infoDialog = null;
  }

  /**
   * Loading shows a new dialog only when none is showing, so repeated calls do not stack dialogs;
   * not loading dismisses any existing one.
   */
  @UiThread
  protected void publishProgress(boolean isLoading, String message) {
    if (isLoading) {
      if (progressDialog == null || !progressDialog.isShowing()) {
        progressDialog = ProgressDialog.show(this, message,
            getResources().getString(R.string.processing_message), true);
      }
    } else {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }
  }

  /**
   * A refresh request from the info dialog reloads the device date.
   */
  public void onEvent(RefreshInfoEvent event) {
    fetchDate();
  }

  /**
   * On connection changes, rebuilds the top menu, the bottom permissions and the controls.
   */
  public void onEventMainThread(ConnectionEvent event) {
    AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());
    supportInvalidateOptionsMenu();
    setBottomMenu();
    refresh();
  }

  /**
   * A sync request from the info dialog sets the device date to now.
   */
  public void onEvent(SyncInfoEvent event) {
    updateDate();
  }

  /**
   * Retries the last lumen preset selection after a trimming error.
   */
  public void onEvent(RetryEvent retryEvent) {
    onLumenPresetSelected(lumenPresetView.getSelectedValue(), true);
  }

  /**
   * While editing a newly created scene, every operation republishes the modified scene as a
   * sticky event for the scene editor.
   */
  public void onEvent(UpdatedOperationEvent event) {
    if (viewModel.isInSceneModeCreated()) {
      eventManager.postSticky(new SceneEditEvent(viewModel.getSceneModified()));
    }
  }

  /**
   * A finished diagnosis shows a toast and, for test accounts, the result in a prompt; any other
   * state reports that diagnosis started.
   */
  public void onEventMainThread(DiagnoseToolEvent event) {
    if (DiagnoseToolEvent.DiagnoseState.FINISHED.equals(event.getDiagnoseState())) {
      Toast.makeText(getActivity(), R.string.diagnose_finished, Toast.LENGTH_SHORT).show();

      if (session.getUser().getCredentials().isTestAccount()) {
        PromptDialog promptDialog = new PromptDialog();

        DialogInterface.OnClickListener onClickListener = (dialogInterface, which) -> {
          promptDialog.dismiss();
        };

        promptDialog.configure(onClickListener, event.getResult(), "DIAGNOSE");
        promptDialog.show(getSupportFragmentManager(), "diagnose");
      }
    } else {
      Toast.makeText(getActivity(), R.string.diagnose_started, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onImageActive() {
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {
  }
}
