package com.alvafen.start;

import android.provider.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start (host side, run by scripts/start.sh through JUnitCore, not by surefire): boots the app
 * under Robolectric and runs the user's actions read from stdin, one a line, printing what the app
 * shows after each: print, tap &lt;id-name or text&gt;, type &lt;id-name&gt; &lt;text&gt;, back,
 * wait &lt;seconds&gt;, png &lt;file&gt;. It ends at end of input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartInstrumentation.class, qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** A device has an ANDROID_ID (the REST logging and the store's key read it); Robolectric's has none. */
    @BeforeClass
    public static void device() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        try {
            host.boot();
            System.out.println("started: " + (host.top() == null ? "(no activity)" : host.top().getClass().getName()));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                host.command(line);
                System.out.flush();
            }
        } catch (RuntimeException | Error crash) {
            // as on a phone, an uncaught exception on the main thread ends the app
            System.out.println("the app crashed: " + crash);
            throw crash;
        }
    }
}
