/*
 * Static Android helpers used across the app: dialogs and notifications, a debug log file, string
 * replacement and joining, broadcast-receiver registration, storage checks, device and window
 * tweaks, and intents that open settings, other apps, web pages, the store and the package
 * installer. Error reporting converges on one path: dumpException prints the throwable and, when
 * given a Context, builds a short class-and-message line that dumpLog appends to the file named by
 * Const, so several methods here catch failures and hand them over rather than rethrowing. The
 * update pair shares a flag kept by Const: installUpdateApk sets it before starting the installer,
 * and checkIfJustInstalledApk later deletes the downloaded APK and clears it.
 */
package ixviLio.Util.DosaMix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import ixviLio.Const;
import ixviLio.Util.Exception.NoSdcardException;
import ixviLio.jenwen.kidcards.free.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class U {
	
	/**
	 * Schedules a task with an empty body to run once after 2000 ms on a new Timer thread, so a
	 * call has no visible effect.
	 */
	public static void tmp() {
		
		int delay = 2000;
		Timer timing = new Timer();
		timing.schedule(new TimerTask() {
			@Override
			public void run() {
			}}, delay);
		
	}
	
	
	/**
	 * Shows a non-cancelable dialog whose single OK button dismisses it; any exception while
	 * building or showing it is logged through dumpException instead of reaching the caller.
	 */
	public static void showDialog(Context context, String title, String msg) {
		
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.show();
			
		}
		catch(Exception e)
		{
			dumpException(context, e);
		}
		
	}
	
	/**
	 * Posts the notification as well as returning it; the PendingIntent wraps an empty Intent with
	 * request code 0, and FLAG_AUTO_CANCEL removes the notification when it is tapped.
	 */
	public static Notification makeNotification(Context context, String title, String msg) {
		
		NotificationManager notificationManager = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intentNotify = new Intent(); 
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentNotify, 0);

		Notification notification = new Notification();
		notification.icon = R.drawable.app_logo;
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// No DEFAULT_LIGHTS: it would replace the white LED and its timing set here.
		notification.ledARGB = Color.WHITE;
		// Equal on and off times make the LED blink in a 3-second cycle: 1.5 s lit, 1.5 s dark.
		final int interval = 1500;
		notification.ledOnMS = interval;
		notification.ledOffMS = interval;

		notification.setLatestEventInfo(context, title, msg, pendingIntent);

		// A random id means each call usually adds a separate notification instead of replacing
		// the previous one.
		notificationManager.notify(new Random().nextInt(), notification);
		
		return notification;
		
	}

	// Appends a line to the debug log file, rotating it once it grows too large
	public static void dumpLog(Context context, String title, String msg)
	{
		
		// Declared outside the try so the finally block can close whichever writers were opened.
		FileWriter fw = null;
		BufferedWriter bw = null;
		try
		{
			File file = new File(Const.getDebugFile(context));
			// Parent directories are created only when the log file is missing, which also covers
			// a first run on a fresh device.
			if(!file.exists()) {
				File dirs = new File(file.getParent());
				if(!dirs.exists())
					dirs.mkdirs();
			}
			// Past 10,000,000 bytes the current log is renamed to a timestamped name, and the File
			// is recreated for the original path so the append below starts a new file.
			if(file.length() > 10000000L)
			{
				File olderlog = new File(Const.getDebugFileTimeStamped(context));
				file.renameTo(olderlog);
				file = new File(Const.getDebugFile(context));
			}
			
			fw = new FileWriter(file, true);
			bw = new BufferedWriter(fw);
			// Each entry begins with a newline, then the time, title, a space and the message,
			// e.g. "\n<time>[Error] IOException - disk full".
			bw.write(U.concatenate("\n", TimeUtil.getTime(), title, " ", msg));
			bw.flush();
			
		}
		catch(Exception e)
		{
			// Failures are only printed, so logging problems don't propagate into the code that
			// was reporting an error.
			e.printStackTrace();
		}
		finally
		{
			// The BufferedWriter is closed first because closing it also closes the FileWriter it
			// wraps.
			try {
				if(bw != null)
					bw.close();
				if(fw != null)
					fw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Prints to the console in every case, but writes to the log file only when a Context is
	 * supplied; for an IOException with message "disk full" the logged text is "IOException - disk
	 * full" under the title "[Error]".
	 */
	public static void dumpException(Context context, Throwable e) {
		try
		{
			System.out.println(e);
			e.printStackTrace();

        	if(context != null)
        	{
	        	StringBuffer sb = new StringBuffer();
	        	sb.append(e.getClass().getSimpleName());
	        	// A null message is left out, so the entry is just the simple class name, e.g.
	        	// "NullPointerException".
	        	if(e.getMessage() != null)
	        		sb.append(" - ").append(e.getMessage());
	        	
	        	U.dumpLog( context,"[Error]", sb.toString());
        	}
        	
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	/**
	 * Passing a null Context limits reporting to the console; nothing is written to the log file.
	 */
	public static void dumpException(Throwable e)
	{
		dumpException(null, e);
	}

	/**
	 * Logging is posted to the UI thread, so it happens after this method returns, not during the
	 * call.
	 */
	public static void dumpExceptionOnUiThread(final Activity activity, final Exception e) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				U.dumpException(activity, e);
			}
			
		});
	}
	
	/**
	 * When doit is true, every thread and VM violation is detected and only logged; when false,
	 * the thread policy permits everything while the VM policy is left as it was.
	 */
	public static void startStrictModeDebug(boolean doit) {
		
		if(doit) {
			
		     StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		        .detectDiskReads()
		        .detectDiskWrites()
		        .detectNetwork()
		     .detectAll()
		        .penaltyLog()
		        .build());
		     StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		        .detectLeakedSqlLiteObjects()
		        .detectAll()
		        .penaltyLog()
		        .build());
		     
		} else {
			
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			.permitAll()
			.build());
		}
		
	}
	
	public static boolean isNullOrEmpty(String string) {
		return string==null || string.length()==0;
	}

	/**
	 * An exact whole-string match returns strTo directly; otherwise strFrom is compiled as a
	 * case-insensitive regex, so its metacharacters act as regex syntax and "$" or "\" in strTo
	 * are treated as group references. Example: replace("cat", "dog", "Cat and CAT") gives "dog
	 * and dog". A null target is returned as null.
	 */
	public static String replace(String strFrom, String strTo, String strTarget) {

		if (strTarget != null) {
			if (strTarget.contentEquals(strFrom)) {
				strTarget = strTo;
			} else {

				String strPattern = U.concatenate("(?i)", strFrom);
				Pattern p = Pattern.compile(strPattern);
				Matcher m = p.matcher(strTarget);

				// With no match the original target is returned unchanged; replaceAll resets the
				// matcher, so the match found here is still replaced.
				if (m.find()) {
					strTarget = m.replaceAll(strTo);
				}
			}
		}
		return strTarget;
	}

	/**
	 * Literal, case-sensitive replacement of every occurrence, scanning left to right without a
	 * regex. Example: ("ab", "X", "abcab") finds index 0 and appends "X", finds index 3 and
	 * appends "c" then "X", finds no more and appends the empty tail, giving "XcX".
	 */
	public static String replaceByDosa(String strFrom, String strTo, String strTarget) {

		boolean search = true;
		if (!strTarget.contentEquals(strFrom)) {
			StringBuffer sb = new StringBuffer();
			int start = 0;
			int end = strTarget.length();
			while( search ) {
				int idx = strTarget.indexOf(strFrom, start);
				if( idx == -1 ) {
					search = false;
					sb.append(strTarget, start, end);
				} else {
					sb.append(strTarget, start, idx);
					sb.append(strTo);
					// Resuming past the whole match keeps replaced text from being scanned again.
					start = idx + strFrom.length();
				}
			}
			// The result is returned through strTo, which also covers the case where the target
			// equals strFrom exactly.
			strTo = sb.toString();
		}

		return strTo;
	}
	
	public static String concatenate(String... strs) {
		
		StringBuilder sb = new StringBuilder();
		for(String s : strs)
			sb.append(s);
		return sb.toString();
		
	}

	/**
	 * Integer arguments such as the resource id in getResourceUri select this overload; any
	 * element that is not Integer, Float or String, such as a Long, fails the String cast with
	 * ClassCastException, while null elements append "null".
	 */
	public static String concatenate(Object... strs) {
		
		// Integer and Float are formatted explicitly, everything else must be a String
		
        StringBuilder sb = new StringBuilder();
        for(Object o: strs) {
            if(o instanceof Integer) {
                sb.append(Integer.toString((Integer)o));
            } else if( o instanceof Float) {
                sb.append(Float.toString((Float)o));
            } else {
                sb.append((String)o);
            }
         }
        return sb.toString();
        
    }

	/**
	 * Returns null rather than an empty array for a null or empty list, so callers must check for
	 * null.
	 */
	public static String[] toStringArray(ArrayList<String> list) throws IOException {

		if (list== null || list.isEmpty()) {
			return null;
		}

		return list.toArray(new String[list.size()]);
	}
	
	public static void listenOnSdcardMounted(Activity activity, BroadcastReceiver br) {
		
		if (activity == null || br == null)
			return;
		
		// Media-mount broadcasts carry a file URI, so the filter needs the "file" data scheme or
		// it will not match them.
		IntentFilter iff = new IntentFilter("android.intent.action.MEDIA_MOUNTED"); 
		iff.addDataScheme("file"); 
		// The filter is copied before registering; a null activity or receiver makes these listen
		// methods return silently without registering.
		activity.registerReceiver(br, new IntentFilter(iff));
		
	}

	public static void listenOnWallpaperChanged(Activity activity, BroadcastReceiver br) {
		
		if (activity == null || br == null)
			return;
		
		IntentFilter iff = new IntentFilter("android.intent.action.WALLPAPER_CHANGED"); 
		activity.registerReceiver(br, new IntentFilter(iff));
		
	}
	
	public static void listenOnApplicationsChanged(Activity activity, BroadcastReceiver br) {
		
		if (activity == null || br == null)
			return;
		
		IntentFilter iff = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		iff.addAction("android.intent.action.PACKAGE_REMOVED");
		iff.addAction("android.intent.action.PACKAGE_CHANGED");
		// Package broadcasts carry a "package:" URI, so this scheme is required for the three
		// actions to match.
		iff.addDataScheme("package");
		activity.registerReceiver(br, new IntentFilter(iff));
		
	}

	/**
	 * The receiver must be one registered through this same activity.
	 */
	public static void unregisterIntentReceivers(Activity activity, BroadcastReceiver br) {
		if (activity == null || br == null)
			return;
		activity.unregisterReceiver(br);
	}

	
	/**
	 * Reports through an exception instead of a return value; read-only mounted storage still
	 * counts as ready.
	 */
	public static void isSDcardReady() throws NoSdcardException {
		if (!IsSDReadable()) {
			throw new NoSdcardException();
		}
	}
	
	public static boolean IsSDReadable() {

		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		
	}

	public static boolean IsSDWritable() {

		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
		
	}
	
	public static Uri getResourceUri(Context c, int id) {
		
		String uriPath = concatenate("android.resource://", c.getPackageName(), "/", id); 
		return Uri.parse(uriPath);
	}
	
	public static DisplayMetrics getScreenDimensions(Activity activity) {
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
		
	}

	public static void vibrate(Context c) {
		
		Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		// A 50 ms pulse, short enough to serve as tap feedback.
		v.vibrate(50);
		
	}
	
	public static void clearDefaults(Activity activity) {
		
		final PackageManager packageManager = activity.getPackageManager();
		// Clears the default-app choices recorded for this app's own package.
		packageManager.clearPackagePreferredActivities(activity.getPackageName());
		
	}

	public static void keepScreenOn(Activity a) {
		try
		{
			a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Throwable e)
		{
			U.dumpException(a, e);
		}
		
	}
	
	public static void noKeyLock(Context c) {

		KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
		// The lock object isn't kept, so this code can't re-enable the keyguard later.
		KeyguardManager.KeyguardLock walock = km.newKeyguardLock("keyguard");
		walock.disableKeyguard();
		
	}

	/**
	 * Free space in bytes: block size times available blocks, computed in long, so 4096 ×
	 * 1,000,000 = 4,096,000,000 stays correct where int arithmetic would overflow.
	 */
	public static long getEmptySize(File sdcard) {

		StatFs stat = new StatFs(sdcard.getPath());
		long blockSize = stat.getBlockSize();
		long blockAvailable = stat.getAvailableBlocks();
		return blockSize * blockAvailable;
	}

	/**
	 * Maps a 12-hex-digit MAC without separators to a bucket in [0, mod) by summing its six byte
	 * values. Example: "0A0B0C0D0E0F" sums 10+11+12+13+14+15 = 75, and with mod 8 gives 3. A mod
	 * of zero or less returns 0.
	 */
	public static int macToIndex(Context context, String mac, int mod) {
		
		int res = 0;
		if(mod > 0) {
			try {
				int z=0;
				for(int i=0; i <12; i+=2)
				{
					// A pair that fails to parse, such as ":0" from a colon-separated MAC, is
					// logged and contributes nothing, so the sum covers only the valid pairs.
					try {
						z += Math.abs(Integer.parseInt(mac.substring(i, i+2), 16)); // must be 16, example : "12" to dec 18, else to 12
					} catch (Exception e) {
						U.dumpException(context, e);
					}
				}
				res= z % mod;
			}
			catch (Exception e) {
				U.dumpException(context, e);
			}
		}
		else { 
			res = 0;
		}
		return res;
	}
	
	public static void killApplication() {
		
		// Ends the process at once, without running activity lifecycle callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}
	
	public static void gc() {
		
		System.gc();
		
	}
	
	public static void testSleep() {
		
		SystemClock.sleep(100);
		
	}
	

	/**
	 * Assumes the view's drawable is a BitmapDrawable; any other drawable type fails the cast with
	 * ClassCastException. The recycled bitmap stays set on the view, so the view must not draw it
	 * again.
	 */
	public static void recycleBitmap(ImageView imageview) {

		if(imageview!=null) {
			final BitmapDrawable bmpd = (BitmapDrawable) imageview.getDrawable();
			if(bmpd != null) {
				final Bitmap bmp = bmpd.getBitmap();
				if(bmp!=null) {
					bmp.recycle();
				}
			}
		}

	}
	
	public static boolean checkIsAppDebuggable(Activity activity) {
		
		ApplicationInfo appInfo = activity.getApplication().getApplicationInfo();
		// Reads the debuggable flag from the installed application's info.
		int appFlag = appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
		return 0 != appFlag;
	}
	
	public static void testAlarmClock() {
	}
	
	public static void hideKeyboard(Activity activity) {

		try
		{
			final InputMethodManager inputManager = (InputMethodManager)
					activity.getSystemService(Context.INPUT_METHOD_SERVICE); 

			// When no view has focus, getCurrentFocus returns null and the resulting exception is
			// swallowed below.
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);

		}
		catch(Exception e)
		{
			// ignored, e.g. when no view has focus
		}

	}
	
	public static void launchZxingBarcodeEncoder(Activity activity, String str) {
		
		// Asks an external app to render str as a UPC-A barcode; unlike launchByPackage, this
		// method doesn't catch ActivityNotFoundException.
		Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
		intent.putExtra("ENCODE_FORMAT", "UPC_A");
		intent.putExtra("ENCODE_DATA", str);
		activity.startActivity(intent);
		
		
	}
	
	public static void launchZxingQrcodeScanner(Activity activity) {
		
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		// The scan result comes back to the activity's onActivityResult with request code 0.
		activity.startActivityForResult(intent, 0);
		
	}
	
	public static void launchSettings(Context c) {
		
		c.startActivity(new Intent(Settings.ACTION_SETTINGS));

	}
	
	public static void launchWifiSettings(Context c) {
		
		c.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

	}
	
	public static void launchWirelessSettings(Context c) {
		
		c.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));

	}
	
	public static void launchLocationSettings(Context c) {
		
		c.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

	}

	public static void launchBluetoothSettings(Context c) {
		
		c.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));

	}
	
	public static void launchByPackage(Context context, String packageName) {
		
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setPackage(packageName);
			// NEW_TASK allows starting from a non-activity Context; a package with no matching
			// activity is silently ignored.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException anfe) {
		}

	}
	
	public static void launchHomeActivity(Context context) {
		
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_HOME);
		main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(main);

	}
	
	public static void launchWebpage(Activity activity, String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The opened page is cleared from this task when the task is reset from the launcher.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		activity.startActivity(intent);
		
	}

	// Opens the Play Store app, falling back to the web page
	public static void launchPlayStore(Activity activity, String package_name) {

		try {
			activity.startActivity(
					new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + package_name)) );
		} catch (android.content.ActivityNotFoundException anfe) {
			// Reached only when no app handles market: URIs; the web URL carries the same package
			// id.
			activity.startActivity(
					new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + package_name)) );
		}
		 
	}
	
	public static void launchUninstallSelf(Activity activity) {

		final Uri packageURI = Uri.parse("package:" + activity.getPackageName());
		final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		activity.startActivity(uninstallIntent);
		
	}
	
	/**
	 * NEW_TASK starts the installer in its own task, and the MIME type is what routes the file to
	 * the package installer.
	 */
	public static void launchInstallApk(Activity activity, File file) {
		
		final Intent i = new Intent().
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
				setAction(android.content.Intent.ACTION_VIEW).
				setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		activity.startActivity(i);
		
	}
	
	public static void installUpdateApk(Activity activity) {

		final File file = Const.getPrivateApkFile(activity);
		if(file.exists()) {
			// The flag is set before the installer starts and the activity finishes, so
			// checkIfJustInstalledApk can clean up on the next launch.
			Const.setJustInstalledApk(activity, true);
			U.launchInstallApk(activity, file);
			activity.finish();
		} else {
			Msg.toast(activity, R.array.msg_sync_apk_NotFound);
		}
		
	}
	
	/**
	 * Returns false only when the leftover APK exists but can't be deleted; the flag then stays
	 * set, so the next call tries again. A missing file clears the flag and returns true.
	 */
	public static boolean checkIfJustInstalledApk(Context context) {
		
		boolean res = true;
		if(Const.getJustInstalledApk(context)) {
			final File file = Const.getPrivateApkFile(context);
			if(file.exists()) {
				res = file.delete();
				if(res) {
					Const.setJustInstalledApk(context, false);
				}
			} else {
				Const.setJustInstalledApk(context, false);
			}
		}
		return res;
	}
	
	/**
	 * Starts or stops Analytics activity tracking; any Throwable from the tracker is logged
	 * instead of crashing the activity.
	 */
	public static void startEasyTracker(Activity activity, boolean start) {

		try
		{
			if(start) {
				EasyTracker.getInstance(activity).activityStart(activity);
			} else {
				EasyTracker.getInstance(activity).activityStop(activity);
			}
		}
		catch (Throwable e)
		{
			U.dumpException(activity, e);
		}

	}
	
}
