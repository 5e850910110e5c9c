/*
 * Wraps PresetManager with the Context it was built for, and optionally a root fragment. Every
 * getInstance_ call makes a new instance, and rebind swaps the Context in place.
 */
package com.alvafen.app.common;

import android.content.Context;

public final class PresetManager_ extends PresetManager {

  private Context context_;

  private PresetManager_(Context context) {
    super();
    context_ = context;
    init_();
  }

  public static PresetManager_ getInstance_(Context context) {
    return new PresetManager_(context);
  }

  private void init_() {
  }

  /**
   * Only the Context changes here; a root fragment given at creation is kept.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  public static PresetManager_ getInstance_(Context context, Object rootFragment) {
    return new PresetManager_(context, rootFragment);
  }

  private PresetManager_(Context context, Object rootFragment) {
    super();
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  private Object rootFragment_;

}
