/*
 * Declares typed references to the container and the switch of the candlelight_component layout,
 * plus one bindable CandlelightViewDataItem. Instances come from inflate or bind, which hand the
 * layout id to ViewDataBinding, and a concrete subclass supplies the views and implements the
 * setter.
 */
package com.alvafen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alvafen.R;
import com.alvafen.app.settings.model.CandlelightViewDataItem;

public abstract class CandlelightComponentBinding extends ViewDataBinding {

  @NonNull
  public final RelativeLayout candlelightContainer;

  @NonNull
  public final SwitchCompat candlelightSwitch;

  /**
   * Written by the subclass setter and read back by getCandlelightBindingItem; it stays null until
   * set.
   */
  @Bindable
  protected CandlelightViewDataItem mCandlelightBindingItem;

  /**
   * Stores the two views in final fields; the container comes before the switch, so arguments must
   * follow that order.
   */
  protected CandlelightComponentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout candlelightContainer, SwitchCompat candlelightSwitch) {
    super(_bindingComponent, _root, _localFieldCount);
    this.candlelightContainer = candlelightContainer;
    this.candlelightSwitch = candlelightSwitch;
  }

  /**
   * Implementations are expected to store the item and request a rebind so the switch reflects it.
   */
  public abstract void setCandlelightBindingItem(@Nullable CandlelightViewDataItem candlelightBindingItem);

  @Nullable
  public CandlelightViewDataItem getCandlelightBindingItem() {
    return mCandlelightBindingItem;
  }

  /**
   * Uses the default component from DataBindingUtil, as the single-argument inflate and bind forms
   * also do.
   */
  @NonNull
  public static CandlelightComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static CandlelightComponentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CandlelightComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CandlelightComponentBinding>inflateInternal(inflater, R.layout.candlelight_component, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and attachToRoot false, and hands component to inflateInternal
   * unchanged.
   */
  @NonNull
  @Deprecated
  public static CandlelightComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CandlelightComponentBinding>inflateInternal(inflater, R.layout.candlelight_component, null, false, component);
  }

  public static CandlelightComponentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Wraps an already inflated candlelight_component view and casts the result to this type.
   */
  @Deprecated
  public static CandlelightComponentBinding bind(@NonNull View view, @Nullable Object component) {
    return (CandlelightComponentBinding)bind(component, view, R.layout.candlelight_component);
  }
}
