package com.alvafen.app;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStarts() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app);
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(splash);
    }
}
