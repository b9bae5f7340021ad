// Stand-in for the Play services banner: an empty view that never has an ad to show (no fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) { super(context); }
    public void setAdSize(AdSize size) {}
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public void loadAd(AdRequest request) {
        if (listener != null) post(new Runnable() { public void run() { listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); } });
    }
    public void resume() {}
    public void pause() {}
    public void destroy() {}
}
