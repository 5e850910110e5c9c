/*
 * Maps integer codes to FAIL, SUCCESS or UNKNOWN; only SUCCESS counts as success.
 */
package com.alvafen.app.changes

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

/**
 * Response codes of a changes request.
 */
enum class ChangesResponseCode(val code: Int) {
    FAIL (0),
    SUCCESS (1),
    UNKNOWN (9); // default case

    val isSuccess: Boolean
        get() {
            return this == SUCCESS
        }

    companion object {
        fun fromCode(code: Int): ChangesResponseCode {
            // Searches all constants in order; a code matching none, such as 5, falls back to
            // UNKNOWN.
            return Iterables.tryFind(Lists.newArrayList(*values()), { item -> item!!.code == code }).or(UNKNOWN)
        }
    }
}
