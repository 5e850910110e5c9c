/*
 * Serializable wrapper around a Long key that equals any other IdLocator with the same key, hashes
 * from key times 31 and prints as the bare number.
 */
package com.alvafen.domain

import java.io.Serializable

class IdLocator(val key: Long) : Serializable {
    override fun equals(other: Any?): Boolean {
        return if (other is IdLocator) {
            other.key == key
        } else super.equals(other)
    }

    override fun hashCode(): Int {
        return (key * 31).toInt()
    }

    override fun toString(): String {
        return "" + key
    }

    companion object {
        private const val serialVersionUID = 3202078759776908500L
    }
}
