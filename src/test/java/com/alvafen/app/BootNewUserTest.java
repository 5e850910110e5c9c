/*
 * Starts StandIn, boots the app with no stored user and checks that the first screen on top is the
 * login screen.
 */
package com.alvafen.app;

import static org.junit.Assert.assertTrue;

import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J1: the start routes a new user from the splash to the login screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BootNewUserTest {

    @BeforeClass
    public static void server() throws Exception {
        // No options are passed, unlike the tests that register an account first.
        StandIn.start();
    }

    @Test
    public void newUserSeesLogin() throws Exception {
        Host host = StandIn.host();
        host.boot();
        // The screen's content is the failure message, to show where the start stopped.
        assertTrue(host.screen(), host.top() instanceof LoginRegisterActivity_);
    }
}
