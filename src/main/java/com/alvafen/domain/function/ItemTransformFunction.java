/*
 * Unchecked cast of an Item to subtype T; because of erasure, a mismatch fails only where the
 * result is used.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.Item;
import com.google.common.base.Function;

public class ItemTransformFunction<T extends Item> implements Function<Item, T> {

    @Override
    public T apply(final Item entity) {
        return (T) entity;
    }
}
