/*
 * Lets the user pick either the start or the end day and time of one behavior on a wheel picker,
 * then writes that choice back into the behavior when the screen is left. The isFromTime extra
 * decides which end is edited. afterExtras picks the title and label strings, onCreate finds the
 * behavior in the session's dirty copy of locations, and init seeds the wheel from it. On back or
 * the home arrow, processTimes copies the wheel's values into the behavior and posts a
 * BehaviorChangedEvent saying whether anything changed.
 */
package com.alvafen.app.device.details

import android.os.Bundle
import android.view.MenuItem

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.BehaviorChangedEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.domain.Behavior
import com.alvafen.domain.Controller
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator

import datewheel.SingleDateAndTimePicker

import org.androidannotations.annotations.AfterExtras
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_behavior_time)
open class BehaviorTimeActivity : AuthorizedAviOnActivity() {

    @ViewById(R.id.wheel_header_cell)
    protected lateinit var wheelHeaderCell: CustomCellView

    @ViewById(R.id.single_day_picker)
    protected lateinit var wheelPicker: SingleDateAndTimePicker

    @Bean
    lateinit var viewModel: BehaviorViewModel

    @Extra
    protected lateinit var controllerLocator: ItemLocator

    @Extra
    protected lateinit var behaviorId: IdLocator

    @Extra
    @JvmField
    protected var isFromTime: Boolean = true

    /**
     * Set by wheel moves or a new behavior, reported in processTimes, then cleared there.
     */
    private var behaviorChanged: Boolean = false

    @Extra
    @JvmField
    protected var isNewBehavior: Boolean = true

    private var timeTitle: String = ""

    private var timeCellText: String = ""

    private lateinit var behavior: Behavior

    @AfterExtras
    fun afterExtras() {
        // Chooses the strings for whichever end of the behavior this screen edits.
        if (this.isFromTime) {
            this.timeTitle = getString(R.string.start_time)
            this.timeCellText = getString(R.string.behavior_from)
        } else {
            this.timeTitle = getString(R.string.end_time)
            this.timeCellText = getString(R.string.behavior_to)
        }
    }

    @AfterViews
    fun afterViews() {
        init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // timeTitle is only filled here if afterExtras has already run; otherwise it is still the
        // empty default.
        setActionBarTitle(this.timeTitle)

        // The behavior held in this field is the object processTimes later writes into.
        this.session.dirtyLocationsCopy?.let {
            val controller = it.findItem(this.controllerLocator) as Controller
            this.behavior = controller.findBehavior(this.behaviorId)
        }
    }

    companion object {
        private val TAG = BehaviorTimeActivity::class.java.simpleName
    }

    @UiThread
    protected open fun checkEnableDisableElements() {
        this.permissionsManager.isControllerEditingAvailable
    }

    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        checkEnableDisableElements()
    }

    protected fun init() {
        val controller =
            this.session.dirtyLocationsCopy.findItem(this.controllerLocator) as Controller

        // A separate lookup from the one in onCreate, used only to seed the wheel and header.
        val behavior = controller.findBehavior(this.behaviorId)

        wheelHeaderCell.setLabel(this.timeCellText)

        // Each value comes from the start fields when isFromTime is true, otherwise from the end
        // fields: the day's description, the 12-hour hour and the minute as strings, and the am/pm
        // marker. For example, an end time with amPmHour 7 and minute 5 passes "7" and "5".
        wheelPicker.setDefaultValues((if (this.isFromTime) behavior.startWeek else behavior.endWeek).description,
                (if (this.isFromTime) behavior.startHourMinute else behavior.endHourMinute).amPmHour.toString(),
                (if (this.isFromTime) behavior.startHourMinute else behavior.endHourMinute).minute.toString(),
                (if (this.isFromTime) behavior.startHourMinute else behavior.endHourMinute).amPm)

        // The header takes the wheel's own display string so both show the same format.
        wheelHeaderCell.setValue(wheelPicker.currentDateAndTimeDisplay)

        // Every wheel change refreshes the header and marks the behavior as changed.
        wheelPicker.addOnDateChangedListener { date ->
            wheelHeaderCell.setValue(date)
            this.behaviorChanged = true
        }
        checkEnableDisableElements()
        // A new behavior reports a change even if the wheel is never moved.
        if (this.isNewBehavior) {
            this.behaviorChanged = true
        }
    }

    /**
     * The home arrow stores the picked time in the same way as back.
     */
    private fun backToHome() {
        processTimes()
        finish()
    }

    override fun onBackPressed() {
        // Stores the picked time before the activity closes.
        processTimes()
        super.onBackPressed()
    }

    private fun processTimes() {
        if (this.isFromTime) {
            this.behavior.startWeek = (wheelPicker.currentWeek)
            this.behavior.startHourMinute = (wheelPicker.currentStartHourMinute)
        } else {
            this.behavior.endWeek = (wheelPicker.currentWeek)
            this.behavior.endHourMinute = (wheelPicker.currentStartHourMinute)
        }
        // The attribute tag tells listeners which end was edited; the flag tells them whether it
        // changed.
        this.eventManager.post(BehaviorChangedEvent(this.behaviorChanged, if (this.isFromTime) BehaviorChangedEvent.BehaviorAttributeChanged.TIME_FROM else BehaviorChangedEvent.BehaviorAttributeChanged.TIME_TO))
        // Cleared so a repeat call with no further wheel moves reports no change.
        this.behaviorChanged = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            backToHome()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
