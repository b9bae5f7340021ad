// Stand-in for Play services' panorama client. The panorama viewer is a renderer and is not rebuilt:
// connecting always succeeds, and the info for a file that exists is a plain viewer intent for it.
package com.google.android.gms.panorama;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import java.io.File;

public class PanoramaClient {
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

    public interface OnPanoramaInfoLoadedListener {
        void onPanoramaInfoLoaded(ConnectionResult result, Intent viewerIntent);
    }

    public PanoramaClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { callbacks.onConnected(null); }
        });
    }

    public void disconnect() {
    }

    public void loadPanoramaInfo(OnPanoramaInfoLoadedListener listener, Uri uri) {
        if (uri != null && uri.getPath() != null && new File(uri.getPath()).isFile())
            listener.onPanoramaInfoLoaded(new ConnectionResult(ConnectionResult.SUCCESS),
                    new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg"));
        else
            listener.onPanoramaInfoLoaded(new ConnectionResult(ConnectionResult.INTERNAL_ERROR), null);
    }
}
