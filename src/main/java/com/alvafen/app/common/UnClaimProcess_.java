/*
 * Builds UnClaimProcess instances and fills their injected fields: session, notifications center
 * and sensor helper come from their getInstance_ factories, and context is set to the given one.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.util.AvionSensorHelper_;

public final class UnClaimProcess_<T extends Item & HardwareDescriptorable> extends UnClaimProcess<T> {

  private Context appContext;
  private Object rootFragment;

  private UnClaimProcess_(Context context) {
    appContext = context;
    initialize();
  }

  public static <T extends Item & HardwareDescriptorable> UnClaimProcess_<T> getInstance_(Context context) {
    return new UnClaimProcess_<T>(context);
  }

  /**
   * rebind reruns this with a new context and replaces all four fields; rootFragment stays null
   * unless the two-argument factory set it.
   */
  private void initialize() {
    session = AviOnSession_.getInstance_(appContext);
    aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(appContext);
    avionSensorHelper = AvionSensorHelper_.getInstance_(appContext, rootFragment);
    context = appContext;
  }

  public void rebind(Context context) {
    appContext = context;
    initialize();
  }

  public static <T extends Item & HardwareDescriptorable> UnClaimProcess_<T> getInstance_(Context context, Object rootFragment) {
    return new UnClaimProcess_<T>(context, rootFragment);
  }

  private UnClaimProcess_(Context context, Object rootFragment) {
    appContext = context;
    this.rootFragment = rootFragment;
    initialize();
  }
}
