/*
 * Guava ordering that sorts items by aviId, largest first, treating a null item or null id as 0.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.Item
import com.google.common.collect.Ordering

class OrderByGreaterId : Ordering<Item>() {
    override fun compare(item: Item?, other: Item?): Int {
        val id1 = item?.aviId ?: 0L
        val id2 = other?.aviId ?: 0L

        if (id2 < id1) {
            return -1
        } else if (id2 == id1) {
            return 0
        }
        return 1

    }

}
