/*
 * A confirmation dialog whose positive button is relabelled to retry when it is constructed.
 */
package com.alvafen.app.common.list

import com.alvafen.R
import com.alvafen.app.common.ConfirmationDialog

class ErrorDialog: ConfirmationDialog() {

    init {
        setPositiveButton(R.string.retry)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
