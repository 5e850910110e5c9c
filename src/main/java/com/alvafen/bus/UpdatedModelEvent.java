/*
 * Hands a changed Item to subscribers; the no-argument form carries a null item.
 */
package com.alvafen.bus;

import com.alvafen.domain.Item;
import com.alvafen.event.Event;

public final class UpdatedModelEvent implements Event {
    private Item item;

    public Item getItem() {
        return this.item;
    }

    public UpdatedModelEvent(Item item) {
        this.item = item;
    }

    public UpdatedModelEvent() {
    }
}
