/*
 * Contract for cloneable objects that compare themselves with another instance, returning a
 * string-keyed map.
 */
package com.alvafen.app.changes

interface ChangesObservable : Cloneable {

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any

    fun getChanges(diffObservable: ChangesObservable): Map<String, Any>
}
