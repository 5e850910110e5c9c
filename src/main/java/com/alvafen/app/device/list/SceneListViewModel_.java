/*
 * Builds a SceneListViewModel around an Android context and an optional root fragment; init_ fills
 * application, session, location service, hardware descriptor utils and firmware manager from
 * them.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class SceneListViewModel_ extends SceneListViewModel {
    private Context context_;

    private Object rootFragment_;

    private SceneListViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static SceneListViewModel_ getInstance_(Context context) {
        return new SceneListViewModel_(context);
    }

    /**
     * rootFragment_ is null when the one-argument factory is used, and that null is what the
     * descriptor utils and firmware manager receive.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    }

    /**
     * Switches to a new context and resolves every injected field again, keeping the same root
     * fragment.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static SceneListViewModel_ getInstance_(Context context, Object rootFragment) {
        return new SceneListViewModel_(context, rootFragment);
    }

    private SceneListViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }
}
