/*
 * Shows the intro pages of the SiteGuidepage group in a WebView, one local file at a time, taken
 * from a list held by the parent. setContentFiles loads the first page. A fling calls setNextFile
 * or setPrevFile, which wrap around, reload through setWebpage and tell the parent to switch its
 * audio. filepos and filelistsize are shared by these methods and by getCurrentFile and
 * getCurrentIdx. Lifecycle callbacks pause, resume and destroy the WebView and an optional bottom
 * banner ad, and the parent's custom button cycles the WebView font size.
 */
package ixviLio.Guide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ixviLio.Action.ActionHandler;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Util.Andr.WebViewEx;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class TabIntro extends Activity {

    /**
     * The enclosing SiteGuidepage, found with getParent. initWebView, setContentFiles and
     * setupAdView dereference it, so the activity must run inside that group; onResume and onStart
     * fetch it again if it is still null.
     */
    private SiteGuidepage parent = null;
    private WebViewEx webview;
    private TextView textview_pos;

    /**
     * Pages from the parent for ID_INTRO. While the list is non-empty, filepos is the index of the
     * shown page and stays within 0..filelistsize-1.
     */
    private ArrayList<File> filelist;
    private int filelistsize = 0;
    private int filepos = 0;

    /**
     * Null when there is no ad unit id, so every lifecycle use checks it first.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.parent = (SiteGuidepage)getParent();

            setContentView(R.layout.tab_browser);

            this.webview = (WebViewEx)findViewById(R.id.webview);
            this.textview_pos = (TextView)findViewById(R.id.pos);

            // The font size, URL override and fling handling are set before setContentFiles loads
            // the first page.
            initWebView();
            setContentFiles();

            setupAdView();
        } catch (Throwable e) {
            U.dumpException(this, e);
        }
    }
    @Override
    protected void onResume() {
        try {
            super.onResume();

            if(this.parent == null) {
                this.parent = (SiteGuidepage)getParent();
            }
            // Tells the group that this tab is now in front.
            this.parent.tabSwitched(SiteGuidepage.ID_INTRO);

            // The custom button belongs to the parent and other tabs put their own image on it, so
            // it is refreshed on every resume.
            setCustomButtonImage(Const.getWebViewFontSize(this));

            // A failing reflective call is only logged inside callHiddenWebViewMethod, so
            // resumeTimers still runs.
            callHiddenWebViewMethod(this, this.webview, "onResume");
            this.webview.resumeTimers();

            if(null!=this.adView) {
                this.adView.resume();
            }
        } catch (Throwable e) {
            U.dumpException(this, e);
        }
    }
    @Override
    protected void onPause() {
        try {
            super.onPause();

            callHiddenWebViewMethod(this, this.webview, "onPause");
            // pauseTimers acts on every WebView in the process, not only this one; onResume undoes
            // it with resumeTimers.
            this.webview.pauseTimers();

            if(null!=this.adView) {
                this.adView.pause();
            }
        } catch (Throwable e) {
            U.dumpException(this, e);
        }
    }
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            this.webview.stopLoading();
            this.webview.clearCache(true);

            this.webview.destroy();
            this.webview = null;

            if(null!=this.adView) {
                this.adView.destroy();
            }
        } catch (Throwable e) {
            U.dumpException(this, e);
        }
    }
    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();

            this.webview.clearCache(true);
        } catch (Throwable e) {
            U.dumpException(this, e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.parent == null) {
            this.parent = (SiteGuidepage) getParent();
        }

        if (this.parent != null) {
            // Analytics tracking starts only when the tab is hosted by the group; onStop stops it
            // under the same condition.
            U.startEasyTracker(this, true);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

        if (this.parent != null) {
            U.startEasyTracker(this, false);
        }
    }

    private void initWebView() {

        this.webview.setWebViewFontSize(Const.getWebViewFontSize(this));
        // Key events from the WebView go to the parent, as onKeyDown and onKeyLongPress below also
        // do.
        this.webview.overrideKeyEvent(this.parent);
        this.webview.enableOverrideUrl(this, new ActionHandler(this, parent.getHandler(), "2"));
        // A left fling goes back one page and a right fling goes forward one page.
        this.webview.enableFlingGesture(new WebViewEx.FlingIF() {
            @Override
            public void flingLeft() {
                setPrevFile();
            }
            @Override
            public void flingRight() {
                setNextFile();
            }
        });
    }

    // Invokes a WebView method by reflection, since it may not be available on every API level
    private static void callHiddenWebViewMethod(Context context, WebView webview, String name) {
        try {
            // Looks up a public method with no parameters; if it is absent, getMethod throws and
            // the failure is only logged.
            Method method = WebView.class.getMethod(name);
            method.invoke(webview);
        } catch(Throwable e) {
            U.dumpException(context, e);
        }
    }

    private void setupDebugAdView() {
    }

    private void setupAdView() {
        try {
            String adUnitId = IxviLioDb.getAdId_GuidepageBanner(this, this.parent.getMusId());
            // Without an ad unit id for this site, no banner is created and adView stays null.
            if(null!=adUnitId) {
                AdRequest adRequest = new AdRequest.Builder().build();

                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The layout change is posted to the UI thread; setupUiOnAdLoaded then
                        // posts once more itself.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupUiOnAdLoaded();
                            }
                        });
                    }
                };

                this.adView = new AdView(this);
                this.adView.setAdSize(AdSize.SMART_BANNER);
                this.adView.setAdUnitId(adUnitId);
                this.adView.setAdListener(adListener);
                this.adView.loadAd(adRequest);

                // The banner is added at once, but the other views are shifted only after
                // onAdLoaded, when the banner has a height.
                addAdViewToLayout();
            }
        } catch(Throwable e) {
            U.dumpException(this, e);
        }
    }

    private void addAdViewToLayout() {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which pins the banner to the bottom of main_layout.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        layout.addView(this.adView, params);
    }

    // Moves the web view and the page counter above the loaded banner
    private void setupUiOnAdLoaded() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // The bottom margin equals the banner height, so a 50 px banner leaves the
                    // WebView ending 50 px above the bottom.
                    webParams.setMargins(0, 0, 0, adView.getHeight());
                    webview.setLayoutParams(webParams);

                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The page counter goes to the bottom right, lifted by the same banner height.
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    textParams.setMargins(0, 0, 0, adView.getHeight());
                    textview_pos.setLayoutParams(textParams);

                } catch (Throwable e) {
                    U.dumpException(parent, e);
                }
            }
        });
    }

    private void setContentFiles() {
        this.filepos = 0;
        this.filelist = this.parent.getFilelist(SiteGuidepage.ID_INTRO);
        this.filelistsize = filelist.size();

        // An empty list loads nothing, and the WebView stays blank.
        if(this.filelistsize > 0) {
            setWebpage();
        }

        // With 0 or 1 page the n/total counter is hidden, and setWebpage then never writes to it.
        if( this.filelistsize < 2) {
            this.textview_pos.setVisibility(View.GONE);
        }
    }

    private void setWebpage() {
        // Each page is loaded as a file URL built from the File's path.
        this.webview.loadUrl("file:///" + this.filelist.get(this.filepos));

        // The counter is 1-based: filepos 0 of 3 pages shows 1/3.
        if(this.filelistsize > 1) {
            textview_pos.setText(new StringBuilder()
                .append(this.filepos + 1)
                .append("/")
                .append(this.filelistsize)
                .toString());
        }
    }

    private void setNextFile() {
        // Paging needs at least two pages. Past the last index it wraps, so with 3 pages filepos 2
        // becomes 0; the parent then switches the audio for the new page.
        if(this.filelistsize > 1) {
            this.filepos++;
            if(this.filepos >= this.filelistsize) {
                this.filepos = 0;
            }
            setWebpage();
            parent.onNewWebpageSetNewAudioPlayback();
        }
    }

    private void setPrevFile() {
        if(this.filelistsize > 1) {
            // Wraps the other way: with 3 pages, filepos 0 becomes 2.
            this.filepos--;
            if(this.filepos < 0) {
                this.filepos = this.filelistsize - 1;
            }
            setWebpage();
            parent.onNewWebpageSetNewAudioPlayback();
        }
    }

    protected File getCurrentFile() {
        // Returns null only for an empty list, where filepos 0 is not below a size of 0.
        return (this.filepos < this.filelistsize)
                ? this.filelist.get(this.filepos)
                : null;
    }
    /**
     * Stays 0 when the list is empty.
     */
    protected int getCurrentIdx() {
        return this.filepos;
    }

    private void setCustomButtonImage(int webViewFontSize) {
        // Maps the stored size to one of three button images: 0 and 1 give small, 2 gives normal,
        // 3 and 4 give large. Any other value leaves the image unchanged.
        switch(webViewFontSize) {
            case 0:
            case 1:
                this.parent.getCustomButton().setBackgroundResource(R.drawable.btn_font_small);
                break;
            case 2:
                this.parent.getCustomButton().setBackgroundResource(R.drawable.btn_font_normal);
                break;
            case 3:
            case 4:
                this.parent.getCustomButton().setBackgroundResource(R.drawable.btn_font_large);
                break;
        }
    }

    public void onCustomButtonClick() {
        // Cycles 1 → 2 → 3 → 1. A stored 0 becomes 1, and a stored 3 or 4 wraps to 1. The new size
        // is saved, applied to the WebView and shown on the button.
        int webViewFontSize = Const.getWebViewFontSize(this) + 1;
        if(webViewFontSize > 3) {
            webViewFontSize = 1;
        }
        Const.setWebViewFontSize(this, webViewFontSize);

        this.webview.setWebViewFontSize(webViewFontSize);
        setCustomButtonImage(webViewFontSize);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling is left to the parent, and its result is returned as this activity's
        // result.
        return this.parent.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return this.parent.onKeyLongPress(keyCode, event);
    }


}
