package com.alvafen.app.device.list

import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.app.common.MMSensorProgressListener

    /**
     * First step of cloning a configuration onto a controller. Each step sends one setting
     * and starts the next one once the controller has answered.
     */
    internal class SendInitialDelayStep(
        internal val model: CloneConfigurationViewModel,
        internal val controllerConfiguration: ControllerConfiguration,
        internal val nextController: Controller,
        internal val onLastMessageSent: () -> Unit,
        internal val progressTrackerCallBack: MMSensorProgressListener
    ) : (() -> Unit) {
        /**
         * Starts the chain: initial delay, control time, final dimming, final delay, sensitivity,
         * photocell, motion, occupancy, ALS mode, ALS lux, then behavior migration. Every step
         * reads its settings from this object.
         */
        override fun invoke() {
            val (hours, minutes, seconds) = model.delayToHoursMinutesAndSeconds(controllerConfiguration.initialDelay)
            model.mmsensorMessagingHelper.sendTime1(
                nextController,
                hours,
                minutes,
                seconds,
                model.onMessageResponse(
                    onLastMessageSent,
                    SendMsControlTimeStep(this)
                )
            )
        }

    }
