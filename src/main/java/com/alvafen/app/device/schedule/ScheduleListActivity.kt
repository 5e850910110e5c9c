/*
 * Hosts the schedule list fragment and adds behavior for the whole screen: keeping the screen on
 * while the activity exists, the help action bar, and menu items for going back and adding a
 * schedule. The fragment is first looked up by tag, so a recreated activity reuses the fragment
 * the manager restored instead of adding a second one. Adding a schedule is handed to the
 * fragment. When a current location is set, the fragment's isScheduleCreationEnabled also decides
 * whether the add item is enabled.
 */
package com.alvafen.app.device.schedule

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.device.list.SchedulesListFragment
import com.alvafen.app.device.list.SchedulesListFragment_
import com.alvafen.app.help.HelpDialog
import com.alvafen.event.Subscriber

import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread

@EActivity(R.layout.activity_schedule_list)
open class ScheduleListActivity : AuthorizedAviOnActivity(), Subscriber {
    private var mScheduleListFragment: SchedulesListFragment? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        // Cleared again in onDestroy before the superclass call.
        keepScreenOn = true

        // A new fragment is built and attached only when none is found under
        // the tag.
        mScheduleListFragment = supportFragmentManager.findFragmentByTag(SCHEDULE_LIST_FRAGMENT_TAG) as SchedulesListFragment?
        if (mScheduleListFragment == null) {
            mScheduleListFragment = SchedulesListFragment_.builder().build()
            supportFragmentManager.beginTransaction().add(R.id.schedule_fragment, mScheduleListFragment!!, SCHEDULE_LIST_FRAGMENT_TAG).commit()
        }

        setComponents()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_schedules, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        val view = super.onCreateView(name, context, attrs)
        // Runs for each inflated view and passes the activity's userMessage into the fragment. It
        // is skipped while the fragment field is still null.
        mScheduleListFragment?.setUserMessage(userMessage)
        return view
    }

    override fun onDestroy() {
        keepScreenOn = false
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                onBackPressed()

            R.id.menu_add ->
                mScheduleListFragment!!.startScheduleConfiguration()

            else ->
                return super.onOptionsItemSelected(item)
        }
        // Reached for home and add; any other item returns the superclass result instead.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (session.currentLocation != null && menu.findItem(R.id.menu_add) != null) {
            // Only changed when a location is set and the menu has the item; otherwise the item
            // keeps its current enabled state.
            menu.findItem(R.id.menu_add).isEnabled = mScheduleListFragment!!.isScheduleCreationEnabled
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Called once from onCreate; the annotation makes it run on the UI thread.
     */
    @UiThread
    protected open fun setComponents() {
        setUpHelpActionBar(getString(R.string.drawer_schedules), HelpDialog.HelpType.SCHEDULE_LIST)
    }

    companion object {

        /**
         * Tag used both to add the fragment and to find it again after recreation.
         */
        private val SCHEDULE_LIST_FRAGMENT_TAG = "SCHEDULE_LIST_FRAGMENT_TAG"
    }

}
