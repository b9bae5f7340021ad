/*
 * Process-wide application object: it resets per-launch flags and runs install and storage checks
 * on creation, closes the database on termination, and in between holds one iBeacon scanner and
 * one location tracker that activities reuse.
 */
package ixviLio;

import android.app.Application;

import ixviLio.Data.IxviLioDb;
import ixviLio.Nearby.GpsTracker;
import ixviLio.Nearby.IBeaconScanner;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.Util.DosaMix.U;

/**
 * global application
 */
public class BaseApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Any Throwable is logged instead of rethrown, so a failing step cannot stop startup, but
		// the steps after it in this block are skipped.
		try {
			
			// reset first-launch flags on each app launch
			Const.setIsFirstInterstitialAdForLaunch(this,true);
			Const.setIsFirstSyncAllForLaunch(this, true);
			
			// check whether the apk was just installed
			U.checkIfJustInstalledApk(this);
			
			// fix no-media setting of the external root
			FileUtil.noMediaFix(Const.getFpExternalRoot());
			
		} 
		catch (Throwable x) {
			U.dumpException(this, x);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		try {
			
			IxviLioDb.closeDb();
			
		} catch (Throwable x) {
			U.dumpException(this, x);
		}

	}

	/** location */
	private IBeaconScanner ibeaconScanner;
	/**
	 * Both start null; the first activity that needs one creates it and stores it here, and later
	 * activities take the stored instance and bind it to themselves.
	 */
	private GpsTracker locationTracker;
	
	public void setIBeaconScanner(IBeaconScanner ibeaconScanner) {
		this.ibeaconScanner = ibeaconScanner;
	}

	public IBeaconScanner getIBeaconScanner() {
		return ibeaconScanner;
	}

	public void setLocationTracker(GpsTracker locationTracker) {
		this.locationTracker = locationTracker;
	}

	public GpsTracker getLocationTracker() {
		return locationTracker;
	}
	

}
