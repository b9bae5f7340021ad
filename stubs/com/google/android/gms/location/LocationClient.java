// Stand-in for Play services' old fused location client: hands on to Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
    private final LocationManager manager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> wrappers = new HashMap<LocationListener, android.location.LocationListener>();
    private volatile boolean connected;

    /**
     * The failure listener is ignored, so onConnectionFailed never fires, unlike Play services.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        // This turns true before onConnected runs, unlike Play services, where it follows the
        // connection.
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { callbacks.onConnected((Bundle) null); }
        });
    }

    public boolean isConnected() { return connected; }

    public void disconnect() {
        synchronized (wrappers) {
            for (android.location.LocationListener w : wrappers.values()) manager.removeUpdates(w);
            wrappers.clear();
        }
        connected = false;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener wrapper = new android.location.LocationListener() {
            public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
        synchronized (wrappers) { wrappers.put(listener, wrapper); }
        // Each enabled provider delivers its own fixes, so the listener may get several per
        // interval, not one fused fix.
        for (String p : PROVIDERS) {
            try {
                if (manager.isProviderEnabled(p)) manager.requestLocationUpdates(p, request.getInterval(), 0f, wrapper, Looper.getMainLooper());
            } catch (RuntimeException e) { /* provider missing or permission refused */ }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener w;
        synchronized (wrappers) { w = wrappers.remove(listener); }
        if (w != null) manager.removeUpdates(w);
    }

    public Location getLastLocation() {
        Location best = null;
        for (String p : PROVIDERS) {
            try {
                Location l = manager.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (RuntimeException e) { /* provider missing or permission refused */ }
        }
        return best;
    }
}
