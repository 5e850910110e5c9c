package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.domain.User;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * J1: a later start reads the stored (encrypted) user and location back and routes a logged-in
 * user to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BootLoggedInTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=no");
        StandIn.register("ann@example.com", "secret12");
    }

    /** Logs in, forgets the user held in memory as a new process would, and starts again. */
    static Host loginAndStartAgain() throws Exception {
        Host host = StandIn.host();
        host.boot();
        LoginTest.logInToDashboard(host, "ann@example.com", "secret12");
        host.waitFor(1);
        User.setCurrentUser(null);
        Host again = StandIn.host();
        again.boot();
        return again;
    }

    @Test
    public void storedUserOpensDashboard() throws Exception {
        Host host = loginAndStartAgain();
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);
        assertEquals("ann@example.com", User.getInstance().getEmail());
        assertNotNull(AviOnSession_.getInstance_(host.top()).getCurrentLocation());
    }
}
