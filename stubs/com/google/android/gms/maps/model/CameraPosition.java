// Stand-in for the maps camera position.
package com.google.android.gms.maps.model;

/**
 * Has no bearing field, unlike the Play services class.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;

    CameraPosition(LatLng target, float zoom, float tilt) { this.target = target; this.zoom = zoom; this.tilt = tilt; }

    public static final class Builder {
        private LatLng target;
        private float zoom, tilt;
        public Builder() {}
        public Builder target(LatLng t) { target = t; return this; }
        public Builder zoom(float z) { zoom = z; return this; }
        public Builder tilt(float t) { tilt = t; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, tilt); }
    }
}
