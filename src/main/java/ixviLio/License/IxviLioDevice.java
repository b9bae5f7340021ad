package ixviLio.License;

import android.content.Context;
import android.provider.Settings;

public class IxviLioDevice {

	/** The device's Android id; "" when it has none. */
	public static String getAndroidDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
