/*
 * Adapts a one-argument Kotlin function to the activity: each call casts its argument to Boolean,
 * passes it to handleOperationResult and returns null.
 */
package com.alvafen.app.device.schedule;

import kotlin.jvm.functions.Function1;

public final class ScheduleConfigBooleanCallback implements Function1 {
  public final ScheduleConfigurationActivity activity;

  public ScheduleConfigBooleanCallback(ScheduleConfigurationActivity activity) {
    this.activity = activity;
  }

  @Override
  public final Object invoke(Object isSuccess) {
    this.activity.handleOperationResult((Boolean) isSuccess);
    return null;
  }
}
