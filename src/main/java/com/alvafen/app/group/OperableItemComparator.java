package com.alvafen.app.group;

import com.alvafen.domain.OperableItem;

import java.util.Comparator;

/**
 * Stateless singleton that orders OperableItems with the same comparison used for the view model's
 * available items.
 */
public final class OperableItemComparator implements Comparator
{
    public static final OperableItemComparator INSTANCE = new OperableItemComparator();

    private OperableItemComparator() {
    }

    @Override
    public final int compare(final Object first, final Object second) {
        // Arguments are cast to OperableItem unchecked, so any other type throws
        // ClassCastException.
        return MembersFragmentViewModel.compareItemNames((OperableItem)first, (OperableItem)second);
    }
}
