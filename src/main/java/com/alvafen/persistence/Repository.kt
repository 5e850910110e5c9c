/*
 * Write-only contract for adding, updating and removing items, one at a time or in batches.
 */
package com.alvafen.persistence

interface Repository<in T> {
    fun update(item: T)
    fun remove(item: T)
    fun add(item: T)
    fun add(items: Iterable<T>)
}
