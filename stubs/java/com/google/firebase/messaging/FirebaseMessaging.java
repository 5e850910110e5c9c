// Stand-in for com.google.firebase.messaging.FirebaseMessaging: the install's registration token (made once, kept in the app's preferences); a new one is handed to the app's messaging service.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        SharedPreferences store = app.getSharedPreferences("com.google.firebase.messaging", 0);
        String token = store.getString("token", null);
        if (token == null) {
            // The token is made on the device from random bytes, unlike the library, which gets it
            // from the messaging backend over the network.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            store.edit().putString("token", token).commit();
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
            if (!services.isEmpty()) {
                app.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token)
                        .setClassName(app.getPackageName(), services.get(0).serviceInfo.name));
            }
        }
        // The task is already finished, so success listeners run at once on the caller's thread,
        // unlike the library's task, which completes later.
        return Tasks.forResult(token);
    }
}
