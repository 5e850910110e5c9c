package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * J5: a login the server marks for mandatory email verification opens email validation; "send"
 * resends the mail, and the poll notices the confirmation made outside the app.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EmailValidationTest {

    @BeforeClass
    public static void server() throws Exception {
        // The server runs once for the class, with mandatory verification, so every login lands on
        // validation.
        StandIn.start("--email-verification=mandatory");
        StandIn.register("ann@example.com", "secret12");
    }

    @Test
    public void resendThenConfirmationOpensDashboard() throws Exception {
        Host host = StandIn.host();
        host.boot();
        LoginTest.logIn(host, "ann@example.com", "secret12");
        // host.screen() is the failure message, so a wrong screen shows its whole view tree.
        assertTrue(host.screen(), host.top() instanceof EmailValidationActivity_);

        host.command("tap send");
        assertEquals(host.top().getString(R.string.email_validation_email_sent),
                ((TextView) host.top().findViewById(R.id.title)).getText().toString());

        assertEquals(200, StandIn.call("POST", "/_admin/confirm_email?email=ann@example.com", null));
        // Eleven seconds on the paused looper give the validation screen's poll time to see the
        // confirmed address.
        host.waitFor(11);
        host.command("tap Finish");
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);
    }
}
