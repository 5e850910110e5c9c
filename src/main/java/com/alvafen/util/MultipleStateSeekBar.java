package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.alvafen.R;

/**
 * Base of the app's seek bars. Besides the usual states it has a "mixed values" state, shown
 * while the members of a group are at different levels; subclasses add states of their own.
 */
public class MultipleStateSeekBar extends SeekBar {

    private static final int[] STATE_MIXED_VALUES = {R.attr.state_mixed_values};

    private boolean mixedValues;

    public MultipleStateSeekBar(Context context) {
        super(context);
    }

    public MultipleStateSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultipleStateSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMixedValuesState(boolean mixed) {
        this.mixedValues = mixed;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (mixedValues) {
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_MIXED_VALUES);
            return drawableState;
        }
        return super.onCreateDrawableState(extraSpace);
    }
}
