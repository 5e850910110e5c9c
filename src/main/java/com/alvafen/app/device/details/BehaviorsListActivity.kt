/*
 * Shows the behaviors stored for one controller, identified by the controllerLocator extra, and
 * offers test commands that talk to that controller over BLE. afterViews sets up a RecyclerView
 * adapter and observes two LiveData streams on the view model. The behaviorLiveData stream fills
 * the list, updates the behaviors-left label and the empty view, then invalidates the options
 * menu. The excessSchedules stream disables the empty view and warns the user.
 * onPrepareOptionsMenu then reads the same view model state to enable or disable the add item.
 * Behaviors are fetched in afterViews and again on each onResume, and onBackPressed returns the
 * view model's change summary to the caller.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.CountMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.device.list.DividerItemDecoration
import com.alvafen.app.device.list.LinearLayoutManagerWithSmoothScroller
import com.alvafen.domain.ALSMSOpMode
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Behavior
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.User
import com.alvafen.domain.Week
import com.alvafen.domain.schedule.Schedule
import com.alvafen.domain.schedule.Time
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.google.common.collect.Maps
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * Lists and displays behaviors for a device passed into this activity.
 */
@EActivity(R.layout.activity_behaviors_list)
open class BehaviorsListActivity : AuthorizedAviOnActivity(), LifecycleOwner {

    /**
     * Injected from the launching intent. Every BLE command below addresses the controller by
     * controllerLocator.key, and the same locator is passed on to BehaviorSettingsActivity_.
     */
    @Extra
    protected lateinit var controllerLocator: ItemLocator

    /**
     * Created in afterViews, so nothing may touch it earlier; the behaviorLiveData observer pushes
     * each new list into it.
     */
    private lateinit var behaviorsListAdapter: BehaviorsListAdapter

    @ViewById(R.id.list)
    protected lateinit var recyclerView: RecyclerView

    @ViewById(R.id.leftBehaviors)
    protected lateinit var behaviorsLeftTv: TextView

    @ViewById(R.id.empty)
    protected lateinit var emptyView: LinearLayout

    /**
     * Injected bean holding the behavior list, excessSchedules and maxBehaviors; onCreate gives it
     * the controller locator.
     */
    @Bean
    lateinit var viewModel: BehaviorsListViewModel

    /**
     * Runs once the layout views are bound. Both observers use this activity as lifecycle owner,
     * so they deliver only while it is started and are dropped when it is destroyed; the first
     * fetch is started last.
     */
    @AfterViews
    fun afterViews() {

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(this)

        // Add a divider for each row.
        val dividerDrawable = getDrawable(R.drawable.divider_list)
        recyclerView.addItemDecoration(DividerItemDecoration(dividerDrawable))

        // The behavioral list UI.
        behaviorsListAdapter = BehaviorsListAdapter(controllerLocator)
        // The adapter gets the controller locator up front; its rows come only through
        // setBehaviors in the observer below.
        recyclerView.adapter = behaviorsListAdapter

        // Observe for schedule data set limitations on this controller.
        viewModel.excessSchedules.observe(this, Observer<List<Schedule>> { schedules -> checkExcessSchedules(schedules) })

        // Whenever the behaviors arrive we pass the data to the adapter.
        viewModel.behaviorLiveData.observe(this, Observer<List<Behavior>> { schedules ->
            schedules?.let {

                // Inflate the contents.
                behaviorsListAdapter.setBehaviors(it)

                // How many behaviors are left for the user, given the max and the current behaviors.
                val left: Int = viewModel.maxBehaviors - it.size
                // left is maxBehaviors minus the list size. With a maximum of 8 and 3 behaviors it
                // is 5 and the plural string is used. Exactly 1 picks the singular string, while 0
                // or a negative result still goes to the plural string.
                behaviorsLeftTv.text = if (left != 1) getString(R.string.behaviors_left, left) else
                    getString(R.string.behavior_left)

                // Hide/show the empty view.
                recyclerView.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                // The list and the empty view are always opposite: an empty list hides the
                // RecyclerView and shows emptyView, whose click opens the settings screen.
                emptyView.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE

                // Invalidate the option menu so we can enable/disable the add button.
                invalidateOptionsMenu()
            }
        })

        // Fetch the entries.
        viewModel.fetchBehaviors()
    }

    /**
     * Called by the excessSchedules observer. A non-empty list disables emptyView, so taps on it
     * no longer reach emptyClick, and shows the limited-schedules message. An empty list changes
     * nothing and never re-enables the view.
     */
    private fun checkExcessSchedules(schedules: List<Schedule>) {
        if (schedules != null && !schedules.isEmpty()) {
            emptyView.isEnabled = false
            userMessage.showLimitedSchedules(schedules, false)
        }
    }

    /**
     * Tapping the empty view starts BehaviorSettingsActivity_ for this controller, the same screen
     * the add menu item opens.
     */
    @Click(R.id.empty)
    fun emptyClick() {
        BehaviorSettingsActivity_.intent(this).controllerLocator(controllerLocator).start()
    }

    /**
     * Reached from the system back key and from the home button in onOptionsItemSelected. The
     * result is always RESULT_OK, carrying viewModel.compareChanges() under BEHAVIOR_CHANGES. It
     * must be set before super.onBackPressed finishes the activity.
     */
    override fun onBackPressed() {

        // Return back any changes made to behaviors.
        val intent = Intent()
        intent.putExtra(BEHAVIOR_CHANGES, viewModel.compareChanges())
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(getString(R.string.title_behaviors))
        // Gives the view model the same controller locator this activity received, for the fetches
        // in afterViews and onResume.
        viewModel.controllerLocator = controllerLocator
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_behaviors, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs again after each invalidateOptionsMenu from the behavior observer, so the add item
     * follows the latest list size.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val ret = super.onPrepareOptionsMenu(menu)

        // If the add button should be enabled depends on overall schedules available and if the user is on mesh mode.
        val isAviOnTest: Boolean = User.getInstance().credentials.isAviOnTestAccount
        val fullUiMode: Boolean = User.getInstance().isFullUiMode
        // hasBehaviorQuota is false when there is no current location or no dirty locations copy.
        // Otherwise it compares maxBehaviors with the list size, counting 0 before the first list
        // arrives. With a maximum of 10, it is false at 10 behaviors and true at 9.
        val hasBehaviorQuota: Boolean = session.currentLocation?.let {
            session.dirtyLocationsCopy?.let {
                val maxBehaviors = viewModel.maxBehaviors
                val currentBehaviors = viewModel.behaviorLiveData.value?.size ?: 0
                maxBehaviors - currentBehaviors > 0
            }
        } ?: false
        // hasAccess is true only when a BLE service is present and reports its mesh as active.
        val hasAccess = bleService?.let { it.isMeshActive } ?: false

        val add = menu.findItem(R.id.menu_add)
        // Add is enabled only when mesh access or full UI mode holds, quota remains, and
        // excessSchedules is empty or has no value yet. For example, full UI mode with quota left
        // but one excess schedule still leaves it disabled.
        add.setEnabled(if (hasAccess || fullUiMode) hasBehaviorQuota && (viewModel.excessSchedules.value?.isEmpty()
                ?: true) else false)
        // The add item is always visible; only its enabled state varies. The test group is shown
        // only to test accounts.
        menu.findItem(R.id.menu_add).setVisible(true)
        menu.setGroupVisible(R.id.testMenus, isAviOnTest)

        return ret
    }

    /**
     * Options menu for this activity.
     *
     * back: Return to the previous screen.
     * menu_add: Add a new behavior to the controller.
     * The remaining items are test commands sent to the controller over BLE.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every handled id returns true, and ids not listed fall through to the superclass. All
        // test commands answer asynchronously and report their outcome through showToast.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            // The ping result is judged only by the response code's success flag.
            R.id.menu_ping -> {
                bleService.ping(controllerLocator.key, object : MessageResponseCallback<MessageResponse> {
                    override fun onMessageEnd(messageResponse: MessageResponse?, code: MessageResponseCode) {
                        showToast(if (code.isSuccess) "ping OK" else "ping error")
                    }
                })
                return true
            }

            R.id.menu_add -> {
                BehaviorSettingsActivity_.intent(this).controllerLocator(controllerLocator).start()
                return true
            }

            // On success the count is read from the response; otherwise the error text is shown.
            R.id.menu_count_behaviors -> {
                bleService.countSchedule(controllerLocator.key, object : MessageResponseCallback<CountMessageResponse> {
                    override fun onMessageEnd(messageResponse: CountMessageResponse?, code: MessageResponseCode) {
                        showToast(if (code.isSuccess) "Behaviors count: " + messageResponse!!.count else "Behaviors count error")
                    }
                })
                return true
            }

            R.id.menu_count_associations -> {
                bleService.countAssociation(controllerLocator.key, object : MessageResponseCallback<CountMessageResponse> {
                    override fun onMessageEnd(messageResponse: CountMessageResponse?, code: MessageResponseCode) {
                        showToast(if (code.isSuccess) "Associations count: " + messageResponse!!.count else "Associations count error")
                    }
                })
                return true
            }

            // The two associations are chained: the TD2 request is only sent from inside the TD1
            // callback, whatever TD1's outcome. The final toast needs both codes to succeed, with
            // code from the first call and code2 from the second.
            R.id.menu_write_td -> {

                // Set the primary action of TD1.
                val action1: ControlledAction = ControlledAction(1, controllerLocator.key)
                // The primary action is a two-element list: the dim-value action code as an Int,
                // then Math.round(214.2), which is 214.
                action1.primaryAction = (
                        Lists.newArrayList(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(), Math.round(214.2).toInt()))

                bleService.associate(session.currentLocation.findItem(controllerLocator) as Controller,
                        action1,
                        object : MessageResponseCallback<MessageResponse> {
                            override fun onMessageEnd(messageResponse: MessageResponse?, code: MessageResponseCode) {

                                // Set the primary action of TD2.
                                val action2: ControlledAction = ControlledAction(2, controllerLocator.key)
                                // Same layout as TD1, with Math.round(107.1), which is 107.
                                action2.primaryAction = (
                                        Lists.newArrayList(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(), Math.round(107.1).toInt()))

                                bleService.associate(session.currentLocation.findItem(controllerLocator) as Controller,
                                        action2,
                                        object : MessageResponseCallback<MessageResponse> {
                                            override fun onMessageEnd(messageResponse: MessageResponse?, code2: MessageResponseCode) {
                                                showToast(if (code.isSuccess && code2.isSuccess) "Insert TD1 84%, TD2 42% OK" else "Insert TD1 or TD2 error")
                                            }
                                        })
                            }
                        })

                return true
            }

            R.id.menu_write_als_id -> {

                // Use the AVI ID of the controller's operable item for this test.
                val controller: Controller = session.currentLocation.findItem(controllerLocator) as Controller
                // ControlledAction 3 gets the aviId of the controller's operable item, where the
                // TD case used controllerLocator.key.
                val action: ControlledAction = ControlledAction(3, controller.operableItem.aviId)

                bleService.associate(controller, action, object : MessageResponseCallback<MessageResponse> {
                    override fun onMessageEnd(messageResponse: MessageResponse?, code: MessageResponseCode) {
                        showToast(if (code.isSuccess) "Insert ALS ID " +
                                controller.operableItem.aviId + " OK" else "Insert ALS ID " + controller.operableItem.aviId + " error")
                    }
                })

                return true
            }

            // writeConfiguration takes the controller key, the callback, a configuration key and
            // one byte value. Here 100 fits in a signed Byte unchanged.
            R.id.menu_write_als_closed_loop_100 -> {
                bleService.writeConfiguration(controllerLocator.key,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "menu_write_als_closed_loop_100 OK" else "menu_write_als_closed_loop_100 error")
                            }
                        },
                        BluetoothLeService.ALS_TARGET_LUX_VALUE,
                        100.toByte())
                return true
            }

            // 200.toByte() wraps to -56 as a signed Kotlin Byte, which keeps the bit pattern 0xC8
            // of 200.
            R.id.menu_write_als_closed_loop_200 -> {
                bleService.writeConfiguration(controllerLocator.key,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "menu_write_als_closed_loop_200 OK" else "menu_write_als_closed_loop_200 error")
                            }
                        },
                        BluetoothLeService.ALS_TARGET_LUX_VALUE,
                        200.toByte())
                return true
            }

            // Occupancy and vacancy write the same MS_CTR_OPERATION_MODE_VALUE key, with byte 0
            // here and byte 5 in the vacancy case.
            R.id.menu_mode_occupancy -> {
                bleService.writeConfiguration(controllerLocator.key,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "menu_mode_occupancy OK" else "menu_mode_occupancy error")
                            }
                        },
                        BluetoothLeService.MS_CTR_OPERATION_MODE_VALUE,
                        0.toByte())
                return true
            }

            R.id.menu_mode_vacancy -> {
                bleService.writeConfiguration(controllerLocator.key,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "menu_mode_vacancy OK" else "menu_mode_vacancy error")
                            }
                        },
                        BluetoothLeService.MS_CTR_OPERATION_MODE_VALUE,
                        5.toByte())
                return true
            }

            // The map pairs one Behavior, used as the Schedule key, with a list holding the
            // controller item from the current location. The trailing false, 0L, false, null, null
            // are passed unchanged for the remaining parameters.
            R.id.menu_write_behavior_1 -> {

                // Prepare the new data set.
                val ret = Maps.newHashMap<Schedule, List<Item>>()
                val behavior1 = Behavior(1, "Behavior TD2 Occ w/ Closed Loop", controllerLocator.key, true,
                        Week.EVERY_DAY, Time.SUNSET, ALSMSOpMode.ALS_MS, ALSMode.CLOSED_LOOP, MotionSensorMode.OCCUPANCY,
                        Sets.newHashSet(OccupancyMode.TD2_ENDLESS), Week.WEEKEND, Time.SUNRISE, ALSMSOpMode.ALS,
                        ALSMode.OPEN_LOOP, MotionSensorMode.OCCUPANCY, Sets.newHashSet(OccupancyMode.EMERGENCY_NIGHT))
                ret.put(behavior1, Lists.newArrayList<Item>(session.currentLocation.findItem(controllerLocator)))

                bleService.associateSchedule(ret,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "menu_write_behavior_1 OK" else "menu_write_behavior_1 error")
                            }
                        },
                        false,
                        0L,
                        false,
                        null,
                        null)
                return true
            }

            // One map is sent twice. After the first associateSchedule call, behavior3.aviId is
            // set to 4 and the same map object is passed again. Both requests therefore share the
            // one Behavior instance and show the same toast texts.
            R.id.menu_write_behavior_3_4 -> {

                // Prepare the new data sets.
                val ret = Maps.newHashMap<Schedule, List<Item>>()
                val behavior3 = Behavior(3, "N2D TD2 Vac w/ Open Loop", controllerLocator.key, true,
                        Week.MONDAY, Time(3, 22), ALSMSOpMode.MS, ALSMode.OPEN_LOOP, MotionSensorMode.VACANCY,
                        Sets.newHashSet(OccupancyMode.NIGHT_TO_DAY), Week.WEEKDAYS, Time(9, 39), ALSMSOpMode.ALS_MS,
                        ALSMode.OPEN_LOOP, MotionSensorMode.OCCUPANCY, Sets.newHashSet(OccupancyMode.FULL_DIM_RANGE_FIX_DIM))
                ret.put(behavior3, Lists.newArrayList<Item>(session.currentLocation.findItem(controllerLocator)))

                bleService.associateSchedule(ret,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "menu_write_behavior_2 OK" else "menu_write_behavior_2 error")
                            }
                        },
                        false,
                        0L,
                        false,
                        null,
                        null)

                behavior3.aviId = 4

                bleService.associateSchedule(ret,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "menu_write_behavior_2 OK" else "menu_write_behavior_2 error")
                            }
                        },
                        false,
                        0L,
                        false,
                        null,
                        null)

                return true
            }

            // Both delete commands need only the controller key and report only the acknowledge
            // outcome.
            R.id.menu_delete_all_behaviors -> {
                bleService.deleteAllSchedules(controllerLocator.key,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "delete_all_behaviors OK" else "delete_all_behaviors error")
                            }
                        })
                return true
            }

            R.id.menu_delete_associations -> {
                bleService.deleteAllAssociations(controllerLocator.key,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                showToast(if (code.isSuccess) "menu_delete_associations OK" else "menu_delete_associations error")
                            }
                        })
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Refetches on every resume, so the list is reloaded when returning from
     * BehaviorSettingsActivity_. On first start this runs after the fetch already made in
     * afterViews.
     */
    override fun onResume() {
        super.onResume()

        // Fetch the schedule entries.
        viewModel.fetchBehaviors()
    }

    @UiThread
    open fun showToast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    companion object {

        @JvmField
        val BEHAVIOR_CHANGES: String = "BEHAVIOR_CHANGES"

        private val TAG = BehaviorsListActivity::class.java.simpleName
    }
}
