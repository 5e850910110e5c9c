/*
 * Logs in to the dashboard and shows that the session token works by calling GET /user, which
 * answers 200. It then opens the drawer, scrolls the menu and taps Log out. Afterwards it checks
 * that the login screen is back, that no user is authenticated and that the same token now gets
 * 401 from the server.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.domain.User;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J10: "Log out" in the dashboard's menu ends the server session and returns to the login screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LogoutTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=no");
        StandIn.register("ann@example.com", "secret12");
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        Host host = StandIn.host();
        host.boot();
        LoginTest.logInToDashboard(host, "ann@example.com", "secret12");
        assertTrue(host.screen(), host.top() instanceof DashboardActivity_);

        // The token is kept while logged in so it can be replayed after logout.
        String token = User.getInstance().getCredentials().getAuthenticationToken();
        assertEquals(200, StandIn.call("GET", "/user", null, token));
        // the lights are in range, so no overlay: the menu is the drawer's
        ((DrawerLayout) host.top().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView menu = host.top().findViewById(R.id.list_menu);
        // Scrolls the menu to its last row and lets the host settle for 2000 before the entry is
        // tapped by its text.
        menu.setSelection(menu.getCount() - 1);
        host.settle(2000);
        host.command("tap Log out");
        assertTrue(host.screen(), host.top() instanceof LoginRegisterActivity_);
        assertFalse(User.isAuthenticated());
        // Replaying the saved token shows that logout ended the session on the server, not only in
        // the app.
        assertEquals(401, StandIn.call("GET", "/user", null, token));
    }
}
