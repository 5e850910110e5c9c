/*
 * Sends the configuration's ALS lux value to the target controller. The reply callback is built by
 * the model from onLastMessageSent and MigrateBehaviorsStep, which continues the chain.
 */
package com.alvafen.app.device.list

    internal class SendAlsLuxStep(private val initialStep: SendInitialDelayStep) : (() -> Unit) {
        override fun invoke() {
            initialStep.model.mmsensorMessagingHelper.sendALSLuxValue(
                initialStep.nextController,
                initialStep.controllerConfiguration.alsValue,
                initialStep.model.onMessageResponse(
                    initialStep.onLastMessageSent,
                    MigrateBehaviorsStep(initialStep)
                )
            )
        }
    }
