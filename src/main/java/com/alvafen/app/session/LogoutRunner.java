/*
 * Drives user logout from an activity: it halts the changes service's sync, shows a progress
 * dialog and asks the session to log out, receiving the outcome through the LogoutListener
 * callbacks. On success the progress is cleared and the login screen opens. On failure, whether
 * the session reports it or an exception is thrown during the attempt, sync is restarted and an
 * error message shown. A separate crash path clears the local session and the last user email
 * without the listener round trip.
 */
package com.alvafen.app.session;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.persistence.UserManager;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class LogoutRunner implements AviOnSession.LogoutListener {
    private static final String TAG = LogoutRunner.class.getSimpleName();

    @Bean
    protected AviOnSession aviOnSession;

    @RootContext
    protected AviOnActivity aviOnActivity;

    private static final String CONFIRMATION_LOGOUT_TAG = "com.alvafen.app.logout.CONFIRMATION";

    @Background
    public void logout() {
        doLogout();
    }

    /**
     *  This should be ONLY used in case of logout due to crash
     */
    public void logoutLocalAfterCrash() {
        aviOnSession.logoutLocal(false);

        UserManager.removeLastUserEmail();
        AviOnApplication.getInstance().openLogin();
    }

    @Background
    public void doLogout() {
        try {
            if (AviOnApplication.getInstance().getChangesService() != null) {
                // Sync is halted before the session logout is requested, and onLogoutFailed
                // restarts it if the attempt fails.
                AviOnApplication.getInstance().getChangesService().stopSyncAndAbort();
            }

            aviOnActivity.publishProgress(R.string.logout, R.string.please_wait);
            aviOnSession.logout(this);
        } catch (Exception e) {
            e.printStackTrace();
            AviOnLogger.i(TAG, "Error on logout");
            // Routing thrown errors through onLogoutFailed restarts sync and clears the progress,
            // even when the exception came before publishProgress ran.
            onLogoutFailed();
        }
    }

    @Override
    public void onLogoutSucceed() {
        aviOnActivity.unpublishProgress();
        aviOnActivity.openLogin();
    }

    @Override
    public void onLogoutFailed() {
        if (AviOnApplication.getInstance().getChangesService() != null) {
            AviOnApplication.getInstance().getChangesService().startSync();
        }
        aviOnActivity.unpublishProgress();
        aviOnActivity.showMessage(R.string.error_logout);
    }
}
