/*
 * Base activity for editing an item's settings. Subclasses supply the view model, removal and
 * renaming, while this class runs the rename dialog and the picture flow. Both editName and
 * obtainImage return early when permissionsManager reports that the item cannot be edited.
 * obtainImage checks storage permission, then camera permission, before launching the image intent
 * with IMAGE_ACTIVITY_CODE. onActivityResult then hands the result to the view model and saves.
 */
package com.alvafen.app.settings.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.device.details.ObtainImageIntent
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.util.AviOnEditText
import com.alvafen.util.CustomDialogBuilder
import com.alvafen.util.PermissionsHelper
import com.alvafen.utilities.NavigationUtils
import com.alvafen.utilities.misc.KeyboardUtils
import java.io.FileNotFoundException

/**
 * The class responsible for encapsulate shared operations that are applicable to settings of an
 * item.
 *
 * Since this class is abstract, it cannot instantiate itself, and thus can
 * only be inherited.
 */
abstract class ItemSettingsActivity :  AuthorizedAviOnActivity() {

    /**
     * Every item operation here reads the item and view model through this call.
     */
    abstract fun getViewModelInstance(): SettingsViewModel

    abstract fun remove()

    abstract fun updateName(name: String)

    open fun backToHome() {
        // Progress is cleared before navigating to the parent activity.
        unpublishProgress()
        NavigationUtils.navigateParent(this@ItemSettingsActivity)
    }

    //region Name Related

    open fun editName() {
        // Returns without showing anything when editing is not available for the item.
        if (!permissionsManager!!.isEditingAvailable(getViewModelInstance().item))
            return
        val input = AviOnEditText(this)
        input.setText(getViewModelInstance().item.name)
        val builder = CustomDialogBuilder(this)
        builder.setTitle(getString(R.string.edit_name)).setCustomView(input)
        builder.setPositiveButton(getString(R.string.ok)
        ) { dialog, which ->
            // We override the positive button later for the dismiss on wrong input
        }
        builder.setNegativeButton(getString(R.string.cancel)
        ) { dialog, which ->
            KeyboardUtils.dismissKeyboard(baseContext, input)
        }
        val dialog = builder.create()

        // The keyboard is requested on the dialog before it is shown.
        KeyboardUtils.showKeyboard(dialog)

        dialog.show()

        // Select the whole text.
        input.selectAll()

        // The listener is replaced after show(), so a blank name keeps the dialog open with an
        // error instead of dismissing it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Rejects empty or whitespace-only input such as "   ". Accepted text is passed
            // untrimmed, so " Kitchen " keeps its spaces.
            if (TextUtils.isEmpty(input.text.toString().trim { it <= ' ' })) {
                input.error = getString(R.string.device_name_empty)
            } else {
                updateName(input.text.toString())
                KeyboardUtils.dismissKeyboard(baseContext, input)
                dialog.dismiss()
            }
        }
    }


    //endregion
    //region Picture Related
    open fun editPicture() {
        obtainImage()
    }

    open fun obtainImage() {
        if (!permissionsManager!!.isEditingAvailable(getViewModelInstance().item))
            return

        // When storage permission is missing, only that permission is asked for; the camera check
        // is not reached until storage is granted.
        if(PermissionsHelper.isWriteExternalStoragePermissionGranted(this)) {
            if(PermissionsHelper.isCameraPermissionGranted(this)) {
                // The BLE service is asked to extend its disconnect period before another activity
                // takes the foreground.
                getBLEService().setExtendDisconnectPeriod(true)
                startActivityForResult(
                    ObtainImageIntent.build(
                        this.resources.getString(R.string.take_picture_description),
                        getViewModelInstance().requestPictureProvider(this),
                        baseContext
                    ), AviOnApplication.IMAGE_ACTIVITY_CODE
                )
            } else
                permissionsHelper.askForCameraPermission(this)
        } else
            permissionsHelper.checkStoragePermission(this, true, false, true)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK with request code IMAGE_ACTIVITY_CODE is handled here. Every other result
        // goes straight to super.
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                AviOnApplication.IMAGE_ACTIVITY_CODE -> try {
                    when {
                        // A content URI takes priority. Next comes a Bitmap under the "data"
                        // extra, and otherwise changePicture is called with no arguments.
                        data?.getData() != null -> getViewModelInstance().changePicture(data.data)
                        data != null -> {
                            if (data.getExtras()?.get("data") != null)
                                getViewModelInstance().changePicture(data.getExtras()!!.get("data") as Bitmap)
                            else
                                getViewModelInstance().changePicture()
                        }
                        else -> getViewModelInstance().changePicture()
                    }
                    // Saving happens after whichever branch ran. A FileNotFoundException skips the
                    // save and shows error_fetch_image.
                    getViewModelInstance().save()
                } catch (e: FileNotFoundException) {
                    showMessage(R.string.error_fetch_image)
                }
            }
        }
        // super is called for every result, including those already handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }
    //endregion
}
