/*
 * Common view of beacons, GPS points and separators for the nearby list and dialog; getType
 * returns one of the five type codes 0 to 4.
 */
package ixviLio.Nearby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

public interface NearbyIF {
	int SEPARATOR = 0;	// type
	int SITE = 1;
	int OBJ = 2;
	int TAG = 3;
	int ACTION = 4;
	
	int SOURCE_GPS = 5;
	int SOURCE_BLE = 6;

	Bitmap getIcon();
	String getName();
	
	int getIconDefaultResource();
	String getNearbyId();
	
	int getType();

	String getReadableDistance();
	String getTagIdFormatted();

	void onNearClicked(Activity activity, Handler handler);
}
