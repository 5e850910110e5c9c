package core.common.app;

import android.app.Application;

import org.threeten.bp.zone.ZoneRulesProvider;

/**
 * Prepares the libraries the app needs before the rest of its start-up: loads the ThreeTen BP
 * time-zone rules that DateUtils works with, so the first date call does not pay for it.
 */
public final class AppLibraryInitializer {

    private AppLibraryInitializer() {
    }

    public static void init(Application application) {
        ZoneRulesProvider.getAvailableZoneIds();
    }
}
