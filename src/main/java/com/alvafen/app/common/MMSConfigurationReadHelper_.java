/*
 * Creates MMSConfigurationReadHelper instances through getInstance_, with a new object per call.
 * init_ sets application from the application singleton, and rebind stores a new context and runs
 * init_ again.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;

public final class MMSConfigurationReadHelper_ extends MMSConfigurationReadHelper {

  private Context context_;

  private MMSConfigurationReadHelper_(Context context) {
    super();
    context_ = context;
    init_();
  }

  public static MMSConfigurationReadHelper_ getInstance_(Context context) {
    return new MMSConfigurationReadHelper_(context);
  }

  private void init_() {
    // The application comes from the singleton, not from context_, so rebinding does not change
    // which application is set.
    application = AviOnApplication_.getInstance();
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  public static MMSConfigurationReadHelper_ getInstance_(Context context, Object rootFragment) {
    return new MMSConfigurationReadHelper_(context, rootFragment);
  }

  private MMSConfigurationReadHelper_(Context context, Object rootFragment) {
    super();
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  private Object rootFragment_;

}
