package com.alvafen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alvafen.R;

/**
 * Builds notifications on the app's main channel from API 26 (O) on, and without a channel
 * before it.
 */
public class NotificationBuilderSelector {

    public static final String MAIN_CHANNEL_ID = "main";

    private final Context context;

    public NotificationBuilderSelector(Context context) {
        this.context = context;
    }

    /**
     * Creating a channel that already exists only updates its name.
     */
    public void createMainNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MAIN_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public NotificationCompat.Builder createNotificationCompatBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context, MAIN_CHANNEL_ID);
        }
        return new NotificationCompat.Builder(context);
    }
}
