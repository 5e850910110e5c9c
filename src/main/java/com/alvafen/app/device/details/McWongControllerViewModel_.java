/*
 * Extends McWongControllerViewModel to fill its collaborator fields from a Context and an optional
 * root fragment, and to run four of its operations on background threads. Each getInstance_ call
 * builds a new object, and rebind swaps the context and fills the fields again.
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

import org.androidannotations.api.BackgroundExecutor;

public final class McWongControllerViewModel_
    extends McWongControllerViewModel
{

    private Context context_;
    /**
     * Passed to the helpers that accept a root fragment; stays null when the one-argument factory
     * was used, and rebind leaves it unchanged.
     */
    private Object rootFragment_;

    private McWongControllerViewModel_(Context context) {
        context_ = context;
        init_();
    }

    private McWongControllerViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    /**
     * Every call constructs and initialises a fresh view model, so callers that need shared state
     * must keep the returned instance.
     */
    public static McWongControllerViewModel_ getInstance_(Context context) {
        return new McWongControllerViewModel_(context);
    }

    public static McWongControllerViewModel_ getInstance_(Context context, Object rootFragment) {
        return new McWongControllerViewModel_(context, rootFragment);
    }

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
    }

    /**
     * Re-runs init_ with the new context so every context-bound collaborator is fetched again,
     * while rootFragment_ keeps its earlier value.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveChanges() {
        // The superclass save runs off the calling thread with no delay and an empty serial, so it
        // can overlap with the other three background tasks here; failures go to the default
        // uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    McWongControllerViewModel_.super.saveChanges();
                } catch (Throwable _t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _t);
                }
            }

        });
    }

    @Override
    public void readConfig() {
        // Same background pattern as saveChanges, so this call returns before the configuration
        // read has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    McWongControllerViewModel_.super.readConfig();
                } catch (Throwable _t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _t);
                }
            }

        });
    }

    @Override
    public void sendChangesOverBLE() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    McWongControllerViewModel_.super.sendChangesOverBLE();
                } catch (Throwable _t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _t);
                }
            }

        });
    }

    @Override
    public void sendAllConfigOverBLE() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    McWongControllerViewModel_.super.sendAllConfigOverBLE();
                } catch (Throwable _t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), _t);
                }
            }

        });
    }

}
