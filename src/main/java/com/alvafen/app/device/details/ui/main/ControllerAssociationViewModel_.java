/*
 * Wires a ControllerAssociationViewModel to the application, the session and the location service,
 * fetching the last two with the stored Context. Every constructor ends in init_, and rebind swaps
 * the Context and runs init_ again, so the session and location service follow the newest Context.
 * Each getInstance_ call returns a new object.
 */
package com.alvafen.app.device.details.ui.main;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;

public final class ControllerAssociationViewModel_
    extends ControllerAssociationViewModel
{

    private Context context_;
    private Object rootFragment_;

    private ControllerAssociationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ControllerAssociationViewModel_ getInstance_(Context context) {
        return new ControllerAssociationViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * ControllerAssociationFragment_ calls this overload from its init_ and passes itself as
     * rootFragment.
     */
    public static ControllerAssociationViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ControllerAssociationViewModel_(context, rootFragment);
    }

    private ControllerAssociationViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
