/*
 * Identifies an item by its type tag and numeric key; both take part in equality and hashing, and
 * the text form joins them as in "DEVICE_42".
 */
package com.alvafen.domain;

import java.io.Serializable;

public class ItemLocator implements Serializable {

    private static final long serialVersionUID = 3202078759776908525L;

    /* Fields */
    private long key;
    private Item.Tag tag;

    public ItemLocator(Item.Tag tag, long key) {
        this.key = key;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object locator) {
        if (locator instanceof ItemLocator) {
            ItemLocator other = (ItemLocator) locator;
            return (other.tag.equals(this.tag) && other.key == this.key);
        }

        // Any object other than a locator falls back to identity comparison.
        return super.equals(locator);
    }

    public long getKey() {
        return key;
    }

    public Item.Tag getTag() {
        return tag;
    }

    @Override
    public int hashCode() {
        // The tag must be non-null; the long result is truncated to int.
        return (int) (31 * key + tag.hashCode());
    }

    @Override
    public String toString() {
        return tag + "_" + key;
    }
}
