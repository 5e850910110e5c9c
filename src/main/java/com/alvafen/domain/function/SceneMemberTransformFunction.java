/*
 * Maps each scene member to the operable item it wraps, via getOperableItem, for Guava transforms
 * over scene members.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.alvafen.domain.SceneMember;
import com.google.common.base.Function;

public class SceneMemberTransformFunction<T extends SceneMember> implements Function<T, OperableItem> {

    @Override
    public OperableItem apply(final T entity) {
        return entity.getOperableItem();
    }
}
