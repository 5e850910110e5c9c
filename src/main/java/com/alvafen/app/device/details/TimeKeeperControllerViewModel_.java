/*
 * Subclass of TimeKeeperControllerViewModel that fills in its helper fields and runs
 * sendChangesOverBLE on a background thread. Every getInstance_ call creates a new instance,
 * storing the context and an optional root fragment, and then fills the fields in init_. rebind
 * swaps the context and refills all of them.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class TimeKeeperControllerViewModel_
    extends TimeKeeperControllerViewModel
{

    private Context context_;
    /**
     * Null unless the two-argument factory was used. It is handed to the helpers whose factories
     * accept a root fragment.
     */
    private Object rootFragment_;

    private TimeKeeperControllerViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static TimeKeeperControllerViewModel_ getInstance_(Context context) {
        return new TimeKeeperControllerViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    }

    /**
     * Keeps rootFragment_ and rebuilds every helper against the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns at once. The superclass body runs on a background thread with no delay and no serial
     * group, so two calls may overlap.
     */
    @Override
    public void sendChangesOverBLE() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TimeKeeperControllerViewModel_.super.sendChangesOverBLE();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static TimeKeeperControllerViewModel_ getInstance_(Context context, Object rootFragment) {
        return new TimeKeeperControllerViewModel_(context, rootFragment);
    }

    private TimeKeeperControllerViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
