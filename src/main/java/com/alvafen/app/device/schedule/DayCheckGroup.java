/*
 * Shows the days of the week as checkable buttons through the generic check group. buildView
 * inflates one button per day and puts a letter drawable on its left, chosen by drawableFor.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;

import com.alvafen.R;
import com.alvafen.app.common.CheckGroup;
import com.alvafen.domain.schedule.Day;

public class DayCheckGroup extends CheckGroup<Day, CompoundButton> {

    public DayCheckGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In layout preview no code supplies items, so all days are added there to give the
        // preview something to show.
        if (isInEditMode()) {
            addItems(Day.all());
        }
    }

    /**
     * Tuesday and Thursday share the same drawable, and every day not listed, such as the weekend
     * days, falls to the default drawable.
     */
    private int drawableFor(Day day) {
        switch (day) {
            case MONDAY: return R.drawable.check_day_m;
            case TUESDAY: return R.drawable.check_day_t;
            case WEDNESDAY: return R.drawable.check_day_w;
            case THURSDAY: return R.drawable.check_day_t;
            case FRIDAY: return R.drawable.check_day_f;
            default: return R.drawable.check_day_s;
        }
    }

    @Override
    protected CompoundButton buildView(Day itemValue) {
        // Inflated with no parent, so the root's layout parameters are not applied here; the check
        // group decides how the button is laid out when it adds it.
        CompoundButton button = (CompoundButton) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.day_checkgroup_item, null);
        button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(drawableFor(itemValue)), null, null, null);
        return button;
    }
}
