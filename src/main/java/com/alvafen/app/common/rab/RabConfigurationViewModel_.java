/*
 * Builds the view model with its dependencies and moves scanWifi, sendPassword and step1 to step3
 * onto AndroidAnnotations' BackgroundExecutor. Instances come only from the two getInstance_
 * factories. Each constructor stores the context, and optionally a root fragment, before init_
 * looks up the application, session, location service, hardware utils and firmware manager. Each
 * overridden method queues a task and returns at once. The base-class logic then runs on a
 * background thread, and anything it throws goes to the default uncaught exception handler, never
 * back to the caller.
 */
package com.alvafen.app.common.rab;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Wires this view model's dependencies and moves scanWifi, sendPassword and step1 to step3 onto
 * BackgroundExecutor. Constructors are private, so instances come only from getInstance_.
 */
public final class RabConfigurationViewModel_
        extends RabConfigurationViewModel
{

    /**
     * Source for every dependency lookup in init_; rebind swaps it and repeats the lookups.
     */
    private Context context_;
    /**
     * Stays null on the one-argument path, so the hardware utils and firmware manager get null as
     * their root fragment there.
     */
    private Object rootFragment_;

    private RabConfigurationViewModel_(Context context) {
        super();
        context_ = context;
        init_();
    }

    public static RabConfigurationViewModel_ getInstance_(Context context) {
        return new RabConfigurationViewModel_(context);
    }

    @SuppressWarnings("all")
    public static RabConfigurationViewModel_ getInstance_(Context context, Object rootFragment) {
        return new RabConfigurationViewModel_(context, rootFragment);
    }

    /**
     * Runs only after context_ and rootFragment_ are set, because every lookup below reads them.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
        firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    }

    /**
     * Refreshes every dependency from the new context but keeps the root fragment given at
     * construction.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void scanWifi() {
        // The task has zero delay; execute() runs the base method on a BackgroundExecutor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){


            @Override
            public void execute() {
                try {
                    // Calls the base-class scanWifi on the worker thread; calling scanWifi here
                    // would only queue another task.
                    RabConfigurationViewModel_.super.scanWifi();
                } catch (Throwable e) {
                    // Hands any Throwable to the process-wide default handler, because the caller
                    // has already returned and cannot catch it.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void sendPassword(final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){


            @Override
            public void execute() {
                try {
                    RabConfigurationViewModel_.super.sendPassword(password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void step1() {
        // Like the other steps, this returns before the base step1 starts, so callers cannot rely
        // on its effects right after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){


            @Override
            public void execute() {
                try {
                    RabConfigurationViewModel_.super.step1();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void step2() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){


            @Override
            public void execute() {
                try {
                    RabConfigurationViewModel_.super.step2();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void step3(final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){


            @Override
            public void execute() {
                try {
                    RabConfigurationViewModel_.super.step3(password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Sets rootFragment_ before init_, so the hardware utils and firmware manager receive this
     * fragment and not null.
     */
    private RabConfigurationViewModel_(Context context, Object rootFragment) {
        super();
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
