/*
 * Activity that shows a live table of every iBeacon sighted. A background thread repeats a cycle
 * of 900 ms of scanning, a 100 ms pause and then a distance update for all beacons. onLeScan
 * parses each advertisement and merges it into the shared list, and the UI thread adds new beacons
 * and refreshes the adapter. A self-reposting runnable updates the elapsed-time label every
 * second, and another shows whether a scan is running. The list is guarded by synchronizing on
 * itself, because the scanner thread, the scan callback and the UI thread all touch it.
 */
package ixviLio.Nearby;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ixviLio.BaseActivity;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.TimeUtil;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.BleNotEnabledException;
import ixviLio.jenwen.kidcards.free.R;

import java.util.ArrayList;

/**
 * This activity is just a debug tool to show the ibeacon signals found. 
 */
@SuppressLint("NewApi")
public class IBeaconList extends BaseActivity implements BluetoothAdapter.LeScanCallback {
	/**
	 * Together with SLEEP_PERIOD, this makes one scan cycle about one second long, so distances
	 * are recalculated about once a second.
	 */
	private static final long SCAN_PERIOD = 900; //ms
	private static final long SLEEP_PERIOD = 100; //ms
	private BluetoothAdapter bluetoothAdapter;
	private boolean isScanEnabled = false;
	private boolean isScanning = false;
	private IBeaconScannerThread scannerThread;
	private IBeaconListAdapter adapter;
	private TextView timer;
	private ListView listview;
	private View status;
	private long tstart;
	private final ArrayList<IBeacon> list = new ArrayList<IBeacon>();
	
	@Override
	protected void onCreate(Bundle b) {
		try {
			super.onCreate(b);
			useIBeaconScanner = false;
			
			final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		    bluetoothAdapter = bm.getAdapter();
			setContentView(R.layout.ibeacon_list_main);
			
			timer = (TextView) findViewById(R.id.timer);
			listview = (ListView) findViewById(R.id.listview);
			
			initTopLogo();
			initCtrlBarListener();
			
			// The adapter holds this same list object, so adding to the list followed by
			// notifyDataSetChanged is enough to show new rows.
			adapter = new IBeaconListAdapter(this, list);
			listview.setAdapter(adapter);
			
			// Throws when Bluetooth is off. The catch below then skips the timer start, so the
			// elapsed-time label never updates.
			scanBleDevice(true);
			
			tstart = System.currentTimeMillis();
			setTime();
			startStopRunnable(true);
		} catch(Throwable t) {
			U.dumpException(this, t);
		}
	}
	
	@Override
	protected void onDestroy() {
    	try {
    	   super.onDestroy();    			
    	   scanBleDevice(false);
    	   startStopRunnable(false); // the timer stops with the page
    	} catch(Throwable t) {
    		U.dumpException(this, t);
    	}			
    }

	/**
	 * Does nothing when the requested state is already set. Enabling always replaces any old
	 * thread with a new one.
	 */
	private void scanBleDevice(boolean enable) throws BleNotEnabledException {
		if (isScanEnabled != enable) {
			if (enable) {
				if (scannerThread != null) {
					scannerThread.interrupt();
					scannerThread = null;
				}
				
				scannerThread = new IBeaconScannerThread();
				isScanEnabled = true; // set before the thread reads it
				scannerThread.start();
			} else {
				if (scannerThread != null) {
					// Interrupting wakes the thread out of sleep, so its loop ends and the final
					// stopLeScan runs.
					scannerThread.interrupt();
					scannerThread = null;
				}
				
				isScanEnabled = false;
			}
		}
	}	
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (rssi == 0 || scanRecord == null || device == null) {
            return;
        }
		final IBeacon incoming = new IBeacon(scanRecord);
		final int idx;
		synchronized (list) { // the scanner thread reads it, the UI thread adds to it
		idx = list.indexOf(incoming);
		if (idx == -1) {
			incoming.setBluetoothDeviceName(device.getName());
			incoming.setRssi(rssi);
		} else {
			list.get(idx).setRssi(rssi);
		}
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (list) {
				// a second sighting may have come before the first one was added
				if (idx == -1 && !list.contains(incoming))
					list.add(incoming);
				}
				// Runs for known beacons too, so their updated counts and readings appear on
				// screen.
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Called by the scanner thread after each scan period. Ignored beacons keep their last RSSI
	 * and distance.
	 */
	private void updateDistance() {
		synchronized (list) {
		for (final IBeacon ibeacon : list) {
			if (!ibeacon.isIgnore())
				ibeacon.setupDistance();
		}
		}
	}
	
	private class IBeaconScannerThread extends Thread implements Runnable {
		/**
		 * Checking Bluetooth here makes scanBleDevice fail before a thread is started. Uncaught
		 * errors in the thread are passed to the handler instead of being lost.
		 */
		public IBeaconScannerThread() throws BleNotEnabledException {
			final boolean isBleEnabled = bluetoothAdapter.isEnabled();
			if (!isBleEnabled)
				throw new BleNotEnabledException();
			setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					try {
						Msg.sendThrowable(handler, ex);
					} catch (Exception e) {
						U.dumpException(e);
					}
				}
			});
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					// Turning the disabled flag into an InterruptedException makes it leave by the
					// same path as an interrupt.
					if (!isScanEnabled)
						throw new InterruptedException();
					bluetoothAdapter.startLeScan(IBeaconList.this);
					isScanning = true;
					// Posted to the handler, so rStatus changes the status view there instead of
					// on the scanner thread.
					handler.post(rStatus);
					sleep(SCAN_PERIOD);
					bluetoothAdapter.stopLeScan(IBeaconList.this);
					isScanning = false;
					handler.post(rStatus); 
					sleep(SLEEP_PERIOD);
					try {
						updateDistance();
					} catch (Exception e) {
						U.dumpException(e);									
					}
				}
			} catch (InterruptedException e) {
				// Intentionally left blank
				// Nothing should be shown when interrupted
			} catch (Exception e) {
				U.dumpException(e);
			}
			
			try {
				// Stops scanning even when an interrupt arrives mid-scan, so the adapter is not
				// left scanning.
				bluetoothAdapter.stopLeScan(IBeaconList.this);
			} catch (Exception e) {
				U.dumpException(e);
			}
		}
	}
		
	/**
	 * status is assigned in initCtrlBarListener, which onCreate calls before the first scan posts
	 * this runnable.
	 */
	private final Runnable rStatus = new Runnable() {
		public void run() {
			try {
				if (isScanning) {
					status.setBackgroundResource(R.drawable.btn_play);
				} else {
					status.setBackgroundResource(R.drawable.btn_pause);
				}				
			} catch (Exception e) {
				U.dumpException(IBeaconList.this, e);
			}
		}
	};
	
	private final Runnable rTime = new Runnable() {
		public void run() {
			try {
				setTime();
				// Posting itself again keeps a one-second tick going until onDestroy removes the
				// callbacks.
				startStopRunnable(true);								// Start again
			} catch (Exception e) {
				U.dumpException(IBeaconList.this, e);
			}
		}
	};
	
	private void startStopRunnable(boolean start) {
		if (start) {
			handler.postDelayed(rTime, 1000);
		} else {
			handler.removeCallbacks(rTime);
		}			
	}
	
	private void setTime() {
		final long stop = System.currentTimeMillis() - tstart;
		// Shows the time since onCreate both in short day-hour-minute-second form and as a whole
		// number of seconds.
		timer.setText(TimeUtil.millisToShortDHMS(stop) + "   " + (stop / 1000));
	}
	
	private void initCtrlBarListener() {
		status = findViewById(R.id.cb_status);		
		
		// The switch has no cases, so every control-bar button only vibrates.
		final View.OnClickListener onClick = new View.OnClickListener() {
		    	public void onClick(View v) {
		    		try {
		    			U.vibrate(mThis);
		    			switch (v.getId()) {
		    				default:
		    					break;
		    			}
		    		} catch (Exception e) {
		    			U.dumpException(mThis, e);
		    		}
		    	}
		    };

		    findViewById(R.id.cb_target).setOnClickListener(onClick);    
		    findViewById(R.id.cb_trash).setOnClickListener(onClick);		
		    findViewById(R.id.cb_blank2).setOnClickListener(onClick);	    
		    findViewById(R.id.cb_blank3).setOnClickListener(onClick);	    
	}

}
