/*
 * Shows a micro-location map as three stacked touch-zoomable image layers inside a hosting
 * SiteGuidepage tab: the background map, a layer with the object's marker, and a layer with the
 * user's position overlay. setupMapBgAndObjMarker fills the first two layers and
 * refreshUserPosition fills the third from a beacon's micro-location id. All three layers are
 * loaded with the shared downsampling factor `scale`, and each pan or zoom gesture is applied to
 * all three, which keeps them aligned. When an out-of-memory error occurs, `scale` is doubled and
 * the layers are reloaded smaller. Key presses are forwarded to the parent.
 */
package ixviLio.Guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ixviLio.Data.SiteContent;
import ixviLio.Nearby.IBeacon;
import ixviLio.Util.Andr.ImageViewTouchBase;
import ixviLio.Util.DosaMix.ImageUtil;
import ixviLio.Util.DosaMix.Pos;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;

public class TabMapML extends Activity {

    /**
     * Number of load attempts. Each attempt after an out-of-memory error uses twice the previous
     * downsampling.
     */
    private static final int RETRY_LOAD_MLMAP = 3;

    /**
     * The hosting activity. It stays null when this activity is not hosted by a parent, and most
     * calls check for that.
     */
    private SiteGuidepage parent;
    private ImageViewTouchBase imageview;
    private ImageViewTouchBase position_obj;
    private ImageViewTouchBase position_user;

    /**
     * Micro-location id whose user overlay was last loaded. It lets repeated beacon updates for
     * the same id skip reloading the bitmap.
     */
    private String lastMiclocId;

    //downsampling factor for loaded bitmaps, doubled on each out-of-memory error
    private int scale = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            // If the host is not a SiteGuidepage the cast throws, and the catch below only logs
            // it.
            parent= (SiteGuidepage) this.getParent();
            setContentView(R.layout.tab_mapml);
            imageview=(ImageViewTouchBase)findViewById(R.id.imageview);
            position_obj=(ImageViewTouchBase)findViewById(R.id.position_obj);
            position_user=(ImageViewTouchBase)findViewById(R.id.position_user);


            if(parent!=null) {
                setupMapBgAndObjMarker();
                refreshUserPosition(parent.getMicroLocationClosest());
            }

            initGestureDetector();

        } catch (Throwable e) {
            U.dumpException(this,e);
        }
    }

    @Override
    protected void onResume() {
        try{
            super.onResume();

            // Resolves the parent again in case onCreate failed before assigning it.
            if(parent==null) {
                parent= (SiteGuidepage) this.getParent();
            }

            if(parent!=null) {
                parent.tabSwitched(SiteGuidepage.ID_MAPML);
                setCustomButtonImage();
            }

        } catch (Throwable e) {
            U.dumpException(this,e);
        }
    }

    @Override
    protected void onPause() {
        try{
            super.onPause();
        } catch (Throwable e) {
            U.dumpException(this,e);
        }
    }

    @Override
    protected void onDestroy() {
        try{
            super.onDestroy();
            // Frees the bitmaps of all three layers once the activity is gone.
            U.recycleBitmap(imageview);
            U.recycleBitmap(position_obj);
            U.recycleBitmap(position_user);
        } catch (Throwable e) {
            U.dumpException(this,e);
        }
    }

    public void onStart() {
        super.onStart();
        if(parent==null) {
            parent= (SiteGuidepage) this.getParent();
        }
        if(parent!=null) {
            // Tracking is only started when the activity is hosted, which matches the check in
            // onStop.
            U.startEasyTracker(this, true);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if(parent!=null) {
            U.startEasyTracker(this, false);
        }
    }

    protected void refreshContent() {
        try{
            // Reloads only the map and object marker; the user overlay layer is left as it is.
            setupMapBgAndObjMarker();
        }catch (Exception e){
            U.dumpException(this,e);
        }
    }

    /**
     * Requires a non-null parent, since it is dereferenced at once. If the map file is missing, no
     * layer is changed.
     */
    protected void setupMapBgAndObjMarker() {

        boolean showMLMapOnly;
        Bitmap bmpMap;
        Bitmap icon=null;
        Pos objPos=null;
        String fnameMap=SiteContent.getMicroLocationBg(this, parent.getMusId(), parent.getLang() );
        File fileMap=new File(fnameMap);

        if(fileMap.exists()) {

            showMLMapOnly = parent.showMicroLocationMapOnly();

            // The marker is only prepared when the parent allows it and reports a position. A
            // missing custom icon falls back to the default POI drawable.
            if(!showMLMapOnly) {
                objPos=parent.getPositionOnMicroLocationMap();
                if(objPos!=null) {
                    icon=parent.getIcon();
                    if(icon==null) {
                        icon= ImageUtil.loadBitmap(getResources(), R.drawable.icon_poi);
                    }
                }
            }

            //on out-of-memory, downsample further and retry
            for(int retry=0; retry<RETRY_LOAD_MLMAP; retry++){
                try{
                    bmpMap=ImageUtil.loadBitmap(fnameMap, scale);

                    // A null load is not an out-of-memory case, so the loop ends without retrying
                    // and the marker layer keeps its previous content.
                    if(bmpMap==null) {
                        retry=RETRY_LOAD_MLMAP;
                        continue;
                    }

                    imageview.setImageBitmap(bmpMap);


                    if( !showMLMapOnly && icon!=null ) {
                        Bitmap iconMarker = ImageUtil.makeMapMarker(parent, icon, scale);

                        if(iconMarker==null) {
                            retry=RETRY_LOAD_MLMAP;
                            continue;
                        }

                        int map_h = bmpMap.getHeight();
                        int map_w = bmpMap.getWidth();
                        // The marker layer has the same size as the map, so zooming both by the
                        // same factor keeps the marker over its spot.
                        Bitmap bmpObj = Bitmap.createBitmap(map_w, map_h, bmpMap.getConfig());

                        int icon_w = iconMarker.getWidth();
                        int icon_h = iconMarker.getHeight();
                        // The object position is in full-size map pixels, so it is divided by the
                        // current downsampling. For scale 2, position (400,300) and a 40x50
                        // marker: x=200-20=180, y=150-50=100.
                        int x = objPos.X / scale;
                        int y = objPos.Y / scale;

                        //anchor the marker at its bottom center
                        x -= icon_w / 2;
                        y -= icon_h;

                        // Clamps the marker inside the map horizontally. With map_w 500 and icon_w
                        // 40, an x of 470 becomes 459; a negative x becomes 1.
                        if (x < 0) {
                            x = 1;
                        } else if (x >= map_w - icon_w) {
                            x = map_w - icon_w - 1;
                        }

                        // A y above the top becomes 1. A y at or past the bottom edge becomes
                        // map_h minus half the icon height minus 1.
                        if (y < 0) {
                            y = 1;
                        } else if (y >= map_h) {
                            y = map_h - icon_h / 2 - 1;
                        }

                        Matrix m = new Matrix();
                        m.setTranslate(x, y);

                        Canvas canvas = new Canvas(bmpObj);
                        canvas.drawBitmap(iconMarker, m, new Paint());
                        position_obj.setImageBitmap(bmpObj);
                    }
                    // Success ends the loop.
                    retry=RETRY_LOAD_MLMAP;
                }catch (OutOfMemoryError e){
                    // Frees the partly loaded layers before retrying. Because `scale` is a field,
                    // later loads, including the user overlay, stay at the reduced size: 1, then
                    // 2, then 4.
                    U.recycleBitmap(imageview);
                    U.recycleBitmap(position_obj);
                    scale*=2;
                }
            }
        }
    }

    protected void refreshUserPosition(IBeacon ibeacon) {

        // A null beacon or a beacon without an id leaves the overlay exactly as it was.
        if(ibeacon==null) return;

        String miclocId=ibeacon.getMicroLocationId();
        if(miclocId==null) {
            return;
        }

        // An overlay already loaded for this id counts as shown; another id's overlay is loaded.
        boolean hasBmp=lastMiclocId!=null && miclocId.contentEquals(lastMiclocId);
        if(!hasBmp) {
            Bitmap bmpUser;
            // Recorded before loading. If loading fails it is cleared again below, so the next
            // update for the same id tries once more.
            lastMiclocId =miclocId;

            String fnameUser=SiteContent.getMicroLocationOverlay(this, parent.getMusId(), miclocId);
            File fileUser=new File(fnameUser);

            if(fileUser.exists()) {
                boolean reloadMapBgAndObjPosition=false;
                bmpUser=null;
                for(int retry=0; retry<RETRY_LOAD_MLMAP; retry++){
                    // After an out-of-memory error the map and marker are reloaded at the doubled
                    // scale before the next attempt. This keeps all three layers at the same size.
                    if(reloadMapBgAndObjPosition){
                        setupMapBgAndObjMarker();
                    }

                    try{
                        bmpUser=ImageUtil.loadBitmap(fnameUser, scale);
                        retry=RETRY_LOAD_MLMAP;
                    }catch (OutOfMemoryError e){
                        reloadMapBgAndObjPosition=true;
                        scale*=2;
                    }
                }

                // bmpUser stays null when the file could not be decoded or every attempt ran out
                // of memory. In that case the layer is hidden below.
                if( bmpUser!=null ){
                    hasBmp=true;
                    U.recycleBitmap(position_user);
                    position_user.setImageBitmap(bmpUser);
                    position_user.setVisibility(View.VISIBLE);
                }
            }
        }

        // Also covers the same-id case, where no new bitmap was loaded but the existing overlay
        // should stay visible.
        if( hasBmp ) {
            if (position_user.getVisibility() != View.VISIBLE) {
                position_user.setVisibility(View.VISIBLE);
            }
        }else{
            lastMiclocId=null;
            if (position_user.getVisibility() != View.GONE) {
                position_user.setVisibility(View.GONE);
            }
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning false from onDown does not stop the scroll and double-tap callbacks, because
         * the root touch listener consumes every event itself.
         */
        public boolean onDown(MotionEvent e) {
            return false;
        }
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Panning only happens when zoomed in. The same offset is applied to every layer so
            // the overlays stay registered with the map.
            if(imageview.getScale()>1) {
                imageview.postTranslateCenter(-distanceX, -distanceY);
                position_obj.postTranslateCenter(-distanceX, -distanceY);
                position_user.postTranslateCenter(-distanceX, -distanceY);
            }

            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }


        public boolean onDoubleTap(MotionEvent e) {
            // Toggles between the base zoom and 2x centred on the tap point, applied identically
            // to all layers.
            if(imageview.getScale()>=2.0f) {
                imageview.zoomTo(1.0f);
                position_obj.zoomTo(1.0f);
                position_user.zoomTo(1.0f);
            }else {
                imageview.zoomToPoint(2.0f, e.getX(), e.getY());
                position_obj.zoomToPoint(2.0f, e.getX(), e.getY());
                position_user.zoomToPoint(2.0f, e.getX(), e.getY());
            }
            return true;
        }
    }

    private class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // This local value shadows the bitmap downsampling field; it is the current view zoom.
            float scale=imageview.getScale();
            float sf=detector.getScaleFactor();

            // Blocks shrinking below about 0.7 and enlarging past 8 by neutralising the factor.
            // For zoom 0.6, a factor of 0.9 is ignored, while 1.2 gives 0.72.
            if(scale<0.7f) {//from home to minimize
                if(sf<1.0f){
                    sf=1.0f;
                }
            }

            if(scale>8.0f) {//from maximize to home
                if(sf>1.0f){
                    sf=1.0f;
                }
            }

            scale*=sf;
            float x=detector.getFocusX();
            float y=detector.getFocusY();

            imageview.zoomToPoint(scale, x, y);
            position_obj.zoomToPoint(scale, x, y);
            position_user.zoomToPoint(scale, x, y);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    private void initGestureDetector() {
        final GestureDetector gestureDetector=new GestureDetector(this, new MyGestureListener());
        final ScaleGestureDetector scaleGestureDetector=new ScaleGestureDetector(this, new MyScaleGestureListener());


        View.OnTouchListener rootListener=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event is given to both detectors, so a pinch and a double-tap are each
                // recognised. Returning true consumes all touches on the root view.
                gestureDetector.onTouchEvent(event);
                scaleGestureDetector.onTouchEvent(event);
                return true;
            }
        };

        View rootView=findViewById(R.id.root);
        rootView.setOnTouchListener(rootListener);
    }

    //===========================
    //
    //  shortcut buttons
    //
    //===========================

    public void setCustomButtonImage() {
        // Puts the target icon on the parent's shared button while this tab is shown.
        if(parent!=null) {
            parent.getCustomButton().setBackgroundResource(R.drawable.btn_target);
        }
    }

    public void onCustomButtonClick() {
        // Resets the zoom only when it is at 2x or more. Smaller zoom levels are left unchanged.
        if(imageview.getScale()>=2.0f) {
            imageview.zoomTo(1.0f);
            position_obj.zoomTo(1.0f);
            position_user.zoomTo(1.0f);
        }
    }

    //===========================
    //
    //  key events, forwarded to the parent
    //
    //===========================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a parent the key press is reported as not handled.
        return parent!=null ? parent.onKeyDown(keyCode, event) : false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return parent!=null ? parent.onKeyLongPress(keyCode, event) : false;
    }
}
