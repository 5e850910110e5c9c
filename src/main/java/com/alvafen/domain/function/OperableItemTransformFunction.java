/*
 * Widens any OperableItem subtype to OperableItem unchanged, so typed lists can be transformed
 * into plain OperableItem views.
 */
package com.alvafen.domain.function;

import com.alvafen.domain.OperableItem;
import com.google.common.base.Function;

public class OperableItemTransformFunction<T extends OperableItem> implements Function<T, OperableItem> {

	@Override
	public OperableItem apply(final T entity) {
		return entity;
	}

}
