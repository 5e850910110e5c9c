/*
 * Builds ItemViewModel instances and fills their dependencies. Constructors are private, so
 * getInstance_ is the way in, and each call returns a new instance. init_ assigns session,
 * location service, descriptor utilities, firmware manager and application from the stored context
 * and optional root fragment. rebind swaps the context and re-runs init_, replacing all of them.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.Item;
import com.alvafen.persistence.FirmwareManager_;

public final class ItemViewModel_<T extends Item, V extends ViewModelContext> extends ItemViewModel<T, V> {

  private Context context_;

  private ItemViewModel_(Context context) {
    super();
    context_ = context;
    init_();
  }

  /**
   * Leaves rootFragment_ null, so the descriptor utilities and firmware manager are built with a
   * null root fragment.
   */
  public static <T extends Item, V extends ViewModelContext> ItemViewModel_<T, V> getInstance_(Context context) {
    return new ItemViewModel_<T, V>(context);
  }

  private void init_() {
    session = AviOnSession_.getInstance_(context_);
    locationService = LocationService_.getInstance_(context_);
    hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
    firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    this.application = AviOnApplication_.getInstance();
  }

  public void rebind(Context context) {
    // rootFragment_ is kept; only the context changes before the dependencies are rebuilt.
    context_ = context;
    init_();
  }

  public static <T extends Item, V extends ViewModelContext> ItemViewModel_<T, V> getInstance_(Context context, Object rootFragment) {
    return new ItemViewModel_<T, V>(context, rootFragment);
  }

  private ItemViewModel_(Context context, Object rootFragment) {
    super();
    context_ = context;
    // rootFragment_ is assigned before init_ because init_ passes it on to the helpers it creates.
    rootFragment_ = rootFragment;
    init_();
  }

  private Object rootFragment_;

}
