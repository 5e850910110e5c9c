/*
 * Creates MMSensorMessagingHelper instances through getInstance_, with a new object per call.
 * init_ sets the application and builds the schedule-and-scenes helper, descriptor utilities and
 * sensor helper from context_ and rootFragment_. rebind builds fresh helpers from the new context
 * while keeping the root fragment.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.util.AvionSensorHelper_;

public final class MMSensorMessagingHelper_ extends MMSensorMessagingHelper {

  private Context context_;

  private MMSensorMessagingHelper_(Context context) {
    super();
    context_ = context;
    init_();
  }

  public static MMSensorMessagingHelper_ getInstance_(Context context) {
    return new MMSensorMessagingHelper_(context);
  }

  private void init_() {
    application = AviOnApplication_.getInstance();
    // Each helper takes rootFragment_, which is null with the one-argument factory and is set
    // before init_ in the two-argument constructor.
    scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
    hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
    avionSensorHelper = AvionSensorHelper_.getInstance_(context_, rootFragment_);
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  public static MMSensorMessagingHelper_ getInstance_(Context context, Object rootFragment) {
    return new MMSensorMessagingHelper_(context, rootFragment);
  }

  private MMSensorMessagingHelper_(Context context, Object rootFragment) {
    super();
    context_ = context;
    // Must precede init_ so the helpers receive the root fragment instead of null.
    rootFragment_ = rootFragment;
    init_();
  }

  private Object rootFragment_;

}
