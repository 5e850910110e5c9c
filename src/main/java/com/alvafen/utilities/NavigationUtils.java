package com.alvafen.utilities;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.NavUtils;

/**
 * Up navigation.
 */
public class NavigationUtils {

    /**
     * Goes up to the parent screen declared in the manifest, or closes the screen when it has none.
     */
    public static void navigateParent(Activity activity) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent != null) {
            NavUtils.navigateUpTo(activity, upIntent);
        } else {
            activity.finish();
        }
    }
}
