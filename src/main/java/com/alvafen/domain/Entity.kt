/*
 * Base class whose objects are equal only with the same runtime class and aviId; hashCode
 * truncates aviId to an Int, so equal objects hash equally.
 */
package com.alvafen.domain

import com.google.gson.annotations.Expose

abstract class Entity(@Expose open var aviId: Long) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        return aviId == (other as Entity).aviId
    }

    override fun hashCode(): Int {
        return aviId.toInt()
    }
}
