/*
 * Two-state power operation that keeps its on flag and a 1/0 value in step and notifies the item
 * on each set; toggle, toggleOn and toggleOff all reduce to on and off.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;

public class PowerOperation extends DimmingOperation {
    private boolean active;

    public PowerOperation(OperableItem operableItem) {
        super(OperationType.POWER, operableItem);
    }

    @Override
    public boolean isOn() {
        return this.active;
    }

    @Override
    public void off() {
        set(false);
    }

    @Override
    public void on() {
        set(true);
    }

    public void set(boolean active) {
        set(active, true);
    }

    public void set(boolean active, boolean propagate) {
        if (propagate && Item.Tag.GROUP.equals(this.operableItem.getTypeTag())) {
        }
        this.active = active;
        // value mirrors the flag, so get() reads 1 or 0, and the item is notified even when the
        // state is unchanged.
        this.value = active ? 1 : 0;
        this.operableItem.notifyStateChange();
    }

    @Override
    public void toggle() {
        if (isOn()) {
            off();
        } else {
            on();
        }
    }

    @Override
    public void toggleOff() {
        off();
    }

    @Override
    public void toggleOn() {
        on();
    }
}
