/*
 * Handles Firebase Cloud Messaging callbacks. It logs incoming messages, turns notification
 * payloads into local PUSH notifications, and asks the notifications manager to register the push
 * token whenever a new token arrives.
 */
package com.alvafen.app;

import com.alvafen.app.logger.AviOnLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AviOnFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = AviOnFirebaseMessagingService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        AviOnLogger.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AviOnLogger.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AviOnLogger.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Only messages with a notification payload produce a local notification; data-only
        // messages are just logged.
        if (remoteMessage.getNotification() != null) {
            AviOnNotificationsManager aviOnNotificationsManager = AviOnNotificationsManager_.getInstance_(getApplicationContext());
            aviOnNotificationsManager.sendLocalNotification(AviOnNotificationsManager.NotificationType.PUSH, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token value is not passed on; registerPushNotificationsToken takes no argument.
        AviOnNotificationsManager_.getInstance_(getApplicationContext()).registerPushNotificationsToken();
    }
}
