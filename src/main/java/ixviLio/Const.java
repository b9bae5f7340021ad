/*
 * Static hub of the app's settings and locations. Parallel per-language arrays share one language
 * index, and typed getters and setters read and write one SharedPreferences file named PREF, with
 * a default for each key. Version keys are built from server address, root, site and language, so
 * each combination is tracked on its own. Paths split between app-private storage (the database
 * and its temp copy) and an APP_FOLDER directory on external storage (logs, footprints, the update
 * file, debug copies). Most launchers go through start, which picks startActivity or
 * startActivityForResult and then applies the slide animation.
 */
package ixviLio;

import java.io.File;
import java.util.ArrayList;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import ixviLio.Action.ActionHandler;
import ixviLio.Activity.ActivityList;
import ixviLio.Activity.ActivityPage;
import ixviLio.Data.IxviLioDb;
import ixviLio.Guide.FullScreenVideo;
import ixviLio.Guide.SiteGuidepage;
import ixviLio.Misc.Feedback;
import ixviLio.Misc.FeedbackList;
import ixviLio.Misc.FeedbackPage;
import ixviLio.Misc.LangList;
import ixviLio.Misc.Option;
import ixviLio.Misc.ShareQrcode;
import ixviLio.Nearby.GpsTracker;
import ixviLio.SiteObjList.ObjList;
import ixviLio.SiteObjList.SiteDelete;
import ixviLio.SiteObjList.SiteList;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.Preference;
import ixviLio.Util.DosaMix.TimeUtil;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoSdcardException;
import ixviLio.Util.Exception.TagHasNoObjectException;
import ixviLio.Util.Exception.TagNotAllowedException;
import ixviLio.License.PlayStoreLicense;
import ixviLio.jenwen.kidcards.free.R;

/**
 * Settings, storage paths, language tables and screen launchers of the app; all static.
 */
public class Const {

	// ======= languages =======
	/** LangId of the DB and file-name prefix, by language index. */
	public static String[] LangCode = { "tw", "en" };
	/** Column of every per-language string array, by language index. */
	public static int[] LangStrIdx = { 0, 1 };
	/**
	 * Flag drawable for each language index, in the same order as LangCode; adding a language
	 * means extending this array, LangCode, LangStrIdx and LangCodeAlternative together.
	 */
	public static int[] LangDrawableId = { R.drawable.flag_tw, R.drawable.flag_en };
	/** Languages tried, in order, when a site lacks the preferred one. */
	public static int[][] LangCodeAlternative = { { 1 }, { 0 } };
	public static int[] TipsCode = { R.array.tips_welcomeMsg, R.array.tips_syncFasterByAio,
			R.array.tips_syncNearAio, R.array.tips_syncAtHome, R.array.tips_homePage,
			R.array.tips_guidePage, R.array.tips_activityPage, R.array.tips_multiLang };
	/**
	 * Returned by getPrefLang when nothing matches; index 1 is "en" in LangCode.
	 */
	private static final int LANG_FALLBACK = 1;

	/** Site label used to list sites before one is chosen: every site. */
	public static String label_default = "*";

	// ======= settings =======
	private static final String PREF = "ixviLio";
	/**
	 * Server host and root assumed until setSvrIp or setSvrRoot store other values; every version
	 * key, server path and share link below uses them.
	 */
	private static final String DEFAULT_SVR_IP = "guide-server.example";
	private static final String DEFAULT_SVR_ROOT = "ixvilio";
	private static final String APP_FOLDER = "ixviLio";

	/**
	 * The six typed helpers all go through Preference with the same PREF file; def is what a
	 * getter returns for a key never written.
	 */
	private static String getString(Context c, String key, String def) {
		return Preference.getSharedPreferences(PREF, c, key, def);
	}

	private static void setString(Context c, String key, String value) {
		Preference.saveSharedPreferences(PREF, c, key, value);
	}

	private static boolean getBool(Context c, String key, boolean def) {
		return Preference.getSharedPreferences(PREF, c, key, def);
	}

	private static void setBool(Context c, String key, boolean value) {
		Preference.saveSharedPreferences(PREF, c, key, value);
	}

	private static int getInt(Context c, String key, int def) {
		return Preference.getSharedPreferences(PREF, c, key, def);
	}

	private static void setInt(Context c, String key, int value) {
		Preference.saveSharedPreferences(PREF, c, key, value);
	}

	/**
	 * The current site's id, null until one is stored; Keypad reads it to resolve typed tags.
	 */
	public static String getMusId(Context c) { return getString(c, "MusId", null); }
	public static void setMusId(Context c, String v) { setString(c, "MusId", v); }
	public static String getSvrIp(Context c) { return getString(c, "SvrIp", DEFAULT_SVR_IP); }
	public static void setSvrIp(Context c, String v) { setString(c, "SvrIp", v); }
	public static String getSvrRoot(Context c) { return getString(c, "SvrRoot", DEFAULT_SVR_ROOT); }
	public static void setSvrRoot(Context c, String v) { setString(c, "SvrRoot", v); }

	/** The stored language index; before any choice, the device language, else English. */
	public static int getPrefLang(Context c) {
		// -1 means no choice is stored; a stored value outside the table, such as 2 with two
		// languages, is also ignored.
		int lang = getInt(c, "PrefLang", -1);
		if (lang >= 0 && lang < LangCode.length)
			return lang;
		// For each index, country and language are both compared: zh_TW gives 0 through "tw",
		// en_US gives 1 through "en", and fr_FR matches neither, so LANG_FALLBACK is returned.
		// Because index 0 is checked first, en_TW also gives 0.
		java.util.Locale device = java.util.Locale.getDefault();
		for (int i = 0; i < LangCode.length; i++)
			if (LangCode[i].equalsIgnoreCase(device.getCountry()) || LangCode[i].equalsIgnoreCase(device.getLanguage()))
				return i;
		return LANG_FALLBACK;
	}
	/**
	 * Stored without a range check; getPrefLang drops an out-of-range value on the next read.
	 */
	public static void setPrefLang(Context c, int lang) { setInt(c, "PrefLang", lang); }
	public static boolean getPrefSignLang(Context c) { return getBool(c, "PrefSignLang", false); }
	public static void setPrefSignLang(Context c, boolean b) { setBool(c, "PrefSignLang", b); }
	public static boolean getForcePickLang(Context c) { return getBool(c, "ForcePickLang", false); }
	public static void setForcePickLang(Context c, boolean b) { setBool(c, "ForcePickLang", b); }

	public static int getLastTab(Context c) { return getInt(c, "LastTab", 0); }
	public static void setLastTab(Context c, int tab) { setInt(c, "LastTab", tab); }
	public static int getObjListSortBy(Context c) { return getInt(c, "ObjListSortBy", 0); }
	public static void setObjListSortBy(Context c, int s) { setInt(c, "ObjListSortBy", s); }
	public static int getWebViewFontSize(Context c) { return getInt(c, "WebViewFontSize", 2); }
	public static void setWebViewFontSize(Context c, int s) { setInt(c, "WebViewFontSize", s); }
	public static boolean getShowToolbar(Context c) { return getBool(c, "ShowToolbar", true); }
	public static void setShowToolbar(Context c, boolean b) { setBool(c, "ShowToolbar", b); }
	public static boolean getAutoplayAudio(Context c) { return getBool(c, "AutoplayAudio", false); }
	public static void setAutoplayAudio(Context c, boolean b) { setBool(c, "AutoplayAudio", b); }
	public static boolean getPrefUseAio(Context c) { return getBool(c, "PrefUseAio", true); }
	public static void setPrefUseAio(Context c, boolean b) { setBool(c, "PrefUseAio", b); }
	public static boolean isVerbose(Context c) { return getBool(c, "Verbose", false); }
	public static void setIsVerbose(Context c, boolean b) { setBool(c, "Verbose", b); }

	/**
	 * The first-launch flags default to true until a setter writes false; the refresh flags below
	 * default to false.
	 */
	public static boolean isFirstInterstitialAdForLaunch(Context c) { return getBool(c, "FirstInterstitialAd", true); }
	public static void setIsFirstInterstitialAdForLaunch(Context c, boolean b) { setBool(c, "FirstInterstitialAd", b); }
	public static boolean isFirstSyncAllForLaunch(Context c) { return getBool(c, "FirstSyncAll", true); }
	public static void setIsFirstSyncAllForLaunch(Context c, boolean b) { setBool(c, "FirstSyncAll", b); }
	public static boolean refreshHomepageAfterCheckin(Context c) { return getBool(c, "RefreshAfterCheckin", false); }
	public static void setRefreshHomepageAfterCheckin(Context c, boolean b) { setBool(c, "RefreshAfterCheckin", b); }
	public static boolean refreshHomepageAfterLangChange(Context c) { return getBool(c, "RefreshAfterLang", false); }
	public static void setRefreshHomepageAfterLangChange(Context c, boolean b) { setBool(c, "RefreshAfterLang", b); }
	public static boolean refreshHomepageAfterDelete(Context c) { return getBool(c, "RefreshAfterDelete", false); }
	public static void setRefreshHomepageAfterDelete(Context c, boolean b) { setBool(c, "RefreshAfterDelete", b); }
	public static boolean getJustInstalledApk(Context c) { return getBool(c, "JustInstalledApk", false); }
	public static void setJustInstalledApk(Context c, boolean b) { setBool(c, "JustInstalledApk", b); }

	// ======= versions =======
	public static String getDbVer(Context c) {
		// Uses the stored server; the key form is shown in the three-argument overload.
		return getDbVer(c, getSvrIp(c), getSvrRoot(c));
	}

	/** The version of the DB last downloaded from that server; "" when none was. */
	public static String getDbVer(Context c, String ip, String root) {
		// The key is DbVer/<ip>/<root>, which is DbVer/guide-server.example/ixvilio with the
		// default server, so each server and root keeps its own version.
		return getString(c, U.concatenate("DbVer/", ip, "/", root), "");
	}

	public static void setDbVer(Context c, String ip, String root, String ver) {
		setString(c, U.concatenate("DbVer/", ip, "/", root), ver);
	}

	/**
	 * The key is LastSync/<ip>/<root>/<musId>/<langCode>, so syncing a site in "tw" leaves its
	 * "en" entry alone.
	 */
	private static String lastSyncKey(String ip, String root, String musId, String langCode) {
		return U.concatenate("LastSync/", ip, "/", root, "/", musId, "/", langCode);
	}

	/** Null when that site and language were never synced (or were reset). */
	public static String getLastSyncVer(Context c, String ip, String root, String musId, String langCode) {
		return getString(c, lastSyncKey(ip, root, musId, langCode), null);
	}

	/** Stores the version a finished sync brought: the site's content version, else the DB version. */
	public static void setLastSyncVer(Activity a, String ip, String root, String musId, String langCode) {
		// A null content version falls through to the DB version of the same server, so a value is
		// still written.
		String ver = IxviLioDb.getContentVersion(a, musId);
		if (ver == null)
			ver = getDbVer(a, ip, root);
		setString(a, lastSyncKey(ip, root, musId, langCode), ver);
	}

	public static void resetLastSyncVer(Context c, String ip, String root, String musId, String langCode) {
		// Removes the key instead of storing a value, so getLastSyncVer returns null again; it
		// opens the PREF file directly and commits synchronously.
		c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(lastSyncKey(ip, root, musId, langCode)).commit();
	}

	// ======= paths =======
	public static String getFpExternalRoot() {
		// Base of every external path here: the external storage directory plus APP_FOLDER, with
		// no trailing separator.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_FOLDER;
	}

	public static String getServerSdcardFp(Context c) {
		return getServerSdcardFp(c, getSvrIp(c), getSvrRoot(c));
	}

	public static String getServerSdcardFp(Context c, String ip, String root) {
		// Ends with a separator, for example <storage>/ixviLio/guide-server.example/ixvilio/ for
		// the defaults, so callers can append file names directly.
		return U.concatenate(getFpExternalRoot(), File.separator, ip, File.separator, root, File.separator);
	}

	/**
	 * The storage check through U.isSDcardReady runs before the path is built, so
	 * NoSdcardException reaches the callers of the three getters below.
	 */
	private static File getExternalFile(String name) throws NoSdcardException {
		U.isSDcardReady();
		return new File(getFpExternalRoot(), name);
	}

	public static File getFpFavFile(Context c) throws NoSdcardException { return getExternalFile("footprint.txt"); }
	public static File getActivityLogFile(Context c) throws NoSdcardException { return getExternalFile("activity.txt"); }
	public static File getHitRateFile(Context c) throws NoSdcardException { return getExternalFile("hitrate.txt"); }

	/** On external storage, so that the package installer can read it. */
	public static File getPrivateApkFile(Context c) {
		return new File(getFpExternalRoot(), "update.apk");
	}

	public static File getPrivateDbFile(Context c, String ip, String root) {
		// Lives in the private files directory, subfolder db, named <ip>_<root>.db, for example
		// db/guide-server.example_ixvilio.db for the defaults.
		return new File(c.getFilesDir(), U.concatenate("db", File.separator, ip, "_", root, ".db"));
	}

	public static File getPrivateDbTempFile(Context c, String ip, String root) {
		// Same base name plus .tmp, but in the cache directory rather than the files directory.
		return new File(c.getCacheDir(), U.concatenate(ip, "_", root, ".db.tmp"));
	}

	public static File getDebugDbTempFile(Context c, String ip, String root, String dbVersion) {
		// The DB version is part of the name, as in debug/<ip>_<root>_<ver>.db, so copies of
		// different versions sit side by side.
		return new File(getFpExternalRoot(), U.concatenate("debug", File.separator, ip, "_", root, "_", dbVersion, ".db"));
	}

	public static String getDebugFile(Context c) {
		return U.concatenate(getFpExternalRoot(), File.separator, "debug", File.separator, "log.txt");
	}

	public static String getDebugFileTimeStamped(Context c) {
		// Same folder as getDebugFile, with TimeUtil.getDate() in the name, so logs with different
		// stamps do not overwrite each other.
		return U.concatenate(getFpExternalRoot(), File.separator, "debug", File.separator, "log_", TimeUtil.getDate(), ".txt");
	}

	// ======= misc =======
	public static boolean isAndroidOS3() {
		// True only for API levels 11, 12 and 13.
		return Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13;
	}

	public static boolean canUsePhotoSphere(Activity a) {
		// API 16 is tested first, so Google Play services are queried only on newer devices.
		return Build.VERSION.SDK_INT >= 16 && GpsTracker.isGooglePlayServicesAvailable(a);
	}

	/** A check-in link to this site on the current server, as ActionHandler.parseString reads it. */
	public static String getQrcodeShareAppForServer(Context c, String musId, int lang) {
		// With the defaults, musId m1 and lang 0 give host guide-server.example, path /ixvilio/m1
		// and query act=1&mid=m1&lang=tw; lang must be a valid LangCode index.
		return U.concatenate("http://", getSvrIp(c), "/", getSvrRoot(c), "/", musId, "?act=1&mid=", musId, "&lang=", LangCode[lang]);
	}

	// ======= launchers =======
	private static void start(Activity a, Intent intent, int requestCode) {
		// A negative request code means no result is wanted; 0 or more routes the result back to
		// the caller's onActivityResult with that code.
		if (requestCode < 0)
			a.startActivity(intent);
		else
			a.startActivityForResult(intent, requestCode);
		// Called right after the start call, as Android requires for the transition to apply to
		// that launch.
		a.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	private static void start(Activity a, Class<?> cls) {
		// -1 starts the screen without waiting for a result.
		start(a, new Intent(a, cls), -1);
	}

	public static void startActivityObj(Activity a, Bundle b) {
		Intent intent = new Intent(a, SiteGuidepage.class);
		intent.putExtras(b);
		start(a, intent, -1);
	}

	/** The guide page of a special object of the site (home buttons, how-to page). */
	public static void startActivitySpecial(Activity a, String musId, String objId) {
		try {
			// Looks up by object id with a null tag, the reverse of Keypad's lookup by tag.
			startActivityObj(a, ActionHandler.actionViewObj(a, musId, objId, null, ActionHandler.SOURCE_NUM, false));
		} catch (TagNotAllowedException e) {
			// Either failure ends here with a prompt or a toast, and no screen is started.
			PlayStoreLicense.popupGetPaidVersionPrompt(a);
		} catch (TagHasNoObjectException e) {
			Msg.toast(a, R.array.msg_ObjectNotFound);
		}
	}

	/** Asks the scanner app for a QR code; ActionHandler.onQrScanResult reads result 1. */
	public static void startActivityQrscan(Activity a) {
		int lang = getPrefLang(a);
		// A device without any camera gets a toast, and the intent is never built.
		if (!a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			Msg.toast(a, R.array.msg_qrcode_NoBackCamera);
			return;
		}
		// Action of the external barcode scanner app; when it is not installed,
		// ActivityNotFoundException is caught below and passed to U.dumpException.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		intent.putExtra("PROMPT_MESSAGE", Msg.load(a, R.array.msg_qrcode_Scan, lang));
		try {
			// Started directly rather than through start, so no slide animation plays; the request
			// code is 1.
			a.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			U.dumpException(a, e);
		}
	}

	public static void startActivitySearch(Activity a) { start(a, ObjList.class); }

	public static void startSiteSelector(Activity a) {
		// When called from the site list itself, it does nothing.
		if (a instanceof SiteList)
			return;
		start(a, SiteList.class);
	}

	public static void startLangSelector(Activity a) { start(a, LangList.class); }
	public static void startActivityOption(Activity a) { start(a, Option.class); }
	public static void startActivityShareQrcode(Activity a) { start(a, ShareQrcode.class); }
	public static void startActivitySiteDelete(Activity a) { start(a, SiteDelete.class); }
	public static void startActivityActivity(Activity a) { start(a, ActivityList.class); }

	public static void startActivitySingle(Activity a, String actId) {
		Intent intent = new Intent(a, ActivityPage.class);
		intent.putExtra(ActivityPage.key_ActivityId, actId);
		// Request code 3 separates this result from the scanner's (1) and the video's (2).
		start(a, intent, 3);
	}

	public static void startActivityFeedbackList(Activity a, String musId, String objId, String name) {
		Intent intent = new Intent(a, FeedbackList.class);
		intent.putExtra(FeedbackList.KEY_MUS_ID, musId);
		intent.putExtra(FeedbackList.KEY_OBJ_ID, objId);
		intent.putExtra(FeedbackList.KEY_NAME, name);
		start(a, intent, -1);
	}

	public static void startActivityFeedbackPage(Activity a, Feedback f) {
		Intent intent = new Intent(a, FeedbackPage.class);
		intent.putExtra(FeedbackPage.KEY_MAIL_ID, f.getId());
		intent.putExtra(FeedbackPage.KEY_MUS_ID, f.getMusId());
		intent.putExtra(FeedbackPage.KEY_OBJ_ID, f.getObjId());
		intent.putExtra(FeedbackPage.KEY_OBJ_TITLE, f.getObjTitle());
		start(a, intent, -1);
	}

	public static void startActivityFullScreenVideo(Activity parent, ArrayList<File> files, int filePos, int seekTo) {
		// Paths keep the file order, so filePos indexes the same entry in the string list sent to
		// FullScreenVideo.
		ArrayList<String> paths = new ArrayList<String>(files.size());
		for (File f : files)
			paths.add(f.getAbsolutePath());
		Intent intent = new Intent(parent, FullScreenVideo.class);
		intent.putStringArrayListExtra(FullScreenVideo.key_FileList, paths);
		intent.putExtra(FullScreenVideo.key_FilePos, filePos);
		intent.putExtra(FullScreenVideo.key_SeekTo, seekTo);
		// Started for a result with request code 2.
		start(parent, intent, 2);
	}

	/** No AR screen is in this app; its menu entries stay hidden. */
	public static void startActivityAr(Activity a) {
	}
}
