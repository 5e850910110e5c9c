/*
 * Shows the splash screen for at least two seconds while the session and an update check are
 * prepared, then moves on and closes itself. Injection starts initialize on a background thread.
 * That thread pads the wait, sends an authenticated user to the dashboard or to email validation,
 * forces logout for anyone else, and finishes the activity on every path. isActive is shared with
 * main-thread callbacks: pressing back or the app going to the background clears it so no screen
 * opens, and a foreground broadcast sets it again.
 */
package com.alvafen.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.app.validation.PhoneRegisterActivity_;
import com.alvafen.domain.User;
import com.alvafen.persistence.AppVersionManager;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_splash)
public class SplashActivity extends Activity {

    private final String TAG = SplashActivity.class.getName();
    private static final int MIN_SPLASH_TIME = 2000; // 2 sec

    @Bean
    protected AviOnSession session;
    @Bean
    protected AppVersionManager appVersionManager;

    /**
     * Set when the object is built and again in onCreate. initialize measures the elapsed time
     * from this value.
     */
    private long start = System.currentTimeMillis();
    /**
     * volatile because it is written on the main thread and read by the background initialize.
     */
    private volatile boolean isActive = true;

    @AfterInject
    public void afterInject() {
        initialize();
    }

    @Background
    protected void initialize() {
        session.initialize();
        appVersionManager.checkUpdate();
        long finishInitTime = System.currentTimeMillis();
        // Example: if setup took 600 ms, the thread sleeps another 1400 ms. Setup taking 2000 ms
        // or more adds no wait.
        long pastTime = finishInitTime - start;
        if (pastTime < MIN_SPLASH_TIME) {
            waitToStart(MIN_SPLASH_TIME - pastTime);
        }

        if (isActive) {
            if (session.isAuthenticated()) {

                // A session that is not yet ready gets one extra full 2000 ms wait. Navigation
                // then goes ahead whether or not it became ready.
                if (!session.isReady()) {
                    AviOnLogger.i(TAG, "session was not ready");
                    waitToStart(MIN_SPLASH_TIME);
                }

                // Checked again because the user may leave, or the app may go to the background,
                // during that extra wait.
                if (!isActive) {
                    AviOnLogger.i(TAG, "splash left during the extra wait");
                } else if (!User.getInstance().needEmailVerification()) {
                    gotoDashboard();
                } else {
                    gotoValidateEmail();
                }
            } else {
                AviOnApplication.getInstance().forceLogout();
            }
        }

        // Reached on every path, including when isActive was cleared, so the splash closes after
        // navigating or logging out.
        finish();
    }

    private void gotoDashboard() {
        DashboardActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    private void gotoPhoneVerification() {
        PhoneRegisterActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    private void gotoValidateEmail() {
        EmailValidationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    private void waitToStart(long toWait) {
        try {
            Thread.sleep(toWait);
        } catch (InterruptedException ignore) {
            Thread.interrupted();
        }
    }

    @Override
    public void onBackPressed() {
        isActive = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start = System.currentTimeMillis();
        LocalBroadcastManager.getInstance(this).registerReceiver(statusChangedReceiver, new IntentFilter(AviOnLifecycleHandler.STATUS_CHANGED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusChangedReceiver);
        super.onDestroy();
    }

    /**
     * Receives the app status broadcast registered in onCreate. BACKGROUND finishes the splash at
     * once and clears isActive, so a later check in initialize skips navigation unless FOREGROUND
     * sets it back.
     */
    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final AviOnLifecycleHandler.AppStatus status = (AviOnLifecycleHandler.AppStatus) intent.getSerializableExtra(AviOnLifecycleHandler.STATUS_EXTRA);
            AviOnLogger.i(TAG, "statusChangedReceiver: " + status);
            if (AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(status)) {
                isActive = false;
                finish();
            } else if (AviOnLifecycleHandler.AppStatus.FOREGROUND.equals(status)) {
                isActive = true;
            }
        }
    };
}
