/*
 * Forwards a one-argument function call to the schedules list fragment by casting its argument to
 * Boolean, and always returns null.
 */
package com.alvafen.app.device.list;

import kotlin.jvm.functions.Function1;

public final class RestartMeshCallback implements Function1 {
    public final SchedulesListFragment fragment;

    public RestartMeshCallback(SchedulesListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object success) {
        fragment.onRestartMeshResult((Boolean) success);
        return null;
    }
}
