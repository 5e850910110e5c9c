/*
 * Builds and wires a CreeBacklightControllerDetailsViewModel. The constructors store the context
 * and an optional root fragment, then fill the application, session, location, hardware-descriptor
 * and firmware fields through their getInstance_ factories. saveChanges is moved onto a worker
 * thread with BackgroundExecutor.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class CreeBacklightControllerDetailsViewModel_ extends CreeBacklightControllerDetailsViewModel {

    private Context context_;
    private Object rootFragment_;

    private CreeBacklightControllerDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    private CreeBacklightControllerDetailsViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    /**
     * Each call builds a new instance and nothing is cached, so separate callers get separate view
     * models.
     */
    public static CreeBacklightControllerDetailsViewModel_ getInstance_(Context context) {
        return new CreeBacklightControllerDetailsViewModel_(context);
    }

    public static CreeBacklightControllerDetailsViewModel_ getInstance_(Context context, Object rootFragment) {
        return new CreeBacklightControllerDetailsViewModel_(context, rootFragment);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        // rootFragment_ stays null when the one-argument constructor was used, and that null is
        // passed on to these two helpers.
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    }

    /**
     * Swaps in a new context and rebuilds every injected field from it; rootFragment_ is kept as
     * it was.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveChanges(final MessageResponseCallback callback, final int intColor, final int colorIndex, final int intensity, final boolean backlightOn, final boolean isToneOn) {
        // The superclass body runs on a worker thread with no delay and the call returns at once;
        // the outcome arrives through callback, and any Throwable goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsViewModel_.super.saveChanges(callback, intColor, colorIndex, intensity, backlightOn, isToneOn);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
