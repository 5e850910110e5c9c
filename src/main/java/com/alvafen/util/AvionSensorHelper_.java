/*
 * Gives each helper instance its application, notification center and ranges manager when it is
 * built or rebound, and moves range updates for a device off the calling thread. The static
 * factories build a new instance on every call and keep none.
 */
package com.alvafen.util;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.changes.AvidsRangesManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class AvionSensorHelper_
    extends AvionSensorHelper
{

    private Context context_;
    private Object rootFragment_;

    private AvionSensorHelper_(Context context) {
        context_ = context;
        init_();
    }

    private AvionSensorHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static AvionSensorHelper_ getInstance_(Context context) {
        return new AvionSensorHelper_(context);
    }

    public static AvionSensorHelper_ getInstance_(Context context, Object rootFragment) {
        return new AvionSensorHelper_(context, rootFragment);
    }

    /**
     * Fills the three fields inherited from AvionSensorHelper. Both constructors and rebind call
     * it, so after rebind the two managers come from the new context_.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        avidsRangesManager = AvidsRangesManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void updateDeviceRanges(final long deviceId) {
        // Returns at once. The parent's update runs later on a BackgroundExecutor thread, and
        // anything it throws, errors included, goes to the default uncaught-exception handler
        // instead of being dropped by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    AvionSensorHelper_.super.updateDeviceRanges(deviceId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
