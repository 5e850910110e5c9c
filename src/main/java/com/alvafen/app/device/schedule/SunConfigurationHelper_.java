/*
 * Creates a new SunConfigurationHelper on each getInstance_ call. init_ sets only the application
 * field, so rebind stores the new context and assigns the application instance again.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;

public final class SunConfigurationHelper_ extends SunConfigurationHelper {

    private Context context_;
    private Object rootFragment_;

    private SunConfigurationHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static SunConfigurationHelper_ getInstance_(Context context) {
        return new SunConfigurationHelper_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private SunConfigurationHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static SunConfigurationHelper_ getInstance_(Context context, Object rootFragment) {
        return new SunConfigurationHelper_(context, rootFragment);
    }
}
