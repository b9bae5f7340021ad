/*
 * Shows the parent's points of interest and the user's position as markers on a Google map, and a
 * tap on a marker's info window opens that point's object. initPoiListAndCamera pulls the location
 * and the list from the parent and, when a list exists, computes a camera centre and zoom.
 * setupMap then draws every marker through drawOnMap and animates the camera with setCamera.
 * markerlist and hashmap are rebuilt on every draw, and hashmap links marker ids to locations for
 * the info-window listener. refreshTabContent and refreshMapLocation let the parent push new data,
 * and the map view is hidden while the activity is paused.
 */
package ixviLio.Guide;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ixviLio.Action.ActionHandler;
import ixviLio.Const;
import ixviLio.Nearby.GpsLocation;
import ixviLio.Nearby.GpsTracker;
import ixviLio.Util.DosaMix.ImageUtil;
import ixviLio.License.PlayStoreLicense;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.TagHasNoObjectException;
import ixviLio.Util.Exception.TagNotAllowedException;
import ixviLio.jenwen.kidcards.free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TabMap extends FragmentActivity {

    private SiteGuidepage parent = null;

    private GoogleMap map;
    private View mapContainer;

    private Location locUser;
    /**
     * Null means the parent has nothing to show; shouldShowMap then stays false and no map is set
     * up.
     */
    private ArrayList<GpsLocation> poilist;

    /**
     * Options of the POI markers drawn last, and marker id to location for the same markers.
     * drawOnMap clears and refills both, and the user marker is in neither.
     */
    private ArrayList<MarkerOptions> markerlist;
    private HashMap<String, GpsLocation> hashmap;

    /**
     * Set true only in initPoiListAndCamera and never reset here, so once a list has been seen the
     * map stays enabled.
     */
    private boolean shouldShowMap = false;
    /**
     * Target and zoom used by setCamera; while cameraPos is null, setCamera does nothing. The
     * default zoom of 17 matches the one used for a single POI.
     */
    private LatLng cameraPos = null;
    private int cameraZoom = 17;
    private final int cameraTilt = 45;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.tab_map);

            this.mapContainer = findViewById(R.id.map_container);

            this.parent = (SiteGuidepage)getParent();

            // Must run before the map is set up, because setupMap draws from poilist and aims at
            // cameraPos.
            initPoiListAndCamera();

            if(this.shouldShowMap) {
                this.getRetainedMapOrRetain(savedInstanceState);
                this.setupMapIfNeeded();
            }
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
            this.parent.tabSwitched(SiteGuidepage.ID_MAP);

            this.setCustomButtonImage();

            if(this.shouldShowMap) {
                // Tried again on every resume, in case an earlier getMap call gave null.
                this.setupMapIfNeeded();
                SupportMapFragment mapFragment = (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.map);
                // The map view and its container, hidden in onPause, are shown again.
                mapFragment.getView().setVisibility(View.VISIBLE);
                this.mapContainer.setVisibility(View.VISIBLE);
            }

        } catch (Throwable e) {
            U.dumpException(this, e);
        }
    }
    @Override
    public void onPause() {
        try {
            super.onPause();

            if(this.shouldShowMap) {
                SupportMapFragment mapFragment = (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getView().setVisibility(View.GONE);
                this.mapContainer.setVisibility(View.GONE);
            }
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

    private void getRetainedMapOrRetain(Bundle savedInstanceState) {
        SupportMapFragment mapFragment = (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.map);
        // On a fresh start the fragment is retained across configuration changes. On recreation
        // the retained fragment's map is taken over and set up for this activity: its markers,
        // their ids and the click listener.
        if (savedInstanceState == null) {
            mapFragment.setRetainInstance(true);
        } else {
            this.map = mapFragment.getMap();
            if (this.map != null) setupMap();
        }

    }

    private void setupMapIfNeeded() {
        // Once map is set, later calls do nothing, so setupMap runs at most once through this
        // path.
        if (this.map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.map);
            if(mapFragment!=null) {
                this.map = mapFragment.getMap();
            }

            if (this.map != null) {
                setupMap();
            }
        }
    }

    private void setupMap() {
        // The built-in my-location layer stays off; the user is drawn as a marker from locUser
        // instead.
        this.map.setMyLocationEnabled(false);

        UiSettings uiSettings = this.map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);

        // The click listener is set first, then the markers are drawn, then the camera moves.
        this.setupInfoWindow();

        this.drawOnMap();
        this.setCamera();
    }

    private void drawOnMap() {
        // clear removes every marker, so the user and all POIs are redrawn each time, and the
        // old markers' options and ids go with them.
        this.map.clear();
        this.markerlist.clear();
        this.hashmap.clear();

        // The user marker goes into neither markerlist nor hashmap, so its info window opens
        // nothing.
        this.drawUserLocationOnMap(this.locUser);
        this.drawPoiOnMap();

    }

    private void drawUserLocationOnMap(Location loc) {
        // A null location draws no user marker.
        if(null!=loc) {
            MarkerOptions markerOpt = new MarkerOptions()
                .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_user));

            this.map.addMarker(markerOpt);
        }
    }

    private void drawPoiOnMap() {
        if(null!=this.poilist) {
            // The default marker bitmap is made at most once per draw and shared by every POI that
            // has no image of its own.
            Bitmap bDef = null;
            for(GpsLocation p : this.poilist) {
                try {
                    MarkerOptions markerOpt = new MarkerOptions()
                    .title(p.getName())
                    .position(new LatLng(p.getLat(), p.getLng()));

                    Bitmap bObj = p.getMarker();
                    if(null!=bObj) {
                        markerOpt.icon(BitmapDescriptorFactory.fromBitmap(bObj));
                    } else {
                        if(null==bDef) {
                            bDef = ImageUtil.makeDefaultMapMarker(this);
                        }

                        markerOpt.icon(BitmapDescriptorFactory.fromBitmap(bDef));
                    }

                    this.markerlist.add(markerOpt);

                    // remember which location belongs to each marker for info window clicks
                    String id = this.map.addMarker(markerOpt).getId();
                    this.hashmap.put(id, p);
                } catch (Exception e) {
                    U.dumpException(this, e);
                }
            }
        }

    }

    private void initPoiListAndCamera() {
        try {
            this.locUser = this.parent.getLocationNow();
            this.poilist = this.parent.getPoiList();

            // The collections are created on the first call; later calls only clear them.
            if(null == this.markerlist) {
                markerlist = new ArrayList<MarkerOptions>();
                hashmap = new HashMap<String, GpsLocation>();
            } else {
                this.markerlist.clear();
                this.hashmap.clear();
            }

            // Camera values are computed only when the parent has a list; an empty list leaves
            // cameraPos and cameraZoom as they were.
            if(null!=this.poilist) {
                this.shouldShowMap = true;
                this.initCameraPositonAndZoom();
            }
        } catch(Exception e) {
            U.dumpException(this, e);
        }
    }

    private void initCameraPositonAndZoom() {
        if(null != this.poilist) {
            // The start values lie beyond any latitude or longitude, so the first POI sets all
            // four bounds.
            double min_lat = Integer.MAX_VALUE;
            double max_lat = Integer.MIN_VALUE;
            double min_lng = Integer.MAX_VALUE;
            double max_lng = Integer.MIN_VALUE;

            if(poilist.size() > 1) {
                for(GpsLocation p : poilist) {
                    if(p.getLat() > max_lat) {
                        max_lat = p.getLat();
                    }
                    if(p.getLat() < min_lat) {
                        min_lat = p.getLat();
                    }
                    if(p.getLng() > max_lng) {
                        max_lng = p.getLng();
                    }
                    if(p.getLng() < min_lng) {
                        min_lng = p.getLng();
                    }
                }

                // The centre is the middle of the bounding box: latitudes 10 and 20 give 15.
                double mid_lat = ((max_lat - min_lat) / 2) + min_lat;
                double mid_lng = ((max_lng - min_lng) / 2) + min_lng;

                cameraPos = new LatLng(mid_lat, mid_lng);
                // The distance between opposite corners of the box, divided by 1000, sets the
                // zoom; a wider spread gives a smaller zoom.
                cameraZoom = zoomLevel(GpsTracker.distance(min_lat, min_lng, max_lat, max_lng) / 1000);
            } else if(poilist.size() == 1) {
                GpsLocation p = this.poilist.get(0);
                cameraPos = new LatLng(p.getLat(), p.getLng());
                // A single POI gets a fixed close zoom of 17.
                cameraZoom = 17;
            }
        }
    }

    private void setCamera() {
        if(null != this.cameraPos) {
            CameraPosition camPos = new CameraPosition.Builder()
                .target(this.cameraPos)
                .zoom(this.cameraZoom)
                .tilt(this.cameraTilt)
                .build();

            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }
    }

    // Estimates a zoom level from a distance in km, based on the earth's circumference
    public static int zoomLevel(double d) {
        // 40075 km is the earth's equatorial circumference.
        double E = 40075.0;
        // A long, so that d = 0 (all POIs on one spot) rounds to Long.MAX_VALUE and not to -1.
        long zoom = Math.round(Math.log(E/d) / Math.log(2) + 1);
        // The net result is about log2(E/d) rounded. For d = 10: log2(4007.5) ≈ 11.97, plus 1 is
        // 12.97, which rounds to 13 and is decremented to 12. Results above 21 fall back to 17 (d
        // = 0.001 gives 25), and results below 1 become 1 (d = 40075 gives 0).
        return (int) ((--zoom > 21) ? 17: (zoom < 1) ? 1 : zoom);
    }

    private void setupInfoWindow() {
        this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                try {
                    // A marker with no entry, such as the user's, is ignored.
                    GpsLocation gps = hashmap.get(marker.getId());

                    if(null != gps) {
                        String gpsId = gps.getSiteAndObjId();
                        String parentId = parent.getSiteAndObjId();

                        // Tapping the point that this guide page already shows does nothing; any
                        // other point opens its object through the parent.
                        if(!gpsId.contentEquals(parentId)) {
                            String musId = gps.getMusId();
                            String objId = gps.getObjId();
                            String tagId = gps.getTagId();
                            Bundle bundle =
                                ActionHandler.actionViewObj(parent, musId, objId, tagId, ActionHandler.SOURCE_NUM, false);

                            Const.startActivityObj(parent, bundle);
                        }
                    }
                } catch(TagNotAllowedException e) {
                    // A tag not allowed in this version brings up the paid-version prompt, and a
                    // tag with no object shows a not-found toast.
                    PlayStoreLicense.popupGetPaidVersionPrompt(parent);
                } catch(TagHasNoObjectException e) {
                    Msg.toast(parent, R.array.msg_ObjectNotFound);
                } catch(Exception e) {
                    U.dumpException(parent, e);
                }
            }
        });
    }

    public void refreshTabContent() {
        // Reloads the data first. If the map was never obtained, this is another chance to set it
        // up, which also draws the markers and aims the camera.
        this.initPoiListAndCamera();

        if(null == this.map) {
            if(this.shouldShowMap) {
                this.setupMapIfNeeded();
            }
        } else {
            // When a map is already present, the markers are redrawn and the camera moves to the
            // new centre.
            this.drawOnMap();
            this.setCamera();
        }
    }
    public void refreshMapLocation(Location location) {
        // Ignored for a null location or when no map is shown. Otherwise the new position is kept
        // and the markers are redrawn, but the camera does not move.
        if((null != location) && this.shouldShowMap) {
            locUser = location;
            if(null != this.map) {
                this.drawOnMap();
            }
        }
    }

    public void setCustomButtonImage() {
        // The parent's shared button gets a target image here; clicking it re-aims the camera
        // through onCustomButtonClick.
        this.parent.getCustomButton().setBackgroundResource(R.drawable.btn_target);
    }
    public void onCustomButtonClick() {
        this.setCamera();
    }
}
