/*
 * Builds and posts local notifications that open the dashboard, and registers this device's
 * Firebase messaging token with the backend. Each notification type maps to a fixed id, so a new
 * notification of a type replaces the one already shown for it. Token registration happens only
 * for an authenticated user: the token arrives asynchronously, is wrapped in an FCMToken, and is
 * handed to the REST client. Failures in registration and upload are logged and swallowed.
 */
package com.alvafen.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.rest.RestAPI;
import com.google.firebase.messaging.FirebaseMessaging;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;

@EBean(scope = EBean.Scope.Singleton)
public class AviOnNotificationsManager {

    public enum NotificationType {
        PUSH,
        COUNTDOWN_ACTIVE,
        COUNTDOWN_FINISHED
    }

    private static final String TAG = AviOnNotificationsManager.class.getSimpleName();

    @RestService
    protected RestAPI myRestClient;

    @RootContext
    protected Context context;

    public Notification buildNotification(NotificationType type, String title, String text) {
        Intent intent = DashboardActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are refreshed in place; FLAG_IMMUTABLE keeps receivers from
        // altering the intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationBuilderSelector(context).createNotificationCompatBuilder(context);
        notificationBuilder.setSmallIcon(R.drawable.notification__ic)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        return notificationBuilder.build();
    }

    public int getNotificationId(NotificationType type) {
        // Ordinals give ids 0, 1 and 2 for PUSH, COUNTDOWN_ACTIVE and COUNTDOWN_FINISHED, so
        // reordering the enum constants changes which notification replaces which.
        return type.ordinal();
    }

    @Background
    public void registerPushNotificationsToken() {
        if(User.isAuthenticated()) {
            try {
                // getToken only starts an asynchronous request, so this catch covers exceptions
                // thrown while starting it; the listener runs later.
                FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(token -> {
                            // Get new FCM registration token
                            AviOnLogger.d(TAG, "Refreshed token: " + token);
                            // In the generated subclass this upload is queued on a background
                            // executor rather than run on the listener's thread.
                            sendPushNotificationToken(new FCMToken(token));
                        });

            } catch (Exception e) {
                AviOnLogger.d(TAG, "error on registerPushNotificationsToken: " + e.toString());
            }
        }
    }

    public void sendLocalNotification(NotificationType type, String title, String text) {
        AviOnLogger.d(TAG, "Sending local notification!");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(type, title, text);
        // Reusing the type's id makes a repeated countdown notification update the visible one
        // instead of stacking another.
        notificationManager.notify(getNotificationId(type), notification);
    }

    @Background
    protected void sendPushNotificationToken(FCMToken token) {
        try {
            // No retry follows a failed upload; the token is sent again only when registration
            // runs again.
            myRestClient.sendPushNotificationToken(token);
        } catch (Exception e) {
            AviOnLogger.d(TAG, "error on sendPushNotificationToken: " + e.toString());
        }
    }
}
