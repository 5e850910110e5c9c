package com.alvafen.domain.operation;

/**
 * Placeholder for a feature that has no operation of its own; it only marks the feature as present.
 */
public class NullOperation extends Operation {

    public NullOperation() {
        super(OperationType.NONE, null);
    }
}
