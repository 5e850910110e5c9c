/*
 * Adapts a one-argument Kotlin function to the fragment: each call casts its argument to Boolean,
 * hands it to onProcessResult and returns null.
 */
package com.alvafen.app.device.schedule;

import kotlin.jvm.functions.Function1;

public final class ApplyScheduleBooleanCallback implements Function1 {
  public final ApplyScheduleFragment fragment;

  public ApplyScheduleBooleanCallback(ApplyScheduleFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final Object invoke(Object isSuccess) {
    this.fragment.onProcessResult((Boolean) isSuccess);
    return null;
  }
}
