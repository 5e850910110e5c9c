/*
 * Maps an OperableItem to its AviId, so Guava transforms can turn item lists into id lists.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.google.common.base.Function;

public class UnitIdFunction implements Function<OperableItem, Long> {

    @Override
    public Long apply(final OperableItem entity) {
        return entity.getAviId();
    }

}
