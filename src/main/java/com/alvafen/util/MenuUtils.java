package com.alvafen.util;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/**
 * Menu helpers.
 */
public class MenuUtils {

    /**
     * Shows the connection type on the menu item: its icon, drawn enabled only while connected,
     * and its name.
     */
    public static void updateMenuConnectionType(MenuItem item, boolean connected, Drawable icon, String title) {
        icon.setState(connected ? new int[]{android.R.attr.state_enabled} : new int[]{});
        item.setIcon(icon);
        item.setTitle(title);
    }
}
