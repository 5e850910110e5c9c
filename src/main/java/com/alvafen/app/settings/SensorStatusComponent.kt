/*
 * A settings row that shows sensor status and a third-party sensor switch. It inflates its layout
 * and observes a SensorViewStatus LiveData tied to the hosting activity, rewriting its labels,
 * arrow and switch on each change. The latest controller is kept in a field, so a tap on the
 * connected-sensors container can post it to sensorAction. Switch changes driven by data go
 * through autoToggle, which detaches the listener first, so thirdPartyToggleListener is not called
 * for them.
 */
package com.alvafen.app.settings

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.settings.viewmodel.SettingsViewModel.SensorViewStatus
import com.alvafen.domain.Controller

class SensorStatusComponent : LinearLayout {
    var controller: Controller? = null
    var thirdPartyToggleListener : CompoundButton.OnCheckedChangeListener? = null
        set(value) {
            field = value
            // The lookup is nullable, so assigning before the layout exists only stores the value;
            // onViewAdded attaches it later.
            findViewById<Switch?>(R.id.third_party_toggle)?.setOnCheckedChangeListener(value)
        }

    /**
     * Receives the current controller through postValue each time the connected-sensors container
     * is tapped.
     */
    var sensorAction : MutableLiveData<Controller> = MutableLiveData()
    /**
     * Detaching the listener around the isChecked write keeps thirdPartyToggleListener from firing
     * for changes made in code.
     */
    private fun autoToggle(checked: Boolean) {
        findViewById<Switch>(R.id.third_party_toggle).setOnCheckedChangeListener(null)
        findViewById<Switch>(R.id.third_party_toggle).isChecked = checked
        findViewById<Switch>(R.id.third_party_toggle).setOnCheckedChangeListener(thirdPartyToggleListener)
    }

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.sensor_component,this)
    }

    /**
     * The context is cast to AppCompatActivity as the lifecycle owner, so this component must be
     * created with such an activity. The method returns this so a call can be chained onto the
     * constructor.
     */
    fun observe(liveData: MutableLiveData<SensorViewStatus>): SensorStatusComponent {
        liveData.observe(context as AppCompatActivity, object : Observer<SensorViewStatus> {
            override fun onChanged(status: SensorViewStatus?) {
                this@SensorStatusComponent.onDataChanged(status)
            }
        })
        return this
    }

    /**
     * A null status is ignored entirely, leaving the previous controller and views in place.
     */
    fun onDataChanged(status: SensorViewStatus?) {
        if(status != null) {
            controller = status.controller
            if (status.controller == null) {
                findViewById<TextView>(R.id.connected_sensors_label).text = context.getString(R.string.no_sensor)
                findViewById<TextView>(R.id.connected_sensors_label).setTextColor(context.resources.getColor(R.color.sensor_connected_color))
                findViewById<ImageView>(R.id.arrow_right).visibility = View.GONE

                //Sensor state
                findViewById<TextView>(R.id.avion_sensor_label).text = context.getString(R.string.no_sensor)
            } else {
                // A controller with an operable item shows "configured" and an arrow in the
                // connected colour; otherwise "tap to configure" is shown and both turn red_error.
                if (status.controller.hasOperableItem()){
                    //Main controller state
                    findViewById<TextView>(R.id.connected_sensors_label).text = context.getString(R.string.configured)
                    findViewById<TextView>(R.id.connected_sensors_label).setTextColor(context.resources.getColor(R.color.sensor_connected_color))
                    findViewById<ImageView>(R.id.arrow_right).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.arrow_right).setColorFilter(context.resources.getColor(R.color.sensor_connected_color))

                }else {
                    findViewById<TextView>(R.id.connected_sensors_label).text = context.getString(R.string.tap_to_configure)
                    findViewById<TextView>(R.id.connected_sensors_label).setTextColor(context.resources.getColor(R.color.red_error))
                    findViewById<ImageView>(R.id.arrow_right).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.arrow_right).setColorFilter(context.resources.getColor(R.color.red_error))
                }


                //Sensor state
                if ((status.controller.hardwareDescriptor.product.aviOnSensorModel == null || status.controller.hardwareDescriptor.product.aviOnSensorModel != -1) && status.hasBusConnected)
                    // A model of null or any value other than -1 counts here, but only while a bus
                    // is connected. For example, model 5 with no bus shows no_sensor, and model -1
                    // shows no_sensor even with a bus.
                    findViewById<TextView>(R.id.avion_sensor_label).text = context.getString(R.string.connected)
                else
                    findViewById<TextView>(R.id.avion_sensor_label).text = context.getString(R.string.no_sensor)

            }

            // The switch reflects controllerConfiguration.thirdPartySensor and falls back to false
            // when there is no controller.
            if (status.supportsCCIn) {
                //Third Party Relay
                findViewById<RelativeLayout>(R.id.third_party_container).visibility = View.VISIBLE
                autoToggle(status.controller?.let { it.controllerConfiguration.thirdPartySensor } ?: false)
            } else
                findViewById<RelativeLayout>(R.id.third_party_container).visibility = View.GONE
        }
    }

    /**
     * Reverts the switch without notifying the listener. For example, a user turns it on, the
     * caller declines, and it returns to off.
     */
    fun onToggleDeclined() {
        autoToggle(!findViewById<Switch>(R.id.third_party_toggle).isChecked)
    }

    /**
     * Runs for each child added, including the one added by inflation in the constructor. Lookups
     * are nullable because views may not exist yet, and listeners are reattached each time.
     */
    override fun onViewAdded(view: View?) {
        super.onViewAdded(view)
        findViewById<RelativeLayout?>(R.id.connected_sensors_container)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Does nothing until a status carrying a controller has arrived.
                controller?.let { sensorAction.postValue(it) }
            }
        })
        findViewById<Switch?>(R.id.third_party_toggle)?.setOnCheckedChangeListener(thirdPartyToggleListener)
    }

    fun setMeshActive(state: Boolean) {
        // Only enables or disables the switch; its checked state is unchanged.
        findViewById<Switch>(R.id.third_party_toggle).isEnabled = state
    }
}
