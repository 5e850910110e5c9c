/*
 * Adapts a Kotlin lambda into a DialogInterface.OnClickListener, passing the dialog and button id
 * through unchanged.
 */
package com.alvafen.app.settings.activity

import android.content.DialogInterface

class DialogClickWrapper(private val function: (dialog: DialogInterface, id: Int) -> Unit) :
        DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        function(dialog, id)
    }
}
