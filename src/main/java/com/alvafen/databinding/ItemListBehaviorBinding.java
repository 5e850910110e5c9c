/*
 * Declares the view references and bound variables for the item_list_behavior row layout: an arrow
 * image, a container, a divider and two text views, with a behavior, a click handler and a locator
 * as variables. Each static inflate and bind overload ends in ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind for that layout and casts the result to this type. The overloads without a
 * component use DataBindingUtil's default component. The setters are abstract; an implementing
 * subclass stores values in the protected fields that the getters return.
 */
package com.alvafen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.alvafen.R;
import com.alvafen.app.device.details.BehaviorListHandlers;
import com.alvafen.domain.Behavior;
import com.alvafen.domain.ItemLocator;

public abstract class ItemListBehaviorBinding extends ViewDataBinding {
  @NonNull
  public final ImageView arrowImage;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView header;

  @NonNull
  public final TextView label;

  /**
   * These hold the last values given to the setters; the getters return them, and the subclass
   * reads them when binding texts and when a click arrives.
   */
  protected Behavior mBehavior;

  protected BehaviorListHandlers mHandler;

  protected ItemLocator mLocator;

  protected ItemListBehaviorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView arrowImage, LinearLayout container, View divider, TextView header, TextView label) {
    super(_bindingComponent, _root, _localFieldCount);
    this.arrowImage = arrowImage;
    this.container = container;
    this.divider = divider;
    this.header = header;
    this.label = label;
  }

  @NonNull
  public static ItemListBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes DataBindingUtil's default DataBindingComponent to the deprecated overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public abstract void setBehavior(@Nullable Behavior behavior);

  public abstract void setHandler(@Nullable BehaviorListHandlers handler);

  public abstract void setLocator(@Nullable ItemLocator locator);

  @Nullable
  public Behavior getBehavior() {
    return mBehavior;
  }

  @Nullable
  public BehaviorListHandlers getHandler() {
    return mHandler;
  }

  @Nullable
  public ItemLocator getLocator() {
    return mLocator;
  }

  @NonNull
  @Deprecated
  public static ItemListBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.item_list_behavior through inflateInternal and casts, so that layout must
    // produce a binding of this type.
    return (ItemListBehaviorBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_list_behavior, root, attachToRoot, component);
  }

  @NonNull
  public static ItemListBehaviorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemListBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent: root is null and attachToRoot is false.
    return (ItemListBehaviorBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_list_behavior, null, false, component);
  }

  public static ItemListBehaviorBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemListBehaviorBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from item_list_behavior and casts the binding returned for it
    // to this type.
    return (ItemListBehaviorBinding) ViewDataBinding.bind(component, view, R.layout.item_list_behavior);
  }
}
