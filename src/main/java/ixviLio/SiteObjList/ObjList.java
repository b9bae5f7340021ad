/*
 * Shows one museum's objects as a list with search filtering, three sort modes and an optional
 * banner ad. onCreate reads the saved sort mode and loads fulllist from IxviLioDb. It gives each
 * item a name, a formatted tag and, when GPS is tracking, a distance, then derives currlist and
 * hands it to ObjListAdapter. Each edit of the search field filters fulllist into currlist by
 * name, and sortListAndSetToAdapter then re-sorts it and pushes it to the adapter. The control-bar
 * custom button cycles and saves sortBy. The handler listener refreshes distances on location
 * updates and rebuilds everything after a sync.
 */
package ixviLio.SiteObjList;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ixviLio.Action.ActionHandler;
import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Data.ObjContent;
import ixviLio.Keypad.Keypad;
import ixviLio.Nearby.GpsLocation;
import ixviLio.Server.Syncer;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Object List.
 */
@SuppressWarnings("deprecation")
public class ObjList extends BaseActivity {
    /**
     * Sort mode ids stored in sortBy and saved through Const; the custom button cycles TAG to
     * NAME, NAME to DIST only while GPS is tracking (otherwise back to TAG), and DIST to TAG.
     */
    private static final int SORTBY_TAG  = 0,
                             SORTBY_DIST = 1,
                             SORTBY_NAME = 2;

    /**
     * Only an initial value: onCreate replaces it with the saved mode before the button icon or
     * the list is built.
     */
    private int sortBy = SORTBY_TAG;
    /**
     * fulllist is the whole list from the database. currlist is the filtered and sorted view the
     * adapter shows. After initObjList in tag mode, or a search with an empty keyword, currlist is
     * the same instance as fulllist until a sort replaces it with a sorted copy.
     */
    private ArrayList<ObjContent> fulllist, currlist;
    private ObjListAdapter adapter; // the list adapter
    /**
     * Created lazily by the first keypad press and reused by later presses. onPause dismisses it
     * and sets it to null, so the next press builds a fresh one through Keypad.popup.
     */
    private Dialog dialogKeypad;

    private String currentSearch;
    /**
     * Stays null when the museum has no ad unit id, which is why each lifecycle method checks it
     * first.
     */
    private AdView adView;
    
    
    // OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.objlist_main);
            
            // Init layout
            handlerListener = new onHandlerListener();
            // Trackers are started before initObjList, whose distance step runs only when
            // gpsTracker exists and reports tracking.
            startStopLocationTrackerAsNeeded();
            startStopIBeaconScannerAsNeeded();
            initTopLogo();
            initCtrlBar();
            // Must be read before initCustomButton picks the icon and before initObjList chooses
            // the initial sort.
            sortBy = Const.getObjListSortBy(this);
            initCustomButton();
            initTextAndListeners();
            // initObjList must run before initListview, because the adapter is created from
            // currlist.
            initObjList();
            initListview();
            initNearbyIcon();
            
            // Init adview
            setupAdView();
        }
        catch (Throwable e) {
            // A failure at any step skips the remaining setup steps; the Throwable goes to
            // U.dumpException instead of closing the activity.
            U.dumpException(this, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // finish() does not return early, so the ad is still resumed before the activity
            // closes.
            if (Const.refreshHomepageAfterCheckin(this))
                finish();
            if (adView != null)
                adView.resume();
        }
        catch (Throwable e) {
            U.dumpException(this, e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // Dismissed here so the dialog does not outlive the paused screen; clearing the field
            // makes the next keypad press create a new one.
            if (dialogKeypad != null) {
                dialogKeypad.dismiss();
                dialogKeypad = null;
            }
            if (adView != null)
                adView.pause();
        }
        catch (Throwable e) {
            U.dumpException(this, e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (adView != null)
                adView.destroy();
        }
        catch (Throwable e) {
            U.dumpException(this, e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tracker is started with true here and stopped with false in onStop, pairing with the
        // visible lifetime of the screen.
        U.startEasyTracker(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        U.startEasyTracker(this, false);
    }
    
    
    // Ad
    private void setupDebugAdView() {
    }
    
    private void setupAdView() {
        try {
            // The ad unit id is looked up per museum. When it is null, no AdView is made, adView
            // stays null and the list layout is left as inflated.
            String adId = IxviLioDb.getAdId_ObjListBanner(this, musId);
            if (adId != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The layout change in setupUiOnAdLoaded is posted to the UI thread
                        // through runOnUiThread rather than run directly from the listener.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupUiOnAdLoaded();
                            }
                        });
                    }
                };

                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(adId);
                adView.setAdListener(adListener);

                // The ad is requested before the view is placed; the listener's onAdLoaded later
                // shrinks the list to make room for it.
                adView.loadAd(adRequest);
                addAdViewToLayout();
            }
        }
        catch (Throwable th) {
            U.dumpException(this, th);
        }
    }
    
    private void addAdViewToLayout() {
        try {
            RelativeLayout layout = ((RelativeLayout)findViewById(R.id.main_layout));
            RelativeLayout.LayoutParams adview_parm = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // The ad sits directly above the bottom bar, in the space the list occupies until
            // setupUiOnAdLoaded resizes it.
            adview_parm.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
            layout.addView(adView, adview_parm); // Add the adView to xml
        }
        catch (Throwable th) {
            U.dumpException(this, th);
        }
    }
    
    /**
     * Fills the space between the search field and the bottom bar with the list, and sets a bottom
     * margin equal to the ad's height at the moment of the callback so the ad does not cover the
     * last rows.
     */
    private void setupUiOnAdLoaded() {
        try {
            ListView listview = (ListView) this.findViewById(R.id.listview);
            
            // Build main content layout
            RelativeLayout.LayoutParams params
                    = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
            params.addRule(RelativeLayout.BELOW, R.id.search_edittext);
            params.setMargins(0, 0, 0, adView.getHeight()); // left, top, right, bottom
            listview.setLayoutParams(params);
        }
        catch (Throwable th) {
            U.dumpException(this, th);
        }
    }
    

    // Other setup methods
    private void initObjList() {
        // Replaces fulllist with a fresh database load; it runs at creation and again after each
        // sync.
        fulllist = IxviLioDb.getObjList(this, musId);
        final int firstTag = IxviLioDb.getSubStringTagIdBy(this, musId);
        for (ObjContent p : fulllist) {
            p.setupName(this, lang);
            p.getTagIdFormatted(firstTag);
        }
        // Distances are filled in before the initial sort so that SORTBY_DIST has values to
        // compare.
        setupPoiInfoAndDist();
        // In tag mode no sort runs here, so the list stays in database order until
        // sortListAndSetToAdapter sorts it by tag.
        currlist = fulllist;
        if (sortBy == SORTBY_NAME)
            currlist = sortByName(currlist, this);
        else if (sortBy == SORTBY_DIST)
            currlist = sortByDist(currlist);
    }

    private void setupPoiInfoAndDist() {
        // Does nothing without a tracking gpsTracker or a loaded list, so items keep whatever
        // distance they already had.
        if (gpsTracker!=null && gpsTracker.isTracking()
         && fulllist!=null) {
            GpsLocation poi = null;
            
            for (final ObjContent item : fulllist) {
                try {
                    // Setup poi
                    poi = item.getPoiMain();
                    // The POI is loaded lazily the first time it is missing, and false is passed
                    // so no loading message is shown during the loop.
                    if (poi == null) {
                        item.setupPoi(this, false, lang); // Do NOT show loading message here!
                        poi = item.getPoiMain();
                    }
                    
                    // Get distance from the gpsTracker
                    if (poi != null) {
                        // The distance is stored on the POI itself, which is where sortByDist and
                        // the adapter read it.
                        final double dist = gpsTracker.distToPoi(poi);
                        poi.setDistance(dist);
                    }
                }
                catch (Exception e) {
                    // The catch is per item, so one failing object does not stop distances being
                    // set for the rest.
                    U.dumpException(this, e);
                }
            }
        }
    }
    
    /**
     * Filter the full list by name and set it to adapter.
     * @param s the search keyword
     */
    private void search(final String s) {
        // A null or empty keyword restores the whole list and skips filtering.
        if (s == null || s.length() == 0) {
            // No search; use the full list
            currlist = fulllist;
        }
        else {
            // Search; keep the items whose name contains the keyword
            final ArrayList<ObjContent> list = new ArrayList<>();
            final int num_list = fulllist.size();
            
            for (int i = 0; i < num_list; i++) {
                try {
                    final ObjContent q = fulllist.get(i);
                    final String name = q.getPreSetName();
                    // String.contains matches case-sensitively: "Cat" matches "Black Cat" but not
                    // "black cat". Items with a null name are never kept.
                    if (name!=null && name.contains(s))
                        list.add(q);
                }
                catch (Exception e) {
                    U.dumpException(this, e);
                }
            }
            currlist = list;
        }
        // The filtered list comes out in fulllist order, so it is always re-sorted by the current
        // mode before display.
        sortListAndSetToAdapter();
    }
    
    private void sortListAndSetToAdapter() {
        if (currlist != null) {
            // Also refreshes the button icon, which is what makes a sort-mode change from the
            // custom button visible.
            initCustomButton();
            if (sortBy == SORTBY_TAG) {
                currlist = sortByTagId(currlist);
                adapter.setData(currlist);
            }
            else if (sortBy == SORTBY_NAME) {
                currlist = sortByName(currlist, this);
                adapter.setData(currlist);
            }
            else if (sortBy == SORTBY_DIST) {
                currlist = sortByDist(currlist);
                adapter.setData(currlist);
            }
            // Runs after setData so the ListView redraws with the new order or filter.
            adapter.notifyDataSetChanged();
        }
    }

    private void initListview() {
        final AdapterView.OnItemClickListener onClick_viewObject
                = new AdapterView.OnItemClickListener() {
            // Handle clicks on item in list.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // The position is resolved through the adapter's own data, so it matches the
                    // displayed order after filtering and sorting.
                    ObjContent item = adapter.getItem(pos);
                    
                    // Builds the bundle for viewing the object with ActionHandler.SOURCE_NUM as
                    // its source, and it is passed to Const.startActivityObj to open the object
                    // screen.
                    Bundle bundle = ActionHandler.actionViewObj(mThis,
                            item.getMusId(), item.getObjId(), item.getTagId(), ActionHandler.SOURCE_NUM, false);
                    Const.startActivityObj(ObjList.this, bundle);
                }
                catch (Exception e) {
                    U.dumpException(ObjList.this, e);
                }
            }
        };
        
        // Tells the adapter at creation whether distances exist; onLocationUpdated switches
        // distance display on later.
        boolean isTracking = false;
        if (gpsTracker != null)
            isTracking = gpsTracker.isTracking();
        
        adapter = new ObjListAdapter(this, currlist, lang, isTracking);
        ListView listview = (ListView)this.findViewById(R.id.listview);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onClick_viewObject);
    }
    
    
    /// Text and listeners
    private void initTextAndListeners() {
        // Actionbar title
        setTopLogoTitle(Msg.load(this, R.array.menu_objlist, lang));
        
        // Keypad search onTextChanged
        TextWatcher filterTextWatcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Runs on each edit of the field, so each keystroke rescans fulllist and re-sorts.
            public void afterTextChanged(Editable s) {
                currentSearch = s.toString();
                search(currentSearch);
            }
        };
        final EditText search = (EditText)this.findViewById(R.id.search_edittext);
        search.addTextChangedListener(filterTextWatcher);
    }


    // Control bar
    private void initCtrlBar() {
        final View.OnClickListener ctrlBar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    U.vibrate(mThis); // vibrate
                    int id = v.getId();
                    switch (id) {
                        case R.id.cb_objlist:
                            // do nothing
                            break;
    
                        case R.id.cb_qrcode:
                            Const.startActivityQrscan(mThis);
                            break;
    
                        case R.id.cb_keypad:
                            // The existing dialog is shown again if it survived; after onPause it
                            // is null and a new one is built.
                            if (dialogKeypad != null)
                                dialogKeypad.show();
                            else
                                dialogKeypad = Keypad.popup(mThis);
                            break;
                            
                        case R.id.cb_menu:
                            openOptionsMenu();
                            break;
                        
                        case R.id.cb_custom:
                            // Example cycle: TAG becomes NAME. NAME becomes DIST when tracking,
                            // otherwise TAG. DIST becomes TAG. Without GPS the button only toggles
                            // between tag and name.
                            if (sortBy == SORTBY_TAG) // sorting by tag --> switch to name
                                sortBy = SORTBY_NAME;
                            else if (sortBy == SORTBY_NAME) { // sorting by name --> check if gps tracker is running (is distance avaiable)
                                boolean isTracking = false;
                                if (gpsTracker != null)
                                    isTracking = gpsTracker.isTracking();
                                
                                if (isTracking) // Tracking running; switch to distance
                                    sortBy = SORTBY_DIST;
                                else            // Not running; switch back to tag
                                    sortBy = SORTBY_TAG;
                            }
                            else if (sortBy == SORTBY_DIST) // sorting by dist --> switch to tag
                                sortBy = SORTBY_TAG;
                            // The mode is saved before re-sorting, so the next onCreate starts
                            // with the same mode.
                            Const.setObjListSortBy(mThis, sortBy);
                            sortListAndSetToAdapter();
                            break;
                    }
                }
                catch (Exception e) {
                    U.dumpException(mThis, e);
                }
            }
        };

        findViewById(R.id.cb_objlist).setOnClickListener(ctrlBar);
        findViewById(R.id.cb_qrcode).setOnClickListener(ctrlBar);
        findViewById(R.id.cb_keypad).setOnClickListener(ctrlBar);
        findViewById(R.id.cb_menu).setOnClickListener(ctrlBar);
        findViewById(R.id.cb_custom).setOnClickListener(ctrlBar);
    }
    
    /**
     * Init the custom button with the icon of the current sorting.
     */
    private void initCustomButton() {
        if (sortBy == SORTBY_TAG)
            ((Button)this.findViewById(R.id.cb_custom)).setBackgroundResource(R.drawable.btn_sortbynumber);
        else if (sortBy == SORTBY_NAME)
            ((Button)this.findViewById(R.id.cb_custom)).setBackgroundResource(R.drawable.btn_sortbyname);
        else if (sortBy == SORTBY_DIST)
            ((Button)this.findViewById(R.id.cb_custom)).setBackgroundResource(R.drawable.btn_sortbydist);
    }
    
    
    // Sorting methods
    /**
     * Sort the list by tag IDs.
     * NOTE: This will make new instance from the input list!
     * @param data 
     */
    public static ArrayList<ObjContent> sortByTagId(ArrayList<ObjContent> data) {
        // A null or empty list is returned as-is; otherwise a sorted copy is returned and the
        // input list keeps its order.
        if (data == null || data.size() == 0)
            return data;
        
        // Create a new list
        ArrayList<ObjContent> sortedcontent = new ArrayList<>(data);
        
        Collections.sort(sortedcontent, new Comparator<ObjContent>(){
            @Override
            public int compare(ObjContent o1, ObjContent o2) {
                int r = 0;
                try {
                    // Tags are compared as integers, so "9" sorts before "10"; if either tag fails
                    // to parse, the pair counts as equal.
                    int tag1 = Integer.parseInt(o1.getTagId());
                    int tag2 = Integer.parseInt(o2.getTagId());
                    if (tag1 < tag2)
                        r = -1;
                    else if (tag1 > tag2)
                        r = 1;
                } catch (Exception e) {
                    r = 0;
                }
                return r;
            }
        });
        return sortedcontent;
    }
    
    /**
     * Sort the list by names. NOTE: see the NOTE in sortByTagId().
     * @param data
     * @param activity (or 'this')
     */
    public static ArrayList<ObjContent> sortByName(ArrayList<ObjContent> data,
            Activity activity) {
        if (data == null || data.size() == 0)
            return data;
        
        ArrayList<ObjContent> sortedcontent = new ArrayList<>(data);
        
        Collections.sort(sortedcontent, new Comparator<ObjContent>(){
            @Override
            public int compare(ObjContent o1, ObjContent o2) {
                int r = 0;
                try {
                    String name1 = o1.getPreSetName();
                    String name2 = o2.getPreSetName();
                    // compareTo is case-sensitive and works on UTF-16 units, so "Zebra" sorts
                    // before "apple". A null on either side counts as equal.
                    if (name1!=null && name2!=null)
                        r = name1.compareTo(name2);
                } catch (Exception e) {
                    r = 0;
                }
                return r;
            }
        });
        return sortedcontent;
    }
    
    /**
     * sort the list by distances.
     * @param data 
     */
    public static ArrayList<ObjContent> sortByDist(ArrayList<ObjContent> data) {
        if (data==null || data.size()==0)
            return data;

        ArrayList<ObjContent> sortedcontent = new ArrayList<>(data);
        Collections.sort(sortedcontent, new Comparator<ObjContent>() {
            @Override
            public int compare(ObjContent o1, ObjContent o2) {
                int r = 0;
                int dist1, dist2;
                try {
                    // Get gps part; items without a poi go last
                    GpsLocation loc1 = o1.getPoiMain();
                    GpsLocation loc2 = o2.getPoiMain();
                    // Items without a POI sort after all items that have one; two items without a
                    // POI count as equal.
                    if (loc1 == null) r = (loc2 == null) ? 0 : 1;
                    else if (loc2 == null) r = -1;
                    
                    // Sort
                    else {
                        // Distances are cut to int before comparing, so 3.2 and 3.9 count as equal
                        // and, since Collections.sort is stable, keep their previous order.
                        dist1 = (int) loc1.getDistance();
                        dist2 = (int) loc2.getDistance();
                        if (dist1 < dist2) r = -1;
                        else if (dist1 > dist2) r = 1;
                        else r = 0;
                    }
                } catch (Exception e) {
                    r = 0;
                }
                return r;
            }
        });
        return sortedcontent;
    }


    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_homepage, menu);
        }
        catch (Throwable th) {
            U.dumpException(this, th);
        }
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Titles are loaded in the current language each time the menu is prepared, so a
            // language change shows up without rebuilding the menu.
            String title = Msg.load(this, R.array.menu_site, lang);
            menu.findItem(R.id.menu_site).setTitle(title);
            title = Msg.load(this, R.array.menu_sync_oneLang, lang);
            menu.findItem(R.id.menu_sync_lang).setTitle(title);
            title = Msg.load(this, R.array.menu_activity, lang);
            menu.findItem(R.id.menu_activity).setTitle(title);
            title = Msg.load(this, R.array.menu_option, lang);
            menu.findItem(R.id.menu_option).setTitle(title);
            menu.findItem(R.id.menu_ar).setTitle("AR");
            menu.findItem(R.id.menu_ar_demo).setTitle("AR demo");
            // The site entry appears only when the museum allows a site list.
            if (IxviLioDb.showSiteList(this, musId))
                menu.findItem(R.id.menu_site).setVisible(true);
            else
                menu.findItem(R.id.menu_site).setVisible(false);
            if (IxviLioDb.hasValidActivity(this, musId, lang)) {
                menu.findItem(R.id.menu_activity)
                    .setVisible(true);
            }
            else {
                menu.findItem(R.id.menu_activity)
                    .setVisible(false);
            }

            // Visibility
            menu.findItem(R.id.menu_ar).setVisible(false);
            menu.findItem(R.id.menu_ar_demo).setVisible(false);
        }
        catch (Throwable th) {
            U.dumpException(this, th);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.menu_site:
                    Const.startSiteSelector(this);
                    break;
                case R.id.menu_sync_lang:
                    // The previous syncer is passed in and the returned one kept, so later calls
                    // hand back the same field.
                    syncer = Syncer.syncAll(syncer, this, handler, musId,
                            lang, null);
                    break;
                case R.id.menu_activity:
                    Const.startActivityActivity(this);
                    break;
                case R.id.menu_ar:
                    Const.startActivityAr(this);
                    break;
                case R.id.menu_option:
                    Const.startActivityOption(this);
                    break;
            }
        }
        catch (Throwable th) {
            U.dumpException(this, th);
        }
        return true;
    }

    
    /**
     * BaseActivity tasks.
     */
    private class onHandlerListener implements onHandlerListenerIF {
        @Override
        public void onNewSite() {
            // Moving to a new site, like returning to the original one, closes this list because
            // its objects belong to the current museum.
            finish();
        }

        @Override
        public void onOriginalSite() {
            finish();
        }

        @Override
        public void onLocationUpdated(Location loc) {
            // Recomputes every item's distance and turns distance display on, but does not
            // re-sort, so in distance mode the order updates only on the next search or button
            // press.
            setupPoiInfoAndDist();
            adapter.showDistance(true);
            adapter.notifyDataSetChanged();
        }
        
        @Override
        public void reloadContentAfterSync() {
            // After a sync, the list is rebuilt from the database, and the text still in the
            // search field is applied again so the user's filter survives the reload.
            initObjList();
            final EditText search = (EditText)findViewById(R.id.search_edittext);
            final String s = search.getEditableText().toString();
            search(s); // set data on the list adapter
            // Trackers are checked again after the reload, since the synced content can change
            // what is needed.
            startStopLocationTrackerAsNeeded();
            startStopIBeaconScannerAsNeeded();
        }

        @Override
        public void onMicroLocationUpdated(Location location) {
            // Not used
        }
    }
}
