/*
 * Pairs an operable item's id with a display position, where -1 means no position has been set;
 * two favorites are equal whenever they point at the same item, whatever their positions.
 */
package com.alvafen.domain;

import com.google.gson.annotations.Expose;

public class Favorite {
    @Expose
    private long operableItemId;

    @Expose
    private int position = -1;

    public Favorite(int position, long operableItemId) {
        this.position = position;
        setOperableItem(operableItemId);
    }

    public Favorite(long operableItemId) {
        setOperableItem(operableItemId);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Favorite)) {
            return false;
        }
        Favorite otherFavorite = (Favorite) obj;

        return  this.operableItemId == otherFavorite.operableItemId;
    }

    public long getOperableItemId() {
        return operableItemId;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Cutting the long id to an int keeps the hash consistent with equals, which compares ids
     * only.
     */
    public int hashCode() {
        return (int) this.operableItemId;
    }

    public void setOperableItem(long operableItemId) {
        this.operableItemId = operableItemId;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
