// Stand-in for the marker icon factory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}
    /**
     * The resource or bitmap is ignored and every descriptor is empty, unlike Play services.
     */
    public static BitmapDescriptor fromResource(int resId) { return new BitmapDescriptor(); }
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(); }
}
