/*
 * Activity that hosts the add-new-device fragment under a help action bar and keeps the screen on
 * while it is open. onCreate attaches the fragment only when none is found under its tag, so a
 * recreated activity keeps the restored fragment. Each time the activity resumes, onResume
 * switches the BLE service to GATT bridge mode and checks the connection. On destroy it clears
 * keep-screen-on and posts an UpdatedModelEvent. The home button navigates to the parent and
 * finishes.
 */
package com.alvafen.app.device.add

import android.os.Bundle
import android.view.MenuItem
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.help.HelpDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.event.Subscriber
import com.alvafen.utilities.NavigationUtils
import org.androidannotations.annotations.EActivity

@EActivity(R.layout.activity_add_new_device)
open class AddNewDeviceActivity : AuthorizedAviOnActivity(), Subscriber {

    companion object {
        private val TAG = AddNewDeviceActivity::class.java.simpleName
        val ADD_NEW_DEVICE_FRAGMENT_TAG = "ADD_NEW_DEVICE_FRAGMENT"
    }

    private lateinit var addDeviceListFragment: AddNewDeviceFragment

    private fun backToHome() {
        NavigationUtils.navigateParent(this)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpHelpActionBar(getString(R.string.title_claim_devices), HelpDialog.HelpType.CLAIMING)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        keepScreenOn = true
        // A new fragment is built on every create, but it is added only when the tag lookup below
        // finds nothing.
        addDeviceListFragment = AddNewDeviceFragment_()
        if (supportFragmentManager.findFragmentByTag(ADD_NEW_DEVICE_FRAGMENT_TAG) == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(
                            R.id.new_devices_fragment,
                            addDeviceListFragment,
                            ADD_NEW_DEVICE_FRAGMENT_TAG
                    )
                    .commit()
        }
    }

    override fun onDestroy() {
        keepScreenOn = false
        // This is posted on every destroy, including one caused by a configuration change.
        eventManager.post(UpdatedModelEvent())
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                backToHome()
                true
            }
            else              -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        AviOnLogger.i(TAG, "useGattBridgeMode from AddNewDeviceActivity")
        getBLEService().useGattBridgeMode()
        checkConnection()
    }
}
