/*
 * Shows one cell with a device's high trim as a percentage and reports clicks on it through
 * `menuAction`. build sets the first value from an OperableItem and wires the click. observe then
 * keeps the text current from TrimViewDataItem updates by scaling `highEndTrim` by 100/255.
 * `highTrimCellView` is assigned during construction, so build and observe can run any time after
 * that.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.device.details.CustomCellView
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.TrimAction
import com.alvafen.app.settings.model.TrimViewDataItem
import com.alvafen.domain.OperableItem
import kotlin.math.roundToInt
import org.androidannotations.annotations.EViewGroup

@EViewGroup(R.layout.lumen_preset_section_component)
open class TrimSectionComponent : RelativeLayout, PObjectObserver<TrimViewDataItem> {

    lateinit var highTrimCellView: CustomCellView

    /**
     * Each click sends one TrimAction here for whoever observes this ActionLiveData.
     */
    var menuAction: ActionLiveData<TrimAction> = ActionLiveData()

    constructor(context: Context) : super(context)  {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /*
        Create All needed fields
     */
    private fun init(context: Context) {
        val layoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the trim layout becomes this component's content.
        val view = layoutInflater.inflate(R.layout.trim_control, this, true)

        highTrimCellView = view.findViewById(R.id.trim_high_control)
    }

    fun build(item: OperableItem): TrimSectionComponent {
        // Shows the item's stored percentage until the first LiveData update replaces it.
        highTrimCellView.setValue(resources.getString(R.string.percentage_from_to, item.highTrimPercentage))
        highTrimCellView.setOnClickListener {
            // item.highTrim is captured when build runs, so later clicks send that same value even
            // after LiveData updates.
            menuAction.sendAction(TrimAction(item.highTrim))
        }
        return this
    }

    lateinit var observable: MutableLiveData<TrimViewDataItem>

    /**
     * Returns this, as a View, so the call can be chained.
     */
    override fun observe(observable: MutableLiveData<TrimViewDataItem>): View {
        this.observable = observable

        (context as AppCompatActivity).apply {
            observable.observe(this, object : Observer<TrimViewDataItem> {
                override fun onChanged(it: TrimViewDataItem?) {
                    // Dividing by 255.0f keeps the maths in float, e.g. 128 * 100 / 255.0 =
                    // 50.196, which rounds to 50; integer division would give 50 here but 0 for
                    // values below 3.
                    val rounded = it!!.highEndTrim * 100 / 255.0f
                    val value = rounded.roundToInt()
                    highTrimCellView.setValue(this@TrimSectionComponent.resources.getString(R.string.percentage_from_to, value))
                }
            })
        }

        return this
    }
}
