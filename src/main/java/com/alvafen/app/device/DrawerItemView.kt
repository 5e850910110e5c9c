/*
 * A single drawer row that redraws itself from a DrawerItem each time bind is called. Its child
 * views are injected from the drawer_row layout, so bind works only after that injection. bind
 * sets the text, icon, font and selected state, greys the text for disabled items, and shows or
 * hides the dividers, the switch and the unread marker. Hidden parts use INVISIBLE rather than
 * GONE, so they keep their space and every row lays out alike. When the item has a switch, a user
 * toggle updates the item and posts a DrawerSwitchEvent through this view's own EventManager.
 */
package com.alvafen.app.device

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.alvafen.R
import com.alvafen.bus.DrawerSwitchEvent
import com.alvafen.event.EventManager
import com.alvafen.util.FontUtils

import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.drawer_row)
open class DrawerItemView : LinearLayout {

    companion object {
        private val TAG = DrawerItemView::class.java.simpleName
    }

    @ViewById(R.id.bottom_divider)
    protected lateinit var bottomDivider: View
    /**
     * Holds the most recently bound item. The switch listener reads this field, not a captured
     * value, so a recycled row acts on its current item.
     */
    protected lateinit var item: DrawerItem
    @ViewById(R.id.rowIcon)
    protected lateinit var rowIcon: ImageView
    @ViewById(R.id.rowText)
    protected lateinit var rowText: TextView
    @ViewById(R.id.check_option)
    protected lateinit var switchOption: SwitchCompat
    @ViewById(R.id.top_divider)
    protected lateinit var topDivider: View
    @ViewById(R.id.unread_icon)
    protected lateinit var unreadIcon: ImageView

    /**
     * Each row creates its own EventManager instance.
     */
    private val eventManager = EventManager()

    constructor(context: Context, attrs: AttributeSet) :
            super(context, attrs)

    constructor(context: Context) :
            super(context)

    fun bind(drawerItem: DrawerItem) {
        item = drawerItem
        rowText.setText(item.itemName)
        rowIcon.setImageResource(item.itemIconId)
        FontUtils.applyFont(rowText, FontUtils.Fonts.LIGHT)
        rowText.isSelected = item.isSelected
        rowIcon.isSelected = item.isSelected

        // Enabled items use a color state list so the text can follow the selected state set
        // above. Disabled items get a flat grey.
        if (!item.isItemEnabled) {
            rowText.setTextColor(ContextCompat.getColor(context, R.color.grey_7))
        } else {
            rowText.setTextColor(ContextCompat.getColorStateList(context, R.color.drawer_text))
        }

        if (item.isTopDividerEnabled) {
            topDivider.setVisibility(View.VISIBLE)
        } else {
            topDivider.setVisibility(View.INVISIBLE)
        }

        if (item.isBottomDividerEnabled) {
            bottomDivider.setVisibility(View.VISIBLE)
        } else {
            bottomDivider.setVisibility(View.INVISIBLE)
        }

        if (item.isHasSwitch()) {
            switchOption.setVisibility(View.VISIBLE)
            // The check state is set before this bind's listener is attached, and attaching a new
            // listener replaces the previous one, so each view has only one listener at a time.
            switchOption.setChecked(item.isSwitchActive())

            // Only user presses count; programmatic setChecked calls also fire this listener
            switchOption.setOnCheckedChangeListener { button, checked ->
                if (button.isPressed && item.isHasSwitch()) {
                    item.setSwitchActive(checked)
                    eventManager.post(DrawerSwitchEvent(checked, item))
                }
            }
        } else {
            switchOption.setVisibility(View.INVISIBLE)
        }

        // Marks the item as unread. Like the other hidden parts, the marker keeps its space when
        // hidden.
        if (item.isUnread()) {
            unreadIcon.setVisibility(View.VISIBLE)
        } else {
            unreadIcon.setVisibility(View.INVISIBLE)
        }
    }
}
