/*
 * Reads a lighting controller's settings over the Bluetooth mesh, copies them into its Controller
 * object, and reports the outcome through MMSConfigurationReadCallback.
 * readControllerConfiguration checks that the mesh is active and pings the device. It then chains
 * asynchronous reads: configuration values in fetchConfiguration (with readSensitivity and
 * readActive inside it), the association table in fetchAssociations, and the schedule table in
 * countSchedulesAndGetThem and fetchSchedules. Each step starts only from inside the previous
 * step's completion callback, so the reads run one after another and all write into the same
 * controller. Apart from the mesh check and the ping, a failed read does not stop the chain: the
 * field it would set keeps its earlier value and the next read starts.
 */
package com.alvafen.app.common

import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.CountMessageResponse
import com.alvafen.app.ble.response.GuestMMSActiveMessageResponse
import com.alvafen.app.ble.response.MMSInactiveModesMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadAssociationMessageResponse
import com.alvafen.app.ble.response.ReadScheduleMessageResponse
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.ALSMSOpMode
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Behavior
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.Week
import com.alvafen.domain.schedule.Day
import com.alvafen.domain.schedule.Time
import com.google.common.collect.Sets
import org.androidannotations.annotations.App
import org.androidannotations.annotations.EBean

/**
 * AndroidAnnotations builds a subclass of this bean that injects application, which is why the
 * class is open and the field is protected.
 */
@EBean
open class MMSConfigurationReadHelper {

    /**
     * Set by injection. Because the field is lateinit, reading bleService before injection throws
     * UninitializedPropertyAccessException.
     */
    @App
    protected lateinit var application: AviOnApplication
    /**
     * Looked up from application on every access, so each bleService?. call below uses the current
     * service. When it is null, that call is skipped and no completion callback arrives to
     * continue the chain.
     */
    val bleService: BluetoothLeService?
        @JvmName("getBLEService")
        get() = application.bleService

    companion object {

        internal val TAG = MMSConfigurationReadHelper::class.java.simpleName

        /**
         * Association identifier whose val1 is copied into initialDimming when associations are
         * read; ASSOCIATION_SECOND_EVENT feeds finalDimming the same way.
         */
        const val ASSOCIATION_FIRST_EVENT : Int = 1
        const val ASSOCIATION_SECOND_EVENT : Int = 2
    }

    /**
     * Receives the outcome of readControllerConfiguration. A run ends in onMeshNotActive,
     * onNotReachable or onSuccess, unless a bleService lookup yields null, in which case nothing
     * further is called.
     */
    interface MMSConfigurationReadCallback {
        /**
         * Called after the schedule step, whether or not the association count succeeded, with the
         * same controller that was passed in, now updated.
         */
        fun onSuccess(controller: Controller)
        fun onMeshNotActive()
        /**
         * Called when the ping to controller.meshAviId does not succeed; no configuration reads
         * are made in that case.
         */
        fun onNotReachable()
        /**
         * Called only when the association count succeeds, and before the schedules are read. It
         * receives the destination of the first association read, or null when none was read.
         */
        fun onAssociatedItemResponse(destination: Long?)
    }

    /**
     * While this is null the reads still run and update the controller, but their outcome is not
     * reported to anyone.
     */
    var callback: MMSConfigurationReadCallback? = null

    /**
     * Returns at once; results arrive later through callback. The order is mesh check, ping,
     * fetchConfiguration, setReadAt, countAssociation, fetchAssociations, then
     * countSchedulesAndGetThem, each started from the previous step's callback.
     */
    fun readControllerConfiguration(controller: Controller) {
        AviOnLogger.d(TAG, "readControllerConfiguration start")

        // If bleService is null here, nothing is read and no callback method is called.
        bleService?.let { ble ->
            if (ble.isMeshActive) {
                AviOnLogger.d(TAG, "readControllerConfiguration Mesh active OK")
                // Reachability is decided by this ping before any configuration read is issued.
                bleService?.ping(controller.meshAviId,
                        object : MessageResponseCallback<MessageResponse?> {
                            override fun onMessageEnd(messageResponse: MessageResponse?, code: MessageResponseCode) {
                                if (code.isSuccess) {
                                    AviOnLogger.d(TAG, "readControllerConfiguration PING OK")
                                    fetchConfiguration(controller) {
                                        AviOnLogger.d(TAG, "fetchConfiguration DONE, now readAssociationAndBehaviors")
                                        // The read time is stamped after the configuration values
                                        // but before associations and schedules are read, so it is
                                        // set even if those later steps fail.
                                        controller.controllerConfiguration.setReadAt(application.changesService, controller)

                                        // Created before both branches below, so the schedule read
                                        // starts with an empty list whether or not the association
                                        // count succeeds.
                                        val schedules = mutableListOf<ReadScheduleMessageResponse>()

                                        bleService?.countAssociation(controller.meshAviId, object : MessageResponseCallback<CountMessageResponse> {
                                            override fun onMessageEnd(countMessageResponse: CountMessageResponse?, code: MessageResponseCode) {
                                                if (code.isSuccess) {
                                                    val associations = mutableListOf<ReadAssociationMessageResponse>()
                                                    // Reads association ids from 1 upward until count
                                                    // entries are collected or id 20 has been tried; see
                                                    // fetchAssociations.
                                                    fetchAssociations(controller.meshAviId, associations, countMessageResponse!!.count, 1) {
                                                        AviOnLogger.d(TAG, "Associations size: ${associations.size}")
                                                        // Existing controlled actions are dropped only after
                                                        // the reads finish. The list is then rebuilt solely
                                                        // from the entries read this time, so an entry whose
                                                        // read failed is absent.
                                                        controller.controlledActions.clear()
                                                        associations.forEach { association ->
                                                            val controlledAction = ControlledAction(association.identifier.toInt(), association.destination)
                                                            // primaryAction holds the action and then its value,
                                                            // in that order.
                                                            controlledAction.primaryAction = arrayListOf(association.action, association.val1)
                                                            controller.addControlledItem(controlledAction)

                                                            // Identifiers 1 and 2 overwrite the initialDimming
                                                            // and finalDimming that fetchConfiguration may have
                                                            // set from configuration values, so the association
                                                            // table's value is kept when both were read.
                                                            when (association.identifier.toInt()) {
                                                                ASSOCIATION_FIRST_EVENT -> controller.controllerConfiguration.initialDimming = association.val1
                                                                ASSOCIATION_SECOND_EVENT -> controller.controllerConfiguration.finalDimming = association.val1
                                                            }

                                                            AviOnLogger.d(TAG, "Read Association id: ${association.identifier}, destination: ${association.destination}, action: ${association.action}, val1: ${association.val1}")
                                                        }

                                                        // Reports the first successfully read association's
                                                        // destination. A count of 0, or a positive count
                                                        // where every read failed, gives null.
                                                        callback?.onAssociatedItemResponse(if (countMessageResponse.count > 0 && associations.isNotEmpty()) associations[0].destination else null)

                                                        countSchedulesAndGetThem(controller, schedules) {
                                                            callback?.onSuccess(controller)
                                                        }
                                                    }
                                                } else {
                                                    // A failed count skips the association table:
                                                    // controlledActions and onAssociatedItemResponse are
                                                    // left untouched, and the schedules are still read.
                                                    AviOnLogger.d(TAG, "readControllerConfiguration countAssociation Error")
                                                    countSchedulesAndGetThem(controller, schedules) {
                                                        callback?.onSuccess(controller)
                                                    }
                                                }
                                            }
                                        })
                                    }
                                } else {
                                    // A failed ping ends the run here without reading anything.
                                    AviOnLogger.d(TAG, "readControllerConfiguration PING Error")
                                    callback?.onNotReachable()
                                }
                            }
                        })

            } else {
                AviOnLogger.d(TAG, "readControllerConfiguration Mesh NOT active")
                // The mesh check comes before the ping, so no message is sent while the mesh is
                // down.
                callback?.onMeshNotActive()
            }
        }

    }

    /**
     * Reads association entries one id at a time by recursing from each response callback, so only
     * one request is outstanding. Stops when associations holds associationCount entries or
     * startId passes 20. Failed or empty responses are skipped but still advance the id. Example:
     * count 2, id 1 fails, ids 2 and 3 succeed; the call for id 4 sees size 2 and finishes after
     * three requests.
     */
    private fun fetchAssociations(meshAviId: Long, associations: MutableList<ReadAssociationMessageResponse>, associationCount: Int, startId: Int, onFinish: () -> Unit) {
        // An associationCount of 0 or less finishes at once without sending any request.
        if (startId > 20 || associations.size >= associationCount) {
            onFinish()
            return
        }

        bleService?.readAssociation(meshAviId, startId.toLong(), object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(messageResponse: MessageResponse?, code: MessageResponseCode) {
                // Only a successful, non-null response is added, so list order follows the ids
                // that were read successfully.
                if (code.isSuccess && messageResponse != null) {
                    associations.add(messageResponse as ReadAssociationMessageResponse)
                }

                // Called from inside the callback, so the next id is requested only after this
                // reply arrives.
                fetchAssociations(meshAviId, associations, associationCount, startId + 1, onFinish)
            }
        })
    }

    /**
     * Reads configuration values in this order: initialDelay, finalDelay, sensitivity (plus the
     * preset for AVI_ON_SENSOR), photocell, motionOperationMode, occupancyMode, alsMode, alsValue,
     * the on/off state, then optionally initialDimming and finalDimming. Each request is issued
     * from the previous one's callback. A failed read leaves its field unchanged and moves on.
     * onFinish runs once the last read in the chosen path completes.
     */
    private fun fetchConfiguration(controller: Controller, onFinish: () -> Unit) {
        bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.SENSOR_TIME_D1_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
            override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                if (code.isSuccess) {
                    AviOnLogger.d(TAG, "initialDelay ok value: ${messageResponse!!.configValue}")
                    controller.controllerConfiguration.initialDelay = messageResponse.configValue
                }

                // Issued whether or not the initialDelay read succeeded, as is every later read in
                // this chain.
                bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.SENSOR_TIME_D2_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
                    override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                        if (code.isSuccess) {
                            AviOnLogger.d(TAG, "finalDelay ok value: ${messageResponse!!.configValue}")
                            controller.controllerConfiguration.finalDelay = messageResponse.configValue
                        }

                        // readSensitivity makes one or two requests, depending on controller type,
                        // before the photocell read continues here.
                        readSensitivity(controller) {
                            bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.SENSOR_LUX_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
                                override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                                    if (code.isSuccess) {
                                        AviOnLogger.d(TAG, "photocell ok value: ${messageResponse!!.configValue}")
                                        // Only the low byte is kept, so a value read as -56 is
                                        // stored as 200.
                                        controller.controllerConfiguration.photocell = messageResponse.configValue and 0xFF
                                    }

                                    bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.MS_CTR_OPERATION_MODE_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
                                        override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                                            if (code.isSuccess) {
                                                AviOnLogger.d(TAG, "motionOperationMode ok value: ${messageResponse!!.configValue}")
                                                // readActive may overwrite motionOperationMode and
                                                // alsMode later if the controller reports that it is
                                                // inactive.
                                                controller.controllerConfiguration.motionOperationMode = messageResponse.configValue
                                            }

                                            bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.MS_CTR_OCCUPANCY_MODE_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                                                    if (code.isSuccess) {
                                                        AviOnLogger.d(TAG, "occupancyMode ok value: ${messageResponse!!.configValue}")
                                                        controller.controllerConfiguration.occupancyMode = messageResponse.configValue
                                                    }

                                                    bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.ALS_CTR_OPERATION_MODE_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                        override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                                                            if (code.isSuccess) {
                                                                AviOnLogger.d(TAG, "alsMode ok value: ${messageResponse!!.configValue}")
                                                                controller.controllerConfiguration.alsMode = messageResponse.configValue
                                                            }

                                                            bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.ALS_TARGET_LUX_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                                override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                                                                    if (code.isSuccess) {
                                                                        AviOnLogger.d(TAG, "alsValue ok value: ${messageResponse!!.configValue}")
                                                                        // Masked to the low byte in the same way as
                                                                        // photocell.
                                                                        controller.controllerConfiguration.alsValue = messageResponse.configValue and 0xFF
                                                                    }

                                                                    // readActive chooses the on/off read by controller
                                                                    // type, then the chain continues in this block.
                                                                    readActive(controller) {
                                                                        // Dimming values are read from configuration only
                                                                        // when there is an operable item and the hardware
                                                                        // does not support multi-association. Otherwise they
                                                                        // are left to the association table that
                                                                        // readControllerConfiguration reads afterwards.
                                                                        if (controller.getOperableItem() == null || controller.hardwareDescriptor.supportsMultiAssociation()) {
                                                                            AviOnLogger.d(TAG, "Controller supportsMultiAssociation get SENSOR_DIMMING_T1_VALUE & SENSOR_DIMMING_T2_VALUE from table")
                                                                            onFinish()
                                                                        } else {
                                                                            AviOnLogger.d(TAG, "Read SENSOR_DIMMING_T1_VALUE & SENSOR_DIMMING_T2_VALUE from configuration")
                                                                            bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.SENSOR_DIMMING_T1_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                                                override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                                                                                    if (code.isSuccess) {
                                                                                        AviOnLogger.d(TAG, "initialDimming ok value: ${messageResponse!!.configValue}")
                                                                                        controller.controllerConfiguration.initialDimming = messageResponse.configValue
                                                                                    }

                                                                                    bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.SENSOR_DIMMING_T2_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                                                        override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                                                                                            if (code.isSuccess) {
                                                                                                AviOnLogger.d(TAG, "finalDimming ok value: ${messageResponse!!.configValue}")
                                                                                                controller.controllerConfiguration.finalDimming = messageResponse.configValue
                                                                                            }

                                                                                            // Runs after the T2 reply whether or not either
                                                                                            // dimming read succeeded.
                                                                                            onFinish()
                                                                                        }
                                                                                    })
                                                                                }
                                                                            })
                                                                        }
                                                                    }
                                                                }
                                                            })
                                                        }
                                                    })
                                                }
                                            })
                                        }
                                    })
                                }
                            })
                        }
                    }
                })
            }
        })
    }

    /**
     * Counts the schedules, reads them with fetchSchedules and rebuilds controller.behaviors from
     * the replies. onFinish runs on every path that gets a count reply, including a failed count,
     * which leaves behaviors as they were.
     */
    private fun countSchedulesAndGetThem(controller: Controller, schedules: MutableList<ReadScheduleMessageResponse>, onFinish: () -> Unit) {
        bleService?.countSchedule(controller.meshAviId, object : MessageResponseCallback<CountMessageResponse> {
            override fun onMessageEnd(countMessageResponse: CountMessageResponse?, code: MessageResponseCode) {
                if (code.isSuccess) {
                    // AVI_ON_SENSOR controllers have their schedules read from id 16, so at most
                    // ids 16 to 20 (five entries) are tried. Other types start at id 1.
                    val startId = if (controller.controllerConfiguration.type == ControllerConfiguration.Type.AVI_ON_SENSOR) 16 else 1

                    // The reported count limits how many schedules are collected before the reads
                    // stop.
                    fetchSchedules(controller.meshAviId, schedules, countMessageResponse!!.count, startId) {
                        AviOnLogger.d(TAG, "Behaviors/Schedules size: ${schedules.size}")

                        // Cleared only after a successful count, then refilled in the order the
                        // schedules were read; a count of 0 leaves behaviors empty.
                        controller.behaviors.clear()
                        // Each schedule becomes one Behavior. The trigger code picks the ALS/MS
                        // mode, which decides whether the low three bits of startDim or endDim are
                        // decoded as ALS and motion modes. The upper five bits give the occupancy
                        // set.
                        schedules.forEach { schedule ->
                            val behavior = Behavior(
                                    schedule.identifier,
                                    "Behavior ${(controller.behaviors.size + 1)}",
                                    controller.aviId,
                                    schedule.active,
                                    scheduleDaysToWeek(schedule.startDays),
                                    Time(schedule.startHour, schedule.startMinute),
                                    scheduleALSMSModeForController(schedule.startTrigger),
                                    scheduleALSModeForController(scheduleALSMSModeForController(schedule.startTrigger), schedule.startDim),
                                    scheduleMSModeForController(scheduleALSMSModeForController(schedule.startTrigger), schedule.startDim),
                                    scheduleOccupancyModeForController(schedule.startDim),
                                    scheduleDaysToWeek(schedule.endDays),
                                    Time(schedule.endHour, schedule.endMinute),
                                    scheduleALSMSModeForController(schedule.endTrigger),
                                    scheduleALSModeForController(scheduleALSMSModeForController(schedule.endTrigger), schedule.endDim),
                                    scheduleMSModeForController(scheduleALSMSModeForController(schedule.endTrigger), schedule.endDim),
                                    scheduleOccupancyModeForController(schedule.endDim)
                            )
                            // The name built in the constructor from the list size is replaced by
                            // getNextBehaviorName before the behavior is added.
                            behavior.name = controller.getNextBehaviorName(behavior)
                            controller.behaviors.add(behavior)

                            AviOnLogger.d(TAG, "Read Behaviors id: ${schedule.identifier}, startTrigger: ${schedule.startTrigger}, startDim: ${schedule.startDim}")
                        }

                        onFinish()
                    }
                } else {
                    // Reached on a failed count: no schedule is read, and onFinish still runs so
                    // onSuccess is reported.
                    AviOnLogger.d(TAG, "countSchedulesAndGetThem count Error")
                    onFinish()
                }

            }
        })
    }

    /**
     * Uses the same stepping as fetchAssociations: one request at a time, failed reads skipped,
     * stopping once scheduleCount entries are collected or after id 20. Example for an
     * AVI_ON_SENSOR with count 3: ids 16, 17 and 18 are tried and, if all succeed, the call for id
     * 19 finishes without a request.
     */
    private fun fetchSchedules(meshAviId: Long, schedules: MutableList<ReadScheduleMessageResponse>, scheduleCount: Int, startId: Int, onFinish: () -> Unit) {
        if (startId > 20 || schedules.size >= scheduleCount) {
            onFinish()
            return
        }

        AviOnLogger.d(TAG, "BLEService? read behavior id: $startId")

        bleService?.readSchedule(meshAviId, startId.toLong(), object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(messageResponse: MessageResponse?, code: MessageResponseCode) {
                if (code.isSuccess && messageResponse != null) {
                    schedules.add(messageResponse as ReadScheduleMessageResponse)
                    AviOnLogger.d(TAG, "schedule ok id: ${messageResponse.identifier}")
                }

                // Recursing from inside the callback makes the next read wait for this reply.
                fetchSchedules(meshAviId, schedules, scheduleCount, startId + 1, onFinish)
            }
        })
    }

    /**
     * Chooses how the on/off state is read: AVI_ON_SENSOR uses the enable flags, and every other
     * type uses the active and inactive-modes settings.
     */
    private fun readActive(controller: Controller, onFinish: () -> Unit) {
        if (controller.controllerConfiguration.type == ControllerConfiguration.Type.AVI_ON_SENSOR) {
            readGuestMMSActive(controller, onFinish)
        } else {
            readMMSActive(controller, onFinish)
        }
    }

    /**
     * Sets isOn and is3rdPartyOn only when the reply succeeded and is a
     * GuestMMSActiveMessageResponse; any other reply leaves both unchanged. onFinish runs once the
     * reply arrives.
     */
    private fun readGuestMMSActive(controller: Controller, onFinish: () -> Unit) {
        bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.AVION_SENSOR_ENABLE_FLAGS, object : MessageResponseCallback<ConfigurationMessageResponse> {
            override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                if (code.isSuccess && messageResponse is GuestMMSActiveMessageResponse) {
                    AviOnLogger.d(TAG, "active ok, bus value: ${messageResponse.busActive}")
                    AviOnLogger.d(TAG, "active ok, cc value: ${messageResponse.ccActive}")
                    controller.controllerConfiguration.isOn = messageResponse.busActive
                    controller.controllerConfiguration.is3rdPartyOn = messageResponse.ccActive
                }

                onFinish()
            }
        })
    }

    /**
     * A configValue of 0 means on. When the controller is off, a second read of the inactive modes
     * overwrites the alsMode and motionOperationMode read earlier in fetchConfiguration. Each
     * branch below ends in a single onFinish call.
     */
    private fun readMMSActive(controller: Controller, onFinish: () -> Unit) {
        bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.MMS_ACTIVE, object : MessageResponseCallback<ConfigurationMessageResponse> {
            override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                if (code.isSuccess) {
                    AviOnLogger.d(TAG, "active ok value: ${messageResponse!!.configValue}")
                    // Example: configValue 0 gives isOn true; configValue 1 gives isOn false, and
                    // then the inactive modes are read.
                    controller.controllerConfiguration.isOn = messageResponse.configValue == 0

                    if (!controller.controllerConfiguration.isOn) {
                        bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.MMS_INACTIVE_MODES, object : MessageResponseCallback<ConfigurationMessageResponse> {
                            override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                                // The reply must be an MMSInactiveModesMessageResponse; otherwise
                                // the earlier alsMode and motionOperationMode are kept.
                                if (code.isSuccess && messageResponse is MMSInactiveModesMessageResponse) {
                                    AviOnLogger.d(TAG, "inactive, modes ok. ms value: ${messageResponse.msMode}, als value ${messageResponse.alsMode}")
                                    controller.controllerConfiguration.alsMode = messageResponse.alsMode
                                    controller.controllerConfiguration.motionOperationMode = messageResponse.msMode
                                }

                                onFinish()
                            }
                        })
                    } else {
                        onFinish()
                    }
                } else {
                    // A failed read leaves isOn unchanged.
                    onFinish()
                }
            }
        })
    }

    /**
     * Reads sensitivity and, for AVI_ON_SENSOR only, the sensitivity preset, then runs onFinish.
     * Both values keep only their low byte.
     */
    private fun readSensitivity(controller: Controller, onFinish: () -> Unit) {
        // Captured before the request. The type check below uses this reference, while the writes
        // go through controller.controllerConfiguration.
        val controllerConfiguration = controller.controllerConfiguration

        bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.SENSOR_SENSITIVITY_VALUE, object : MessageResponseCallback<ConfigurationMessageResponse> {
            override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                if (code.isSuccess) {
                    AviOnLogger.d(TAG, "sensitivity ok value: ${messageResponse!!.configValue}")
                    controller.controllerConfiguration.sensitivity = messageResponse.configValue and 0xFF
                }

                // The preset is read even if the sensitivity read failed.
                if (controllerConfiguration.type == ControllerConfiguration.Type.AVI_ON_SENSOR) {
                    bleService?.readConfiguration(controller.meshAviId, BluetoothLeService.AVION_SENSOR_SENSITIVITY_PRESET, object : MessageResponseCallback<ConfigurationMessageResponse> {
                        override fun onMessageEnd(messageResponse: ConfigurationMessageResponse?, code: MessageResponseCode) {
                            if (code.isSuccess) {
                                AviOnLogger.d(TAG, "sensitivity preset ok value: ${messageResponse!!.configValue}")
                                controller.controllerConfiguration.sensitivityPreset = messageResponse.configValue and 0xFF
                            }

                            onFinish()
                        }
                    })
                } else {
                    onFinish()
                }
            }
        })
    }

    //------------------------------------------------------
    // Utility scheduleXXXXXModeForController

    internal fun scheduleALSMSModeForController(startTrigger: Int): ALSMSOpMode {
        // Maps a schedule trigger code to an ALS/MS mode: 81 gives ALS, 82 gives MS, 83 gives
        // ALS_MS, and any other code falls back to MS.
        return when (startTrigger) {
            81 -> ALSMSOpMode.ALS
            82 -> ALSMSOpMode.MS
            83 -> ALSMSOpMode.ALS_MS
            else -> ALSMSOpMode.MS
        }
    }

    internal fun scheduleALSModeForController(alsmsMode: ALSMSOpMode, startDim: Int): ALSMode {
        // An ALS mode is decoded only for ALS or ALS_MS; an MS trigger always yields OFF.
        if (ALSMSOpMode.ALS_MS == alsmsMode || ALSMSOpMode.ALS == alsmsMode) {
            // Keeps only the low three bits of startDim by shifting left 5, truncating to a byte,
            // then shifting right 5. Example: startDim 11 (00001011) becomes 352, then byte 96,
            // then 3, which gives OPEN_LOOP. Results 5 to 7 fall through to OFF.
            val startDimB = ((startDim shl 5).toByte().toInt() and 0xFF) shr 5
            return when (startDimB) {
                1 -> ALSMode.CLOSED_LOOP
                2 -> ALSMode.CLOSED_LOOP
                3 -> ALSMode.OPEN_LOOP
                4 -> ALSMode.OPEN_LOOP
                0 -> ALSMode.OFF
                else -> ALSMode.OFF
            }
        }

        return ALSMode.OFF
    }

    /**
     * Converts a day bit mask, bit 0 Sunday through bit 6 Saturday, to a Week. Two, five or seven
     * set bits give WEEKEND, WEEKDAYS or EVERY_DAY by count alone. Any other count returns the
     * last day matched, which is the highest set bit. Examples: 62 (Monday to Friday) gives
     * WEEKDAYS; 65 (Sunday and Saturday) gives WEEKEND; 4 gives TUESDAY; 7 gives TUESDAY. Bits
     * above 64 are ignored.
     */
    internal fun scheduleDaysToWeek(numericValue: Int): Week {
        // This default is kept when no bit is set, so a mask of 0 returns EVERY_DAY.
        var days = Week.EVERY_DAY
        val selectedDays = mutableListOf<Day>()

        if (numericValue and 1 > 0) {
            selectedDays.add(Day.SUNDAY)
            days = Week.SUNDAY
        }
        if (numericValue and 2 > 0) {
            selectedDays.add(Day.MONDAY)
            days = Week.MONDAY
        }
        if (numericValue and 4 > 0) {
            selectedDays.add(Day.TUESDAY)
            days = Week.TUESDAY
        }
        if (numericValue and 8 > 0) {
            selectedDays.add(Day.WEDNESDAY)
            days = Week.WEDNESDAY
        }
        if (numericValue and 16 > 0) {
            selectedDays.add(Day.THURSDAY)
            days = Week.THURSDAY
        }
        if (numericValue and 32 > 0) {
            selectedDays.add(Day.FRIDAY)
            days = Week.FRIDAY
        }
        if (numericValue and 64 > 0) {
            selectedDays.add(Day.SATURDAY)
            days = Week.SATURDAY
        }

        return when (selectedDays.size) {
            2 -> Week.WEEKEND
            5 -> Week.WEEKDAYS
            7 -> Week.EVERY_DAY
            else -> days
        }
    }

    internal fun scheduleMSModeForController(alsmsMode: ALSMSOpMode, startDim: Int): MotionSensorMode {
        // A motion mode is decoded only for MS or ALS_MS; an ALS trigger always yields
        // DISABLED_ON.
        if (ALSMSOpMode.ALS_MS == alsmsMode || ALSMSOpMode.MS == alsmsMode) {
            // Uses the same low-three-bit extraction as scheduleALSModeForController. Values 1 and
            // 3 give OCCUPANCY, 2 and 4 give VACANCY, and 0 and 5 to 7 give DISABLED_ON. Example:
            // startDim 11 decodes to 3, which gives OCCUPANCY.
            val startDimB = ((startDim shl 5).toByte().toInt() and 0xFF) shr 5
            return when (startDimB) {
                1 -> MotionSensorMode.OCCUPANCY
                2 -> MotionSensorMode.VACANCY
                3 -> MotionSensorMode.OCCUPANCY
                4 -> MotionSensorMode.VACANCY
                0 -> MotionSensorMode.DISABLED_ON
                else -> MotionSensorMode.DISABLED_ON
            }
        }

        return MotionSensorMode.DISABLED_ON
    }

    /**
     * Builds the set of occupancy flags from bits 3 to 7 of startDim, ignoring the low three bits
     * that the ALS and motion decoders use. An empty result becomes a set containing only NOT_SET,
     * so the returned set is never empty.
     */
    internal fun scheduleOccupancyModeForController(startDim: Int): Set<OccupancyMode> {
        val occupancyModeSet: MutableSet<OccupancyMode> = Sets.newHashSet()
        AviOnLogger.d(TAG, "scheduleOccupancyModeForController binary: ${Integer.toBinaryString((startDim shr 3 shl 3) and 0xFF)}")

        // Clears bits 0 to 2 and everything above bit 7. Example: startDim 155 (10011011) becomes
        // 152 (10011000).
        val occupancyMode = (startDim shr 3 shl 3) and 255
        var index = 0
        // Walks the 8-character binary string from the most significant bit, so index 0 is bit 7
        // (128) and index 4 is bit 3 (8). Padding keeps index equal to bit position; without it,
        // 24 ("11000") would put bit 4 at index 0. For 152 the set is TD2_ENDLESS, LAST_DIMMING_ON
        // and DAY_TO_NIGHT_NIGHT_TO_DAY.
        Integer.toBinaryString(occupancyMode).padStart(8, '0').forEach { char ->
            if (char == '1') {
                when (index) {
                    0 -> occupancyModeSet.add(OccupancyMode.TD2_ENDLESS) // 10000000
                    1 -> occupancyModeSet.add(OccupancyMode.EMERGENCY_NIGHT) // 01000000
                    2 -> occupancyModeSet.add(OccupancyMode.FULL_DIM_RANGE_FIX_DIM) // 00100000
                    3 -> occupancyModeSet.add(OccupancyMode.LAST_DIMMING_ON) // 00010000
                    4 -> occupancyModeSet.add(OccupancyMode.DAY_TO_NIGHT_NIGHT_TO_DAY) // 00001000
                }
            }
            // Incremented for every character, not only for set bits, so index stays aligned with
            // the bit position; indices 5 to 7 are always '0' after the mask.
            index++
        }

        if (occupancyModeSet.isEmpty()) {
            occupancyModeSet.add(OccupancyMode.NOT_SET)
        }

        return occupancyModeSet
    }
}
