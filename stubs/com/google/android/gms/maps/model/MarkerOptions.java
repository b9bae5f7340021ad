// Stand-in for the maps marker options.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions() {}
    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    /**
     * The icon is stored but no getIcon exists, unlike Play services.
     */
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
}
