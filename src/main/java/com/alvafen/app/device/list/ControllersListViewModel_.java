/*
 * Subclass of ControllersListViewModel that fills the parent's application, session, location,
 * permission and sensor-helper fields, and defers waitAndAddSensors to the main thread. Both
 * factories build a new object whose constructor calls init_. rebind runs init_ again with a new
 * context and keeps the root fragment.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.util.AvionSensorHelper_;

import org.androidannotations.api.UiThreadExecutor;
import org.jetbrains.annotations.NotNull;

public final class ControllersListViewModel_
    extends ControllersListViewModel
{

    private Context context_;
    private Object rootFragment_;

    private ControllersListViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ControllersListViewModel_ getInstance_(Context context) {
        return new ControllersListViewModel_(context);
    }

    /**
     * Looks up every dependency again on each call. The sensor helper receives rootFragment_,
     * which is null for the one-argument factory.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        avionSensorHelper = AvionSensorHelper_.getInstance_(context_, rootFragment_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void waitAndAddSensors(
        @NotNull
        final androidx.lifecycle.MutableLiveData<Integer> result) {
        // Posts the parent call to the main thread 10000 ms later. This method returns at once, so
        // the result LiveData changes only after that delay.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ControllersListViewModel_.super.waitAndAddSensors(result);
            }

        }, 10000L);
    }

    public static ControllersListViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ControllersListViewModel_(context, rootFragment);
    }

    private ControllersListViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
