package com.alvafen.app;

import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.alvafen.R;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/**
 * The screens within a few touches of the start, on the 360x740 dp phone: on each, every text and
 * control shows, has room, lies on the screen and takes a touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start("--email-verification=no");
    }

    /**
     * Passes only when host.faults() is empty. Otherwise the message holds the screen label, the
     * host's screen dump and each fault on its own line.
     */
    private static void assertUsable(Host host, String screen) {
        List<String> faults = host.faults();
        assertTrue(screen + ":\n" + host.screen() + String.join("\n", faults), faults.isEmpty());
    }

    @Test
    public void theWayInFromTheStartIsUsable() throws Exception {
        Host host = StandIn.host();
        host.boot();
        assertUsable(host, "sign-in");
        host.command("tap sign_up_link");
        // The sign-up screen is checked while its form is still empty, before any field is set.
        assertUsable(host, "sign-up");
        ((EditText) host.top().findViewById(R.id.first_name)).setText("Cy");
        ((EditText) host.top().findViewById(R.id.last_name)).setText("Lam");
        ((EditText) host.top().findViewById(R.id.email)).setText("cy@example.com");
        ((PasswordEditText) host.top().findViewById(R.id.password)).setText("secret12");
        ((CompoundButton) host.top().findViewById(R.id.terms_and_condition_switch)).setChecked(true);
        // The same view id is tapped again, now with every field filled and the terms switch
        // checked, and the next screen is expected to be the tour.
        host.command("tap sign_up_link");
        assertUsable(host, "tour");
        host.command("tap Finish");
        assertUsable(host, "dashboard");
        host.command("tap avion_header_icon_help");
        assertUsable(host, "help");
        // Back leaves help for the dashboard, where the drawer is then opened.
        host.command("back");
        host.command("drawer");
        assertUsable(host, "drawer");
        host.command("tap Groups");
        assertUsable(host, "groups");
        // The drawer is reopened from groups, and its menu list is scrolled before the Settings
        // entry is tapped.
        host.command("drawer");
        host.command("scroll list_menu");
        host.command("tap Settings");
        assertUsable(host, "settings");
    }
}
