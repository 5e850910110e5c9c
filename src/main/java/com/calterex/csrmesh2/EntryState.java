/*
 * Three states an entry can be in: active, inactive or deleted.
 */
package com.calterex.csrmesh2;

public enum EntryState {
	ACTIVE,
	INACTIVE,
	DELETED
}
