// Stand-in for com.savvyapps.togglebuttonlayout.Toggle (ToggleButtonLayout): one option of the layout, with its id and the view that shows it.
package com.savvyapps.togglebuttonlayout;

import android.view.View;

public class Toggle {
    private final int id;
    private final View toggleView;

    Toggle(int id, View toggleView) {
        this.id = id;
        this.toggleView = toggleView;
    }

    public int getId() {
        return id;
    }

    public View getToggleView() {
        return toggleView;
    }
}
