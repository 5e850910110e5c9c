/*
 * Concrete subclass of RabDetailsViewModel that fills the inherited application, session, location
 * service, hardware-descriptor utilities and firmware manager fields from their shared or
 * per-context accessors. Instances are built only through the static getInstance_ factories, and
 * rebind reruns the same wiring with a new Context.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class RabDetailsViewModel_
    extends RabDetailsViewModel
{

    private Context context_;
    private Object rootFragment_;

    private RabDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static RabDetailsViewModel_ getInstance_(Context context) {
        return new RabDetailsViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        // rootFragment_ is still null when the single-argument factory is used, so these two
        // helpers then receive null as their fragment.
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static RabDetailsViewModel_ getInstance_(Context context, Object rootFragment) {
        return new RabDetailsViewModel_(context, rootFragment);
    }

    private RabDetailsViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
