/*
 * Binds one local notification into a list row: the header, name and action texts are chosen from
 * the notification's code, and tapping the row posts an action event carrying that notification.
 * The views, application context and session are looked up once in init and reused on every bind.
 * showItem must run before getItem, which reads the bound notification.
 */
package com.alvafen.app.device.list

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.alvafen.R
import com.alvafen.app.AviOnApplication_
import com.alvafen.app.AviOnSession
import com.alvafen.app.AviOnSession_
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.bus.AviOnLocalNotificationActionEvent
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.Item
import com.alvafen.event.EventManager
import com.google.common.base.Optional

/**
 * The adapter is passed to the base ViewHolder; the row itself keeps only the notification it last
 * displayed.
 */
class NotificationListItemViewHolder(view: View, private val adapter: NotificationListAdapter) : ViewHolder<AviOnLocalNotification>(view, adapter) {
    private val eventManager: EventManager
    /**
     * Null until the first showItem call, then replaced on each bind.
     */
    private var mAviOnLocalNotification: AviOnLocalNotification? = null
    private var context: Context
    private var session: AviOnSession
    private val mActionLabel: TextView
    private val mArrowView: ImageView
    private val mHeaderLabel: TextView
    private val mNameLabel: TextView

    override fun getItem(): AviOnLocalNotification {
        // Throws NullPointerException if no notification has been bound yet.
        return mAviOnLocalNotification!!
    }

    override fun showItem(aviOnLocalNotification: AviOnLocalNotification) {
        var action = ""
        mAviOnLocalNotification = aviOnLocalNotification
        if (aviOnLocalNotification != null) {
            // The listener is replaced on every bind, so a recycled row posts the notification it
            // now shows rather than an earlier one.
            contentView.setOnClickListener { eventManager.post(AviOnLocalNotificationActionEvent(aviOnLocalNotification)) }
            // All three views are shown again on every bind.
            mHeaderLabel.setVisibility(View.VISIBLE)
            mActionLabel.setVisibility(View.VISIBLE)
            mArrowView.setVisibility(View.VISIBLE)
            // The target id is looked up in the session's current location; with no match the name
            // starts out empty.
            val foundItem: Optional<Item> = session.getCurrentLocation().findItem(aviOnLocalNotification.target.targetId)
            var name = if (foundItem.isPresent) session.getCurrentLocation().findItem(aviOnLocalNotification.target.targetId).get().name else ""
            // Each branch sets action as a side effect and yields the header text; branches that
            // leave name alone show the found item's name. For example, a FIRMWARE_UPDATE row
            // shows the target item's name with the pending-update texts, while
            // ITEM_NOT_IN_ACCOUNT formats the target id into its name text instead.
            val header = when (aviOnLocalNotification.code) {
                AviOnLocalNotificationCode.SCHEDULE_ERROR -> {
                    action = context.getString(R.string.notifications_schedule_checkup_action)
                    context.getString(R.string.notifications_schedule_checkup_text)
                }
                AviOnLocalNotificationCode.GROUP_ERROR -> {
                    action = context.getString(R.string.notifications_group_repair_action)
                    // A group that no longer resolves in the location gets the deleted-group label
                    // instead of an empty name.
                    if (name.isEmpty()) {
                        name = context.getString(R.string.notifications_deleted_group)
                    }
                    context.getString(R.string.notifications_group_repair_text)
                }
                AviOnLocalNotificationCode.WIFI_UNCONFIGURED -> {
                    action = context.getString(R.string.notifications_wifi_configure_action)
                    context.getString(R.string.notifications_wifi_configure_text)
                }
                AviOnLocalNotificationCode.CONTROLLER_NOT_ASSOCIATED -> {
                    action = context.getString(R.string.notifications_controller_associated_action)
                    context.getString(R.string.notifications_controller_associated_text)
                }
                AviOnLocalNotificationCode.SCHEDULE_NOT_APPLIED -> {
                    action = context.getString(R.string.notifications_schedules_not_applied_action)
                    name = "Some schedules not applied"
                    context.getString(R.string.notifications_schedules_not_applied_text)
                }
                AviOnLocalNotificationCode.FIRMWARE_UPDATE -> {
                    action = context.getString(R.string.notifications_ota_pending_action)
                    context.getString(R.string.notifications_ota_pending_text)
                }
                AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT -> {
                    action = context.getString(R.string.notifications_add_device)
                    name = context.getString(R.string.notifications_device_not_in_account_text, aviOnLocalNotification.target.targetId)
                    context.getString(R.string.notifications_device_not_in_account_title)
                }
                AviOnLocalNotificationCode.SENSOR_CONFIG_ERROR -> {
                    // This code takes the generic save string as its action text.
                    action = context.getString(R.string.save)
                    context.getString(R.string.notifications_sensor_config_error_title)
                }
                else -> {
                    name = context.getString(R.string.notifications_update_app)
                    context.getString(R.string.notifications_not_supported)
                }
            }
            // All three labels are set on every bind, so no text from a previously bound
            // notification remains.
            mHeaderLabel.setText(header)
            mNameLabel.setText(name)
            mActionLabel.setText(action)
        }
    }

    init {
        // Each holder creates its own EventManager; context and session come from application-wide
        // instances, so strings resolve against the application context.
        eventManager = EventManager()
        this.context = AviOnApplication_.getInstance()
        this.session = AviOnSession_.getInstance_(this.context)
        this.mHeaderLabel = view.findViewById(R.id.header) as TextView
        this.mNameLabel = view.findViewById(R.id.label) as TextView
        this.mActionLabel = view.findViewById(R.id.value) as TextView
        this.mArrowView = view.findViewById(R.id.arrow_image) as ImageView
    }

    companion object {
        private val TAG = NotificationListItemViewHolder::class.java.simpleName
    }
}
