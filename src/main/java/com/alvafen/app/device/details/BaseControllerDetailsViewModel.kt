/*
 * Backs a controller's details screen by holding pending edits (name, picture, controlled item) in
 * its own fields until confirmChanges applies them to the item, saves the session and notifies
 * change listeners. Picture edits flow from the changePicture overloads, which prepare a file
 * under a URI built from the item identifier, into newPictureID; only saveNewPicture writes that
 * ID onto the item. Association edits set the controller's operableItem and send a BLE request
 * whose callback only logs. Helpers convert the 0 to 100 user scale to the 0 to 255 BLE scale and
 * split a count of seconds into hours, minutes and seconds.
 */
package com.alvafen.app.device.details

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alvafen.R
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadAssociationMessageResponse
import com.alvafen.app.ble.response.ReadScheduleMessageResponse
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.ItemViewModel
import com.alvafen.app.common.viewmodel.ViewModelContext
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Scene
import com.alvafen.util.DateUtils
import com.alvafen.util.PictureMapper
import com.alvafen.util.StringUtils
import com.google.common.collect.Lists
import org.androidannotations.annotations.EBean
import java.io.FileNotFoundException

@EBean
abstract class BaseControllerDetailsViewModel<T : Controller> : ItemViewModel<T, ViewModelContext>() {
    /**
     * Pending controlled item, seeded from the item by setOriginalItems.
     */
    var newControlledOperableItem: OperableItem? = null
    /**
     * Pending name; confirmChanges applies it only when non-empty and then clears it back to
     * empty.
     */
    var newName: String = ""
    /**
     * Pending picture ID, set only through changePicture(String) or setOriginalItems; it reaches
     * the item only through saveNewPicture.
     */
    var newPictureID: String? = ""
        private set
    /**
     * Read only in doAfterInit, so it must be set before that runs to skip registering the item
     * with ChangesListener.
     */
    var avoidReRegister = false
    var isReachable = false
    var readAssociationAndBehaviors = false
    val FIRST_EVENT = 1
    val SECOND_EVENT = 2
    val THIRD_EVENT = 3


    // As the normal scale goes from 0 to 100, this value is used to modify the original raw sent by
    // BLE machine - 255 - and show the user the scaled value - 0 to 100
    val MAX_DIM_VALUE = 255.0f
    /**
     * Equals 127.5.
     */
    val HALF_MAX_DIM_VALUE = MAX_DIM_VALUE / 2

    private val listSchedules: List<ReadScheduleMessageResponse> = Lists.newArrayList<ReadScheduleMessageResponse>()
    private val listAssociation: List<ReadAssociationMessageResponse> = Lists.newArrayList<ReadAssociationMessageResponse>()

    override fun doAfterInit() {
        super.doAfterInit()
        if (!avoidReRegister) {
            ChangesListener.getInstance().register(item)
        }
    }

    fun getGroups(): List<Group> {
        return currentLocation.groups
    }

    fun getScenes(): List<Scene> {
        return currentLocation.scenes
    }

    fun getDevices(): List<Device> {
        return currentLocation.devices
    }

    fun findOperableItem(itemLocator: ItemLocator): OperableItem? {
        return currentLocation.findOperableItem(itemLocator)
    }

    /**
     * Assigns only when the name actually differs; nothing is saved here, so confirmChanges calls
     * saveAndUpdate afterwards.
     */
    override fun changeName(name: String) {
        if (name != item.name) {
            item.name = name
        }
    }

    /**
     * Records the choice as pending: the item gets a fresh timestamp and an uploaded flag of
     * false, but its picture ID changes only later in saveNewPicture.
     */
    override fun changePicture(newPictureID: String) {
        userUpdatedPicture.sendAction(newPictureID)
        this.newPictureID = newPictureID
        item.setPictureLastUpdate(DateUtils.get().getCurrentTimeInMillis())
        item.setPictureUploaded(false)
        view?.refresh()
    }

    /**
     * Scales a value from the 0 to 100 range shown to users
     * to the 0 to 255 range used in BLE commands
     *
     * @param value The value in the 0 to 100 range
     * @param minimumOne Whether a zero value returns 1 instead
     */
    protected fun dimmingValue(value: Int, minimumOne: Boolean): Int {
        // With minimumOne set, a zero input yields 1 rather than 0.
        if (minimumOne && value == 0) {
            return 1 // FIXME A CTRL MUST OBVIOUSLY ALWAYS KEEP AT LEAST
            // ONE EYE OPENED!
        }
        // value / 100.0 is a Double, so 50 gives 255 * 0.5 = 127.5, which Math.round turns into
        // 128; 100 gives 255 and 0 gives 0.
        return Math.round(MAX_DIM_VALUE * (value / 100.0)).toInt()
    }

    protected fun dimmingValue(value: Int): Int {
        return dimmingValue(value, false)
    }

    /**
     * Transforms a given amount of time in seconds:
     *
     * hours part, callable through [.getHours]
     * minutes part, callable through [.getMinutes]
     * seconds part, callable through [.getSeconds]
     *
     * @param fullTime The amount of time (in seconds)
     */
    fun getHours(fullTime: Int): Int {
        return fullTime / 3600
    }

    fun getMinutes(fullTime: Int): Int {
        // Whole hours are removed first, so 3725 s gives (3725 - 3600) / 60 = 2.
        return (fullTime - getHours(fullTime) * 3600) / 60
    }

    fun getSeconds(fullTime: Int): Int {
        val hours = getHours(fullTime)
        val minutes = getMinutes(fullTime)
        // For 3725 s this leaves 3725 - 3600 - 120 = 5.
        return fullTime - 3600 * hours - 60 * minutes
    }

    fun getMinutesOverHour(fullTime: Int): Int {
        // Total whole minutes, not capped at 59: 3725 s gives 62.
        return fullTime / 60
    }

    fun setOriginalItems() {
        // Resets the pending picture and controlled item to the item's current values, discarding
        // unconfirmed edits to them.
        newPictureID = item.pictureID
        newControlledOperableItem = item.operableItem
    }

    protected fun saveNewPicture() {
        // Skips the write when no new picture was chosen or the ID equals the stored one.
        if (!StringUtils.isNullOrEmpty(newPictureID) && newPictureID != item.pictureID) {
            savePicture(newPictureID)
        }
    }

    private fun savePicture(pictureID: String?) {
        if (pictureID != null) {
            val pictureURI = Uri.parse(pictureID)
            try {
                // requestedPictureUri is expected to have been set by requestPicture or a
                // changePicture overload; on FileNotFoundException the item's picture fields stay
                // unchanged and only an error is logged.
                PictureMapper.preparePicture(requestedPictureUri, pictureURI)
                item.setPictureID(pictureID)
                item.setPictureLastUpdate(DateUtils.get().getCurrentTimeInMillis())
                item.setPictureUploaded(false)
            } catch (fileException: FileNotFoundException) {
                Log.e(TAG, "Error updating item " + item.getIdentifier() + " image")
            }
        }
    }

    /**
     * Applies the pending name and picture changes of this controller
     * and saves it
     */
    open fun confirmChanges() {
        // An empty pending name means no rename is applied.
        if (!StringUtils.isNullOrEmpty(newName)) {
            changeName(newName)
            newName = ""
        }
        // Picture first, so the single saveAndUpdate call below persists both the name and the
        // picture edit.
        saveNewPicture()
        saveAndUpdate()
    }

    override fun requestPicture(): Uri {
        // Stored so that a later savePicture prepares the picture from this URI.
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.identifier)
        return requestedPictureUri
    }

    @Throws(FileNotFoundException::class)
    override fun changePicture() {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.identifier)
        // Source and destination are the same URI here, unlike the Uri overload below, which
        // prepares from the given pictureUri into the item's output URI.
        PictureMapper.preparePicture(requestedPictureUri, requestedPictureUri)
        changePicture(requestedPictureUri.toString())
    }

    @Throws(FileNotFoundException::class)
    override fun changePicture(pictureUri: Uri) {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.identifier)
        PictureMapper.preparePicture(pictureUri, requestedPictureUri)
        changePicture(requestedPictureUri.toString())

    }

    fun saveAndUpdate() {
        AviOnLogger.i(TAG, "saveAndUpdate()")
        // Persists first, then notifies ChangesListener, then the changes service.
        session.save()
        /* BEWARE the order of update and notify!! */
        ChangesListener.getInstance().notifyChanges(item)
        application.changesService.itemUpdated(item)
    }

    fun disassociate(slot: Int) {
        val controller = item
        // Clears the link locally before the BLE request; if bleService is null nothing is sent,
        // and nothing here saves the session.
        controller.operableItem = null
        bleService?.disassociate(controller, object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                // The callback only logs, whatever the response code.
                Log.i(TAG, "Controller " + controller.aviId + " disassociated, slot: " + slot)
            }
        }, slot)
    }

    fun associate(operableItem: OperableItem, slot: Int) {
        // Fetches the controller from the session's current location by type tag and ID rather
        // than using item, so the change lands on the instance the session holds.
        val controller = session.currentLocation.getItem(item.typeTag, item.aviId) as Controller
        controller.operableItem = operableItem
        sendBLEAssociation(controller, slot)
    }

    /**
     * Open so subclasses can change how the association is sent.
     */
    protected open fun sendBLEAssociation(controller: Controller, slot: Int) {
        bleService?.associate(controller, object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
                Log.i(TAG, "Controller " + controller.aviId + " associated to " + controller.operableItem?.aviId)
            }
        }, slot)
    }

    /**
     * Falls back to a prompt string when no item is associated.
     */
    open fun getAssociatedDeviceText(context: Context): String {
        return if (item.operableItem == null)
            context.getString(R.string.tap_to_associate_sensor)
        else
            item.operableItem.name
    }

    val controllerConfiguration: ControllerConfiguration
        get() = item.controllerConfiguration

    fun updateAssociatedItem(associatedItem: OperableItem?) {
        // Re-reads item through its locator before editing, then always saves, even when
        // associatedItem is null and nothing is sent; a non-null item is associated on slot 0.
        item = find(itemLocator)
        item.operableItem = associatedItem
        if (associatedItem != null) {
            sendBLEAssociation(item, 0)
        }
        saveAndUpdate()
    }

    /**
     * Receives each picture ID passed to changePicture(String), sent before any other state there
     * changes.
     */
    val userUpdatedPicture: ActionLiveData<String> = ActionLiveData()

    companion object {
        private val TAG = BaseControllerDetailsViewModel::class.java.simpleName
    }
}
