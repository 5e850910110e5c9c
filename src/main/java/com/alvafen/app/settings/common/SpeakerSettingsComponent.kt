/*
 * Builds a speaker settings panel with pair, master and satellite buttons, and forwards each click
 * to a Callback that must be assigned before any click. observe ties the panel to a
 * SpeakerViewDataItem LiveData for the activity's lifecycle, and each reported mode activates
 * exactly one of the master or satellite buttons. waitingForModeFromDevice disables both mode
 * buttons while a reply is pending, and deselectMode clears both.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.settings.model.SpeakerViewDataItem

class SpeakerSettingsComponent : LinearLayout {

    /**
     * A click before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var callback: Callback

    val pairButton : Button
    val masterButton : Button
    val satelliteButton : Button

    /**
     * This is the only constructor, and it takes no AttributeSet, so the view is created in code
     * rather than from XML.
     */
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.settings_speaker, this)

        pairButton = findViewById(R.id.pair_button)
        masterButton = findViewById(R.id.master_button)
        satelliteButton = findViewById(R.id.satellite_button)

        pairButton.setOnClickListener {
            callback.onPairButtonClicked()
        }

        masterButton.setOnClickListener {
            callback.onMasterButtonClicked()
        }

        satelliteButton.setOnClickListener {
            callback.onSatelliteButtonClicked()
        }
    }

    fun deselectMode() {
        masterButton.isActivated = false
        satelliteButton.isActivated = false
    }

    fun observe(liveData: MutableLiveData<SpeakerViewDataItem>): SpeakerSettingsComponent {
        // The hosting activity is the lifecycle owner, so updates stop when it is destroyed.
        liveData.observe(context as AppCompatActivity, object : Observer<SpeakerViewDataItem> {
            override fun onChanged(it: SpeakerViewDataItem?) {
                this@SpeakerSettingsComponent.onDataChanged(it)
            }
        })
        return this
    }

    /**
     * A null model is ignored. Modes other than MASTER and SATELLITE leave the current activation
     * unchanged.
     */
    fun onDataChanged(model: SpeakerViewDataItem?) {
        model?.let {
            if (model.mode == SpeakerModeMessageResponse.SpeakerMode.MASTER) {
                setAsMasterMode()
            } else if (model.mode == SpeakerModeMessageResponse.SpeakerMode.SATELLITE) {
                setAsSatelliteMode()
            }
        }

    }

    /**
     * Master and satellite activation are kept mutually exclusive, here and in setAsSatelliteMode.
     */
    fun setAsMasterMode() {
        satelliteButton.isActivated = false
        masterButton.isActivated = true
    }

    fun setAsSatelliteMode() {
        masterButton.isActivated = false
        satelliteButton.isActivated = true
    }

    /**
     * Only the mode buttons are affected, and the pair button stays enabled.
     */
    fun waitingForModeFromDevice(isWaiting: Boolean) {
        masterButton.isEnabled = !isWaiting
        satelliteButton.isEnabled = !isWaiting
    }

    interface Callback {
        fun onPairButtonClicked()

        fun onMasterButtonClicked()

        fun onSatelliteButtonClicked()
    }
}
