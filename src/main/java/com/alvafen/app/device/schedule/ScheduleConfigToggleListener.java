/*
 * Forwards a three-argument Kotlin function call to the activity's onToggleChanged, casting the
 * arguments to the toggle layout, the toggle and a Boolean checked flag, and returns null.
 */
package com.alvafen.app.device.schedule;

import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import kotlin.jvm.functions.Function3;

public final class ScheduleConfigToggleListener implements Function3 {
  public final ScheduleConfigurationActivity activity;

  public ScheduleConfigToggleListener(ScheduleConfigurationActivity activity) {
    this.activity = activity;
  }

  @Override
  public final Object invoke(Object toggleButtonLayout, Object toggle, Object isChecked) {
    this.activity.onToggleChanged((ToggleButtonLayout) toggleButtonLayout, (com.savvyapps.togglebuttonlayout.Toggle) toggle, (Boolean) isChecked);
    return null;
  }
}
