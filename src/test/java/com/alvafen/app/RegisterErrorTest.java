/*
 * Opens the sign-up form and fills it with the email already registered in setup. It accepts the
 * terms and submits. It then checks that the app stays on the login-register activity, that the
 * error container is visible with the mail-in-use text, and that no user is authenticated.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.domain.User;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J3 error: the server's 422 for an email already taken is shown as the app's "in use" error. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegisterErrorTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=no");
        // Registering this email before the test is what makes the sign-up's email already taken.
        StandIn.register("ann@example.com", "secret12");
    }

    @Test
    public void emailInUseIsShown() throws Exception {
        Host host = StandIn.host();
        host.boot();
        // The first tap on this link switches the screen to the sign-up form.
        host.command("tap sign_up_link");
        ((EditText) host.top().findViewById(R.id.first_name)).setText("Ann");
        ((EditText) host.top().findViewById(R.id.last_name)).setText("Other");
        ((EditText) host.top().findViewById(R.id.email)).setText("ann@example.com");
        ((PasswordEditText) host.top().findViewById(R.id.password)).setText("secret12");
        ((CompoundButton) host.top().findViewById(R.id.terms_and_condition_switch)).setChecked(true);
        // The same command now submits the filled form.
        host.command("tap sign_up_link");

        assertTrue(host.top() instanceof LoginRegisterActivity_);
        // Visibility is checked before the text, so hidden error text cannot pass.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.error_login_register_container).getVisibility());
        assertEquals(host.top().getString(R.string.login_error_mail_in_use),
                ((TextView) host.top().findViewById(R.id.login_error_message_tittle)).getText().toString());
        assertFalse(User.isAuthenticated());
    }
}
