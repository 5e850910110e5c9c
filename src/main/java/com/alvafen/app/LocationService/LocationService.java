/*
 * Keeps the user's monthly sunrise and sunset times in the session, based on the device location,
 * through one shared instance. start() runs off the main thread. For an authenticated user with
 * location permission, it sends the last known fix of every provider to calculateSunriseSunset.
 * When no provider has a fix, it asks the network provider for updates, and the listener removes
 * itself after the first fix. LocationUpdateEvent objects from the EventManager take the same
 * path. Each calculation builds twelve monthly sunrise/sunset pairs for the coordinate and passes
 * them, with latitude and longitude, to AviOnSession.updateCoordinate.
 */
package com.alvafen.app.LocationService;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;


import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.GeoCoordinate;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.LocationUpdateEvent;
import com.alvafen.event.Subscriber;
import com.alvafen.util.DateUtils;
import com.alvafen.util.PermissionsHelper;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class LocationService implements Subscriber {
    private static String TAG = LocationService.class.getSimpleName();
    public static final String GPS_PROVIDER = "gps";
    public static final String NETWORK_PROVIDER = "network";
    /**
     * Passed to requestLocationUpdates as its minimum distance, so later updates need a move of at
     * least 10000 m.
     */
    public static final float MIN_ACCURACY_METERS = 10000;
    /**
     * Works out to 10 × 60 × 1000 = 600000 ms. It is the minimum time between updates passed to
     * requestLocationUpdates.
     */
    public static final int MAX_FIX_TIME_MILLIS = 10 * 60 * 1000;

    private String lastProvider;
    /**
     * This service registers itself on this EventManager after injection and unregisters in
     * finalize. LocationUpdateEvent objects reach onEvent through it.
     */
    private EventManager eventManager = new EventManager();

    @RootContext
    protected Context context;
    @SystemService
    protected LocationManager locationManager;
    @Bean
    protected AviOnSession session;

    /**
     * Every provider that has a cached fix starts its own calculation, so several cached fixes
     * cause several session updates. Updates are requested only when no provider has any cached
     * fix.
     */
    private void manageLocation() {
        AviOnLogger.d(TAG, "manageLocation()");
        List<String> providers = locationManager.getAllProviders();
        boolean found = false;
        for (String provider : providers) {
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null) {
                calculateSunriseSunset(loc);
                found = true;
            }
        }
        if (!found) {
            AviOnLogger.i(TAG, "request Location Updates");
            registerLocationUpdates();
        }
    }

    /**
     * Runs after the injected fields are set, so events reaching onEvent find session and
     * locationManager in place.
     */
    @AfterInject
    void afterInject() {
        eventManager.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        eventManager.unregister(this);
        super.finalize();
    }

    /* Event handling */
    public void onEvent(LocationUpdateEvent event) {
        // The coordinate goes straight to the background calculation. A null coordinate is only
        // logged there.
        calculateSunriseSunset(event.getCoordinate());
    }

    /**
     * Called from manageLocation on a background thread. The annotation moves the request to the
     * main thread, whose Looper then delivers the listener callbacks. Only the network provider is
     * asked, and any exception is logged, leaving no updates registered.
     */
    @UiThread
    protected void registerLocationUpdates() {
        try {
            locationManager.requestLocationUpdates(NETWORK_PROVIDER, MAX_FIX_TIME_MILLIS, MIN_ACCURACY_METERS, locationListener);
        } catch (Exception e) {
            e.printStackTrace();
            AviOnLogger.e(TAG, "Error requesting location updates");
        }
    }

    /**
     * Does nothing for an unauthenticated user. Without location permission it only logs, so start
     * must be called again after permission is granted to get a calculation.
     */
    @Background
    public void start() {
        AviOnLogger.i(TAG, "Start checking");
        if (User.isAuthenticated()) {
            if (PermissionsHelper.isLocationPermissionGranted(context)) {
                manageLocation();
            } else {
                AviOnLogger.i(TAG, "We don't have permissions yet");
            }
        }
    }

    /**
     * Removes the listener only while permission is granted. The listener calls this after its
     * first fix, which makes the updates one-shot.
     */
    public void stop() {
        AviOnLogger.i(TAG, "Stop checking");
        if (PermissionsHelper.isLocationPermissionGranted(context)) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Converts the platform Location to a GeoCoordinate and goes through the public overload, so
     * the calculation runs on the background executor.
     */
    private void calculateSunriseSunset(Location location) {
        AviOnLogger.i(TAG, "Calculate sunset/sunrise for location: " + location.toString());
        calculateSunriseSunset(GeoCoordinate.create(location));
    }

    /**
     * Builds one SunConfiguration per month for the twelve months starting today, in the device
     * time zone. It then replaces the session's coordinate and sun table in a single call.
     */
    @Background
    public void calculateSunriseSunset(GeoCoordinate coordinate) {
        AviOnLogger.i(TAG, "Calculate sunset/sunrise for coordinate: " + coordinate);
        if (coordinate != null) {
            com.luckycatlabs.sunrisesunset.dto.Location sunLocation = new com.luckycatlabs.sunrisesunset.dto.Location(coordinate.getLatitude(), coordinate.getLongitude());
            com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator sunCalculator = new com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator(sunLocation, TimeZone.getDefault());
            // Parses the day-month-year strings built below. A month whose string fails to parse
            // is skipped, leaving fewer than twelve entries.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");

            Calendar nowCalendar = DateUtils.get().calendar();
            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, matching the loop counter
            // i.
            int actualMonth = nowCalendar.get(Calendar.MONTH) + 1;

            List<SunConfiguration> sunConfigurationList = Lists.newArrayList();

            // Months before the current one come from next year, and the current month starts at
            // today, so the list runs forward one year. Example: in month 5 on day 15, months 1 to
            // 4 use day 1 of next year, month 5 uses day 15 of this year, and months 6 to 12 use
            // day 1 of this year.
            for (int i = 1; i <= 12; i++) {
                int year = nowCalendar.get(Calendar.YEAR);
                int day = 1;

                if (i < actualMonth) {
                    year++;
                } else if (i == actualMonth) {
                    day = nowCalendar.get(Calendar.DAY_OF_MONTH);
                }

                // For the case above, month 5 yields "15-5-" followed by the current year.
                String date = day + "-" + i + "-" + year;
                Date monthDate = null;

                try {
                    monthDate = dateFormat.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (monthDate != null) {
                    Calendar calendar = DateUtils.get().calendar(monthDate);
                    // The calculator was built with the default time zone, so both results are
                    // local clock times for this date.
                    Calendar sunrise = sunCalculator.getOfficialSunriseCalendarForDate(calendar); //Calculate sunrise
                    Calendar sunset = sunCalculator.getOfficialSunsetCalendarForDate(calendar); //Calculate sunset
                    // The month is stored as i, 1 to 12, not as a zero-based Calendar.MONTH value.
                    SunConfiguration sunConfiguration = new SunConfiguration(sunrise.getTime(), sunset.getTime(), i);
                    sunConfigurationList.add(sunConfiguration);
                }
            }
            AviOnLogger.i(TAG, "Calling session.updateCoordinate(sunLocation");
            // The library's Location returns its coordinates as number objects, hence the
            // doubleValue() calls.
            session.updateCoordinate(sunLocation.getLatitude().doubleValue(), sunLocation.getLongitude().doubleValue(), sunConfigurationList);
        }
    }

    private String getProvider() {
        if (locationManager.isProviderEnabled(GPS_PROVIDER) && (lastProvider == null || (lastProvider.equals(NETWORK_PROVIDER)))) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            lastProvider = locationManager.getBestProvider(criteria, true);
        } else {
            lastProvider = NETWORK_PROVIDER;
        }
        AviOnLogger.i(TAG, "Provider " + lastProvider);
        return lastProvider;
    }

    private boolean checkAccuracy(double accuracy) {
        return accuracy >= MIN_ACCURACY_METERS;
    }

    /**
     * Only onLocationChanged acts. A non-null fix first unregisters the listener through stop()
     * and then starts the calculation, so at most one fix is used per registration. Exceptions are
     * logged instead of being thrown back into the location callback.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                AviOnLogger.i(TAG, "New location found: " + location);
                if (location != null) {
                    stop();
                    calculateSunriseSunset(location);
                }
            } catch (Exception e) {
                AviOnLogger.e(TAG, e.toString());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            AviOnLogger.i(TAG, "onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            AviOnLogger.i(TAG, "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            AviOnLogger.i(TAG, "onStatusChanged");
        }
    };
}
