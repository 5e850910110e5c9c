package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.domain.User;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** B1 on a 401: the sync refreshes the expired session (PUT /sessions) and the user stays logged in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TokenRefreshTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=no", "--token-ttl=8");
        StandIn.register("ann@example.com", "secret12");
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        Host host = StandIn.host();
        host.boot();
        LoginTest.logInToDashboard(host, "ann@example.com", "secret12");
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);
        String token = User.getInstance().getCredentials().getAuthenticationToken();

        host.waitFor(24);
        // A direct call with the token from login returns 401, which shows that the server has
        // expired it.
        assertEquals(401, StandIn.call("GET", "/user", null, token));
        String refreshed = User.getInstance().getCredentials().getAuthenticationToken();
        // A different token in the app's credentials shows that the sync replaced it after the
        // 401.
        assertNotEquals(token, refreshed);
        assertTrue(host.top() instanceof DashboardActivity_);
    }
}
