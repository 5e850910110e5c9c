/*
 * Boots the app, logs in with the account registered in setup and closes the tour. It then checks
 * that the dashboard is on top with an authenticated user, a current location and at least one
 * product. logIn writes the email and password into the fields of whatever activity is on top and
 * taps sign-in. logInToDashboard adds the Finish tap that closes the tour. Both helpers are static
 * so that the error, logout and node tests in this package reuse them.
 */
package com.alvafen.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alvafen.R;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.domain.User;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

/** J2: log in on the login screen; the products and the location's changes are downloaded. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=no");
        StandIn.register("ann@example.com", "secret12");
    }

    static void logIn(Host host, String email, String password) throws Exception {
        ((EditText) host.top().findViewById(R.id.email)).setText(email);
        ((PasswordEditText) host.top().findViewById(R.id.password)).setText(password);
        // The fields are filled before this tap, so the sign-in reads both values.
        host.command("tap sign_in_button");
    }

    /** Logs in; the first dashboard opens the tour, which the user closes. */
    static void logInToDashboard(Host host, String email, String password) throws Exception {
        logIn(host, email, password);
        host.command("tap Finish");
    }

    @Test
    public void loginOpensDashboardWithTheLocation() throws Exception {
        Host host = StandIn.host();
        host.boot();
        logInToDashboard(host, "ann@example.com", "secret12");
        // host.screen() is the assertion message, so a failure prints what was on screen.
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);
        assertTrue(User.isAuthenticated());
        assertNotNull(AviOnSession_.getInstance_(host.top()).getCurrentLocation());
        assertTrue(ProductsManager_.getInstance_(host.top()).getProducts().getProductList().size() > 0);
        // the API calls' log lines name no session token
        String token = User.getInstance().getCredentials().getAuthenticationToken();
        // The token is read only after login succeeded. Every captured log message is then checked
        // for it, so a single log line holding the token fails the test.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
    }
}
