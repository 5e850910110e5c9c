/*
 * Declares the Room queries over local_notification on top of the inserts, updates and deletes
 * from BaseDao. Most lookups are scoped by location id, and target lookups match the target as a
 * substring of the stored targets text.
 */
package com.alvafen.persistence

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.TargetItem

@Dao
interface AviOnLocalNotificationDao : BaseDao<AviOnLocalNotification> {
    /**
     * Room re-emits this data when the table changes; only 'created' rows are included, newest id
     * first.
     */
    @Query("SELECT * FROM local_notification WHERE locationId = :id AND status = 'created' ORDER BY id DESC")
    fun queryAllNotifications(id: Long): LiveData<List<AviOnLocalNotification>>

    @Query("SELECT COUNT(*) FROM local_notification WHERE locationId = :id AND status = 'created'")
    fun countNotifications(id: Long): Int

    /**
     * With LIMIT 1 and a nullable result, no match gives null.
     */
    @Query("SELECT * FROM local_notification WHERE aviId = :refId AND locationId = :id LIMIT 1")
    fun queryNotificationByAviId(refId: Long, id: Long): AviOnLocalNotification?


    @Query("SELECT * FROM local_notification WHERE code = :code AND targets LIKE '%' || :target || '%'")
    fun queryNotificationByCodeAndTarget(code: Int, target: TargetItem): AviOnLocalNotification?

    @Query("DELETE FROM local_notification")
    fun deleteAll()

    /**
     * Every row whose targets text contains the target is deleted, so more than one row can go.
     */
    @Query("DELETE FROM local_notification WHERE targets LIKE '%' || :target || '%'")
    fun deleteForTarget(target: TargetItem)
}
