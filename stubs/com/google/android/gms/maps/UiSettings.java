// Stand-in for the map's UI settings: the values are only kept.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {}
    public void setMyLocationButtonEnabled(boolean b) {}
    public void setZoomControlsEnabled(boolean b) {}
    public void setZoomGesturesEnabled(boolean b) {}
    public void setTiltGesturesEnabled(boolean b) {}
    public void setScrollGesturesEnabled(boolean b) {}
    public void setRotateGesturesEnabled(boolean b) {}
    public void setCompassEnabled(boolean b) {}
}
