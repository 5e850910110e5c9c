/*
 * Concrete subclass that wires the view model's inherited dependencies and runs sendBLEMessage off
 * the calling thread. Each constructor stores the context and, optionally, a root fragment, then
 * init_ fills every dependency field from its getInstance_ factory using those values. rebind
 * swaps in a new context and runs init_ again.
 */
package com.alvafen.app.device.scena;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class TransitionViewModel_
    extends TransitionViewModel
{


    private Context context_;
    /**
     * Stays null when built through the one-argument getInstance_, and that null is passed on to
     * the factories that take a root fragment.
     */
    private Object rootFragment_;

    private TransitionViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static TransitionViewModel_ getInstance_(Context context) {
        return new TransitionViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
    }

    /**
     * Keeps rootFragment_ and re-creates each injected dependency against the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void sendBLEMessage() {
        // Queues the parent's BLE send on BackgroundExecutor with no delay, and passes any
        // Throwable from it to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    TransitionViewModel_.super.sendBLEMessage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static TransitionViewModel_ getInstance_(Context context, Object rootFragment) {
        return new TransitionViewModel_(context, (rootFragment));
    }

    private TransitionViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
