/*
 * Drives the controller association screen by publishing, through LiveData the UI observes, which
 * tab (device, group or scene) is active and what that tab lists. The two public entry points
 * store controllerLocator, work out which item to preselect, and hand off to changeFilterOption.
 * changeFilterOption resolves that item against dirtyLocationsCopy and routes to one of three show
 * methods. Each show method posts the tab type first. It then posts either a PopulatedState,
 * wrapping the controller, the current location's items and the selection, or an EmptyState when
 * the location has none of that kind.
 */
package com.alvafen.app.device.details.ui.main

import androidx.lifecycle.MutableLiveData

import com.alvafen.app.common.ViewModel
import com.alvafen.app.device.details.ui.main.ControllerAssociationFragment.ControllerAssociationType
import com.alvafen.app.device.details.ui.main.ControllerAssociationFragment.ControllerAssociationType.*
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Scene

import org.androidannotations.annotations.EBean

@EBean
open class ControllerAssociationViewModel : ViewModel() {
    /**
     * Receives PopulatedState or EmptyState; nothing is posted here when the controller lookup
     * returns null.
     */
    val controllerAssociationState = MutableLiveData<ControllerAssociationState>()
    /**
     * Posted at the start of every show method, so the tab switches even when no list state
     * follows.
     */
    val toggleTabSelectedType = MutableLiveData<ControllerAssociationType>()
    /**
     * Only updated when changeFilterOption gets a non-null scheduledGroupAviId.
     */
    val selectedLocator = MutableLiveData<ItemLocator>()
    /**
     * Set by both public getAssociationState methods. Show methods read it only when their list is
     * non-empty, so calling changeFilterOption before either one throws
     * UninitializedPropertyAccessException in that case.
     */
    lateinit var controllerLocator: ItemLocator

    /**
     * An explicit selectedDevice wins over the sensor parent rule; without one, the controller's
     * configuration type decides the preselection.
     */
    private fun showDevicesOptions(selectedDevice: OperableItem? = null, scheduledGroupAviId: Long? = null) {
        toggleTabSelectedType.postValue(DEVICE)
        if (session.currentLocation.devices.isNotEmpty()) {
            val localController = getController(controllerLocator)
            localController?.let {
                if (selectedDevice != null) {
                    val adapterItem = ControllerAssociateAdapterItem(it, session.currentLocation.devices, selectedDevice, scheduledGroupAviId)
                    controllerAssociationState.postValue(PopulatedState(adapterItem))
                } else when (it.controllerConfiguration.type) {
                    // A sensor preselects the device configured as its parent
                    ControllerConfiguration.Type.AVI_ON_SENSOR -> {
                        // With no parent configured, or no device matching the parent's avid, the
                        // selection is null; scheduledGroupAviId is not passed on in this branch.
                        val adapterItem = ControllerAssociateAdapterItem(it, session.currentLocation.devices, session.currentLocation.devices.firstOrNull { device ->
                            it.controllerConfiguration?.parent?.let { parent ->
                                return@firstOrNull device.aviId == parent.avid
                            }
                            false
                        }, null)
                        controllerAssociationState.postValue(PopulatedState(adapterItem))
                    }
                    else -> {
                        val adapterItem = ControllerAssociateAdapterItem(it, session.currentLocation.devices, null, scheduledGroupAviId)
                        controllerAssociationState.postValue(PopulatedState(adapterItem))
                    }
                }
            }
        } else
            controllerAssociationState.postValue(EmptyState(DEVICE))
    }

    /**
     * Same flow as showDevicesOptions without the sensor case; a missing controller leaves the
     * association state untouched.
     */
    private fun showGroupOptions(selectedGroup: OperableItem? = null, scheduledGroupAviId: Long? = null) {
        toggleTabSelectedType.postValue(GROUP)
        if (session.currentLocation.groups.isNotEmpty()) {
            val localController = getController(controllerLocator)
            localController?.let {
                val adapterItem = ControllerAssociateAdapterItem(it, session.currentLocation.groups, selectedGroup, scheduledGroupAviId)
                controllerAssociationState.postValue(PopulatedState(adapterItem))
            }
        } else
            controllerAssociationState.postValue(EmptyState(GROUP))
    }

    /**
     * Same flow for scenes; a missing controller leaves the association state untouched.
     */
    private fun showScenesOptions(selectedScene: OperableItem? = null, scheduledGroupAviId: Long? = null) {
        toggleTabSelectedType.postValue(SCENE)
        if (session.currentLocation.scenes.isNotEmpty()) {
            val localController = getController(controllerLocator)
            localController?.let {
                val adapterItem = ControllerAssociateAdapterItem(it, session.currentLocation.scenes, selectedScene, scheduledGroupAviId)
                controllerAssociationState.postValue(PopulatedState(adapterItem))
            }
        } else
            controllerAssociationState.postValue(EmptyState(SCENE))
    }

    /**
     * Handles both tab switches and the internal calls below. The given locator is used as the
     * selection only if it resolves to the type the tab shows; for example, a Device locator
     * passed with GROUP opens the group tab with nothing selected. A non-null scheduledGroupAviId
     * must resolve, since get() on an absent result throws.
     */
    fun changeFilterOption(controllerAssociationType: ControllerAssociationType,
                           controllerAssociateItem: ItemLocator? = null,
                           scheduledGroupAviId: Long? = null) {
        // Resolved against dirtyLocationsCopy before the tab is shown. A null scheduledGroupAviId
        // leaves the previous selectedLocator unchanged.
        scheduledGroupAviId?.let { selectedLocator.postValue(session.dirtyLocationsCopy.findItem(it).get().locator) }

        when (controllerAssociationType) {
            GROUP -> {
                val item = if (controllerAssociateItem != null)
                    session.dirtyLocationsCopy.findOperableItem(controllerAssociateItem) else null
                if (item != null) {
                    if (item is Group)
                        showGroupOptions(item, scheduledGroupAviId)
                    else
                        showGroupOptions(scheduledGroupAviId = scheduledGroupAviId)
                } else showGroupOptions(scheduledGroupAviId = scheduledGroupAviId)
            }
            DEVICE -> {
                val item = if (controllerAssociateItem != null)
                    session.dirtyLocationsCopy.findOperableItem(controllerAssociateItem) else null
                if (item != null) {
                    if (item is Device)
                        showDevicesOptions(item, scheduledGroupAviId)
                    else
                        showDevicesOptions(scheduledGroupAviId = scheduledGroupAviId)
                } else showDevicesOptions(scheduledGroupAviId = scheduledGroupAviId)
            }
            SCENE -> {
                val item = if (controllerAssociateItem != null)
                    session.dirtyLocationsCopy.findOperableItem(controllerAssociateItem) else null
                if (item != null) {
                    if (item is Scene)
                        showScenesOptions(item, scheduledGroupAviId)
                    else
                        showScenesOptions(scheduledGroupAviId = scheduledGroupAviId)
                } else showScenesOptions(scheduledGroupAviId = scheduledGroupAviId)
            }
        }
    }

    /**
     * Opens the tab matching the controller's current operableItem and selects it, passing its
     * aviId so selectedLocator follows. With no item, it opens the device tab unselected. An
     * operableItem of any other type, or an unknown controller, posts nothing.
     */
    fun getAssociationState(controllerLocator: ItemLocator) {
        this.controllerLocator = controllerLocator
        getController(controllerLocator)?.let {
            if (it.operableItem == null)
                changeFilterOption(DEVICE)
            else {
                when (it.operableItem) {
                    is Group -> changeFilterOption(GROUP, controllerAssociateItem = it.operableItem.locator, scheduledGroupAviId = it.operableItem.aviId)
                    is Device -> changeFilterOption(DEVICE, controllerAssociateItem = it.operableItem.locator, scheduledGroupAviId = it.operableItem.aviId)
                    is Scene -> changeFilterOption(SCENE, controllerAssociateItem = it.operableItem.locator, scheduledGroupAviId = it.operableItem.aviId)
                }
            }
        }
    }

    fun getAssociationStateForPreselected(controllerLocator: ItemLocator,
                                          preselectedItemAviId: Long) {
        this.controllerLocator = controllerLocator
        getController(controllerLocator)?.let {
            // Looked up by aviId in currentLocation, unlike the dirtyLocationsCopy lookups
            // elsewhere; an unknown aviId falls back to the device tab with no selection.
            val preselectedItemByAviId = session.currentLocation.findOperableItem(preselectedItemAviId).orNull()
            if (preselectedItemByAviId != null) {
                when (preselectedItemByAviId) {
                    is Group -> changeFilterOption(GROUP, controllerAssociateItem = preselectedItemByAviId.locator, scheduledGroupAviId = preselectedItemByAviId.aviId)
                    is Device -> changeFilterOption(DEVICE, controllerAssociateItem = preselectedItemByAviId.locator, scheduledGroupAviId = preselectedItemByAviId.aviId)
                    is Scene -> changeFilterOption(SCENE, controllerAssociateItem = preselectedItemByAviId.locator, scheduledGroupAviId = preselectedItemByAviId.aviId)
                }
            } else
                changeFilterOption(DEVICE)
        }
    }

    /**
     * Returns null both when nothing is found and when the item found is not a Controller.
     */
    fun getController(locator: ItemLocator?): Controller? = session.dirtyLocationsCopy.findItem(locator) as? Controller

}
