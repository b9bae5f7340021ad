package ixviLio.Nearby;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Util.DosaMix.U;

import java.util.ArrayList;

/**
 * GPS processor thread: track current user location & find nearby POI
 */
public class GpsTracker {
	/**
	 * If using Normal GPS listener
	 */
	private final long UPDATE_TIME; // update interval in milli-sec 
	private final long UPDATE_DIST; // update distance in meters
	private final LocationManager locationManager;
	private MyNormalLocationListener mNormalLocationListener;

	/**
	 * If using Google Fused location services
	 */
	private static final long UPDATE_TIME_FASTEST = 45000;
	private static final long UPDATE_DIST_FASTEST = 25; // in meters
	private static final long FUSED_UPDATE_INTERVAL = UPDATE_TIME_FASTEST; // in milli-sec 
	private static final long FUSED_UPDATE_CEILING  = 10000; // fastest interval in milli-sec
	private LocationRequest locationRequest;
	private LocationClient locationClient;
	private MyFusedLocationListener mFusedLocationListener;
	private MyFusedConnectionListener mFusedConnectionListener;
	private MyFusedConnectionFailedListener mFusedConnectionFailedListener;
	private boolean isWaitingToConnectFused = false;

	private Location locNow; // the current best guess location
	private final ArrayList<GpsLocation> listNearby;
	private ArrayList<GpsLocation> gpsList; // loaded by LocationTrackerTask
	private boolean isTracking = false;
	private boolean refreshPoiOnNewSite = false;
	private GpsTrackerListenerIF listener; // Handler as of target thread to do the HUD/UI work
	private Activity activity; // Activity as of target thread to do the HUD/UI work
	private final Context context; // Context of the whole App

	
	/**
	 * Callback for updating the HUD, dialog(s) and extra bubble::
	 * 	NearbyIcon on Main view, Nearby list dialog & GPS info on Menu
	 *  	onNearbyIconUpdate, onNearbyDingDong, onGpsLocationUpdate
	 */
	public static interface GpsTrackerListenerIF {
		public void onNearbyIconUpdate();
		public void onNearbyDingDong();
		public void onGpsLocationUpdate(Location loc);
	}

	
	public GpsTracker(Activity activity, GpsTrackerListenerIF listener) {
		// The application context stays valid when setActivityAndHandler swaps the Activity.
		this.context = activity.getApplicationContext();
		this.activity = activity;
		this.listener = listener;
		this.UPDATE_TIME = UPDATE_TIME_FASTEST;
		this.UPDATE_DIST = UPDATE_DIST_FASTEST;
		this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		this.listNearby = new ArrayList<GpsLocation>();
	}
	
	public void setActivityAndHandler(Activity activity, GpsTrackerListenerIF listener) {
		this.activity = activity;
		this.listener = listener;
	}
	public void clearActivityAndHandler(Activity activity, GpsTrackerListenerIF listener) {
		// Both references are cleared if either one matches the caller's.
		if (this.activity == activity || this.listener == listener) {
			this.activity = null;
			this.listener = null;
		}
	}
	
	/**
	 * Clear on-board flags upon selecting @ a different site
	 */
	public void onNewSite() {
		if (this.gpsList != null) {
			this.gpsList.clear();
			this.gpsList = null;
		}
		if (this.listNearby != null) {
			this.listNearby.clear();
		}
		// The nearby list is emptied here. The next task run reloads POI and sets the flag back to
		// false.
		this.refreshPoiOnNewSite = true;
	}
	/**
	 * Update the names of all loaded POI to the given language
	 */
	public void onLangChange(int prefLang) {
		if (this.gpsList != null) {
			for (GpsLocation poi : this.gpsList) {
				poi.setupName(this.activity, prefLang);
			}
		}
	}
	
	/**
	 * Check whether to start location update & find nearby POI
	 */
	public void startTaskAndLocationUpdatesIfNeeded() {
		LocationTrackerTask task = new LocationTrackerTask();
		task.execute();
	}
	
	/**
	 * Update user location
	 */
	private class LocationTrackerTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... none) {
			try {
				// Setup GPS POI
				if (gpsList == null) {
					final String musId = Const.getMusId(activity);
					final int prefLang = Const.getPrefLang(activity);
					final int substringBy = IxviLioDb.getSubStringTagIdBy(activity, musId);
					// Set up in a list of its own, which onNewSite cannot clear halfway.
					final ArrayList<GpsLocation> list = IxviLioDb.getPoiList(activity, musId, 0);
					for (GpsLocation poi : list) {
						poi.setupInfo(activity);
						poi.setupName(activity, prefLang);
						poi.setTagIdFormatted(substringBy);
					}
					gpsList = list;
				}
	        } catch (Exception e) {
	        	U.dumpException(activity, e);
	        } 
	        return null;
		}

		/**
		 * On the main thread, where the location callbacks arrive too: registering for updates needs
		 * its looper, and the nearby list and the listener's views are touched there only.
		 */
		@Override
		protected void onPostExecute(Void none) {
			try {
				// Start periodic GPS tracking if needed
				final boolean isTrack18AboveFlag = canGetLocation(context);
				// Tracking runs only when GPS or network is enabled and the site has at least one
				// POI. Otherwise any running updates are stopped.
				final boolean isGpsListLoaded = gpsList != null && gpsList.size() > 0;
				final boolean isTrack18Above = isTrack18AboveFlag && isGpsListLoaded;
				startGpsTracking(isTrack18Above);
				// Update all POI if needed
				if (refreshPoiOnNewSite) {
					findNearbyPoi();
					refreshPoiOnNewSite = false;
				}
	        } catch (Exception e) {
	        	U.dumpException(activity, e);
	        } 
		}
	}
	
	private void startGpsTracking(boolean isTrack18Above) {
		// Acts only when the wanted state differs from isTracking, so repeated task runs while
		// already tracking do nothing.
		if (isTrack18Above != isTracking) {
			if (isTrack18Above) {
				requestLocationUpdates();
				// Seeds the current fix from the last known location on the first start, so nearby
				// POI can show before the first update arrives.
				if (locNow == null) {
					locNow = getLastKnownLocation();
					findNearbyPoi();
				}
			} else {
				stopLocationUpdates();
			}
		}
	}
	
	/**
	 *  while .isTracking == false
	 */
	private void requestLocationUpdates() {
		if (isGooglePlayServicesAvailable(activity)) {
			// With fused services, isTracking stays false until onConnected. This flag stops
			// repeated task runs from creating and connecting a second LocationClient meanwhile.
			if (!this.isWaitingToConnectFused) {
	        	this.isWaitingToConnectFused = true;
	        	initAndAwaitFusedPeriodicUpdates();
			}
		} else {
			startNormalPeriodicUpdates();
		}
	}
	
	/**
	 *  while .isTracking == false, and .isWaitingToConnectFused == false
	 */
	private void initAndAwaitFusedPeriodicUpdates() {
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(FUSED_UPDATE_INTERVAL);
	    // The fused provider may deliver fixes as often as every 10 s, even though 45 s is
	    // requested.
	    locationRequest.setFastestInterval(FUSED_UPDATE_CEILING);
	    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    
	    mFusedLocationListener = new MyFusedLocationListener(this);
	    mFusedConnectionListener = new MyFusedConnectionListener(this);
	    mFusedConnectionFailedListener = new MyFusedConnectionFailedListener(this);
	    locationClient = new LocationClient(activity, mFusedConnectionListener, mFusedConnectionFailedListener);
	    locationClient.connect(); // to onConnected & start onLocationChanged listening
	}
	private void startFusedPeriodicUpdates() {
		if (locationClient != null 
		  && locationClient.isConnected() && locationRequest != null) {
			locationClient.requestLocationUpdates(locationRequest, mFusedLocationListener);
			// Set only once updates are actually requested on a connected client.
			isTracking = true;
		}
	}
	private void startNormalPeriodicUpdates() {
		if (locationManager != null) {
			if (mNormalLocationListener == null) {
				mNormalLocationListener = new MyNormalLocationListener(this);
			}
			// Register on every enabled provider
			final boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// The same listener is registered on each enabled provider. isTracking becomes true if
			// at least one of them is enabled.
			if (isGpsEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
						UPDATE_TIME, UPDATE_DIST, mNormalLocationListener );
				isTracking = true;
			}
			final boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
						UPDATE_TIME, UPDATE_DIST, mNormalLocationListener );
				isTracking = true;
			}
			final boolean isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
			if (isPassiveEnabled) {
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 
						UPDATE_TIME, UPDATE_DIST, mNormalLocationListener );
				isTracking = true;
			}
		}
	}

	/**
	 * Stop update locationNow and finding nearby POI
	 */
	public void stopLocationUpdates() {
		// A fused client still connecting is stopped too, or it would start updates on connecting.
		if (isTracking || isWaitingToConnectFused) {
			isTracking = false;
			isWaitingToConnectFused = false;
			// Both fused and normal updates are removed, since either path may have been started.
			if (locationClient != null) {
				if (locationClient.isConnected()) {
					locationClient.removeLocationUpdates(mFusedLocationListener);
				}
				locationClient.disconnect();
			}
			if (locationManager != null && mNormalLocationListener != null) {
				locationManager.removeUpdates(mNormalLocationListener);
			}
		}
	}
	
	
	
	public void onLocationChanged(Location location) {
		try {
			// The same Location object delivered again is ignored.
			if (this.locNow != location) {
				this.locNow = getBetterLocation(location, this.locNow);
				findNearbyPoi();
			}
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}
	public void onConnected(Bundle bundle) {
		try {
			startFusedPeriodicUpdates();
			// Cleared after the request so a later requestLocationUpdates can reconnect.
			this.isWaitingToConnectFused = false;
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}
	public void onDisconnected() {
	}
	public void onConnectionFailed(ConnectionResult result) {
		// Fall back to the normal location providers
		try {
			// A failed fused connection falls back to LocationManager updates with the same
			// listener handling.
			this.isWaitingToConnectFused = false;
			startNormalPeriodicUpdates();
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}
	
	public void onProviderEnabled(String provider) {
		try {
			startTaskAndLocationUpdatesIfNeeded();
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}
	public void onProviderDisabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Update nearby POI & POI distance
	 */
	private void findNearbyPoi() {
		if (this.locNow == null || this.gpsList == null) return;
		// The size must be read before clear(), because the old count drives the callbacks below.
		final int sizeOld = this.listNearby.size();

		this.listNearby.clear();
		for (GpsLocation p : this.gpsList) {
			final double dist = distToPoi(p);
			p.setDistance(dist);
			// The dist > 0 test drops the -1 that distToPoi returns when there is no fix. A POI
			// counts as nearby only within its own radius, in meters.
			if (dist > 0 && dist <= p.getRadius()) {
				this.listNearby.add(p);
			}
		}
		
		final int sizeNew = this.listNearby.size();
		// No page is bound while the listener is cleared: the list is kept, nothing is shown.
		if (listener == null) return;
		// The ding fires only when the nearby count grows, so a shrinking or same-size list stays
		// silent.
		if (sizeNew > sizeOld) {
			// Ding ding inside Main view
			listener.onNearbyDingDong();
		}
		// The icon and the menu GPS info refresh only when the list crosses between empty and
		// non-empty.
		if ((sizeOld == 0 && sizeNew > 0)
		  ||(sizeOld > 0 && sizeNew == 0)) {
			// Update Nearby icon
			listener.onNearbyIconUpdate();
			// Update GPS info (on Menu)
			listener.onGpsLocationUpdate(locNow);
		}
	}

	public boolean isTracking() { return isTracking; }
	public Location getLocationNow() { return locNow; }
	
	public boolean hasNearby() {
		return this.listNearby != null && this.listNearby.size() > 0;
	}
	public ArrayList<GpsLocation> getNearby() {
		return this.listNearby;
	}
	
	private Location getLastKnownLocation() {
		Location last = null;
		// The fused client's last location is preferred. The three LocationManager providers are
		// only consulted when it gives nothing.
		if (locationClient != null && locationClient.isConnected()) {
			last = locationClient.getLastLocation();
		}
		if (last == null && locationManager != null) {
			Location locGPS = locationManager.getLastKnownLocation(
					LocationManager.GPS_PROVIDER);
			Location locNET = locationManager.getLastKnownLocation(
					LocationManager.NETWORK_PROVIDER);
			Location locPASS = locationManager.getLastKnownLocation(
					LocationManager.PASSIVE_PROVIDER);

			if (locGPS != null && locNET != null) {
				last = getBetterLocation(locNET, locGPS);
			} else if(locGPS != null && locNET == null) {
				last = getBetterLocation(locGPS, locPASS);
			} else if(locGPS == null && locNET != null) {
				last = getBetterLocation(locNET, locPASS);
			} else if(locGPS == null && locNET == null) {
				last = locPASS;
			}
		}
		return last;
	}

	/**
	 * Get distance from current best guess location to target POI
	 */
	public double distToPoi(GpsLocation poi) {
		return (this.locNow == null) ? (-1) : distance(this.locNow.getLatitude(), this.locNow.getLongitude(), poi.getLat(), poi.getLng());
	}

	/**
	 * Calc the Earth distance as two LatLng given @ (centered as origin)
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		// Spherical law of cosines. The acos result in degrees is scaled by 60 nautical miles per
		// degree, then by 1.1515 to statute miles, then by 1.609344 to km. One degree of latitude
		// comes to about 111190 m. Identical points give 0.
		double theta = lon1 - lon2;
		double dist = Math.sin(degreeToRadian(lat1)) * Math.sin(degreeToRadian(lat2))
			+ Math.cos(degreeToRadian(lat1)) * Math.cos(degreeToRadian(lat2)) * Math.cos(degreeToRadian(theta));
		dist = Math.acos(dist);
		dist = radianToDegree(dist);
		dist = dist * 60 * 1.1515; // degrees to statute miles
		dist = dist * 1.609344 * 1000; // miles to km to meters
		return dist;
	}
	public static double distance(Location locA, Location locB) {
		return locA.distanceTo(locB);
	}

	/**
	 * This method converts decimal degrees to radians (needed while processing distance)
	 */
	public static double degreeToRadian(double degree) {
		return (degree * Math.PI / 180.0);
	}
	/**
	 * This method converts radians to decimal degrees
	 */
	public static double radianToDegree(double radian) {
		return (radian * 180.0 / Math.PI);
	}

	/**
	 *  Determines whether one Location reading is better than the current Location fix
	 * @param locNew  The new Location that you want to evaluate
	 * @param locNow  The current Location fix, to which you want to compare the new one
	 */
	private static Location getBetterLocation(Location locNew, Location locNow) {
		// Either fix may be null. When both are null the result is null, and when one is null the
		// other is returned unchanged.
		if (locNow == null) return locNew;
		if (locNew == null) return locNow;

		// Check whether the new location fix is newer or older
		long timeDelta 
			= locNew.getTime() - locNow.getTime();
		boolean isSignificantlyNewer 
			= timeDelta >  120000L;
		boolean isSignificantlyOlder 
			= timeDelta < -120000L;
		// If it's been more than two minutes since the current location, use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return locNew;
		// If the new location is more than two minutes older, it must be worse
		} else if (isSignificantlyOlder) {
			return locNow;
		} else { 
			// Check whether the new location fix is more or less accurate
			final int accuracyDelta = (int) (locNew.getAccuracy() - locNow.getAccuracy());
			final boolean isSignificantlyLessAccurate = accuracyDelta >  200; // 200 meters slack
			
			// Check if the old and new location are from the same provider
			final boolean isFromSameProvider = locNew.getProvider() != null
				&& locNow.getProvider() != null
				&& locNew.getProvider().contentEquals(locNow.getProvider());

			// Determine location quality using a combination of timeliness and accuracy
			if ((isFromSameProvider && timeDelta == 0 && accuracyDelta == 0) || isSignificantlyNewer){
				return locNew;
			} else if (isSignificantlyOlder) {
				return locNow;
			} else if (isSignificantlyLessAccurate) {
				return locNow;
			}
		}
		// Within two minutes, the new fix is kept unless it is more than 200 m less accurate.
		return locNew;
	}

	/* ***************************************************** *
	 * Util methods
	 * ***************************************************** */
	public static boolean canGetLocation(Context aContext) {
		LocationManager locationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// The passive provider is not counted here, although normal updates also register on it.
		return isGPSEnabled || isNetworkEnabled;
	}

	public static boolean isGooglePlayServicesAvailable(Activity activity) {
		boolean isServiceable = false;
		try {
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			if (status == ConnectionResult.SUCCESS) {
				isServiceable = true;
			}
		} catch (Throwable e) {
			U.dumpException(activity, e);
		}
		return isServiceable;
	}

	/* ***************************************************** *
	 * Listeners
	 * ***************************************************** */
	
	private static class MyNormalLocationListener 
	  implements android.location.LocationListener {
		private final GpsTracker tracker;
		public MyNormalLocationListener(GpsTracker tracker) { this.tracker = tracker; }
		public void onLocationChanged(Location location) {
			tracker.onLocationChanged(location);
		}
		public void onProviderEnabled(String provider) {
			tracker.onProviderEnabled(provider);
		}
		public void onProviderDisabled(String provider) {
			tracker.onProviderDisabled(provider);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			tracker.onStatusChanged(provider, status, extras);
		}
	}

	private static class MyFusedLocationListener 
	  implements LocationListener {
		private final GpsTracker tracker;
		public MyFusedLocationListener(GpsTracker tracker) { this.tracker = tracker; }
		public void onLocationChanged(Location location) {
			tracker.onLocationChanged(location);
		}
	}
	
	@SuppressWarnings("unused")
	private static class MyFusedConnectionListener 
	  implements GooglePlayServicesClient.ConnectionCallbacks {
		private final GpsTracker tracker;
		public MyFusedConnectionListener(GpsTracker tracker) { this.tracker = tracker; }
		public void onConnected(Bundle bundle) {
			tracker.onConnected(bundle);
		}
		public void onDisconnected() {
			tracker.onDisconnected();
		}
	}

	@SuppressWarnings("unused")
	private static class MyFusedConnectionFailedListener 
	  implements GooglePlayServicesClient.OnConnectionFailedListener {
		private final GpsTracker tracker;
		public MyFusedConnectionFailedListener(GpsTracker tracker) { this.tracker = tracker; }
	    public void onConnectionFailed(ConnectionResult result) {
	        tracker.onConnectionFailed(result);
	    }
	}

}
