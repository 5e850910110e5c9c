/*
 * Base view model that polls the server every ten seconds until the user's email or phone
 * verification, chosen by setVerificationType, is no longer needed. checkIfValidated fetches the
 * user and stores any returned credentials as the current user. It then either calls
 * view.onValidationSuccess or queues the next check on pollHandler, and pausePolling empties that
 * queue. afterInject must run before polling starts, because it creates the Handler and installs
 * the REST error handler.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.os.Handler;

import com.alvafen.app.changes.ChangesExecutor_;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.FetchUserResponse;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.ResponseErrorHandler;
import com.alvafen.rest.RestAPI;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.ResourceAccessException;

@EBean
public class ValidationViewModel<V extends ValidationView> extends ViewModel {

    private static String TAG = "ValidationViewModel";
    /**
     * Delay between checks: 10000 ms, which is ten seconds.
     */
    private static final int POLL_INTERVAL_MS = 10000;

    /**
     * Receives onValidationSuccess. Subclasses assign it, for example through
     * PhoneValidationViewModel.setView.
     */
    public V view;

    @RootContext
    public Context context;

    @RestService
    protected RestAPI myRestClient;

    private VerificationType verificationType;
    private Handler pollHandler;

    public enum VerificationType {
        EMAIL,
        PHONE
    }

    /**
     * Runs on the poll Handler's thread and only calls checkIfValidated, which the subclasses
     * override to run on a background executor.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            checkIfValidated();
        }
    };

    private void continuePolling() {
        // Each call queues exactly one more check. The chain keeps going until pausePolling or a
        // verification success.
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    /**
     * Every path that raises no Error ends either in success or in one more continuePolling. Any
     * Exception is therefore retried ten seconds later, and the chain stops only on success or
     * pausePolling.
     */
    @Background
    public void checkIfValidated() {
        try {
            /* Required services are not set yet, so initialize them and try again later */
            if (application.getBLEService() == null) {
                session.initializeServices();
                continuePolling();
                return;
            }

            // This request needs the services checked above. Until the BLE service exists, each
            // check only initializes services and waits another interval.
            FetchUserResponse fetchUserResponse = myRestClient.fetchUser();

            if (fetchUserResponse.getCredentials() != null) {
                CreateSessionResponse.Credentials credentials = fetchUserResponse.getCredentials();
                // The session user is updated from the fetched credentials and then made the
                // current user and saved. The verification test below therefore sees the server's
                // latest state.
                User user = getSession().getUser();
                user.updateCredentials(credentials, null);
                // keep capabilities from the active location
                if (User.getInstance().activeLocation != null && !User.getInstance().activeLocation.getCapabilities().isEmpty()) {
                    user.credentials.setCapabilities(User.getInstance().activeLocation.getCapabilities());
                }
                User.setCurrentUser(user);
                UserManager.saveCurrentUser();
            }

            // The EMAIL and PHONE types end polling with success once that verification is no longer
            // needed; otherwise polling continues.
            if ((VerificationType.EMAIL.equals(verificationType) && !User.getInstance().needEmailVerification())
                    || (VerificationType.PHONE.equals(verificationType) && !User.getInstance().needPhoneVerification())) {
                AviOnLogger.i(TAG, verificationType + " verified!");
                view.onValidationSuccess();
            } else {
                continuePolling();
            }
        } catch (HttpResponseErrorException exception) {
            // A 401 triggers a credentials update through ChangesExecutor_, and polling then
            // continues.
            if (exception.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                AviOnLogger.e(TAG, "User unauthorized");
                ChangesExecutor_.getInstance_(context).updateCredentials();
            }
            continuePolling();
        } catch (ResourceAccessException ex) {
            continuePolling();
        } catch (Exception ex) {
            continuePolling();
        }
    }

    @AfterInject
    protected void afterInject() {
        // new Handler() binds to the Looper of the thread that runs afterInject, which is the
        // thread constructing the bean. Polls are queued on that thread.
        this.pollHandler = new Handler();
        myRestClient.getRestTemplate().setErrorHandler(new ResponseErrorHandler());
    }

    public boolean needPhoneVerification() {
        return getSession().getUser().needPhoneVerification();
    }

    public void pausePolling() {
        // A null token removes every pending callback and message. A check that is already running
        // when this is called can still queue a new poll when it finishes.
        pollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * While this is null, neither condition in checkIfValidated matches, so polling never reports
     * success.
     */
    public void setVerificationType(VerificationType verificationType) {
        this.verificationType = verificationType;
    }
}
