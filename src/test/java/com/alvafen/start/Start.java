package com.alvafen.start;

import android.app.Application;
import android.app.QueuedWork;
import android.provider.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The start (host side, run by scripts/start.sh through JUnitCore, not by surefire): boots the app
 * under Robolectric and runs the user's actions read from stdin, one a line, printing what the app
 * shows after each: print, tap &lt;id-name or text&gt;, type &lt;id-name&gt; &lt;text&gt;, back,
 * wait &lt;seconds&gt;, png &lt;file&gt;, hold, scroll, drawer, push KEY=VALUE..., notifications
 * (README "## Start"). It ends at end of input. As a phone keeps an installed app's data, the
 * app's data folder (preferences, database, files) is kept between starts in the folder that
 * -Dalvafen.start.storage names, if any.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The folder that keeps the app's data between starts; null keeps nothing. */
    private static final String STORAGE = System.getProperty("alvafen.start.storage");

    /**
     * A device has an ANDROID_ID (the REST logging and the store's key read it); Robolectric's has none.
     * Its windows are drawn to surfaces, as the platform's drag and drop needs.
     */
    @BeforeClass
    public static void device() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        ShadowView.setUseRealDrawTraversals(true);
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
            // as on a phone, an uncaught exception on the main thread goes to the thread's handler
            // (the app's, if it set one, which hands on to Android's) and ends the app
            System.out.println("the app crashed: " + crash);
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            throw crash;
        } finally {
            keepStorage(RuntimeEnvironment.getApplication());
        }
    }

    /** Puts the kept data back into the app's data folder, before the application is created. */
    static void restoreStorage(Application app) {
        if (STORAGE != null && new File(STORAGE).isDirectory()) {
            copy(new File(STORAGE).toPath(), app.getDataDir().toPath());
        }
    }

    /** Keeps the app's data folder, once the preference writes still queued are done. */
    private static void keepStorage(Application app) {
        if (STORAGE != null) {
            QueuedWork.waitToFinish();
            delete(new File(STORAGE).toPath());
            copy(app.getDataDir().toPath(), new File(STORAGE).toPath());
        }
    }

    private static void copy(Path from, Path to) {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't copy the app's data from " + from + " to " + to, e);
        }
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(f);
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't remove " + dir, e);
        }
    }
}
