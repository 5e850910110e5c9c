/*
 * Adds notification queries by location, by aviId and by code plus target to the generic
 * repository, along with bulk removal. The id parameters are location ids, as the Room
 * implementation passes them to location-scoped queries.
 */
package com.alvafen.persistence

import androidx.lifecycle.LiveData
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.TargetItem

interface LocalNotificationsRepository : Repository<AviOnLocalNotification> {
    override fun update(item: AviOnLocalNotification)
    override fun remove(item: AviOnLocalNotification)
    override fun add(item: AviOnLocalNotification)
    override fun add(items: Iterable<AviOnLocalNotification>)
    fun getLatestNotifications(id: Long): LiveData<List<AviOnLocalNotification>>
    fun countPendingNotifications(id: Long): Int
    fun getNotificationByAviId(aviId: Long, id: Long): AviOnLocalNotification?
    fun getNotificationByCodeAndTarget(code: Int, target: TargetItem): AviOnLocalNotification?
    fun removeAll()
    fun removeForTarget(target: TargetItem)
}
