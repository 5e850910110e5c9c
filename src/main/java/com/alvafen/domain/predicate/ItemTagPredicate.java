/*
 * Guava predicate that accepts non-null items whose getTypeTag equals the given tag; a null item
 * is rejected instead of throwing.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.Item;
import com.google.common.base.Predicate;

public class ItemTagPredicate implements Predicate<Item> {

	private Item.Tag tag;

	public ItemTagPredicate(Item.Tag tag) {
		this.tag = tag;
	}

	@Override
	public boolean apply(Item item) {
		return item != null && tag.equals(item.getTypeTag());
	}
}
