/*
 * Declares typed references to the views of the activity_settings layout and one bindable
 * ItemViewData, so callers reach views without looking them up by id. Callers get an instance
 * through inflate or bind, and each of these passes R.layout.activity_settings to ViewDataBinding.
 * A concrete subclass, ActivitySettingsBindingImpl, finds the views, passes them to the
 * constructor here and implements setOperableitem. The view fields are final and assigned once,
 * while mOperableitem changes through the setter and is read back by getOperableitem.
 */
package com.alvafen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alvafen.R;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.settings.model.ItemViewData;

public abstract class ActivitySettingsBinding extends ViewDataBinding {

  /**
   * Only this field name starts with a capital letter, matching the id
   * R.id.ConnectedSensorContainerTitle, so references must use that exact case.
   */
  @NonNull
  public final LinearLayout ConnectedSensorContainerTitle;

  @NonNull
  public final LinearLayout advancedSettingsContainer;

  @NonNull
  public final LinearLayout advancedSettingsContainerTitle;

  @NonNull
  public final LinearLayout connectedSensorContainer;

  @NonNull
  public final LinearLayout generalSettingsContainer;

  @NonNull
  public final LinearLayout generalSettingsContainerTitle;

  @NonNull
  public final LinearLayout groupSettingsContainer;

  @NonNull
  public final LinearLayout mainSettingContainer;

  @NonNull
  public final LinearLayout normalPresetContainer;

  @NonNull
  public final TextView normalPresetHeader;

  @NonNull
  public final LinearLayout normalPresetViewContainer;

  /**
   * In this on/off group the subclass drives the selected state of offButtonGroups,
   * onButtonGroups, onOffButton and powerIcon from mOperableitem; it sets nothing on the text and
   * icon views inside the groups.
   */
  @NonNull
  public final RelativeLayout offButtonGroups;

  @NonNull
  public final ImageView offPowerIconGroups;

  @NonNull
  public final TextView offPowerTextGroups;

  @NonNull
  public final RelativeLayout onButtonGroups;

  @NonNull
  public final RelativeLayout onOffButton;

  @NonNull
  public final LinearLayout onOffButtonGroups;

  @NonNull
  public final ImageView onPowerIconGroups;

  @NonNull
  public final TextView onPowerTextGroups;

  @NonNull
  public final TextView operableItemTitle;

  @NonNull
  public final LinearLayout otherSettingsContainer;

  @NonNull
  public final LinearLayout otherSettingsContainerTitle;

  @NonNull
  public final ImageView powerIcon;

  @NonNull
  public final LinearLayout presetSettingsContainerTitle;

  /**
   * SettingsHeader is an app view type, so the layout must hold that class at this id or the cast
   * in the subclass constructor fails.
   */
  @NonNull
  public final SettingsHeader settingsHeader;

  @NonNull
  public final LinearLayout uncommonPresetContainer;

  @NonNull
  public final TextView uncommonPresetHeader;

  @NonNull
  public final LinearLayout uncommonPresetSettingsContainerTitle;

  @NonNull
  public final LinearLayout uncommonPresetViewContainer;

  @NonNull
  public final LinearLayout uncommonSettingsContainer;

  @NonNull
  public final LinearLayout uncommonSettingsContainerTitle;

  /**
   * Marked Bindable so that notifyPropertyChanged with its id reaches observers; it is written by
   * the subclass setter, is null until set, and is read when bindings execute.
   */
  @Bindable
  protected ItemViewData mOperableitem;

  /**
   * Stores each view located by the subclass in its final field and passes _localFieldCount
   * unchanged to ViewDataBinding. Arguments must arrive in this exact order, because parameters of
   * the same type are interchangeable to the compiler and a swap would bind the wrong view without
   * any error.
   */
  protected ActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout ConnectedSensorContainerTitle, LinearLayout advancedSettingsContainer,
      LinearLayout advancedSettingsContainerTitle, LinearLayout connectedSensorContainer,
      LinearLayout generalSettingsContainer, LinearLayout generalSettingsContainerTitle,
      LinearLayout groupSettingsContainer, LinearLayout mainSettingContainer,
      LinearLayout normalPresetContainer, TextView normalPresetHeader,
      LinearLayout normalPresetViewContainer, RelativeLayout offButtonGroups,
      ImageView offPowerIconGroups, TextView offPowerTextGroups, RelativeLayout onButtonGroups,
      RelativeLayout onOffButton, LinearLayout onOffButtonGroups, ImageView onPowerIconGroups,
      TextView onPowerTextGroups, TextView operableItemTitle, LinearLayout otherSettingsContainer,
      LinearLayout otherSettingsContainerTitle, ImageView powerIcon,
      LinearLayout presetSettingsContainerTitle, SettingsHeader settingsHeader,
      LinearLayout uncommonPresetContainer, TextView uncommonPresetHeader,
      LinearLayout uncommonPresetSettingsContainerTitle,
      LinearLayout uncommonPresetViewContainer, LinearLayout uncommonSettingsContainer,
      LinearLayout uncommonSettingsContainerTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ConnectedSensorContainerTitle = ConnectedSensorContainerTitle;
    this.advancedSettingsContainer = advancedSettingsContainer;
    this.advancedSettingsContainerTitle = advancedSettingsContainerTitle;
    this.connectedSensorContainer = connectedSensorContainer;
    this.generalSettingsContainer = generalSettingsContainer;
    this.generalSettingsContainerTitle = generalSettingsContainerTitle;
    this.groupSettingsContainer = groupSettingsContainer;
    this.mainSettingContainer = mainSettingContainer;
    this.normalPresetContainer = normalPresetContainer;
    this.normalPresetHeader = normalPresetHeader;
    this.normalPresetViewContainer = normalPresetViewContainer;
    this.offButtonGroups = offButtonGroups;
    this.offPowerIconGroups = offPowerIconGroups;
    this.offPowerTextGroups = offPowerTextGroups;
    this.onButtonGroups = onButtonGroups;
    this.onOffButton = onOffButton;
    this.onOffButtonGroups = onOffButtonGroups;
    this.onPowerIconGroups = onPowerIconGroups;
    this.onPowerTextGroups = onPowerTextGroups;
    this.operableItemTitle = operableItemTitle;
    this.otherSettingsContainer = otherSettingsContainer;
    this.otherSettingsContainerTitle = otherSettingsContainerTitle;
    this.powerIcon = powerIcon;
    this.presetSettingsContainerTitle = presetSettingsContainerTitle;
    this.settingsHeader = settingsHeader;
    this.uncommonPresetContainer = uncommonPresetContainer;
    this.uncommonPresetHeader = uncommonPresetHeader;
    this.uncommonPresetSettingsContainerTitle = uncommonPresetSettingsContainerTitle;
    this.uncommonPresetViewContainer = uncommonPresetViewContainer;
    this.uncommonSettingsContainer = uncommonSettingsContainer;
    this.uncommonSettingsContainerTitle = uncommonSettingsContainerTitle;
  }

  /**
   * The subclass implementation also marks the binding dirty and requests a rebind; passing null
   * makes the next rebind treat powerOnOff as false.
   */
  public abstract void setOperableitem(@Nullable ItemViewData operableitem);

  @Nullable
  public ItemViewData getOperableitem() {
    return mOperableitem;
  }

  /**
   * Inflates activity_settings under root with the default component held by DataBindingUtil;
   * attachToRoot has its usual LayoutInflater meaning.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent and no attachment, through the overload that takes a component.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Both non-deprecated inflate forms end in this overload or the next one; component may be null
   * and is handed to inflateInternal together with the layout id.
   */
  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, null, false, component);
  }

  /**
   * Wraps a view that already holds the activity_settings hierarchy instead of inflating a new
   * one.
   */
  public static ActivitySettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes the layout id to ViewDataBinding's bind and casts the result to this type.
   */
  @Deprecated
  public static ActivitySettingsBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivitySettingsBinding)bind(component, view, R.layout.activity_settings);
  }
}
