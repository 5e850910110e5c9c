/*
 * Sends the last message of the clone chain, which starts at SendInitialDelayStep: it asks the
 * schedule and scenes helper to migrate behaviors for the target controller's aviId. The helper
 * also gets the shared progress listener, the controller itself, and a response callback built
 * from onLastMessageSent and a MigrateBehaviorsResponse holding this step.
 */
package com.alvafen.app.device.list

    internal class MigrateBehaviorsStep(internal val initialStep: SendInitialDelayStep) : (() -> Unit) {
        override fun invoke() {
            initialStep.model.scheduleAndScenesHelper.migrateBehaviorsForControllerItem(
                initialStep.nextController.aviId,
                initialStep.model.onMessageResponse(
                    initialStep.onLastMessageSent,
                    MigrateBehaviorsResponse(this)
                ),
                initialStep.progressTrackerCallBack,
                initialStep.nextController
            )
        }

    }
