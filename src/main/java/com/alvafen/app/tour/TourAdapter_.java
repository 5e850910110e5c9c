/*
 * Factory subclass that builds a TourAdapter for a context and can also keep a root fragment
 * reference.
 */
package com.alvafen.app.tour;

import android.content.Context;

public final class TourAdapter_ extends TourAdapter {
  private Context context_;
  private Object rootFragment_;

  private TourAdapter_(Context context) {
    super(context);
    context_ = context;
    init_();
  }

  private TourAdapter_(Context context, Object rootFragment) {
    super(context);
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  /**
   * Swaps only context_; the context and inflater held by TourAdapter keep their constructor
   * values.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  private void init_() {
  }

  public static TourAdapter_ getInstance_(Context context) {
    return new TourAdapter_(context);
  }

  public static TourAdapter_ getInstance_(Context context, Object rootFragment) {
    return new TourAdapter_(context, rootFragment);
  }
}
