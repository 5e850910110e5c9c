/*
 * Backs the settings screen for a group of devices: it works out which controls the screen can
 * offer from the group's members, and it tears a group down across local location data, the
 * controller, notifications, schedules and scenes. Feature detection walks every device and fills
 * two shared lists: featureList holds what at least one device supports, and
 * notSupportedFeatureList holds what at least one device lacks. The main-section getters read
 * those lists, so supportedFeatures must be evaluated before uncommonFeaturesForMainSection. Group
 * removal updates in-memory data first and calls remove(). If requested, it then chains three
 * asynchronous helper calls, each started from the previous callback, and ends in removedGroup.
 */
package com.alvafen.app.settings.viewmodel

import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.UnClaimProcess
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.GroupAction
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.LumenPreset
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Product
import com.alvafen.domain.Scene
import com.alvafen.domain.TargetItem
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.UiThread

@EBean
open class GroupSettingsViewModel : SettingsViewModel() {
    /**
     * removedGroup posts GroupAction(true) here once every removal step has finished.
     */
    val groupAction = ActionLiveData<GroupAction>()

    companion object {
        private val TAG: String = GroupSettingsViewModel::class.java.simpleName
    }

    /**
     * Compares the product code and vendor code of every device against the first device's. Every
     * device must be HardwareDescriptorable, and the group must be non-empty because devices[0] is
     * read.
     */
    private fun sameProductInGroup() : Boolean {
        val hw = ((item as Group).devices[0] as HardwareDescriptorable).hardwareDescriptor
        val p = hw.product
        (item as Group).devices.forEach {item ->
            val productGroup = (item as HardwareDescriptorable).hardwareDescriptor.product
            if (productGroup.productCode != p.productCode || productGroup.vendorCode != p.vendorCode ) {
                return false
            }
        }
        return true
    }

    /**
     * A group of devices with preset sets {A,B}, {A} and {B} returns true, because each set is
     * intersected with the first device's {A,B}, not with a running result.
     */
    override fun hasLumenPresets(): Boolean {
        //the presets of the first device are intersected with the presets of each device in the group
        //     return if every intersection is not empty

        if ((item as Group).devices.isEmpty())
            return false
        if (!sameProductInGroup())
            return false
        val result = getLumenPresetsForProduct((item as Group).devices[0]).toSet()
        if (result.isEmpty())
            return false
        (item as Group).devices.forEach {
            val combineLumenLevels: Set<LumenPreset> = getLumenPresetsForProduct(it).intersect(result)
            if (combineLumenLevels.isEmpty())
                return false
        }

        return true
    }

    /**
     * Because this is false, supportedFeatures puts LUMEN only in notSupportedFeatureList.
     */
    override fun supportsLumenPresets(): Boolean {
        return false
    }

    /**
     * The first device is used for preset lookups on the group's behalf, so an empty group throws
     * here.
     */
    override val itemForLumenPresets: OperableItem get() {
        return (item as Group).devices[0]
    }

    override val whiteMax: Int get() {
        return item.whiteMax
    }

    override val whiteMin: Int get() {
        return item.whiteMin
    }

    /**
     * Because this is false, TRIM is always reported as unsupported for a group.
     */
    override fun hasAndSupportsTrimming(): Boolean {
        return false
    }

    /**
     * Narrows a running intersection, unlike hasLumenPresets. For example, {A,B} then {A,C} leaves
     * {A}, and a later {C} leaves an empty list.
     */
    override fun getLumenPresets() : List<LumenPreset> {
        var result = getLumenPresetsForProduct((item as Group).devices[0]).toSet()

        (item as Group).devices.forEach { item ->
            result = getLumenPresetsForProduct(item).intersect(result)
        }

        return ArrayList(result)
    }

    /**
     * Both lists are rebuilt on every access. Clearing them before reassigning also empties any
     * list a caller kept from an earlier access.
     */
    override val supportedFeatures: ArrayList<ScreenFeatures> get() {
        featureList.clear()
        notSupportedFeatureList.clear()
        featureList = arrayListOf()
        notSupportedFeatureList = arrayListOf()

        (item as Group).devices.forEach {item ->
            if(item.supportDim()) {
                if (!featureList.contains(ScreenFeatures.DIM)) featureList.add(ScreenFeatures.DIM)
            }else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.DIM))
                    notSupportedFeatureList.add(ScreenFeatures.DIM)
            }

            // A fresh helper is built per device, and product!! below assumes init filled it in;
            // otherwise the checks throw.
            val hardwareDescriptorUtils = HardwareDescriptorUtils()
            hardwareDescriptorUtils.init(item)
            if (item.supportRGBW()){
                if (!featureList.contains(ScreenFeatures.RGBW))
                    featureList.add(ScreenFeatures.RGBW)

                // RGB is dropped when a device supports RGBW, and it is not added back once
                // RGBW is in the list.
                if (featureList.contains(ScreenFeatures.RGB))
                    featureList.remove(ScreenFeatures.RGB)
            }else{
                if (!notSupportedFeatureList.contains(ScreenFeatures.RGBW))
                    notSupportedFeatureList.add(ScreenFeatures.RGBW)
            }

            // RGB is added only while neither RGB nor RGBW is present, so a group of an RGBW
            // device followed by an RGB device ends with RGBW alone in featureList.
            if (item.supportRGB()) {
                if (!featureList.contains(ScreenFeatures.RGB) && !featureList.contains(ScreenFeatures.RGBW)) featureList.add(ScreenFeatures.RGB)
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.RGB))
                    notSupportedFeatureList.add(ScreenFeatures.RGB)
            }

            // Only a device with HUE, SATURATION and HUE_CCT all present enables the HSL-CCT mode,
            // and for that device CCT counts as unsupported.
            if (hardwareDescriptorUtils.product!!.hasFeature(Product.Feature.HUE) &&
                    hardwareDescriptorUtils.product!!.hasFeature(Product.Feature.SATURATION) &&
                    hardwareDescriptorUtils.product!!.hasFeature(Product.Feature.HUE_CCT)) {
                if (!featureList.contains(ScreenFeatures.HUE))
                    featureList.add(ScreenFeatures.HUE)
                if (!featureList.contains(ScreenFeatures.SATURATION))
                    featureList.add(ScreenFeatures.SATURATION)
                if (!featureList.contains(ScreenFeatures.HSLCCT))
                    featureList.add(ScreenFeatures.HSLCCT)
                if (!notSupportedFeatureList.contains(ScreenFeatures.CCT))
                    notSupportedFeatureList.add(ScreenFeatures.CCT)
            } else {
                if (hardwareDescriptorUtils.product!!.hasFeature(Product.Feature.HUE)) {
                    if (!featureList.contains(ScreenFeatures.HUE))
                        featureList.add(ScreenFeatures.HUE)
                } else {
                    if (!notSupportedFeatureList.contains(ScreenFeatures.HUE))
                        notSupportedFeatureList.add(ScreenFeatures.HUE)
                }

                if (item.supportSaturation()) {
                    if (!featureList.contains(ScreenFeatures.SATURATION))
                        featureList.add(ScreenFeatures.SATURATION)
                } else {
                    if (!notSupportedFeatureList.contains(ScreenFeatures.SATURATION))
                        notSupportedFeatureList.add(ScreenFeatures.SATURATION)
                }

                // CCT needs white support without HUE_CCT. HSLCCT is marked unsupported only when
                // CCT is first added, which has the same result because later devices would add it
                // only once anyway.
                if (item.supportWhite() && !hardwareDescriptorUtils.product!!.hasFeature(Product.Feature.HUE_CCT)) {
                    if (!featureList.contains(ScreenFeatures.CCT)){
                        featureList.add(ScreenFeatures.CCT)
                        if (!notSupportedFeatureList.contains(ScreenFeatures.HSLCCT))
                            notSupportedFeatureList.add(ScreenFeatures.HSLCCT)
                    }
                } else {
                    if (!notSupportedFeatureList.contains(ScreenFeatures.CCT)) notSupportedFeatureList.add(ScreenFeatures.CCT)
                }
            }

            if (item.supportPower()) {
                if (!featureList.contains(ScreenFeatures.POWER))
                    featureList.add(ScreenFeatures.POWER)
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.POWER))
                    notSupportedFeatureList.add(ScreenFeatures.POWER)
            }

            // These two checks depend on the group, not on the device, so they give the same
            // answer on every pass of the loop.
            if(supportsLumenPresets()){
                if (!featureList.contains(ScreenFeatures.LUMEN))
                    featureList.add(ScreenFeatures.LUMEN)
            }else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.LUMEN))
                    notSupportedFeatureList.add(ScreenFeatures.LUMEN)
            }

            if (hasAndSupportsTrimming()) {
                if (!featureList.contains(ScreenFeatures.TRIM))
                    featureList.add(ScreenFeatures.TRIM)
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.TRIM))
                    notSupportedFeatureList.add(ScreenFeatures.TRIM)
            }
        }

        return featureList
    }

    /**
     * Keeps the features that every device supports. If one device dims and another does not, DIM
     * is in both lists and is left out here.
     */
    override fun getSupportedFeaturesForMainSection(): ArrayList<ScreenFeatures> {
        val uniqueFeatures = arrayListOf<ScreenFeatures>()

        supportedFeatures.forEach {
            if (!notSupportedFeatureList.contains(it)) {
                uniqueFeatures.add(it)
            }
        }

        return uniqueFeatures
    }

    /**
     * Features that some devices support and others lack. The stored lists are read without
     * recomputing them, so the result reflects the last supportedFeatures access.
     */
    override val uncommonFeaturesForMainSection: ArrayList<ScreenFeatures> get() {
        return ArrayList(notSupportedFeatureList.intersect(featureList).toList())
    }

    /**
     * Each channel falls back to 0 when its observable has no value. sendRGBW picks between
     * sending one RGBW change and sending the values through sendMultipleRGB.
     */
    override fun onAnyRGBWValuesChange(isFromUser: Boolean, sendRGBW: Boolean) {
        val r = rObservableItem.value?.dimming ?: 0
        val g = gObservableItem.value?.dimming ?: 0
        val b = bObservableItem.value?.dimming ?: 0
        val w = wObservableItem.value?.dimming ?: 0

        if (sendRGBW) onRGBWChange(r, g, b, w, isFromUser)
        else sendMultipleRGB(r,g,b,w, isFromUser)
    }

    fun removeGroup(removeSchedules: Boolean) {
        val group = item as Group

        //copies of the group devices, scenes and schedules, used after the group is removed
        val devices = group.devices.toMutableList()
        val scenes = group.scenes.toMutableList()
        val schedules = group.schedules.toMutableList()

        // Each device is looked up again by locator in the current location and cast to Device, so
        // the change lands on the location's own object.
        for (currentDevice in devices) {
            val currentDataDevice = session.currentLocation.findOperableItem(currentDevice.locator) as Device
            currentDataDevice.removeFromGroup(group)
        }
        //remove the group from the scenes it is a member of
        for (currentScene in scenes) {
            // A scene that can no longer be found is skipped. The members are copied so that
            // removeMember does not change the list being iterated.
            val currentDataScene: Scene? =
                session.currentLocation.findOperableItem(currentScene.locator) as Scene?
            currentDataScene?.let {
                val members = currentDataScene.members.toMutableList()
                for (currentMemberScene in members) {
                    if (currentMemberScene.operableItem.aviId == group.aviId) {
                        val currentDataSceneToUpdate: Scene =
                            session.currentLocation.findOperableItem(currentScene.locator) as Scene
                        currentDataSceneToUpdate.removeMember(currentMemberScene)
                    }
                }
            }
        }

        for (currentSchedule in schedules) {
            // A schedule that is missing from the current location throws here.
            val currentDataSchedule = session.currentLocation.getSchedule(currentSchedule.aviId)!!
            currentDataSchedule.removeOperableItem(group)
        }
        // The group is taken off the controller before its notifications are deleted and before
        // remove() is called.
        UnClaimProcess.removeItemFromController(group, session)

        // item is still this group at this point. The step is skipped when no notifications center
        // is set.
        aviOnNotificationsCenter?.run {
            deleteAllLocalNotificationsForItem(TargetItem((item as Group).aviId, AviOnLocalNotificationTargetItemType.GROUP))
        }

        // Local removal happens before the asynchronous steps, which work only from the copies
        // taken at the start.
        remove()

        //process schedules, and then scenes
        if (removeSchedules) {
            // responseCode is never checked, so each step starts the next whatever the result. If
            // the helper is null, the chain does not start and removedGroup is not called.
            scheduleAndScenesHelper?.removeGroupSchedules(
                schedules,
                devices.iterator(),
                true,
                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    override fun onMessageEnd(
                        completeMessage: AcknowledgeMessageResponse,
                        responseCode: MessageResponseCode
                    ) {
                        scheduleAndScenesHelper?.removeGroupScenesSchedules(
                            devices.iterator(),
                            scenes.iterator(),
                            true,
                            object : MessageResponseCallback<MessageResponse> {
                                override fun onMessageEnd(
                                    // the response is ignored
                                    responseObject: MessageResponse,
                                    responseCode: MessageResponseCode
                                ) {
                                    // The current Device objects are collected again from the
                                    // location after the group has been removed from them.
                                    val devicesOnGroup = mutableSetOf<Device>()
                                    for (currentGroupDevice in devices) {
                                        val currentDataDevice =
                                            session.currentLocation.findOperableItem(currentGroupDevice.locator) as Device
                                        devicesOnGroup.add(currentDataDevice)
                                    }
                                    scheduleAndScenesHelper?.updateGroupMembersScenes(
                                        scenes.iterator(),
                                        false,
                                        devicesOnGroup,
                                        object :
                                            MessageResponseCallback<AcknowledgeMessageResponse> {
                                            override fun onMessageEnd(
                                                completeMessage: AcknowledgeMessageResponse,
                                                responseCode: MessageResponseCode
                                            ) {
                                                // This is the last link of the chain; only here is
                                                // the finished removal reported.
                                                removedGroup()
                                            }
                                        }
                                    )

                                }
                            }
                        )
                    }

                }
            )
        } else removedGroup()
    }

    override fun supportsCandlelight(): Boolean {
        return false
    }

    /**
     * Clears the countdown flag on the group, then asks the application's countdown service to
     * stop its timer.
     */
    fun cancelActiveCountdown() {
        item.isActiveCountdown = false
        val avionApplication = AviOnApplication.getInstance()
        avionApplication.countdownService.stopTimer(item)
    }

    /**
     * Reports the deletion to the application's changes service; removeGroup does not call this
     * itself.
     */
    fun removeGroupFromServer() {
        val avionApplication = AviOnApplication.getInstance()
        avionApplication.changesService.itemDeleted(item)
    }

    @UiThread
    open fun removedGroup() {
        groupAction.sendAction(GroupAction(true))
    }
}
