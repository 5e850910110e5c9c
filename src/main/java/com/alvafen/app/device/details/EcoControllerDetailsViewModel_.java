/*
 * Subclass of the eco controller details view model that fills its dependencies from a Context and
 * runs its save and BLE-send operations on background threads. Each getInstance_ call builds a new
 * instance, and rebind swaps the context and fetches every dependency again.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class EcoControllerDetailsViewModel_
    extends EcoControllerDetailsViewModel
{

    private Context context;
    /**
     * Passed to the hardware-descriptor and firmware helpers. It stays null when the one-argument
     * factory is used.
     */
    private Object rootFragment;

    private EcoControllerDetailsViewModel_(Context context) {
        this.context = context;
        init_();
    }

    /**
     * Creates a fresh instance on each call rather than returning a shared one.
     */
    public static EcoControllerDetailsViewModel_ getInstance_(Context context) {
        return new EcoControllerDetailsViewModel_(context);
    }

    /**
     * Called from both constructors and from rebind. On rebind, the session, location, hardware
     * and firmware helpers are fetched again for the new context, while rootFragment is kept.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context);
        locationService = LocationService_.getInstance_(context);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context, rootFragment);
        firmwareManager = FirmwareManager_.getInstance_(context, rootFragment);
    }

    public void rebind(Context context) {
        this.context = context;
        init_();
    }

    /**
     * Runs the base save on a background thread and returns at once, so this call gives no sign of
     * when saving has finished.
     */
    @Override
    public void saveChanges() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    EcoControllerDetailsViewModel_.super.saveChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same background pattern as saveChanges: failures go to the default uncaught-exception
     * handler.
     */
    @Override
    public void sendChangesOverBLE() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    EcoControllerDetailsViewModel_.super.sendChangesOverBLE();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static EcoControllerDetailsViewModel_ getInstance_(Context context, Object rootFragment) {
        return new EcoControllerDetailsViewModel_(context, rootFragment);
    }

    private EcoControllerDetailsViewModel_(Context context, Object rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
        init_();
    }

}
