// Stand-in for the maps object: draws nothing, but keeps its markers, camera and info-window listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextId;
    private CameraPosition camera;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {}

    /**
     * Ignored here; Play services shows the device's location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {}
    public UiSettings getUiSettings() { return uiSettings; }
    public synchronized void clear() { markers.clear(); }

    public synchronized Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + (nextId++), options.getPosition(), options.getTitle());
        markers.add(m);
        return m;
    }

    public synchronized List<Marker> getMarkers() { return new ArrayList<Marker>(markers); }
    /**
     * The camera jumps at once, unlike Play services, where it moves over an animation.
     */
    public void animateCamera(CameraUpdate update) { camera = update.position; }
    public CameraPosition getCameraPosition() { return camera; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return infoWindowClickListener; }
}
