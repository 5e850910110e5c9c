/*
 * Wraps a lumen preset view in a RelativeLayout section. Every constructor inflates the section
 * layout into itself and looks up the inner preset view. `build` then fills that view and exposes
 * its menu action stream, and `setEnabled` passes the section's enabled state on to the inner
 * view.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.alvafen.R
import com.alvafen.app.device.details.GenericLumensPresetView_
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.domain.LumenPreset
import com.alvafen.domain.OperableItem
import org.androidannotations.annotations.EViewGroup

@EViewGroup(R.layout.lumen_preset_section_component)
open class LumenPresetSectionComponent : RelativeLayout {

    lateinit var lumenPresetView: GenericLumensPresetView_

    /**
     * Assigned only in `build` from the inner preset view, so reading it before `build` throws
     * UninitializedPropertyAccessException.
     */
    lateinit var menuAction: ActionLiveData<LumenPresetAction>

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Attaches the inflated layout to this view (attachToRoot = true) and keeps a reference to the
     * inner preset view, which `build` and `setEnabled` both depend on.
     */
    private fun init(context: Context) {
        val layout = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val view = layout.inflate(
            R.layout.lumen_preset_section_component,
            this,
            true
        )
        lumenPresetView = view.findViewById(
            R.id.lumen_preset_view
        )
    }

    fun build(item: OperableItem, lumenPresetSet: List<LumenPreset>) {
        menuAction = lumenPresetView.menuAction
        // Because the next step ANDs with the current state, `build` can turn the section off but
        // never turn it back on.
        lumenPresetView.init(lumenPresetSet, item.highTrim)
        // Section stays disabled when there are no presets to show
        isEnabled = isEnabled && lumenPresetSet.isNotEmpty()
    }

    override fun setEnabled(enabled: Boolean) {
        // The inner preset view is kept in step with the section, including when `build` disables
        // the section.
        super.setEnabled(enabled)
        lumenPresetView.isEnabled = enabled
    }

}
