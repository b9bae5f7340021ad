// Stand-in for the maps fragment: a renderer is not rebuilt; it holds one GoogleMap that keeps what it is given.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {}

    public synchronized GoogleMap getMap() {
        if (map == null) map = new GoogleMap();
        return map;
    }
}
