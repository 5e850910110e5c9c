/*
 * Decides whether a device should show a DFU or OTA warning, and starts the matching update
 * screen. Both warnings also require the permission flag. The OTA check runs on the IO dispatcher
 * and returns its result through LiveData, which holds no value until the background work posts
 * it. startOTA opens the standard activity when the microcontroller id is 0, and otherwise the
 * custom one, passing the id along.
 */
package com.alvafen.app.ota

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alvafen.app.ota.custom.CustomOTAUActivity_
import com.alvafen.domain.Firmware
import com.alvafen.domain.HardwareDescriptor
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OTAHelperKT {
    companion object {

        fun hasDFUWarning(hardwareDescriptor: HardwareDescriptor, hasPermission: Boolean):Boolean {
            return hardwareDescriptor.isOnDFUStatus && hasPermission
        }

        fun hasOTAUWarning(
            hardwareDescriptor: HardwareDescriptor,
            hasPermission: Boolean
        ):LiveData<Boolean> {
            val isOtauWarning = MutableLiveData<Boolean>()
            // The firmware checks run off the main thread, and postValue delivers the result so
            // that observers receive it on the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                isOtauWarning.postValue(hardwareDescriptor.isFirmwareNeedsUpdate() && hardwareDescriptor.isFirmwareUpdateAvailable && hasPermission)
            }
            return isOtauWarning
        }

        fun startOTA(item: Item, context: Context) {
            if (item is HardwareDescriptorable) {
                val fw: Firmware? = item.hardwareDescriptor.firmwareToUpdate()
                // Nothing is started when there is no firmware to update, or when the item does
                // not carry a hardware descriptor.
                if (fw == null)
                    return
                if (fw.microcontrollerId == 0)
                    OTAUActivity_.intent(context).itemLocator(item.locator).start()
                else
                    CustomOTAUActivity_.intent(context).itemLocator(item.locator)
                        .microcontrollerId(fw.microcontrollerId).start()
            }
        }
    }
}
