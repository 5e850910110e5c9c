/*
 * Holds a latitude and longitude in degrees and measures the ground distance between two points on
 * a sphere of radius R, at one of three precisions chosen through Accuracy. The shorter overloads
 * default to LOW, and the Location overload converts its argument first. Each measurement is
 * logged at debug level. Instances are made only through the static create factories.
 */
package com.alvafen.domain;

import com.alvafen.app.logger.AviOnLogger;
import com.google.gson.annotations.Expose;

public class GeoCoordinate {

    private static String TAG = GeoCoordinate.class.getSimpleName();
    private static long R = 6371000; // Earth's mean radius in meters

    @Expose
    private double latitude;

    @Expose
    private double longitude;

    private GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static GeoCoordinate create(android.location.Location location) {
        return new GeoCoordinate(location.getLatitude(), location.getLongitude());
    }

    public static GeoCoordinate create(double latitude, double longitude) {
        return new GeoCoordinate(latitude, longitude);
    }

    public double distanceFromInMeters(GeoCoordinate other, Accuracy accuracy) {
        double result = accuracy.distanceInMeters(this, other);

        AviOnLogger.d(TAG, "Distance from " + this + " to " + other + ": " + result);

        return result;
    }

    public double distanceFromInMeters(GeoCoordinate other) {
        return distanceFromInMeters(other, Accuracy.LOW);
    }

    public double distanceFromInMeters(android.location.Location other) {
        return distanceFromInMeters(GeoCoordinate.create(other));
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GeoCoordinate that = (GeoCoordinate) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with the bit-based hashCode.
        if (Double.compare(that.latitude, latitude) != 0)
            return false;

        return Double.compare(that.longitude, longitude) == 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLatitudeInRadians() {
        return latitude * (Math.PI / 180);
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLongitudeInRadians() {
        return longitude * (Math.PI / 180);
    }

    public int hashCode() {
        long temp = Double.doubleToLongBits(this.latitude);
        // Folds each 64-bit pattern to 32 bits by XORing its halves, the same mix Double.hashCode
        // uses, then combines the two results with 31.
        int result = (int) (temp ^ temp >>> 32);
        temp = Double.doubleToLongBits(this.longitude);
        result = 31 * result + (int) (temp ^ temp >>> 32);
        return result;
    }

    public String toString() {
        return "{" + latitude + ", " + longitude + "}";
    }

    /**
     * Each constant supplies its own formula: all convert the degrees to radians and scale the
     * resulting angle by R.
     */
    enum Accuracy {
        LOW() {
            public double distanceInMeters(GeoCoordinate gc1, GeoCoordinate gc2) {
                double lat1 = gc1.getLatitudeInRadians();
                double lat2 = gc2.getLatitudeInRadians();
                double lon1 = gc1.getLongitudeInRadians();
                double lon2 = gc2.getLongitudeInRadians();

                // Equirectangular approximation: the longitude gap is shrunk by the cosine of the
                // mean latitude and treated as flat. Example: two points one degree of latitude
                // apart give y ≈ 0.017453 rad, about 111195 m. Error grows with distance and near
                // the poles.
                double x = (lon2-lon1) * Math.cos((lat1+lat2)/2);
                double y = (lat2 -lat1);
                double result = Math.sqrt(x*x + y*y);

                return result * R;
            }
        },
        MEDIUM() {
            public double distanceInMeters(GeoCoordinate gc1, GeoCoordinate gc2) {
                double lat1 = gc1.getLatitudeInRadians();
                double lat2 = gc2.getLatitudeInRadians();
                double deltaLon = gc2.getLongitudeInRadians() - gc1.getLongitudeInRadians();
                double term1 = Math.sin(lat1) * Math.sin(lat2);
                double term2 = Math.cos(lat1) * Math.cos(lat2) * Math.cos(deltaLon);
                // Spherical law of cosines. For nearby points, rounding can push the sum just past
                // 1, where acos would return NaN, so it is clamped to [-1, 1].
                double d = Math.acos(Math.min(1.0, Math.max(-1.0, term1 + term2)));

                return d * R;
            }
        },
        HIGH() {
            public double distanceInMeters(GeoCoordinate gc1, GeoCoordinate gc2) {
                double lat1 = gc1.getLatitudeInRadians();
                double lat2 = gc2.getLatitudeInRadians();
                double lon1 = gc1.getLongitudeInRadians();
                double lon2 = gc2.getLongitudeInRadians();

                double dLat = (lat2 - lat1);
                double dLon = (lon2 - lon1);

                // Haversine formula, which stays accurate for short distances; atan2 of sqrt(a)
                // and sqrt(1 - a) gives the central angle.
                double a = Math.pow(Math.sin(dLat / 2), 2) +
                        Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
                double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

                return R * c;
            }
        };

        private Accuracy() {

        }

        public abstract double distanceInMeters(GeoCoordinate from, GeoCoordinate to);
    }

}
