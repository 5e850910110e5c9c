/*
 * Base state for an item's operation: a type, the owning item, and an int value, which is the only
 * field marked @Expose. Equality and hash use only the type's description. Two operations of the
 * same type are therefore equal whatever their item or value, and a set keeps one per type.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.OperableItem;
import com.google.gson.annotations.Expose;

public abstract class Operation {

	public enum OperationType {
		POWER("POWER"),
		DIMMING("DIMMING"),
		COLOR("COLOR"),
		FAN_SPEED("FAN_SPEED"),
		CANDLELIGHT("CANDLELIGHT"),
		NONE("NONE");

		String description;

		private OperationType(final String description) {
			this.description = description;
		}

		public String getDescription() {
			return this.description;
		}
	}

	protected OperableItem operableItem;

	@Expose
	protected int value;

	protected OperationType type;

	public Operation(final OperationType type, final OperableItem operableItem) {
		this.type = type;
		this.operableItem = operableItem;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof Operation)) {
			return false;
		}
		final Operation other = (Operation) o;
		return type.getDescription().equals(other.type.getDescription());
	}

	@Override
	public int hashCode() {
		return type == null ? 0 : type.getDescription().hashCode();
	}

	public int get() {
		return this.value;
	}

	public OperationType getType() {
		return this.type;
	}
}
