/*
 * Implements the notification repository over the Room DAO. AndroidAnnotations injects the
 * context, then afterInject fetches the DAO from the shared database, so no method may run before
 * injection. Reads go straight to the DAO. Each write calls the DAO first and then posts a
 * modified event, so listeners refresh only after the data has changed.
 */
package com.alvafen.persistence

import android.content.Context
import androidx.lifecycle.LiveData
import com.alvafen.bus.AviOnLocalNotificationsModifiedEvent
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.TargetItem
import com.alvafen.event.EventManager
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

@EBean
open class RoomLocalNotificationsRepository : LocalNotificationsRepository {
    @RootContext
    protected lateinit var context: Context

    private lateinit var aviOnLocalNotificationDao: AviOnLocalNotificationDao

    protected val eventManager = EventManager()

    // Helpers

    private fun updateNotifications() {
        // The event is built with no arguments, so it names no changed row and listeners must
        // query again.
        eventManager.post(AviOnLocalNotificationsModifiedEvent())
    }

    // Initialization

    @AfterInject
    protected fun afterInject() {
        // This needs the injected context for getInstance, and any DAO use before it throws
        // because the lateinit field is unset.
        aviOnLocalNotificationDao = AviOnDatabase.getInstance(context).aviOnLocalNotificationDao()
    }

    // Implementation

    override fun getLatestNotifications(id: Long): LiveData<List<AviOnLocalNotification>> = aviOnLocalNotificationDao.queryAllNotifications(id)

    /**
     * Runs on the calling thread, which the database permits even on the main thread.
     */
    override fun countPendingNotifications(id: Long): Int = aviOnLocalNotificationDao.countNotifications(id)

    override fun getNotificationByAviId(aviId: Long, id: Long) = aviOnLocalNotificationDao.queryNotificationByAviId(aviId, id)

    override fun getNotificationByCodeAndTarget(code: Int, target: TargetItem) = aviOnLocalNotificationDao.queryNotificationByCodeAndTarget(code, target)

    override fun removeAll() {
        aviOnLocalNotificationDao.deleteAll()
        updateNotifications()
    }

    /**
     * The event is posted even when no row matched.
     */
    override fun removeForTarget(target: TargetItem) {
        aviOnLocalNotificationDao.deleteForTarget(target)
        updateNotifications()
    }

    override fun add(item: AviOnLocalNotification) {
        aviOnLocalNotificationDao.insert(item)
        updateNotifications()
    }

    override fun remove(item: AviOnLocalNotification) {
        aviOnLocalNotificationDao.delete(item)
        updateNotifications()
    }

    override fun update(item: AviOnLocalNotification) {
        aviOnLocalNotificationDao.update(item)
        updateNotifications()
    }

    /**
     * Rows are inserted one by one, but a single event follows the loop, so listeners see the
     * batch as one change; an empty iterable still posts it.
     */
    override fun add(items: Iterable<AviOnLocalNotification>) {
        items.forEach {
            aviOnLocalNotificationDao.insert(it)
        }
        updateNotifications()
    }
}
