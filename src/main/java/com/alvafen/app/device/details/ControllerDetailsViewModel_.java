/*
 * Subclass of ControllerDetailsViewModel that fills the parent's application, session, location,
 * hardware-descriptor and firmware fields from a stored context and optional root fragment. Each
 * getInstance_ call builds a new object, and rebind swaps the context and repopulates every field.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class ControllerDetailsViewModel_ extends ControllerDetailsViewModel {

    private Context context_;
    private Object rootFragment_;

    private ControllerDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    private ControllerDetailsViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static ControllerDetailsViewModel_ getInstance_(Context context) {
        return new ControllerDetailsViewModel_(context);
    }

    public static ControllerDetailsViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ControllerDetailsViewModel_(context, rootFragment);
    }

    /**
     * The hardware-descriptor and firmware helpers also receive rootFragment_, which is null when
     * the one-argument factory is used.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    }

    /**
     * rebind changes only the context; rootFragment_ stays as given at construction.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
