/*
 * Static checks on the device's Bluetooth LE adapter; each returns false rather than throwing when
 * the check cannot be made.
 */
package ixviLio.Nearby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import ixviLio.Util.DosaMix.U;

public class IBeaconUtil {
	
	/**
	 * Any Throwable, including NoClassDefFoundError where BluetoothManager is absent, is dropped
	 * without logging and leaves false, as does a null adapter.
	 */
	@SuppressLint("NewApi")
	public static boolean isBleEnabled(Activity activity){
		boolean isBleEnabled = false;
		
		try {
			final BluetoothManager btManager = 
					(BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothAdapter btAdapter = btManager.getAdapter();
	        if(btAdapter != null) {
	        	isBleEnabled = btAdapter.isEnabled();
	        }
		} catch(NoClassDefFoundError ex){
		} catch(Throwable ex){
		}
		return isBleEnabled;
	}
	
	@SuppressLint("NewApi")
	public static boolean deviceSupportsBle(Activity activity){
		boolean supportBle = false;
		try{
			// The version check runs first, so the feature lookup and BluetoothManager are reached
			// only on API 18 or later; any error is logged and leaves false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && 
					activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				final BluetoothManager btManager = 
						(BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
				final BluetoothAdapter btAdapter = btManager.getAdapter();
				if(btAdapter != null) {
					supportBle = true;
				}
			} 				
		} catch(Throwable ex){
			U.dumpException(activity, ex);
		}
		return supportBle;
	}
}
