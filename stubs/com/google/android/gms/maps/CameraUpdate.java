// Stand-in for a map camera move: holds the target position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;
    CameraUpdate(CameraPosition position) { this.position = position; }
}
