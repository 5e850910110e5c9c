/*
 * Creates FirmwareManager objects for a given context; each getInstance_ call makes a new one, and
 * init_ fills its session, permissions helper, context and REST client.
 */
package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.RestAPI_;
import com.alvafen.util.PermissionsHelper_;

public final class FirmwareManager_ extends FirmwareManager {
  private Context context_;

  private Object rootFragment_;

  private FirmwareManager_(Context context) {
    context_ = context;
    init_();
  }

  private FirmwareManager_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  public static FirmwareManager_ getInstance_(Context context) {
    return new FirmwareManager_(context);
  }

  public static FirmwareManager_ getInstance_(Context context, Object rootFragment) {
    return new FirmwareManager_(context, rootFragment);
  }

  private void init_() {
    aviOnSession = AviOnSession_.getInstance_(context_);
    permissionsHelper = PermissionsHelper_.getInstance_(context_);
    context = context_;
    myRestClient = new RestAPI_(context_);
  }

  /**
   * Swaps the stored context and runs init_ again, so the session, helper and REST client are all
   * replaced, not just the context.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
