/* Stand-in for the location services' request (not served here): the update interval it asks for. */
package com.google.android.gms.location;

public class LocationRequest {
    long interval = 1000;

    /** interval in ms */
    public LocationRequest a(long interval) {
        this.interval = interval;
        return this;
    }

    /** fastest interval in ms; the platform's GPS provider has no such setting */
    public LocationRequest b(long fastestInterval) {
        return this;
    }

    /** priority; the stand-in always uses the GPS provider */
    public LocationRequest a(int priority) {
        return this;
    }
}
