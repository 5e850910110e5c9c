/*
 * Adds activity helpers that offer an external app's store page in a dialog and open it.
 */
package com.alvafen.util

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity

/**
 * Tries the market: scheme first; when no installed activity handles it, startActivity throws
 * ActivityNotFoundException and the same package is opened through the web store URL instead.
 */
fun AuthorizedAviOnActivity.goToHoloPlayStore(packageName: String){
    try {
        val goToPlayStore =
            Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=$packageName"
                )
            )
        startActivity(goToPlayStore)
    } catch (e: ActivityNotFoundException) {
        val goToPlayStore =
            Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=$packageName"
                )
            )
        startActivity(goToPlayStore)
    }
}

fun AuthorizedAviOnActivity.showHaloDownloadDialog(packageName: String, appName: String) {
    val dialogBuilder = AlertDialog.Builder(
        this,
        R.style.AvionAlertDialog
    )

    dialogBuilder.setTitle(
        getString(
            R.string.halo_app_download_title,
            appName
        )
    )
    dialogBuilder.setMessage(
        getString(R.string.halo_app_subtitle,
            appName)
    )
    // Accepting opens the store page for packageName, while cancel only dismisses the dialog.
    dialogBuilder.setPositiveButton(R.string.halo_download_accept) { _, _ ->
        goToHoloPlayStore(packageName)
    }
    dialogBuilder.setNegativeButton(
        getString(R.string.cancel).toUpperCase()
    ) { dialog, _ -> dialog.dismiss() }
    // The button colour is set after show() because AlertDialog creates its buttons only when the
    // dialog is shown, so getButton would return null before this.
    val dialog = dialogBuilder.show()
    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setTextColor(resources.getColor(R.color.main))
}
