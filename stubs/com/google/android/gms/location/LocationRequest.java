// Stand-in for the fused location request: holds the interval that LocationClient hands to LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval;

    private LocationRequest() {}
    public static LocationRequest create() { return new LocationRequest(); }
    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public LocationRequest setFastestInterval(long millis) { return this; }
    public LocationRequest setPriority(int priority) { return this; }
    public long getInterval() { return interval; }
}
