// Stand-in for a map marker.
package com.google.android.gms.maps.model;

/**
 * Immutable here; the Play services marker can be moved, retitled and removed.
 */
public final class Marker {
    private final String id;
    private final LatLng position;
    private final String title;

    public Marker(String id, LatLng position, String title) { this.id = id; this.position = position; this.title = title; }
    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
}
