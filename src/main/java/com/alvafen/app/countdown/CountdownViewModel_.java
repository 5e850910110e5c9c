/*
 * Concrete CountdownViewModel that takes a Context and an optional root fragment and, in init_,
 * fills the inherited application, session, location service, hardware descriptor and firmware
 * manager fields. Each getInstance_ call makes a new instance. rebind swaps the context and
 * re-runs init_, keeping the root fragment set at construction.
 */
package com.alvafen.app.countdown;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class CountdownViewModel_
    extends CountdownViewModel
{

    private Context context_;
    private Object rootFragment_;

    private CountdownViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static CountdownViewModel_ getInstance_(Context context) {
        return new CountdownViewModel_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private CountdownViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static CountdownViewModel_ getInstance_(Context context, Object rootFragment) {
        return new CountdownViewModel_(context, rootFragment);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        // Only these two factories receive the root fragment, which is null when the one-argument
        // constructor was used.
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    }

}
