package com.alvafen.app.group;

import com.alvafen.domain.OperableItem;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

/**
 * Stateless singleton that orders OperableItems with the same comparison used for the view model's
 * available items. It implements both comparator interfaces so that default methods resolve on
 * either.
 */
public final class OperableItemComparator implements Comparator, j$.util.Comparator
{
    public static final OperableItemComparator INSTANCE = new OperableItemComparator();

    private OperableItemComparator() {
    }

    @Override
    public final int compare(final Object p1, final Object p2) {
        // Arguments are cast to OperableItem unchecked, so any other type throws
        // ClassCastException.
        return MembersFragmentViewModel._lambda$availableOperableItems$1((OperableItem)p1, (OperableItem)p2);
    }

    @Override
    public Comparator reversed() {
        // The remaining overrides forward to the shared default implementations, passing this
        // comparator as the base.
        return Comparator$_CC.$default$reversed(this);
    }

    @Override
    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    @Override
    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction function) {
        return Comparator$_CC.$default$thenComparingDouble(this, function);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction function) {
        return Comparator$_CC.$default$thenComparingInt(this, function);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction function) {
        return Comparator$_CC.$default$thenComparingLong(this, function);
    }
}
