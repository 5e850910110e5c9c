/*
 * Subclass of BehaviorsListViewModel that fills the parent's service fields from a context and
 * runs fetchBehaviors in the background. Each getInstance_ call builds a fresh object, and rebind
 * swaps the context and refills every field.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.util.SchedulesLimitHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class BehaviorsListViewModel_ extends BehaviorsListViewModel {

    private Context context_;
    private Object rootFragment_;

    private BehaviorsListViewModel_(Context context) {
        context_ = context;
        init_();
    }

    private BehaviorsListViewModel_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static BehaviorsListViewModel_ getInstance_(Context context) {
        return new BehaviorsListViewModel_(context);
    }

    /**
     * The root fragment is kept and handed to SchedulesLimitHelper_ on every init_, including
     * after rebind.
     */
    public static BehaviorsListViewModel_ getInstance_(Context context, Object rootFragment) {
        return new BehaviorsListViewModel_(context, rootFragment);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        // Only this helper receives rootFragment_; the others take just the context.
        schedulesLimitHelper = SchedulesLimitHelper_.getInstance_(context_, rootFragment_);
    }

    /**
     * rebind replaces the context but keeps rootFragment_, then rebuilds every field from the new
     * context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void fetchBehaviors() {
        // fetchBehaviors returns at once; the parent body runs on a background thread with no
        // delay and no serial key, and failures go to the default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorsListViewModel_.super.fetchBehaviors();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
