/*
 * Extends SettingsViewModel by filling its service fields from a context and running
 * requestMoreAvids on a background thread. Both getInstance_ overloads construct a new object each
 * time, and both constructors end in init_.
 */
package com.alvafen.app.device;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.changes.AvidsRangesManager_;
import com.alvafen.app.changes.RangeType;

import org.androidannotations.api.BackgroundExecutor;
import org.jetbrains.annotations.NotNull;

public final class SettingsViewModel_ extends com.alvafen.app.device.SettingsViewModel {

    private Context context_;
    private Object rootFragment_;

    private SettingsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static SettingsViewModel_ getInstance_(Context context) {
        return new SettingsViewModel_(context);
    }

    /**
     * Resolves every field from the current context_, so init_ must run again whenever the context
     * changes; session and avionSession come from identical calls.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        avidsRangeManager = AvidsRangesManager_.getInstance_(context_);
        avionSession = AviOnSession_.getInstance_(context_);
    }

    /**
     * Replaces the context and runs init_ again, so every service field is looked up anew against
     * the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void requestMoreAvids(@NotNull final RangeType rangeType) {
        // The parent's requestMoreAvids runs off the caller's thread with zero delay, and any
        // Throwable is sent to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    SettingsViewModel_.super.requestMoreAvids(rangeType);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static SettingsViewModel_ getInstance_(Context context, Object rootFragment) {
        return new SettingsViewModel_(context, rootFragment);
    }

    /**
     * Also stores the owning fragment in rootFragment_, which the one-argument constructor leaves
     * null.
     */
    private SettingsViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
