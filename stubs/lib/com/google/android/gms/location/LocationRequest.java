/* Stand-in for the location services' request (not served here): the update interval it asks for. */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * One second unless set; the library's default interval is one hour.
     */
    long interval = 1000;

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** the platform's GPS provider has no such setting */
    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }

    /** the stand-in always uses the GPS provider */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
