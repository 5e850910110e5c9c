/*
 * Logs in with email verification mandatory, taps "wrong" to open the change-email screen, enters
 * a new address with the password and submits. Checks that the app returns to email validation
 * with the new address held in memory and stored as the last email, and that StandIn accepts a
 * session with it.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alvafen.R;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.validation.ChangeEmailActivity_;
import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J6: "wrong email" on email validation changes the account's email on the server and in the app. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChangeEmailTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=mandatory");
        StandIn.register("ann@example.com", "secret12");
    }

    @Test
    public void changedEmailIsSavedAndUsedToLogIn() throws Exception {
        Host host = StandIn.host();
        host.boot();
        // logIn is used, not logInToDashboard, since the account cannot reach the dashboard before
        // verifying its email.
        LoginTest.logIn(host, "ann@example.com", "secret12");
        host.command("tap wrong");
        assertTrue(host.screen(), host.top() instanceof ChangeEmailActivity_);

        ((EditText) host.top().findViewById(R.id.new_email)).setText("ann.lee@example.com");
        ((PasswordEditText) host.top().findViewById(R.id.password)).setText("secret12");
        host.command("tap change");
        assertTrue(host.screen(), host.top() instanceof EmailValidationActivity_);
        // The user held in memory.
        assertEquals("ann.lee@example.com", User.getInstance().getEmail());
        // The stored last-used email.
        assertEquals("ann.lee@example.com", UserManager.getLastUserEmail());
        // 200 shows the server now logs the account in with the new address and the same password.
        assertEquals(200, StandIn.call("POST", "/sessions", "{\"email\":\"ann.lee@example.com\",\"password\":\"secret12\"}"));
    }
}
