/*
 * Context-holding factory subclass: each getInstance_ call builds a new instance storing the
 * context and, optionally, a root fragment. init_ does nothing, so rebind only swaps the stored
 * context.
 */
package com.alvafen.app.common;

import android.content.Context;

public final class HardwareDescriptorUtils_
  extends HardwareDescriptorUtils
{

  private Context context_;
  private Object rootFragment_;

  private HardwareDescriptorUtils_(Context context) {
    context_ = context;
    init_();
  }

  public static HardwareDescriptorUtils_ getInstance_(Context context) {
    return new HardwareDescriptorUtils_(context);
  }

  private HardwareDescriptorUtils_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  public static HardwareDescriptorUtils_ getInstance_(Context context, Object rootFragment) {
    return new HardwareDescriptorUtils_(context, rootFragment);
  }

  private void init_() {
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
