/*
 * Status values for an entry: active, inactive or deleted.
 */
package com.calterex.csrmesh2;

public enum EntryStatus {
	ACTIVE,
	INACTIVE,
	DELETED
}
