/*
 * Builds an AviOnControllerViewModel whose helpers are filled in from a given context and an
 * optional root fragment, and runs four of its operations off the calling thread. Each
 * getInstance_ call creates a new object; rebind swaps the context and runs init_ again, keeping
 * the root fragment. readConfig, sendAllConfigOverBLE, sendChangesOverBLE and saveChanges each
 * hand the superclass body to a background executor and forward any Throwable to the default
 * uncaught-exception handler.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.common.MMSConfigurationReadHelper_;
import com.alvafen.app.common.MMSensorMessagingHelper_;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.util.AvionSensorHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class AviOnControllerViewModel_
    extends AviOnControllerViewModel
{

    private Context context_;
    /**
     * Null when the object was created through the one-argument getInstance_; passed on to the
     * helpers whose lookup takes a root fragment.
     */
    private Object rootFragment_;

    private AviOnControllerViewModel_(Context context) {
        context_ = context;
        init_();
    }

    private AviOnControllerViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    /**
     * Nothing is cached: every call returns a fresh view model with its own helper lookups.
     */
    public static AviOnControllerViewModel_ getInstance_(Context context) {
        return new AviOnControllerViewModel_(context);
    }

    public static AviOnControllerViewModel_ getInstance_(Context context, Object rootFragment) {
        return new AviOnControllerViewModel_(context, rootFragment);
    }

    /**
     * Replaces only the context; rootFragment_ keeps its earlier value, and every helper field is
     * looked up again for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Both constructors and rebind call this, so the helper fields are set before the object is
     * handed out or reused.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        configReadHelper = MMSConfigurationReadHelper_.getInstance_(context_, rootFragment_);
        mmSensorMessagingHelper = MMSensorMessagingHelper_.getInstance_(context_, rootFragment_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        avionSensorHelper = AvionSensorHelper_.getInstance_(context_, rootFragment_);
    }

    @Override
    public void readConfig() {
        // Returns at once; the read happens on a background thread, so its results are not
        // available when this call returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    AviOnControllerViewModel_.super.readConfig();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void sendAllConfigOverBLE() {
        // Sending the full configuration also runs off the caller's thread, with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    AviOnControllerViewModel_.super.sendAllConfigOverBLE();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void sendChangesOverBLE() {
        // Same background dispatch as sendAllConfigOverBLE, applied to the changes only.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    AviOnControllerViewModel_.super.sendChangesOverBLE();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void saveChanges() {
        // Errors while saving never reach the caller; they surface only through the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    AviOnControllerViewModel_.super.saveChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
