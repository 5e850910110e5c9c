/*
 * Supplies the view model's dependencies. Each getInstance_ call builds a new instance that stores
 * the context and an optional root fragment, then fills the application, session, location,
 * hardware-descriptor and firmware fields. rebind swaps in a new context and resolves every
 * dependency again, keeping the earlier root fragment.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class SceneControllerDetailsViewModel_ extends SceneControllerDetailsViewModel {

    private Context context_;
    /**
     * Null when built through the one-argument factory; passed on to the two helpers that accept a
     * root fragment.
     */
    private Object rootFragment_;

    private SceneControllerDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    private SceneControllerDetailsViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static SceneControllerDetailsViewModel_ getInstance_(Context context) {
        return new SceneControllerDetailsViewModel_(context);
    }

    public static SceneControllerDetailsViewModel_ getInstance_(Context context, Object rootFragment) {
        return new SceneControllerDetailsViewModel_(context, rootFragment);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    }

    /**
     * Use when the hosting context changes; the root fragment stays whatever the constructor set,
     * which may be null.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
