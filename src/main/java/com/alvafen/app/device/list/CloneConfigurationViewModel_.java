/*
 * Subclass of CloneConfigurationViewModel that fills the parent's dependency fields from their
 * factory methods and runs the two clone operations off the calling thread. Each getInstance_ call
 * builds a new object, and the constructor calls init_ at once, so every field is set before the
 * object is returned; rebind swaps the context and runs init_ again. cloneConfiguration and
 * retryClone each wrap the parent method in a BackgroundExecutor task and return straight away.
 * Progress and results therefore reach the caller only through the MMSensorProgressListener it
 * passes in.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.common.MMSensorMessagingHelper_;
import com.alvafen.app.common.MMSensorProgressListener;
import com.alvafen.app.device.details.CreeBacklightControllerDetailsViewModel_;
import com.alvafen.app.device.details.EcoControllerDetailsViewModel_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.domain.Controller;
import com.alvafen.persistence.FirmwareManager_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.jetbrains.annotations.NotNull;

public final class CloneConfigurationViewModel_
    extends CloneConfigurationViewModel
{

    private Context context_;
    /**
     * Passed to the factories that accept a root fragment; it stays null when the one-argument
     * factory is used.
     */
    private Object rootFragment_;

    private CloneConfigurationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static CloneConfigurationViewModel_ getInstance_(Context context) {
        return new CloneConfigurationViewModel_(context);
    }

    /**
     * Replaces every injected field with a fresh lookup based on the current context_ and
     * rootFragment_. Because both constructors and rebind call it, the fields always follow the
     * latest context.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
        ecoControllerDetailsViewModel = EcoControllerDetailsViewModel_.getInstance_(context_, rootFragment_);
        mmsensorMessagingHelper = MMSensorMessagingHelper_.getInstance_(context_, rootFragment_);
        creeBacklightControllerDetailsViewModel = CreeBacklightControllerDetailsViewModel_.getInstance_(context_, rootFragment_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
    }

    /**
     * Keeps rootFragment_ unchanged and resolves all dependencies again against the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void cloneConfiguration(
        @NotNull
        final List<? extends Controller> controllersSelection, @NotNull
        final MMSensorProgressListener progressTrackerCallBack) {
        // The task has zero delay, so it is queued to run as soon as BackgroundExecutor allows.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("", 0L, ""){


            @Override
            public void execute() {
                try {
                    // The qualified super call runs the parent's logic on the background thread; a
                    // plain call from here would re-enter this override and only queue another
                    // task.
                    CloneConfigurationViewModel_.super.cloneConfiguration(controllersSelection, progressTrackerCallBack);
                } catch (Throwable e) {
                    // Errors are handed to the default uncaught handler instead of being thrown,
                    // because the caller has already returned and cannot catch them.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
;
        // Returns before the clone has run, so callers must not read the clone's outcome right
        // after this call.
        BackgroundExecutor.execute(task_);
    }

    @Override
    public void retryClone(
        @NotNull
        final MMSensorProgressListener progressTrackerCallBack) {
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("", 0L, ""){


            @Override
            public void execute() {
                try {
                    // Same background hand-off as cloneConfiguration, applied to the retry path
                    // with the same listener.
                    CloneConfigurationViewModel_.super.retryClone(progressTrackerCallBack);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
;
        BackgroundExecutor.execute(task_);
    }

    /**
     * Also records the root fragment, which init_ passes on to the dependencies that take one.
     */
    public static CloneConfigurationViewModel_ getInstance_(Context context, Object rootFragment) {
        return new CloneConfigurationViewModel_(context, rootFragment);
    }

    private CloneConfigurationViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
