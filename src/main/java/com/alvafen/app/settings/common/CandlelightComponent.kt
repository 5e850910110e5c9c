/*
 * Custom view that binds a candlelight switch to a shared MutableLiveData item in both directions:
 * model updates set the switch, and user toggles write back into the item. observe must be called
 * before the switch is toggled, because the listener reads the lateinit observable and throws if
 * it is not yet assigned.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.settings.model.CandlelightViewDataItem
import com.alvafen.databinding.CandlelightComponentBinding
import com.alvafen.event.EventManager

class CandlelightComponent : RelativeLayout, PObjectObserver<CandlelightViewDataItem> {

    var eventManager = EventManager()

    lateinit var switchView: SwitchCompat
    lateinit var observable: MutableLiveData<CandlelightViewDataItem>
    lateinit var binding: CandlelightComponentBinding
    lateinit var activityContext: Context
    /**
     * True only while handleObserver sets the switch, so that programmatic change is not treated
     * as a user toggle and posted again.
     */
    private var updatingFromModel = false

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
        this.activityContext = context
        val layoutInflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.candlelight_component, this, true)
        switchView = binding.root.findViewById(R.id.candlelight_switch)
        switchView.setOnCheckedChangeListener { _, isChecked ->
            if (updatingFromModel) return@setOnCheckedChangeListener
            // Changes the current item in place and posts that same instance. When the LiveData
            // holds null, nothing is changed or posted.
            observable.value?.apply {
                this.isActive = isChecked
                this.fromUser = true
                observable.postValue(this)
            }
        }
    }

    fun handleObserver(viewDataItem: CandlelightViewDataItem?) {
        viewDataItem?.apply {
            binding.candlelightBindingItem = this
            updatingFromModel = true
            // finally resets the guard even if setting the switch throws, so later user toggles
            // are not silently ignored.
            try {
                switchView.isChecked = isActive
            } finally {
                updatingFromModel = false
            }
        }
    }

    override fun observe(observable: MutableLiveData<CandlelightViewDataItem>): View {
        this.observable = observable
        // The view's context is used as the lifecycle owner, so this view must be created with an
        // AppCompatActivity context. Returning this lets callers add the view directly.
        observable.observe(context as AppCompatActivity, Observer {
            handleObserver(it)
        })

        return this
    }
}
