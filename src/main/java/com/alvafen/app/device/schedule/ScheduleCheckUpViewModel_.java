/*
 * Extends ScheduleCheckUpViewModel to fill its dependencies from a Context and to run step1, step2
 * and step3 on a background executor. Each getInstance_ call creates a new object, and either
 * constructor ends in init_, which sets every collaborator and the base context field. rebind
 * swaps in a new context and reruns init_, so all collaborators are obtained again for that
 * context while the root fragment stays the same.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.BackgroundExecutor;

public final class ScheduleCheckUpViewModel_ extends ScheduleCheckUpViewModel {


    /**
     * The single-argument form leaves rootFragment_ at null.
     */
    public static ScheduleCheckUpViewModel_ getInstance_(Context context) {
        return new ScheduleCheckUpViewModel_(context);
    }

    private ScheduleCheckUpViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ScheduleCheckUpViewModel_ getInstance_(Context context, Object rootFragment) {
        return new ScheduleCheckUpViewModel_(context, rootFragment);
    }

    private ScheduleCheckUpViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        // rootFragment_ may be null here; it is passed through unchanged to each collaborator
        // factory that accepts it.
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        // Copies the private context into the base class field, so both refer to the same context
        // after each init_ or rebind.
        context = context_;
    }

    /**
     * Obtains every collaborator again for the new context; rootFragment_ is kept.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Context context_;
    private Object rootFragment_;

    @Override
    public void step1() {
        // Runs the base step with no delay and an empty serial key, so separate step calls are not
        // ordered against each other; failures go to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpViewModel_.super.step1();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void step2() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpViewModel_.super.step2();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void step3() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpViewModel_.super.step3();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
