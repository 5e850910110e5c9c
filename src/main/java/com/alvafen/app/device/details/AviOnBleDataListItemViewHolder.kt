/*
 * Fills one sniffer list row from an AviOnBleDataEvent. The row shows a header with the event's
 * adapter position and formatted target and data, a HH:mm:ss time, and the data rendered as HTML.
 */
package com.alvafen.app.device.details

import android.text.Html
import android.view.View
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.app.device.list.NotificationListItemViewHolder
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.util.DateUtils

class AviOnBleDataListItemViewHolder(view: View, private val adapter: SnifferListAdapter) : ViewHolder<AviOnBleDataEvent>(view, adapter) {

    companion object {
        private val TAG = NotificationListItemViewHolder::class.java.getSimpleName()
    }

    private val mHeaderLabel: TextView
    private val mTimeLabel: TextView
    private val mRawLabel: TextView
    private var mAviOnBleDataEvent: AviOnBleDataEvent? = null

    /**
     * Throws if it is called before showItem has stored an event, because the field starts as
     * null.
     */
    override fun getItem(): AviOnBleDataEvent
        = mAviOnBleDataEvent!!

    init {

        mHeaderLabel = view.findViewById<View>(R.id.header) as TextView
        mTimeLabel = view.findViewById<View>(R.id.time) as TextView
        mRawLabel = view.findViewById<View>(R.id.raw) as TextView
    }

    override fun showItem(aviOnBleDataEvent: AviOnBleDataEvent) {
        mAviOnBleDataEvent = aviOnBleDataEvent
        if (aviOnBleDataEvent != null) {
            // The header is parsed as HTML, so any markup that getSenderVerbNounOnPrettyFormat
            // returns is rendered. The number before "> " comes from the adapter's position for
            // this event.
            mHeaderLabel.text = Html.fromHtml(adapter.getPosition(aviOnBleDataEvent).toString() + "> " + getSenderVerbNounOnPrettyFormat(aviOnBleDataEvent.bleTarget, aviOnBleDataEvent.bleData))
            mTimeLabel.text = DateUtils.get().formatDate(aviOnBleDataEvent.date, "HH:mm:ss")
            mRawLabel.text = Html.fromHtml(enhanceBleDataToPrettyFormat(aviOnBleDataEvent.bleData))
        }
    }
}
