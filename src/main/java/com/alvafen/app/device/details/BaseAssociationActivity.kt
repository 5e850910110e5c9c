/*
 * Hosts the controller association fragment and returns the user's choice to the caller. The
 * fragment gets the controller locator plus the optional selectable dim and preselected id from
 * the extras. It reports picks through onSelectedItem, which stores the locator. Leaving by the up
 * button or back always finishes with RESULT_OK. When selectableDim was given, the locator is
 * wrapped with the fragment's dim.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.device.details.ui.main.ControllerAssociationFragment
import com.alvafen.app.device.details.ui.main.ControllerAssociationFragment_
import com.alvafen.app.device.details.ui.main.OnControllerAssociationListener
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem

import java.io.Serializable

import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra

@EActivity
open class BaseAssociationActivity : AuthorizedAviOnActivity(), OnControllerAssociationListener {

    @Extra
    lateinit var controllerLocator: ItemLocator

    @Extra
    @JvmField
    var preselectedAviId: Long? = null

    @Extra
    @JvmField
    var selectableDim: Int? = null

    /**
     * Stays null until the fragment reports a pick, so the result can carry a null locator.
     */
    var selectedItemLocator: ItemLocator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(getString(R.string.associate_controller))
        setContentView(R.layout.base_assoiaction_activity)

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            var fragment = ControllerAssociationFragment_.builder()
                .arg(ControllerAssociationFragment.ARG_CONTROLLING_HARDWARE_LOCATOR, controllerLocator)
            // Optional arguments are only added when the matching extra was supplied.
            selectableDim?.let { fragment = fragment.arg(ControllerAssociationFragment.ARG_SELECTABLE_DIM, it) }
            preselectedAviId?.let { fragment = fragment.arg(ControllerAssociationFragment.ARG_PRESELECTED_AVIID, it) }

            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment.build(), TAG_LIST_FRAGMENT)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishWithLocator()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back never cancels: it returns RESULT_OK with whatever is selected.
     */
    override fun onBackPressed() {
        finishWithLocator()
    }

    private fun finishWithLocator() {
        val result = Intent()
        // The dim comes from the fragment's current selectableDim, not the extra, and is null if
        // the fragment is not found by tag.
        if (selectableDim != null) {
            val fragment: ControllerAssociationFragment? = supportFragmentManager.findFragmentByTag(TAG_LIST_FRAGMENT) as? ControllerAssociationFragment
            result.putExtra(ASSOCIATED_ITEM_LOCATOR, ItemLocatorWithDim(selectedItemLocator, fragment?.selectableDim))
        } else {
            result.putExtra(ASSOCIATED_ITEM_LOCATOR, selectedItemLocator)
        }

        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onSelectedItem(item: OperableItem?) {
        selectedItemLocator = item?.locator
    }

    /**
     * Serializable so it can travel as an intent extra.
     */
    data class ItemLocatorWithDim(val itemLocator: ItemLocator?, val dim: Int?) : Serializable

    companion object {

        /**
         * The same tag is used when adding the fragment and when finding it again at finish.
         */
        const val TAG_LIST_FRAGMENT: String = "TAG_LIST_FRAGMENT"
        const val ASSOCIATED_ITEM_LOCATOR = "itemLocator"
    }
}
