/*
 * Base view for a contextual menu on an operable item. It starts invisible and holds the item and
 * mesh state that setUnit passes in, for subclasses to read.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alvafen.domain.OperableItem;

/**
 * This is the parent class for controllable items contextual menus.
 *
 */
public class ContextualMenu extends LinearLayout {

    protected OperableItem mOperableItem;

    protected boolean isMeshActive;

    public ContextualMenu(Context context) {
        super(context);
        init(context);
    }

    public ContextualMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Only stores the values. Nothing here redraws or shows the menu.
     */
    public void setUnit(OperableItem operableItem,boolean isMeshActive){
        mOperableItem = operableItem;
        this.isMeshActive = isMeshActive;
    }
}
