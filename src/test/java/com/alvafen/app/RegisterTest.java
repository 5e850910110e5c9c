/*
 * Signs up a new account through the form, with the terms switched on. It closes the tour and
 * checks three things: the dashboard is on top, the user's email is the one typed, and a current
 * location exists.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.alvafen.R;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.domain.User;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J3: sign up on the login screen with the terms accepted; the new account's location opens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegisterTest {

    @BeforeClass
    public static void server() throws Exception {
        // No account is registered here, so the email typed below is free.
        StandIn.start("--email-verification=no");
    }

    @Test
    public void signUpOpensDashboard() throws Exception {
        Host host = StandIn.host();
        host.boot();
        host.command("tap sign_up_link");
        ((EditText) host.top().findViewById(R.id.first_name)).setText("Bea");
        ((EditText) host.top().findViewById(R.id.last_name)).setText("Ruiz");
        ((EditText) host.top().findViewById(R.id.email)).setText("bea@example.com");
        ((PasswordEditText) host.top().findViewById(R.id.password)).setText("secret12");
        ((CompoundButton) host.top().findViewById(R.id.terms_and_condition_switch)).setChecked(true);
        // The second tap on the same link submits the filled form.
        host.command("tap sign_up_link");
        // The new account's first dashboard opens the tour, closed here as in logInToDashboard.
        host.command("tap Finish");
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);
        assertEquals("bea@example.com", User.getInstance().getEmail());
        // A non-null current location shows that the new account came with a location.
        assertNotNull(AviOnSession_.getInstance_(host.top()).getCurrentLocation());
    }
}
