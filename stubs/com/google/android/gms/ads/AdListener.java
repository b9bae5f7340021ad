// Stand-in for the Play services ads listener: an ad service is not rebuilt here; the callbacks do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {}
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClosed() {}
    public void onAdLeftApplication() {}
}
