/*
 * Dialog OK handler that copies the timeout field and the bridge-logic picker into the current
 * user's credentials. It marks them as updated and saves the user.
 */
package com.alvafen.app.device

import android.content.DialogInterface
import android.widget.EditText
import android.widget.NumberPicker
import com.google.common.primitives.Ints
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

internal class BridgeSettingsClickListener(
        private val connectionTimeout: EditText,
        private val bridgeLogicPicker: NumberPicker
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Text that is empty or not a number parses to null, so the stored timeout stays
        // unchanged.
        Ints.tryParse(connectionTimeout.text.toString())?.let { User.getInstance().credentials.connectionTimeout = it }
        User.getInstance().credentials.bridgeLogic = bridgeLogicPicker.value
        User.getInstance().credentials.isBridgeSettingsUpdated = true
        UserManager.saveCurrentUser()
    }
}
