/*
 * Hosts a header and a container and, on build, creates one CompletePresetsView for a colour mode
 * and an item, wires it to the given LiveData and adds it to the container. Each build records the
 * mode and the item's tag, sets the header text, copies the view's menuAction and configures the
 * view for group or device use. Both lateinit fields type and menuAction are only set by a build
 * call, so callers must build before reading them. buildWithDimming reuses the single-observable
 * build and then attaches saturation, CCT, dimming and preset observers.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.alvafen.R
import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.app.device.details.CompletePresetsView.COLOR_MODE
import com.alvafen.app.device.details.CompletePresetsView.COLOR_MODE.*
import com.alvafen.app.device.details.CompletePresetsView_
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.PresetAction
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem

open class PresetSectionComponent : RelativeLayout {
    var deviceType: Item.Tag = Item.Tag.DEVICE
    /**
     * Set by build; configureHeader and configurePresetView read it, so neither may run earlier.
     */
    lateinit var type: COLOR_MODE
    lateinit var presetSmallHeader: TextView
    lateinit var presetViewContainer: LinearLayout
    /**
     * Copied from the built view so callers can observe preset menu actions through the section.
     */
    lateinit var menuAction: ActionLiveData<PresetAction>

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, def: Int) : super(context, attrs, def) {
        initAttributes(context, attrs)
        init(context)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {

    }

    private fun configureHeader() {
        presetSmallHeader.visibility = View.VISIBLE
        // Fills the shared header string with a label per mode; any other mode gets fixed fallback
        // text.
        presetSmallHeader.text = when (type) {
            COLOR -> resources.getString(R.string.preset_header_name, "COLOR")
            WHITE -> resources.getString(R.string.preset_header_name, "CCT")
            HSLCCT -> resources.getString(R.string.preset_header_name, "CCT-HUE")
            HUE -> resources.getString(R.string.preset_header_name, "HUE")
            RGB -> resources.getString(R.string.preset_header_name, "RGB")
            RGBW -> resources.getString(R.string.preset_header_name, "RGBW")
            else -> "Unable to Load..."
        }
    }

    private fun init(context: Context) {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.preset_section_component, this, true)
        presetSmallHeader = root.findViewById(R.id.preset_header_small)
        // Every constructor runs init, so both views exist before any build call uses them.
        presetViewContainer = root.findViewById(R.id.presetViewContainer)
    }

    private fun configurePresetView(
        mode: COLOR_MODE,
        item: OperableItem,
        view: CompletePresetsView
    ) {
        // The view is initialised with the item first; groups then use changeGroupMode, devices
        // changeMode, and any other tag keeps the mode init left.
        view.init(item, true)
        when (deviceType) {
            Item.Tag.GROUP -> {
                view.changeGroupMode(type)
            }
            Item.Tag.DEVICE -> {
                view.changeMode(type)
            }
            else -> {
            }
        }
        val params =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        view.layoutParams = params
        // addView appends without clearing, so each build call adds one more presets view to the
        // container.
        presetViewContainer.addView(view)
    }

    /**
     * Returns the view so buildWithDimming and callers can attach further observers.
     */
    fun build(item: OperableItem, mode: COLOR_MODE, observable: MutableLiveData<DimmingViewDataItem>): CompletePresetsView {
        type = mode
        deviceType = item.getTypeTag()
        configureHeader()

        val completePresetsView = CompletePresetsView_
            .build(context)
            .observe(
                observable)
        menuAction = completePresetsView.menuAction
        configurePresetView(type, item, completePresetsView)
        return completePresetsView

    }

    /**
     * Variant that wires separate R, G, B and W channels plus a preset source; valueWToObserve may
     * be null and is passed on as is.
     */
    fun build(item: OperableItem, mode: COLOR_MODE,
              valueRToObserve: MutableLiveData<DimmingViewDataItem>,
              valueGToObserve: MutableLiveData<DimmingViewDataItem>,
              valueBToObserve: MutableLiveData<DimmingViewDataItem>,
              valueWToObserve: MutableLiveData<DimmingViewDataItem>?,
              presetToObserve: MutableLiveData<PresetViewDataItem>
    ) {
        type = mode
        deviceType = item.getTypeTag()
        configureHeader()

        val completePresetsView = CompletePresetsView_
                .build(context)
                .observe(
                        valueRToObserve,
                        valueGToObserve,
                        valueBToObserve,
                        valueWToObserve,
                        presetToObserve)
        menuAction = completePresetsView.menuAction
        configurePresetView(type, item, completePresetsView)
    }

    fun buildWithDimming(item: OperableItem, mode: COLOR_MODE,
                observableDimming: MutableLiveData<DimmingViewDataItem>,
                observable: MutableLiveData<DimmingViewDataItem>,
                satObservable: MutableLiveData<DimmingViewDataItem>,
                cctObservable: MutableLiveData<DimmingViewDataItem>,
                presetObservable: MutableLiveData<PresetViewDataItem>
    ): CompletePresetsView {
        // Building first creates and attaches the view; the extra observers are then added to that
        // same instance.
        val presetView = build(item, mode, observable)
        presetView.observeSaturation(satObservable)
        presetView.observeCCT(cctObservable)
        presetView.observeDimming(observableDimming)
        presetView.observePreset(presetObservable)
        return presetView
    }

}
