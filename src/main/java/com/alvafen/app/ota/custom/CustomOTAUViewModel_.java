/*
 * Subclasses CustomOTAUViewModel to supply its dependencies and to run its upgrade steps on
 * background threads. Each instance keeps a context and an optional root fragment; init_ uses them
 * to fill the inherited service fields, and rebind repeats that with a new context. Each
 * overridden step, from writing data, commands and messages to committing, ending the upgrade and
 * checking the final reboot, runs its superclass body on a background thread after a fixed delay,
 * so the caller returns at once.
 */
package com.alvafen.app.ota.custom;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class CustomOTAUViewModel_
    extends CustomOTAUViewModel
{

    /**
     * Used for every dependency lookup; rebind replaces it.
     */
    private Context context_;
    /**
     * Null when built through the one-argument factory; passed on to the hardware descriptor and
     * firmware lookups.
     */
    private Object rootFragment_;

    private CustomOTAUViewModel_(Context context) {
        context_ = context;
        init_();
    }

    private CustomOTAUViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    /**
     * Each call builds a new instance; nothing is cached here.
     */
    public static CustomOTAUViewModel_ getInstance_(Context context) {
        return new CustomOTAUViewModel_(context);
    }

    /**
     * Called by both constructors and by rebind, so each dependency is looked up again with the
     * current context.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
    }

    @Override
    protected void checkFinalReboot() {
        // Runs after 400 ms; a throwable is passed to the default uncaught-exception handler, as
        // in every override here.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 400, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.checkFinalReboot();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void commitPackage() {
        // Waits 200 ms before committing, on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 200, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.commitPackage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void endUpgrade() {
        // endUpgrade, retryMessage and startWriteMessage all wait 500 ms.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.endUpgrade();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    /**
     * rootFragment_ keeps its value from construction; only the context changes before init_
     * replaces every dependency field.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void retryMessage() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.retryMessage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void startWriteData() {
        // Only this task carries an id, startWriteData, which BackgroundExecutor can use to cancel
        // it while it is still pending.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("startWriteData", 100, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.startWriteData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void startWriteMessage() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.startWriteMessage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void writeCommand(final CustomOTAUViewModel.OTACommand commandByte) {
        // writeCommand and writeMessage share a 100 ms delay and have no serial key, so this class
        // imposes no order on two quick calls beyond that delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.writeCommand(commandByte);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    @Override
    protected void writeMessage(final byte[] inputMessageData) {
        // The array is captured by reference, not copied, so changes the caller makes before the
        // task runs are seen by it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100, "") {



            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.writeMessage(inputMessageData);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    /**
     * Same as the one-argument factory, but the root fragment is kept for init_ and for later
     * rebind calls.
     */
    public static CustomOTAUViewModel_ getInstance_(Context context, Object rootFragment) {
        return new CustomOTAUViewModel_(context, rootFragment);
    }

}
