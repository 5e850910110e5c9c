/*
 * Shows a single-choice list built from the passed CheckListItems and returns the chosen value as
 * the activity result when the user leaves. onCreate restores a saved choice and sets
 * checkedRestored before afterViews runs. afterViews inflates one cell per item and stores the
 * item's value in the cell's tag. updateCheckedView then checks the cells whose tag equals
 * checked. Because checkedRestored is set, a restored choice is not replaced by an item's own
 * checked flag.
 */
package com.alvafen.app.device.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.device.details.CustomCellView
import java.io.Serializable
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra

@EActivity(R.layout.activity_check_list)
open class CheckListActivity : AuthorizedAviOnActivity() {

    @JvmField @Extra
    protected var items: CheckListItems? = null

    @Extra
    protected lateinit var screenTitle: String

    private val cells = mutableListOf<CustomCellView>()

    /**
     * Holds the value of the selected item, not its position, and stays NONE_CHECKED (-1) until a
     * cell is chosen or restored.
     */
    private var checked = NONE_CHECKED

    private var checkedRestored = false

    protected fun updateCheckedView() {
        // For example, with checked = 3 only cells tagged 3 are checked; with -1 every cell is
        // unchecked unless an item uses -1 as its value.
        cells.forEach { it.setChecked(it.tag == checked) }
    }

    @AfterViews
    protected fun afterViews() {
        val parent = findViewById<LinearLayout>(R.id.parent_list)
        items?.items?.forEach { item ->
            val cell = layoutInflater.inflate(R.layout.item_list_check, parent, false) as CustomCellView
            cell.setLabel(item.name)
            // the tag holds the item's value so the checked cell can be found again
            cell.tag = item.value
            // If several items are flagged checked, the last one in the list wins.
            if (item.checked && !checkedRestored) {
                checked = item.value
            }
            cell.setOnClickListener {
                checked = item.value
                updateCheckedView()
            }
            cells.add(cell)
            // When parent_list is missing the cell is still tracked in cells but never shown.
            parent?.addView(cell)
        }
        updateCheckedView()
    }

    override fun onBackPressed() {
        val data = Intent()
        // The result carries -1 when nothing was chosen, and it is still sent with RESULT_OK.
        data.putExtra(EXTRA_RESULT, checked)
        setResult(Activity.RESULT_OK, data)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CHECKED)) {
            checked = savedInstanceState.getInt(STATE_CHECKED)
            checkedRestored = true
        }
        setActionBarTitle(screenTitle)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_CHECKED, checked)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button goes through onBackPressed, so it returns the same result as Back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    data class CheckListItems
    constructor(val items: List<CheckListItem>) : Serializable

    data class CheckListItem
    constructor(val name: String,
                val value: Int,
                val checked: Boolean) : Serializable

    companion object {
        const val EXTRA_RESULT = "EXTRA_RESULT"
        const val NONE_CHECKED = -1
        private const val STATE_CHECKED = "STATE_CHECKED"
    }
}
