/*
 * Keeps an in-memory site list in step with handler callbacks delivered through onHandlerListener.
 * A location fix recomputes each site's distance and switches the adapter to show it. A sync
 * reloads the list from the database and re-evaluates the trackers. A callback about entering a
 * new or the original site closes the screen. Distances need gpsTracker to be tracking, and each
 * site's POI is fetched from the database once and then kept on the SiteContent.
 */
package ixviLio.SiteObjList;

import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ixviLio.Action.ActionHandler;
import ixviLio.Action.SiteToCheckin;
import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Data.SiteContent;
import ixviLio.Nearby.GpsLocation;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.util.ArrayList;

/**
 * Lists the sites of musId, and choosing one posts ActionHandler.msg_TryCheckin to check in there. Without a musId
 * the user cannot leave until a site is picked.
 */
public class SiteList extends BaseActivity {
	// data
	private ArrayList<SiteContent> list;

	// screen
	private SiteAdapter adapter;

	// setup
	private boolean appNeedSetup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.listview_main);
			// Installs this screen's reactions to sync, location and site-change callbacks.
			handlerListener = new onHandlerListener();

			initTopLogo();
			initText();

			// True for a null or empty musId. It must be set before setUI_AllowLeaveActivity and
			// onKeyDown read it.
			appNeedSetup = musId == null || musId.length() == 0;
			setUI_AllowLeaveActivity();

			// initSiteList must run first, because initListview hands list to the new adapter.
			initSiteList();
			initListview();

			// Distances computed in initSiteList are skipped unless gpsTracker is already
			// tracking; later fixes fill them in through onLocationUpdated.
			startStopLocationTrackerAsNeeded();
			startStopIBeaconScannerAsNeeded();

			initNearbyIcon();

		} catch (Throwable e) {
			U.dumpException(this, e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		U.startEasyTracker(this, true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		U.startEasyTracker(this, false);
	}

	// App don't have siteId (musId)
	private void setUI_AllowLeaveActivity() {
		// With no site yet, both exits are hidden; otherwise the bottom button becomes a close
		// button.
		if (appNeedSetup) {
			findViewById(R.id.bottom_btn).setVisibility(View.GONE);
			findViewById(R.id.main_backtohome).setVisibility(View.GONE);

		} else {
			((Button) findViewById(R.id.bottom_btn)).setText(Msg.load(this,
					R.array.msg_close, lang));
			findViewById(R.id.bottom_btn).setOnClickListener(onExitClick);
		}
	}

	private void initText() throws Exception {
		// title
		setTopLogoTitle(Msg.load(this, R.array.menu_site, lang));

	}

	// ======= data =======
	private class onHandlerListener implements onHandlerListenerIF {
		@Override
		public void onNewSite() {
			SiteList.this.finish();
		}

		@Override
		public void onOriginalSite() {
			SiteList.this.finish();
		}

		@Override
		public void onLocationUpdated(Location location) {
			// Distances are refreshed for every site before the adapter is told to show them, so
			// the redraw uses the new values.
			setupPoiInfoAndDist();
			adapter.showDistance(true);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void reloadContentAfterSync() {
			// Replaces list with a fresh database read, so setData below receives the reloaded
			// list rather than the old one.
			initSiteList(); // must at beginning
			adapter.setData(list);
			adapter.notifyDataSetChanged();
			startStopLocationTrackerAsNeeded(); // new site not turn on gps
			startStopIBeaconScannerAsNeeded();
		}

		/**
		 * Micro-location updates are ignored by this screen.
		 */
		@Override
		public void onMicroLocationUpdated(Location location) {

		}
	}

	/**
	 * getSiteList's result is used as is, and setupPoiInfoAndDist returns early on a null list.
	 */
	private void initSiteList() {
		// site list
		list = IxviLioDb.getSiteList(this, musId);

		// poi
		setupPoiInfoAndDist();
	}

	private void initListview() {
		AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {
					// musId
					SiteContent item = adapter.getItem(pos);
					// This local musId shadows the activity field, and the field itself is not
					// changed here.
					String musId = item.getSiteId();

					// Get into a new site (msg_TryCheckin: set site to check in)
					SiteToCheckin siteInfo = new SiteToCheckin(
							Const.getSvrIp(SiteList.this),
							Const.getSvrRoot(SiteList.this), musId);
					// The check-in itself is left to the handler; this screen finishes only when
					// onNewSite or onOriginalSite is called back.
					Msg.sendMessage(handler, ActionHandler.msg_TryCheckin, siteInfo);
				} catch (Exception e) {
					U.dumpException(SiteList.this, e);
				}
			}
		};

		// ListView
		boolean isTracking = false;
		// Distances are shown from the start only if tracking is already on at this moment;
		// onLocationUpdated turns them on later.
		if (gpsTracker != null)
			isTracking = gpsTracker.isTracking();
		adapter = new SiteAdapter(this, list, lang, isTracking);

		((ListView) findViewById(R.id.listview)).setAdapter(adapter);
		((ListView) findViewById(R.id.listview))
				.setOnItemClickListener(onItemClick);
	}

	private void setupPoiInfoAndDist() {
		// distance
		if (gpsTracker == null || !gpsTracker.isTracking() || list == null)
			return;

		// POIs are loaded lazily: the database is queried only for sites whose cached POI is null,
		// and a site with no POI gets no distance.
		for (SiteContent d : list) {
			try {
				// loadPoi
				GpsLocation poi = d.getPoi();
				if (poi == null) {
					poi = IxviLioDb.getPoiOfSite(this, d.getSiteId());
					d.setPoi(poi);
				}

				// poi distance
				if (poi != null)
					poi.setDistance(gpsTracker.distToPoi(poi));

			} catch (Exception e) {
				// A failing site is logged and skipped, so the remaining sites still get their
				// distances.
				U.dumpException(this, e);
			}
		}
	}

	// App don't have siteId (musId)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity is not closed by it while
		// appNeedSetup is true.
		if (appNeedSetup && keyCode == KeyEvent.KEYCODE_BACK)
			return true;

		return super.onKeyDown(keyCode, event);
	}

}
