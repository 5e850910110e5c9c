/*
 * With verification mandatory, logs in, clears the user in memory, boots again and checks that the
 * stored, unverified user lands on email validation.
 */
package com.alvafen.app;

import static org.junit.Assert.assertTrue;

import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J1: a later start routes a stored user whose email the server wants verified to email validation. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BootUnverifiedTest {

    @BeforeClass
    public static void server() throws Exception {
        // The mandatory setting is what sends the stored user to email validation instead of the
        // dashboard.
        StandIn.start("--email-verification=mandatory");
        StandIn.register("ann@example.com", "secret12");
    }

    @Test
    public void storedUnverifiedUserOpensEmailValidation() throws Exception {
        // The same login-and-restart helper the logged-in start test uses.
        Host host = BootLoggedInTest.loginAndStartAgain();
        assertTrue(host.screen(), host.top() instanceof EmailValidationActivity_);
    }
}
