/*
 * Custom view that shows a group's member status text (various levels, all on or all off) in one
 * cell. build sets the text once from an OperableItem. observe keeps it updated from
 * DimmingViewDataItem emissions while isEnable is true, and it also needs an AppCompatActivity
 * context.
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
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.domain.OperableItem
import org.androidannotations.annotations.EViewGroup

@EViewGroup(R.layout.lumen_preset_section_component)
open class GroupStatusSectionComponent : RelativeLayout, PObjectObserver<DimmingViewDataItem> {

    lateinit var memberStatusCellView: CustomCellView

    lateinit var observable: MutableLiveData<DimmingViewDataItem>

    /**
     * Read on every emission, so setting it to false stops further live updates and keeps the text
     * that build or an earlier update wrote.
     */
    var isEnable = true

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        memberStatusCellView =
                layoutInflater.inflate(R.layout.member_status, this, true).findViewById(R.id.group_status)
    }

    fun build(item: OperableItem, isEnable: Boolean = true): GroupStatusSectionComponent {
        this.isEnable = isEnable

        // fromUser is passed as false, so a mixed group always starts as various levels, whatever
        // its on state.
        memberStatusCellView.setValue(context.getString(getMemberStatusCellRes(item.hasMixedDim(), item.isOn(), false)))

        return this
    }

    override fun observe(observable: MutableLiveData<DimmingViewDataItem>): View {
        this.observable = observable
        observable.observe(context as AppCompatActivity, Observer {
            if (isEnable)
                memberStatusCellView.setValue((context as AppCompatActivity).getString(getMemberStatusCellRes(it.dimmingGroupIsMixed, it.powerOnOff, it.fromUser)))
        })

        return this
    }

    /**
     * A mixed group shows various levels only for changes not made by the user. Example: mixed,
     * on, fromUser false gives various levels, while mixed, off, fromUser true falls through to
     * all off.
     */
    private fun getMemberStatusCellRes(isMixed: Boolean, isOn: Boolean, fromUser: Boolean): Int = when {
        isMixed && fromUser.not() -> R.string.member_status_various_levels
        isOn -> R.string.member_status_all_on
        else -> R.string.member_status_all_off
    }
}
