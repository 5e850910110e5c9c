/*
 * Reports that an OperableItem was selected or deselected; both values are fixed at construction,
 * and no constructor leaves them out.
 */
package com.alvafen.bus;

import com.alvafen.domain.OperableItem;
import com.alvafen.event.Event;

public final class SelectedScheduleEvent implements Event {
    private boolean selected;
    private OperableItem operableItem;

    public SelectedScheduleEvent(OperableItem operableItem, boolean selected) {
        this.operableItem = operableItem;
        this.selected = selected;
    }

    public OperableItem getOperableItem() {
        return this.operableItem;
    }

    public boolean isSelected() {
        return this.selected;
    }
}
