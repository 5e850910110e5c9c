/*
 * Guava predicate that accepts an item whose getAviId equals the stored id; the stored id must be
 * non-null.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.Item;
import com.google.common.base.Predicate;

public class ItemIdPredicate implements Predicate<Item> {

	Long itemId;

	public ItemIdPredicate(Long itemId) {
		this.itemId = itemId;
	}

	@Override
	public boolean apply(Item item) {
		return itemId.equals(item.getAviId());
	}
}
