/*
 * Boots the app once and logs in twice on the same login screen, first with an empty email and
 * then with a wrong password for the account registered in setup. After each attempt it checks
 * that the invalid-credentials text shows and that no user is authenticated. The helper error
 * first asserts that the error container is visible and only then reads the title text. That way a
 * hidden container fails the test instead of matching text left from an earlier attempt.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.domain.User;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J2 errors: an empty email and a wrong password (the server's 401) show the app's own errors. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginErrorsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class, before the test, so that the account exists when the wrong
        // password is tried.
        StandIn.start("--email-verification=no");
        StandIn.register("ann@example.com", "secret12");
    }

    private static String error(Activity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_login_register_container).getVisibility());
        return ((TextView) screen.findViewById(R.id.login_error_message_tittle)).getText().toString();
    }

    @Test
    public void emptyEmailAndWrongPasswordShowErrors() throws Exception {
        Host host = StandIn.host();
        host.boot();
        Activity screen = host.top();

        // Only the email is wrong here: the password is the registered one.
        LoginTest.logIn(host, "", "secret12");
        assertEquals(screen.getString(R.string.login_error_invalid_credentials), error(screen));
        assertFalse(User.isAuthenticated());

        LoginTest.logIn(host, "ann@example.com", "wrong-one");
        // The failed login must keep this activity on top, since both error checks read from the
        // activity captured after boot.
        assertTrue(host.top() instanceof LoginRegisterActivity_);
        assertEquals(screen.getString(R.string.login_error_invalid_credentials), error(screen));
        assertFalse(User.isAuthenticated());
    }
}
