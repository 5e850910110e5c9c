/*
 * Generic Room insert, update and delete for an entity; insert replaces a row that conflicts on
 * its key instead of failing.
 */
package com.alvafen.persistence

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<in T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(elem: T)

    @Update
    fun update(elem: T)

    @Delete
    fun delete(elem: T)
}
