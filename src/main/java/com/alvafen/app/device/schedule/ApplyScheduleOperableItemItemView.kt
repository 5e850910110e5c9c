/*
 * Renders one row of a list for choosing which operable items a schedule applies to, with the
 * row's selection held in the adapter's checkedArray. bind copies that state into the check box,
 * shows the item's name and picture, and routes taps and long presses on the row to the check
 * box's click listener. That listener blocks devices without schedules v2 once they hold seven
 * other schedules, and shows non-blocking alerts for groups, scenes and dimmed schedules. It then
 * flips the adapter entry and posts a SelectedScheduleEvent. The injected views and bean are
 * filled by AndroidAnnotations, so bind must be called only after injection.
 */
package com.alvafen.app.device.schedule

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.PermissionsManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ScheduleMaxLimitOldFirmEvent
import com.alvafen.bus.SelectedScheduleEvent
import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Scene
import com.alvafen.domain.schedule.Schedule
import com.alvafen.event.EventManager
import com.alvafen.util.OperableItemHelper
import com.alvafen.util.PictureMapper

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.item_list_add_device)
open class ApplyScheduleOperableItemItemView: RelativeLayout {

    companion object {
        private val TAG = ApplyScheduleOperableItemItemView::class.java.simpleName
    }

    @ViewById(R.id.bg_layout)
    lateinit var bgLayout: View

    @ViewById(R.id.item_selected)
    lateinit var checkItem: CheckedTextView

    @ViewById(R.id.item_name)
    lateinit var itemName: TextView

    @ViewById(R.id.item_device_mac)
    lateinit var macAddress: TextView

    @ViewById(R.id.item_device_thumbnail)
    lateinit var imageView: ImageView

    /**
     * Set from the adapter on each bind; clicks change the adapter's array, not this field.
     */
    internal var isChecked = false

    @Bean
    lateinit var permissionsManager: PermissionsManager

    private val eventManager = EventManager()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context) : super(context) {}

    /**
     * The view's isChecked is still the state before the click, so its negation is the new
     * selection. For example, clicking an unchecked row stores true and posts true.
     * notifyDataSetChanged rebinds the rows, which redraws the check box from the array.
     */
    private fun checkArrayAndSendEvent(adapter: ApplyScheduleOperableItemAdapter, item: OperableItem, view: View?) {
        adapter.checkedArray[adapter.getPosition(item)] = !(view as CheckedTextView).isChecked
        adapter.notifyDataSetChanged()
        eventManager.post(SelectedScheduleEvent(item, !view.isChecked))
    }

    /**
     * Returns true at the first physical device without schedules v2; a scene with no physical
     * devices gives false.
     */
    private fun checkIfSceneHaveV1Device(scene: Scene): Boolean {
        for (device in scene.physicalDevices()) {
            if (!device.usesSchedulesV2()) return true
        }
        return false
    }

    fun bind(operableItem: OperableItem, adapterApplySchedule: ApplyScheduleOperableItemAdapter, schedule: Schedule) {
        // The item's adapter position indexes checkedArray, so the item must belong to this
        // adapter.
        isChecked = adapterApplySchedule.checkedArray[adapterApplySchedule.getPosition(operableItem)]

        checkItem.isChecked = isChecked
        bgLayout.isSelected = true
        macAddress.isSelected = isChecked

        itemName.text = operableItem.name
        macAddress.visibility = View.GONE
        PictureMapper.setImage(null, imageView, operableItem.picture, operableItem.pictureLastUpdate)

        // Sending row clicks to the check box makes every input path run the same checks and
        // toggle.
        setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                checkItem.performClick()
            }
        })

        // Returns the result of performClick, so the long press counts as handled when the check
        // box listener runs.
        setOnLongClickListener(object : OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                return checkItem.performClick()
            }
        })

        checkItem.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                AviOnLogger.d(TAG, "checkItem.setOnClickListener")
                // The limit applies only to a device that does not yet hold this schedule. A v1
                // device with seven other schedules posts ScheduleMaxLimitOldFirmEvent and returns
                // without toggling. A device that already holds this schedule can still be
                // unchecked.
                if (Item.Tag.DEVICE == operableItem.typeTag && !operableItem.schedules.contains(schedule)) {
                    // check if the device uses old schedules and has reached its allowed limit
                    if (!operableItem.usesSchedulesV2() && operableItem.schedules.size >= 7) {
                        eventManager.post(ScheduleMaxLimitOldFirmEvent(operableItem))
                        return
                    }
                }

                // The alerts run only when selecting, because an unchecked box means the click
                // will check it. Their callbacks are empty, so the toggle below still happens.
                if (!(view as CheckedTextView).isChecked) {
                    // check devices in case of groups and scenes
                    if (Item.Tag.GROUP == operableItem.typeTag) {
                        if (!operableItem.usesSchedulesV2()) {
                            AviOnApplication.getInstance().currentActivity.apply {
                                OperableItemHelper.showAlert(
                                    this.supportFragmentManager,
                                    context.getString(R.string.contains_schedule_v1_members_message, operableItem.name, operableItem.name),
                                    R.string.update_required_title,
                                    { }
                                )
                            }
                        }
                    } else if (Item.Tag.SCENE == operableItem.typeTag) {
                        if (checkIfSceneHaveV1Device(operableItem as Scene)) {
                            AviOnApplication.getInstance().currentActivity.apply {
                                OperableItemHelper.showAlert(
                                    this.supportFragmentManager,
                                    context.getString(R.string.contains_schedule_v1_members_message, operableItem.name, operableItem.name),
                                    R.string.update_required_title,
                                    { }
                                )
                            }
                        }
                    }
                }

                // A schedule with a dim value above zero always triggers an alert for scenes. For
                // devices, it triggers one only when the device lacks schedules v2.
                if (!view.isChecked && schedule.dimValue > 0) {
                    if (Item.Tag.SCENE == operableItem.typeTag) {
                        AviOnApplication.getInstance().currentActivity.apply {
                            OperableItemHelper.showAlert(
                                this.supportFragmentManager,
                                context.getString(R.string.schedule_dim_scene_msg),
                                R.string.schedule_dim_scene_title,
                                { }
                            )
                        }
                    } else if (Item.Tag.DEVICE == operableItem.typeTag) {
                        if (!operableItem.usesSchedulesV2()) {
                            AviOnApplication.getInstance().currentActivity.apply {
                                OperableItemHelper.showAlert(
                                    this.supportFragmentManager,
                                    context.getString(R.string.schedule_dim_firm_msg),
                                    R.string.update_required_title,
                                    { }
                                )
                            }
                        }
                    }
                }
                // Reached on every path except the early return for the seven-schedule limit.
                checkArrayAndSendEvent(adapterApplySchedule, operableItem, view)
            }
        })

        checkItem.setOnLongClickListener(object : OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                return checkItem.performClick()
            }
        })

        // Uses the same condition as the click-time limit to show half opacity for a device that
        // cannot be selected. Every other row gets full opacity, which resets rows that were
        // dimmed before.
        if (Item.Tag.DEVICE == operableItem.typeTag && !operableItem.schedules.contains(schedule) && !operableItem.usesSchedulesV2() && operableItem.schedules.size >= 7) {
            this@ApplyScheduleOperableItemItemView.alpha = .5f
        } else {
            this@ApplyScheduleOperableItemItemView.alpha = 1f
        }

        adapterApplySchedule.notifyDataSetChanged()
    }
}
