package ixviLio.Nearby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import ixviLio.Data.IxviLioDb;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.BleNotEnabledException;
import ixviLio.Util.Exception.BleNotSupportedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans in fixed cycles of 900 ms scanning and 100 ms pause. After each cycle it refreshes
 * distances, drops stale beacons, and recomputes the nearby list and the closest micro-location.
 * Listener callbacks therefore run on the scanner thread, not the UI thread.
 */
@SuppressLint("NewApi")
public class IBeaconScanner{
	/**
	 * One cycle lasts 900 + 100 = 1000 ms. A beacon unseen for more than 10 000 ms, about ten
	 * cycles, is dropped.
	 */
	private static final long SCAN_PERIOD = 900, SLEEP_PERIOD = 100,
						VALID_IBEACON_PERIOD = 10 * 1000;
	
	private boolean isScanEnabled = false;
	private IBeaconScannerThread scannerThread;
	private final BluetoothAdapter bluetoothAdapter;
	/** Scan callbacks add to it while the scanner thread and the UI thread read and clear it. */
	private final List<IBeacon> list;
	/** Replaced whole each cycle, never refilled in place, so readers on the UI thread see a whole list. */
	private volatile ArrayList<IBeacon> listNearby;
	private final BleScanListener bleScanlistener;
	private IBeaconScannerListenerIF listener;
	
	private String musId;
	private IBeacon miclocClosest;
	private Activity activity;
	private int substringBy, lang;
	
	public interface IBeaconScannerListenerIF { // listener should UI rendering/updating things only 
		public void onMicroLocationUpdate(IBeacon iBeaconClosest);
		public void onNearbyDingDong();	// no the ui update, just say the dingdong
		public void onNearbyIconUpdate();
		public void onEnterIBeacon(IBeacon iBeacon);
		public void onExitIBeacon(IBeacon iBeacon);
		public void onScannerStart();
		public void onScannerStop();
	}

	/**
	 * setActivityAndHandler must run before onNewSite, which reads activity. The lists are still
	 * null inside onNewSite, hence its null check.
	 */
	public IBeaconScanner(Activity activity, IBeaconScannerListenerIF listener, String musId, int lang)
		throws BleNotSupportedException{
		
		if(!IBeaconUtil.deviceSupportsBle(activity)) {
			throw new BleNotSupportedException();
		}

		setActivityAndHandler(activity, listener);
		onNewSite(musId, lang);
		list = Collections.synchronizedList(new ArrayList<IBeacon>());
		listNearby = new ArrayList<IBeacon>();

		bluetoothAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		bleScanlistener = new BleScanListener();
	}

	public void setActivityAndHandler(final Activity activity, final IBeaconScannerListenerIF listener){
		this.activity = activity;
		this.listener = listener;
	}
	
	/**
	 * Clears both references when either the activity or the listener matches the registered one.
	 */
	public void clearActivityAndHandler(final Activity activity, final IBeaconScannerListenerIF listener){
		if(this.activity == activity || this.listener == listener){
			this.activity = null;
			this.listener = null;
		}
	}

	public void onNewSite(final String musId, final int lang){
		this.musId = musId;
		this.lang = lang;
		substringBy = IxviLioDb.getSubStringTagIdBy(activity, musId);
		// Empties the list on a site change, so beacons are set up again for the new site on their
		// next sighting.
		if(list != null) { list.clear(); }
	}

	public void onLangChange(final int prefLang){
		if(list != null){
			synchronized(list){
			for(IBeacon ibeacon : list){
				ibeacon.setupName(activity, prefLang);
			}
			}
		}
	}
	
	/**
	 * Does nothing when already in the requested state. If Bluetooth is off, the thread
	 * constructor throws before isScanEnabled is set, so the flag stays false.
	 */
	public void startScanIbeacon(final boolean enable) throws BleNotEnabledException{
		if(isScanEnabled != enable){
			if(enable){
				if(scannerThread != null) { scannerThread.interrupt(); scannerThread = null; }
				scannerThread = new IBeaconScannerThread();
				isScanEnabled = true; // set before the thread reads it
				scannerThread.start();
			} else {
				if(scannerThread != null) { scannerThread.interrupt(); scannerThread = null; }	
				isScanEnabled = false;
			}
		}
	}
	
	private class IBeaconScannerThread extends Thread implements Runnable {
		
		/**
		 * Throws before any thread exists, so a failed start leaves nothing running.
		 */
		public IBeaconScannerThread() throws BleNotEnabledException{
			if(!bluetoothAdapter.isEnabled()){
				throw new BleNotEnabledException();
			} 
			this.setUncaughtExceptionHandler(new UncaughtExceptionHandler(){

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					U.dumpException(ex);
				}
			});
		}
		
		public void run() {
			try {
				// An interrupt during either sleep lands in the InterruptedException catch and
				// ends the loop. Other errors are logged and the next cycle runs.
				while (isScanEnabled && !isInterrupted()) {
					try {
						bluetoothAdapter.startLeScan(bleScanlistener);  //  +0
						
						sleep(SCAN_PERIOD); // + 900
						bluetoothAdapter.stopLeScan(bleScanlistener);  // + 0
						
						sleep(SLEEP_PERIOD);  // + 100
						
						// Distances are refreshed and stale beacons removed first, so the nearby
						// and micro-location results use the current list.
						updateDistance();
						clearOldIbeacon();
						updateNearbyResults();
						updateMiclocResults();
	
					} catch (InterruptedException iex) {
						break;
					} catch (Exception ex) {
						U.dumpException(ex);
					}
				}
				
			} catch (Exception ex) {
				U.dumpException(ex);
			} finally {
				// Stops the scan on every exit path, so the callback does not outlive the thread.
				try{ bluetoothAdapter.stopLeScan(bleScanlistener); }  catch(Exception ex){ U.dumpException(ex); }
			}
		}
	}
	
	private void updateDistance(){
		try {
			synchronized(list){
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				final IBeacon ibeacon = list.get(i);
				if(!ibeacon.isIgnore()) { ibeacon.setupDistance(); } 
			}
			}
		} catch(Exception ex){
			U.dumpException(ex);
		}
	}
	
	private void clearOldIbeacon(){
		try {
			final long t = System.currentTimeMillis();
			// Iterates a copy because entries are removed here while the scan callback may add to
			// list.
			final ArrayList<IBeacon> local = new ArrayList<IBeacon>(list);
			for (IBeacon ibeacon : local) {
				// Example: last found 10 001 ms ago is removed; 10 000 ms ago is kept.
				if ((t - ibeacon.getLastFoundTime()) > VALID_IBEACON_PERIOD) {
					list.remove(ibeacon);
				}
			}
		} catch(Exception ex){
			U.dumpException(ex);
		}
	}
	
	private void updateNearbyResults(){
		// The previous count is taken before the new list replaces it; it is compared below.
		final int countBefore = listNearby.size();
		final ArrayList<IBeacon> listNearbyNew = new ArrayList<IBeacon>();
		
		final ArrayList<IBeacon> local = new ArrayList<IBeacon>(list);
		for(IBeacon ibeacon: local){
			if(ibeacon.isNearby()){
				if(ibeacon.isInRadiusNearby()){
					listNearbyNew.add(ibeacon);
				}
			}
		}
		listNearby = listNearbyNew;

		final int countAfter = listNearby.size();
		// With no page bound (listener cleared) the results are kept and nothing is shown.
		if(listener == null) return;
		// Dings only when the count grows, e.g. 2 to 3. The icon updates only on empty/non-empty
		// transitions, e.g. 0 to 1 or 1 to 0, not 2 to 3.
		if(countAfter > countBefore){
			listener.onNearbyDingDong();
		}
		
		if((countBefore == 0 && countAfter > 0) 
				|| (countAfter == 0 && countBefore > 0)){
			listener.onNearbyIconUpdate();
		}
	} 
	
	private void updateMiclocResults(){
		IBeacon miclocClosestNew = null;
		// Starts from the current closest's distance, so another beacon replaces it only if it is
		// at least as close. If the current one left range and all others are farther, the result
		// is null.
		double distance = (miclocClosest == null) ? Double.MAX_VALUE : miclocClosest.getDistance();
	
		final ArrayList<IBeacon> local = new ArrayList<IBeacon>(list);
		for(IBeacon ibeacon: local){
			if(ibeacon.isMicLoc()){
				if(ibeacon.isInRadiusMicloc()){
					final double newDistance = ibeacon.getDistance();
					if(newDistance <= distance){ 
						miclocClosestNew = ibeacon; 
						distance = newDistance;
					}					
				}
			}
		}

		// The listener is told only when the closest changes, including a change to null. With no
		// page bound, the change waits for the next cycle that has one.
		if(listener == null) return;
		if(miclocClosestNew == null){
			if(miclocClosest != null){
				miclocClosest = miclocClosestNew;
				listener.onMicroLocationUpdate(miclocClosest);	
			}
			
		} else {
			if(miclocClosest != miclocClosestNew){
				miclocClosest = miclocClosestNew;
				listener.onMicroLocationUpdate(miclocClosest);
			}
		}
	}



	private class BleScanListener implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {

			// Ignores callbacks with no device or record, or with an RSSI of 0, and those while no
			// page is bound: a beacon is set up from the DB through the page's activity.
			if (device != null && scanRecord != null && rssi != 0 && activity != null) {
				try {
					final IBeacon newIbeacon = new IBeacon(scanRecord);
					// Matching a rescanned beacon relies on IBeacon's equals.
					final int iBeaconIndex = list.indexOf(newIbeacon); 

					if(iBeaconIndex == -1){ 
						newIbeacon.setBluetoothDeviceName(device.getName());
						newIbeacon.setMusId(musId);
						
						// the micro location and nearby info of the new ibeacon are set up inside
						final boolean isMicloc = newIbeacon.checkAndSetupMiclocInfo(activity);
						final boolean isNearby = newIbeacon.checkAndSetupNearbyInfo(activity, lang, substringBy);
						
						if(isMicloc || isNearby){
							newIbeacon.setRssi(rssi);	
						} else {
							// Beacons that are neither micro-location nor nearby stay in the list
							// flagged as ignored. Later sightings then match by indexOf and skip
							// the setup.
							newIbeacon.setIsIgnore(true);
						}

						list.add(newIbeacon);
						
					} else {								
						final IBeacon ibeacon = list.get(iBeaconIndex);
						if(!ibeacon.isIgnore()){
							ibeacon.setRssi(rssi);  
						}
					}
				} catch (Exception e) {
					U.dumpException(e);
				}
			}
		}
	}
	
	public boolean isScanEnabled(){
		return isScanEnabled;
	}

	public boolean hasNearby(){
		return (listNearby.size() > 0);
	}
	
	/**
	 * Returns the list of the last cycle; the scanner thread puts a new one in place every cycle.
	 */
	public ArrayList<IBeacon> getNearby(){
		return listNearby;
	}
	
	public IBeacon getMicroLocationClosest(){
		return miclocClosest;
	}
}
