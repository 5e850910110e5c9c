/*
 * Shows and edits the motion-sensor, ALS and occupancy mode choices, either for a behavior's start
 * or end state or directly for a controller's configuration. AndroidAnnotations injects the extras
 * and calls afterExtras, which finds the controller (and the behavior, if an id was passed) in the
 * session's dirty locations copy and picks the action bar title. afterViews then reads the current
 * modes and checks the matching cells. Each click handler works like a radio group: it unchecks
 * the sibling cells and checks the tapped one. It then either writes the choice into the behavior,
 * recomputing its operation mode from the checked cells, or posts an MSModeALSModeChangedEvent
 * when no behavior is being edited.
 */
package com.alvafen.app.device.details

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.bus.MSModeALSModeChangedEvent
import com.alvafen.domain.ALSMSOpMode
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Behavior
import com.alvafen.domain.Controller
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.google.common.collect.Sets
import org.androidannotations.annotations.AfterExtras
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

/**
 * Declared open and with non-private injected fields so the AndroidAnnotations-generated subclass
 * can assign views and extras and call the annotated hooks.
 */
@EActivity(R.layout.activity_behavior_modes)
open class BehaviorModesActivity : AuthorizedAviOnActivity() {
    @ViewById(R.id.als_mode_title)
    protected lateinit var alsModeTitle: CustomCellView

    @ViewById(R.id.motion_mode_title)
    protected lateinit var motionModeTitle: CustomCellView

    @ViewById(R.id.motion_mode_container)
    protected lateinit var motionModeContainer: View

    @ViewById(R.id.als_mode_container)
    protected lateinit var alsModeContainer: View

    /**
     * Optional extra: when it is not passed, the property stays uninitialized, and afterExtras
     * treats the screen as editing the controller's own configuration.
     */
    @Extra
    protected lateinit var behaviorId: IdLocator

    /**
     * Only consulted in behavior mode, where it selects the start* or end* fields of the behavior;
     * defaults to start.
     */
    @JvmField
    @Extra
    protected var isStartMode: Boolean = true

    @Extra
    protected lateinit var controllerLocator: ItemLocator

    /**
     * Only consulted without a behavior: it hides the ALS section and limits initMode to motion
     * cells.
     */
    @JvmField
    @Extra
    protected var isMSModeOnly: Boolean = false

    /**
     * Counterpart of isMSModeOnly for the ALS section; if neither flag is set without a behavior,
     * both sections stay visible but initMode checks no cell.
     */
    @JvmField
    @Extra
    protected var isALSModeOnly: Boolean = false

    private var isBehavior: Boolean = false

    /**
     * Computed in afterExtras and applied to the action bar in onCreate.
     */
    private var modeTitle: String = ""

    private lateinit var controller: Controller

    private lateinit var behavior: Behavior

    @AfterExtras
    fun afterExtras() {
        // The isInitialized check on the lateinit reference is the only way this class detects
        // whether the behaviorId extra was supplied.
        isBehavior = this::behaviorId.isInitialized
        // The cast throws if the located item is not a Controller.
        controller = session.dirtyLocationsCopy.findItem(controllerLocator) as Controller
        if (isBehavior) {
            // Example: a behavior with isStartMode=false gets the "end modes" title.
            modeTitle = if (isStartMode) getString(R.string.start_modes) else getString(R.string.end_modes)
            behavior = controller.findBehavior(behaviorId)
        } else {
            // The ALS title is used whenever isMSModeOnly is false, even if isALSModeOnly is also
            // false.
            modeTitle = if (isMSModeOnly) getString(R.string.ms_mode) else getString(R.string.als_mode)
        }
    }

    @AfterViews
    fun afterViews() {
        if (isBehavior) {
            val msMode: MotionSensorMode
            val alsMode: ALSMode
            val occupancyModes: Set<OccupancyMode>
            // Picks the same start or end side that the click handlers later write back to.
            if (isStartMode) {
                msMode = behavior.startMSMode
                alsMode = behavior.startALSMode
                occupancyModes = behavior.startOccupancyMode
            } else {
                msMode = behavior.endMSMode
                alsMode = behavior.endALSMode
                occupancyModes = behavior.endOccupancyMode
            }
            initMode(msMode, alsMode, occupancyModes)
        } else {
            // MS-only hides the motion title and the whole ALS container; ALS-only does the mirror
            // image.
            if (isMSModeOnly) {
                motionModeTitle.visibility = View.GONE
                alsModeContainer.visibility = View.GONE
            } else if (isALSModeOnly) {
                alsModeTitle.visibility = View.GONE
                motionModeContainer.visibility = View.GONE
            }

            // Configuration values are stored as codes. The single occupancy code is wrapped in a
            // one-element set so both branches share initMode's signature.
            val msMode = MotionSensorMode.fromCode(controller.controllerConfiguration.motionOperationMode)
            val alsMode = ALSMode.fromCode(controller.controllerConfiguration.alsMode)
            val occupancyModes = Sets.newHashSet(OccupancyMode.fromCode(controller.controllerConfiguration.occupancyMode))
            initMode(msMode, alsMode, occupancyModes)
        }
    }

    /**
     * Relies on the generated onCreate having already run afterExtras, so modeTitle is set before
     * super returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(modeTitle)
    }

    /**
     * Checks the cell matching each current mode; any enum value without a branch leaves every
     * cell in that section unchecked.
     */
    private fun initMode(msMode: MotionSensorMode, alsMode: ALSMode, occupancyModes: Set<OccupancyMode>) {

        if (isBehavior || isALSModeOnly) {
            when (alsMode) {
                ALSMode.OPEN_LOOP -> findViewById<CustomCellView>(R.id.open_loop_mode).isChecked = true
                ALSMode.CLOSED_LOOP -> findViewById<CustomCellView>(R.id.closed_loop_mode).isChecked = true
                ALSMode.OFF -> findViewById<CustomCellView>(R.id.disable_als_mode).isChecked = true
                else -> {}
            }
        }

        if (isBehavior || isMSModeOnly) {
            when (msMode) {
                MotionSensorMode.DISABLED_ON -> findViewById<CustomCellView>(R.id.disabled_motion_mode).isChecked = true
                MotionSensorMode.VACANCY -> findViewById<CustomCellView>(R.id.vacancy_motion_mode).isChecked = true
                // OCCUPANCY has no single cell; the occupancy set decides which sub-cell is
                // checked.
                MotionSensorMode.OCCUPANCY -> setupOccupancyMode(occupancyModes)
                else -> {}
            }
        }

    }

    /**
     * All seven motion and occupancy cells form one exclusive group, so any motion or occupancy
     * click clears every one of them first.
     */
    private fun uncheckMSCells() {
        findViewById<CustomCellView>(R.id.disabled_motion_mode).isChecked = false
        findViewById<CustomCellView>(R.id.vacancy_motion_mode).isChecked = false
        findViewById<CustomCellView>(R.id.day_to_night_occupancy_motion_mode).isChecked = false
        findViewById<CustomCellView>(R.id.emergency_night_occupancy_motion_mode).isChecked = false
        findViewById<CustomCellView>(R.id.endless_occupancy_motion_mode).isChecked = false
        findViewById<CustomCellView>(R.id.last_dimming_occupancy_motion_mode).isChecked = false
        findViewById<CustomCellView>(R.id.standard_occupancy_motion_mode).isChecked = false
    }

    private fun setupOccupancyMode(occupancyModes: Set<OccupancyMode>) {
        // A set with several recognised modes checks several cells; NOT_SET and other values check
        // none.
        occupancyModes.forEach {
            when (it) {
                // The three day/night variants share one cell, so loading NIGHT_TO_DAY and then
                // clicking that cell stores DAY_TO_NIGHT_NIGHT_TO_DAY instead.
                OccupancyMode.DAY_TO_NIGHT,
                OccupancyMode.DAY_TO_NIGHT_NIGHT_TO_DAY,
                OccupancyMode.NIGHT_TO_DAY -> {
                    findViewById<CustomCellView>(R.id.day_to_night_occupancy_motion_mode).isChecked = true
                }
                OccupancyMode.EMERGENCY_NIGHT -> findViewById<CustomCellView>(R.id.emergency_night_occupancy_motion_mode).isChecked = true

                OccupancyMode.FULL_DIM_RANGE_FIX_DIM -> findViewById<CustomCellView>(R.id.standard_occupancy_motion_mode).isChecked = true

                OccupancyMode.LAST_DIMMING_ON -> findViewById<CustomCellView>(R.id.last_dimming_occupancy_motion_mode).isChecked = true

                OccupancyMode.TD2_ENDLESS -> findViewById<CustomCellView>(R.id.endless_occupancy_motion_mode).isChecked = true
                else -> {}
            }
        }
    }

    @Click(R.id.open_loop_mode, R.id.closed_loop_mode, R.id.disable_als_mode)
    fun onALSModeClicked(view: View) {

        // Manual radio behaviour: clear the three ALS cells, then check the tapped one.
        findViewById<CustomCellView>(R.id.open_loop_mode).isChecked = false
        findViewById<CustomCellView>(R.id.closed_loop_mode).isChecked = false
        findViewById<CustomCellView>(R.id.disable_als_mode).isChecked = false
        (view as CustomCellView).isChecked = true

        // Maps the clicked cell id back to its ALS mode.
        val alsMode = when (view.id) {
            R.id.open_loop_mode -> ALSMode.OPEN_LOOP
            R.id.closed_loop_mode -> ALSMode.CLOSED_LOOP
            R.id.disable_als_mode -> ALSMode.OFF
            else -> ALSMode.OFF
        }

        // The operation mode is recomputed after the cell states were updated above, because
        // getALSMSMode reads checked cells rather than behavior fields.
        if (isBehavior) {
            if (isStartMode) {
                behavior.startALSMode = alsMode
                behavior.startOperationMode = getALSMSMode()
            } else {
                behavior.endALSMode = alsMode
                behavior.endOperationMode = getALSMSMode()
            }
        } else {
            // Without a behavior, nothing is written here; the change is only announced on the
            // event bus.
            eventManager.post(MSModeALSModeChangedEvent(MSModeALSModeChangedEvent.ModeChanged.ALS_MODE, alsMode = alsMode))
        }
    }

    @Click(R.id.disabled_motion_mode, R.id.vacancy_motion_mode)
    fun onMSModeClicked(view: View) {
        // Clears occupancy cells too, so picking disabled or vacancy drops any occupancy selection
        // on screen.
        uncheckMSCells()
        (view as CustomCellView).isChecked = true
        val motionSensorMode = when (view.id) {
            R.id.disabled_motion_mode -> MotionSensorMode.DISABLED_ON
            R.id.vacancy_motion_mode -> MotionSensorMode.VACANCY
            else -> MotionSensorMode.DISABLED_ON
        }

        if (isBehavior) {
            if (isStartMode) {
                behavior.startMSMode = motionSensorMode
                behavior.startOperationMode = getALSMSMode()
                // Keeps the behavior's occupancy set in step with the cleared occupancy cells by
                // resetting it to a single NOT_SET entry.
                if (motionSensorMode != MotionSensorMode.OCCUPANCY) {
                    behavior.startOccupancyMode = Sets.newHashSet(OccupancyMode.NOT_SET)
                }
            } else {
                behavior.endMSMode = motionSensorMode
                behavior.endOperationMode = getALSMSMode()
                if (motionSensorMode != MotionSensorMode.OCCUPANCY) {
                    behavior.endOccupancyMode = Sets.newHashSet(OccupancyMode.NOT_SET)
                }
            }

        } else {
            // The occupancy argument is omitted here, unlike the occupancy handler, which passes
            // the selected occupancy mode.
            eventManager.post(MSModeALSModeChangedEvent(MSModeALSModeChangedEvent.ModeChanged.MS_MODE, msMode = motionSensorMode))
        }
    }


    @Click(R.id.standard_occupancy_motion_mode, R.id.day_to_night_occupancy_motion_mode, R.id.emergency_night_occupancy_motion_mode, R.id.last_dimming_occupancy_motion_mode, R.id.endless_occupancy_motion_mode)
    fun onOccupancyModeClicked(view: View) {
        uncheckMSCells()
        (view as CustomCellView).isChecked = true

        // Each occupancy cell implies MotionSensorMode.OCCUPANCY plus one occupancy value, stored
        // as a one-element set.
        val selectedMode = when (view.id) {
            R.id.day_to_night_occupancy_motion_mode -> OccupancyMode.DAY_TO_NIGHT_NIGHT_TO_DAY
            R.id.standard_occupancy_motion_mode -> OccupancyMode.FULL_DIM_RANGE_FIX_DIM
            R.id.emergency_night_occupancy_motion_mode -> OccupancyMode.EMERGENCY_NIGHT
            R.id.last_dimming_occupancy_motion_mode -> OccupancyMode.LAST_DIMMING_ON
            R.id.endless_occupancy_motion_mode -> OccupancyMode.TD2_ENDLESS
            else -> OccupancyMode.NOT_SET
        }

        if (isBehavior) {
            if (isStartMode) {
                // The motion mode is forced to OCCUPANCY here because occupancy cells are only
                // reachable through this handler.
                behavior.startMSMode = MotionSensorMode.OCCUPANCY
                behavior.startOccupancyMode = Sets.newHashSet(selectedMode)
                behavior.startOperationMode = getALSMSMode()
            } else {
                behavior.endMSMode = MotionSensorMode.OCCUPANCY
                behavior.endOccupancyMode = Sets.newHashSet(selectedMode)
                behavior.endOperationMode = getALSMSMode()
            }
        } else {
            // Passes the motion mode and occupancy value positionally, after the change kind.
            eventManager.post(MSModeALSModeChangedEvent(MSModeALSModeChangedEvent.ModeChanged.MS_MODE, MotionSensorMode.OCCUPANCY, selectedMode))
        }
    }

    // Derives the operation mode from which of the motion and ALS "disable" cells are checked
    private fun getALSMSMode(): ALSMSOpMode {
        // Worked cases: motion disabled and ALS disabled gives ALS_MS; only motion disabled gives
        // ALS; only ALS disabled gives MS; neither disabled also gives ALS_MS.
        return if (findViewById<CustomCellView>(R.id.disabled_motion_mode).isChecked && findViewById<CustomCellView>(R.id.disable_als_mode).isChecked) {
            ALSMSOpMode.ALS_MS
        } else if (findViewById<CustomCellView>(R.id.disabled_motion_mode).isChecked) {
            ALSMSOpMode.ALS
        } else if (findViewById<CustomCellView>(R.id.disable_als_mode).isChecked) {
            ALSMSOpMode.MS
        } else {
            ALSMSOpMode.ALS_MS
        }
    }

    /**
     * Makes the action bar home button behave like the system back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private val TAG = BehaviorModesActivity::class.java.simpleName
    }
}
