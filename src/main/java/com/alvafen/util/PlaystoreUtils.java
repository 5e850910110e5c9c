/*
 * Reports whether a package is installed and enabled; an unknown package name yields false instead
 * of throwing.
 */
package com.alvafen.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PlaystoreUtils {

    private static String TAG = "PlaystoreUtils";


    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // Flag 0 asks for no extra metadata; an installed but disabled app also yields false.
            ApplicationInfo info = packageManager.getApplicationInfo(packagename, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
