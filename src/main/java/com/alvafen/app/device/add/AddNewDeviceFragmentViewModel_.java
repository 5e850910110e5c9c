/*
 * View model for adding devices that fills its superclass's helper fields from a Context and runs
 * device work off the main thread. Each getInstance_ call builds a new object. Its init_ loads the
 * "unrecognized" string, fetches its helpers, passes the root fragment to those that take one,
 * creates a REST client, and only then calls afterInject. Claiming, range updates and the
 * test-item adders are handed to BackgroundExecutor, some after a fixed delay. Any throwable they
 * raise goes to the thread's default uncaught-exception handler.
 */
package com.alvafen.app.device.add;

import android.content.Context;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.Bridge.BLEApiResolver_;
import com.alvafen.app.changes.AvidsRangesManager_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.common.MMSensorMessagingHelper_;
import com.alvafen.app.common.ReclaimHelper_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class AddNewDeviceFragmentViewModel_
    extends AddNewDeviceFragmentViewModel
{

    private Context context_;
    /**
     * Stays null when the object is built through the one-argument constructor, so helpers that
     * take it receive null then.
     */
    private Object rootFragment_;

    private AddNewDeviceFragmentViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static AddNewDeviceFragmentViewModel_ getInstance_(Context context, Object rootFragment) {
        return new AddNewDeviceFragmentViewModel_(context, rootFragment);
    }

    private AddNewDeviceFragmentViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static AddNewDeviceFragmentViewModel_ getInstance_(Context context) {
        return new AddNewDeviceFragmentViewModel_(context);
    }

    private void init_() {
        // Needs a Context with resources; a null context_ fails here before any helper is set.
        unrecognizedString = context_.getResources().getString(R.string.unrecognized);
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        productsManager = ProductsManager_.getInstance_(context_);
        bleApiResolver = BLEApiResolver_.getInstance_(context_, rootFragment_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        mmsensorMessagingHelper = MMSensorMessagingHelper_.getInstance_(context_, rootFragment_);
        reclaimHelper = ReclaimHelper_.getInstance_(context_, rootFragment_);
        avidsRangesManager = AvidsRangesManager_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        // Creates a new REST client on each init_ rather than reusing one.
        myRestClient = new RestAPI_(context_);
        // Called last, so afterInject sees every field above already set.
        afterInject();
    }

    public void addTestItemACMinDelay(final long uuidFirst) {
        // Starts about 500 ms after the call; uuidFirst is captured as a final value for the
        // background run.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {


            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addTestItemACMinDelay(uuidFirst);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public void addTestItemBatteryMinDelay(final long uuidFirst) {
        // Same pattern as the AC variant, but waits about 2.5 seconds.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2500L, "") {


            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addTestItemBatteryMinDelay(uuidFirst);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public void addTestItemWithRealUUID() {
        // Also waits about 2.5 seconds and takes no arguments.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2500L, "") {


            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addTestItemWithRealUUID();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public void addUnknownTestItemMinDelay(final long uuidFirst) {
        // Waits about one second before running.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addUnknownTestItemMinDelay(uuidFirst);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public void claim() {
        // No delay; the caller returns before the claim starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.claim();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    /**
     * Re-running init_ replaces every helper, builds another REST client and calls afterInject
     * again; rootFragment_ is kept.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void updateDeviceRanges(final long candidate) {
        // The candidate value is captured for the background run, which has no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.updateDeviceRanges(candidate);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

}
