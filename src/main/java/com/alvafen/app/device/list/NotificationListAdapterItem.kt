/*
 * Wraps one local notification as a list row, inflating the text_action_cell layout and creating a
 * NotificationListItemViewHolder for it.
 */
package com.alvafen.app.device.list

import android.view.View

import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.domain.AviOnLocalNotification

class NotificationListAdapterItem(item: AviOnLocalNotification, private val adapter: NotificationListAdapter) : AdapterItem<AviOnLocalNotification, NotificationListItemViewHolder>(item) {
    
    override fun getLayoutRes(): Int = R.layout.text_action_cell
    
    /**
     * The holder gets the NotificationListAdapter passed at construction, not the generic adapter
     * argument.
     */
    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View) =
            NotificationListItemViewHolder(view, this.adapter)
}
