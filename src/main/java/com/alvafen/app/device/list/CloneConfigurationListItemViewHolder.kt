/*
 * Binds one controller row. It shows the controller's name and picture and sets the check box from
 * the adapter's selection. On a tap it flips the check, adds the controller to or removes it from
 * that selection, and posts a CloneConfigurationEvent with the controller and its new state. The
 * isChecked array is refilled from the selection on each bind, so it only mirrors the adapter.
 */
package com.alvafen.app.device.list

import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.CloneConfigurationEvent
import com.alvafen.domain.Controller
import com.alvafen.event.EventManager
import com.alvafen.util.PictureMapper

class CloneConfigurationListItemViewHolder(view: View?, adapter: CloneConfigurationListAdapter)
    : ViewHolder<Controller>(view, adapter) {

    private val TAG = ScheduleListItemViewHolder::class.java.simpleName
    private lateinit var mController: Controller
    private val eventManager = EventManager()
    private var adapter = adapter

    /**
     * The `!!` operators make construction throw if the view is null.
     */
    private val mNameLabel : TextView = view!!.findViewById(R.id.item_name_label)
    private val mCheckedTextView : CheckedTextView = view!!.findViewById(R.id.item_check)
    private val mThumbnail : ImageView = view!!.findViewById(R.id.item_device_thumbnail)
    private val mProgressBar : ProgressBar = view!!.findViewById(R.id.item_device_image_progress)
    // Check state per adapter position, sized once from the adapter's item count
    private val isChecked = BooleanArray(adapter.itemCount)

    override fun showItem(controller: Controller?) {
        if (controller != null) {
            mController = controller
            this.mNameLabel.text = controller.name
            PictureMapper.setImage(
                null,
                this.mThumbnail,
                this.mProgressBar,
                mController.picture,
                mController.pictureLastUpdate
            )
            // Any exception from finding the position or indexing isChecked is only logged, so the
            // check box keeps whatever state the recycled view last showed.
            try {
                isChecked[adapter.getPosition(controller)] = adapter.getSelectedControllers().contains(controller)
                mCheckedTextView.isChecked = isChecked[adapter.getPosition(controller)]
            } catch (e: Exception) {
                AviOnLogger.d(TAG, "location not set")
            }

            // Each bind replaces the previous listener, so taps act on the controller bound most
            // recently.
            mCheckedTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View?) {
                    val view = it as CheckedTextView
                    // The new state is the inverse of what the view shows. For example, a tap on
                    // an unchecked box stores true, checks the box and adds the controller.
                    isChecked[adapter.getPosition(controller)] = !view.isChecked
                    if (!isChecked[adapter.getPosition(controller)]) {
                        view.isChecked = false
                        adapter.removeControllerToSelection((mController))
                    } else {
                        view.isChecked = true
                        adapter.addControllerToSelection(mController)
                    }
                    AviOnLogger.d(TAG, "checked: ${view.isChecked}")
                    // This is posted after the selection has changed and carries the state the
                    // view now shows.
                    this@CloneConfigurationListItemViewHolder.eventManager.post(
                        CloneConfigurationEvent(
                            controller,
                            view.isChecked
                        )
                    )
                }
            })
        }
    }

    /**
     * Because mController is lateinit, this throws if called before showItem has received a
     * non-null controller.
     */
    override fun getItem(): Controller {
        return mController
    }
}
