package com.alvafen.domain

/**
 * The local notification action types representation. See [AviOnLocalNotification] for more
 * information about the AviOn local notifications.
 *
 * The action will be used inside the local notification to define the action that will be executed when
 * the user interacts with local notification click.
 *
 * @param action - the name of the action
 *
 * TYPE - defines action id
 *
 *
 */
enum class AviOnLocalNotificationAction(val action: String) {
    /**
     * Names the key that holds the action type id, as described above.
     */
    TYPE("type")
}
