/*
 * Orders items by aviId, highest first, via the difference of int-truncated ids.
 */
package com.alvafen.domain;

import java.util.Comparator;

public class UnitIdComparator implements Comparator<Item> {

    @Override
    public int compare(Item item1, Item item2) {
        return (int) item2.getAviId() - (int) item1.getAviId();
    }

}
