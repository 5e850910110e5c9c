package com.alvafen.app.device.schedule;

import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import kotlin.jvm.functions.Function3;

/**
 * Adapts a three-argument Kotlin listener to ScheduleConfigurationActivity.onToggleChanged.
 */
public final class ScheduleConfigToggleListener implements Function3 {
  public final ScheduleConfigurationActivity activity;

  public ScheduleConfigToggleListener(ScheduleConfigurationActivity activity) {
    this.activity = activity;
  }

  @Override
  public final Object invoke(Object obj, Object obj2, Object obj3) {
    // Each argument is cast; a mismatched type throws ClassCastException.
    this.activity.onToggleChanged((ToggleButtonLayout) obj, (com.savvyapps.togglebuttonlayout.Toggle) obj2, (Boolean) obj3);
    return null;
  }
}
