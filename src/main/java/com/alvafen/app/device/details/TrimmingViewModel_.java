/*
 * Wires a TrimmingViewModel to the application, the session and the location service, fetching the
 * last two with the stored Context. Each getInstance_ call builds a new object. Every constructor
 * ends in init_, so the fields are set as soon as the object exists.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;

public final class TrimmingViewModel_
    extends TrimmingViewModel
{

    private Context context_;
    private Object rootFragment_;

    private TrimmingViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static TrimmingViewModel_ getInstance_(Context context) {
        return new TrimmingViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
    }

    /**
     * Swaps in a new Context and reruns init_, so the session and location service are fetched
     * again for that Context rather than kept from the old one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static TrimmingViewModel_ getInstance_(Context context, Object rootFragment) {
        return new TrimmingViewModel_(context, rootFragment);
    }

    private TrimmingViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
