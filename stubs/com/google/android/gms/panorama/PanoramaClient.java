// Stand-in for Play services' panorama client: no panorama viewer here, so it reports that it cannot connect.
package com.google.android.gms.panorama;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PanoramaClient {
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

    public interface OnPanoramaInfoLoadedListener {
        void onPanoramaInfoLoaded(ConnectionResult result, Intent viewerIntent);
    }

    public PanoramaClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING)); }
        });
    }

    public void loadPanoramaInfo(OnPanoramaInfoLoadedListener listener, Uri uri) {
        listener.onPanoramaInfoLoaded(new ConnectionResult(ConnectionResult.SERVICE_MISSING), null);
    }
}
