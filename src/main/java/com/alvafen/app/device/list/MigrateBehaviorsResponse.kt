package com.alvafen.app.device.list

    /**
     * Runs after the behaviors of the controller were migrated: the controller's chain ends here.
     */
    internal class MigrateBehaviorsResponse(private val step: MigrateBehaviorsStep) : (() -> Unit) {
        override fun invoke() {
            step.initialStep.onLastMessageSent()
        }
    }
