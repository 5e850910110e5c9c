/*
 * A clickable menu row that shows a label chosen from a ScreenFeatures value. Each constructor
 * inflates the menu layout into itself, and `init` wires the container's click to emit a
 * MenuAction carrying the current type. Callers must call `setType` before the row is clicked,
 * because it sets the type that the click handler reads.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.MenuAction
import com.alvafen.app.settings.viewmodel.SettingsViewModel.ScreenFeatures

class OperableItemMenuButton : RelativeLayout {

    lateinit var menuName: TextView
    lateinit var actionName: TextView
    lateinit var menuContainer: RelativeLayout

    /**
     * Each click on the menu container sends one MenuAction here.
     */
    val menuAction = ActionLiveData<MenuAction>()
    /**
     * Read by the click listener at click time, so a click before `setType` throws
     * UninitializedPropertyAccessException.
     */
    lateinit var type: ScreenFeatures
    /**
     * Unlike the other constructors, this one skips `initAttributes`.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initAttributes(context, attrs)
        init(context)
    }

    /**
     * Returns this so the call can be chained. `customName` only affects HALO_VIEW_APP_SUPPORT:
     * the default gives "Open " and null gives "Open null".
     */
    fun setType(type: ScreenFeatures, customName : String?="") : OperableItemMenuButton{
        this.type = type
        if (type == ScreenFeatures.GROUPS)
        {
            menuName.text = context.getString(R.string.drawer_groups)
        }
        else if (type == ScreenFeatures.GROUPS_MEMBERS)
        {
            menuName.text = context.getString(R.string.title_group)
        }
        else if (type == ScreenFeatures.SCENES) {
            menuName.text = context.getString(R.string.drawer_scenes)

        }
        else if (type == ScreenFeatures.SCHEDULES) {
            menuName.text = context.getString(R.string.drawer_schedules)

        }
        else if (type == ScreenFeatures.COUNTDOWN) {
            menuName.text = context.getString(R.string.countdown)

        }
        else if (type == ScreenFeatures.SCENE_MEMBER) {
            menuName.text = context.getString(R.string.scene_members)

        }
        else if (type == ScreenFeatures.SCENE_TRANSITION) {
            menuName.text = context.getString(R.string.scene_transition)
        }
        else if (type == ScreenFeatures.HALO_VIEW_APP_SUPPORT)
        {
            menuName.text = "Open "+customName
        }else if(type == ScreenFeatures.CONNECTED_HARDWARE)
        {
            menuName.text = context.getString(R.string.sensor)
            // This is the only branch that writes actionName; every other type leaves its text as
            // it is.
            actionName.text = "Configuration Required"
        }
        else {
            // Reached for any ScreenFeatures value not listed above.
            menuName.text = "SOMTHING WRONG"

        }
        return this
    }

    private fun init(context: Context) {
        val layout = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        val view = layout.inflate(
            R.layout.menu_component,
            this,
            true
        )

        menuName = view.findViewById(R.id.menu_name)
        actionName = view.findViewById(R.id.menu_action_text)
        menuContainer = view.findViewById(R.id.menu_container)

        // The lambda reads `type` on each click rather than capturing it, so later `setType` calls
        // change what is sent.
        menuContainer.setOnClickListener {
            menuAction.sendAction(MenuAction(type))
        }
    }

    private fun initAttributes(context: Context, attrs: AttributeSet) {
    }

}
