// Stand-in for com.genymotion.api.GenymotionManager (Genymotion Java API): tells from the build properties whether the app runs on a Genymotion virtual device.
package com.genymotion.api;

import android.os.Build;

public final class GenymotionManager {
    private GenymotionManager() {
    }

    public static boolean isGenymotionDevice() {
        return "Genymotion".equalsIgnoreCase(Build.MANUFACTURER)
                || String.valueOf(Build.PRODUCT).startsWith("vbox86");
    }
}
