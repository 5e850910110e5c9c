// Stand-in for com.savvyapps.togglebuttonlayout.ToggleButtonLayout: a row of single-choice toggles; each child view with an id (in the layout XML) is one toggle.
package com.savvyapps.togglebuttonlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Single choice only: the library's multipleSelection option, which lets several toggles stay
 * selected at once, has no counterpart here.
 */
public class ToggleButtonLayout extends LinearLayout {
    private final List<Toggle> toggles = new ArrayList<>();
    private Function3<? super ToggleButtonLayout, ? super Toggle, ? super Boolean, Unit> onToggledListener;

    public ToggleButtonLayout(Context context) {
        this(context, null);
    }

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child.getId() == View.NO_ID) {
            return;
        }
        Toggle toggle = new Toggle(child.getId(), child);
        toggles.add(toggle);
        child.setClickable(true);
        child.setOnClickListener(view -> {
            setToggled(toggle.getId(), true);
            if (onToggledListener != null) {
                onToggledListener.invoke(this, toggle, true);
            }
        });
    }

    public List<Toggle> getToggles() {
        return Collections.unmodifiableList(toggles);
    }

    /** Selecting a toggle deselects the others; the listener hears only taps. */
    public void setToggled(int toggleId, boolean toggled) {
        for (Toggle toggle : toggles) {
            if (toggle.getId() == toggleId) {
                toggle.getToggleView().setSelected(toggled);
            } else if (toggled) {
                toggle.getToggleView().setSelected(false);
            }
        }
    }

    public void setOnToggledListener(Function3<? super ToggleButtonLayout, ? super Toggle, ? super Boolean, Unit> listener) {
        this.onToggledListener = listener;
    }
}
