/*
 * Orders items by ascending getAviId through one shared stateless instance; Long.compare avoids
 * subtraction overflow.
 */
package com.alvafen.domain;

import java.util.Comparator;

public final class ItemIdComparator implements Comparator<Item> {

	public static final ItemIdComparator INSTANCE = new ItemIdComparator();

	private ItemIdComparator() {

	}

	@Override
	public int compare(final Item lhs, final Item rhs) {
		return Long.compare(lhs.getAviId(), rhs.getAviId());
	}

}
