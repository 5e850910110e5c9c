/*
 * Looks up items in the session's current location, by locator or by id, and returns them as
 * operable items. initRepository caches one found item in `item` so that the no-argument getter
 * can return it. updateItem saves the whole session.
 */
package com.alvafen.app.settings.repository

import com.alvafen.app.AviOnSession
import com.alvafen.app.favorites.FavoriteManager
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.Location
import com.alvafen.domain.OperableItem
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.google.common.base.Optional
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
open class OperableItemRepository : Subscriber {

    lateinit var item: OperableItem
    var eventManager: EventManager = EventManager()

    @Bean
    lateinit var favoriteManager: FavoriteManager

    @Bean
    protected
    lateinit var session: AviOnSession

    // Plain method, not a constructor: registers this repository with its event manager when called.
    fun OperableItemRepository() {
        eventManager.register(this)
    }

    /**
     * Returns null when the location has no item for the locator. A found item that is not
     * operable makes the cast throw instead of giving null.
     */
    fun find(locator: ItemLocator): Item? {
        val itemOptional = tryFind(locator)
        return if (itemOptional.isPresent) itemOptional.get() as OperableItem else null
    }

    protected val currentLocation: Location
        get() = session.currentLocation

    fun getOperableItem(): OperableItem {
        return item
    }

    protected fun tryFind(locator: ItemLocator): Optional<Item> {
        return Optional.fromNullable(if (currentLocation != null) currentLocation.findItem(locator) else null)
    }

    /**
     * Must run before the no-argument getOperableItem(), which reads the lateinit field. A locator
     * with no match makes this non-null cast throw.
     */
    fun initRepository(itemLocator: ItemLocator) {
        item = find(itemLocator) as OperableItem
    }

    fun updateItem() {
        session.save()
    }

    fun getOperableItem(locator: ItemLocator): OperableItem {
        return find(locator) as OperableItem
    }

    /**
     * Unlike the locator overloads, a missing or non-operable item gives null here instead of
     * throwing.
     */
    fun getOperableItem(id: Long): OperableItem? {
        return session.currentLocation.findItem(id).orNull() as? OperableItem
    }
}
