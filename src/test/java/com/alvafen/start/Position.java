package com.alvafen.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Host side of the start and the tests (not app logic): where the phone is. The position comes
 * from -Dalvafen.phone.position=LATITUDE,LONGITUDE (default Greenwich, 51.4779,-0.0015; empty for
 * a phone with no fix yet); each location provider is on and has it as its last fix, so whichever
 * provider the app asks answers with it.
 */
final class Position {

    static final String DEFAULT = "51.4779,-0.0015";

    private Position() {
    }

    static void set(Application app) {
        String position = System.getProperty("alvafen.phone.position", DEFAULT).trim();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, true);
            if (!position.isEmpty()) {
                String[] latLon = position.split(",");
                Location fix = new Location(provider);
                fix.setLatitude(Double.parseDouble(latLon[0].trim()));
                fix.setLongitude(Double.parseDouble(latLon[1].trim()));
                fix.setAccuracy(20);
                fix.setTime(System.currentTimeMillis());
                shadowOf(manager).setLastKnownLocation(provider, fix);
            }
        }
    }
}
