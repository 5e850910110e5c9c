/*
 * Supplies the helpers that MMSensorControllerViewModel uses and runs its save, read and
 * send-over-BLE methods on background threads. Each getInstance_ call creates a new instance tied
 * to the given context and optional root fragment, and init_ resolves every helper from them.
 * Calling rebind with a new context re-resolves all helpers but keeps the original root fragment.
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

public final class MMSensorControllerViewModel_ extends MMSensorControllerViewModel {

    /**
     * Replaced by rebind. It is the context passed to every helper lookup in init_.
     */
    private Context context_;
    /**
     * Stays null when the one-argument factory is used. It is passed on to the helpers that accept
     * a root fragment.
     */
    private Object rootFragment_;

    private MMSensorControllerViewModel_(Context context) {
        context_ = context;
        init_();
    }

    private MMSensorControllerViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    /**
     * No caching happens here, so each call returns a fresh view model with freshly resolved
     * helpers.
     */
    public static MMSensorControllerViewModel_ getInstance_(Context context) {
        return new MMSensorControllerViewModel_(context);
    }

    public static MMSensorControllerViewModel_ getInstance_(Context context, Object rootFragment) {
        return new MMSensorControllerViewModel_(context, rootFragment);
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
     * Re-running init_ is needed because the helpers were resolved with the old context. The root
     * fragment is not changed.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveChanges() {
        // Runs the base method on a background pool with no delay. These four tasks have empty
        // serials, so they are not ordered against each other and may overlap. Anything thrown
        // goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MMSensorControllerViewModel_.super.saveChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void readConfig() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MMSensorControllerViewModel_.super.readConfig();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void sendChangesOverBLE() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MMSensorControllerViewModel_.super.sendChangesOverBLE();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void sendAllConfigOverBLE() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MMSensorControllerViewModel_.super.sendAllConfigOverBLE();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
