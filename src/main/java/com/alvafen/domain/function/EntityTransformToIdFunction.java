/*
 * Guava function that maps each Entity to its AviId, for use in collection transforms.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.Entity;
import com.google.common.base.Function;

public class EntityTransformToIdFunction implements Function<Entity, Long> {

    @Override
    public Long apply(final Entity entity) {
        return entity.getAviId();
    }
}
