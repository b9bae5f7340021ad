/*
 * Reads a museum guide's SQLite database and answers app-level questions about sites, languages,
 * content objects, GPS and iBeacon points, feedback forms, activities and Wi-Fi entries. Most
 * public static methods first call loadDb, which lazily opens one shared instance on the private
 * DB file for the configured server and rebinds it to the calling Activity; closeDb releases it so
 * the next call reopens it. testDb, getDbVersion, isDedicatedThrow, musExistsThrow and getSsidIp
 * instead open a throwaway instance on a given server and root or file, and close it in finally.
 * Each wrapper delegates to a private query method that builds SQL from the TBL_ and COL_
 * constants with bound arguments and reads the cursor while the Activity manages it. Failures
 * become null, false or an empty result, and the *Throw variants pass NoDbAvailableException on to
 * their caller.
 */
package ixviLio.Data;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import ixviLio.Activity.ActivityData;
import ixviLio.Activity.CollectionItem;
import ixviLio.Const;
import ixviLio.Guide.FpFavData;
import ixviLio.Keypad.KeyListData;
import ixviLio.Misc.Feedback;
import ixviLio.Nearby.GpsLocation;
import ixviLio.Nearby.IBeacon;
import ixviLio.Nearby.NearbyIF;
import ixviLio.Server.SsidIp;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.Pos;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoDbAvailableException;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provide verity ways to get data from specific museum database
 * Return null if data are not found
 * 
 */
public class IxviLioDb
{
	/**
	 * Index into the comma-split MuseumProperty value that isDedicatedThrow reads; a field of
	 * exactly "Y" or "y" at this position counts as true.
	 */
	private static final int IDX_DEDICATED = 0;
	/**
	 * Index into the same split MuseumProperty value that useGps reads; e.g. "N,N,Y" splits into
	 * three fields, field 2 is "Y", so GPS is used.
	 */
	private static final int IDX_USEGPS = 2;
	/**
	 * LabelId value marking a row as applying at all sites. When a museum's own label is this
	 * value, callers query with no label restriction; otherwise queries match rows labelled with
	 * the museum's label or with this value.
	 */
	private static final String DB_mus_label_all = "*";			// show at all sites
	/**
	 * LabelId value that hides a row; a museum carrying it gets no site list, POI list or
	 * activities, and unrestricted queries exclude rows labelled with it.
	 */
	private static final String DB_mus_label_hide = "/";		// hide at all sites
	/**
	 * Separator for splitting MuseumProperty into the fields addressed by IDX_DEDICATED and
	 * IDX_USEGPS.
	 */
	private static final String DB_mus_property_separator = ",";
	private static final String TBL_museum = "museum";
	private static final String TBL_museum_lang = "museum_lang";
	private static final String TBL_museum_ssid = "museum_ssid";
	private static final String TBL_micro_location = "micro_location";
	private static final String TBL_content = "content";
	private static final String TBL_content_lang = "content_lang";
	private static final String TBL_content_tag = "content_tag";
	private static final String TBL_email_lang = "email_lang";
	private static final String TBL_button_lang = "button_lang";
	private static final String TBL_system_control = "system_control";
	private static final String TBL_activity = "activity";
	private static final String TBL_activity_content = "activity_content";
	private static final String TBL_activity_lang = "activity_lang";
	/**
	 * Queries pick columns by array position (e.g. COL_museum[3] is LabelId and COL_content[7] is
	 * Major), so inserting or reordering an entry changes every query that indexes these arrays.
	 */
	private static final String[] COL_system_control = new String[]{"MuseumId", "db_version", "content_version"};
	private static final String[] COL_museum = new String[]{"_id", "MuseumName", "MuseumDesc", "LabelId", "MuseumProperty", "Longitude", "Latitude", "Radius", "iBeaconEnable", "iBeaconUUID", "iBeaconRadius", "AREnable", "GuideBannerAdEnable", "ListBannerAdEnable", "InterstitialAdEnable", "BannerAdId", "InterstitialAdId"};
	private static final String[] COL_museum_lang = new String[]{"MuseumId", "LangId", "Sort"};
	private static final String[] COL_museum_ssid = new String[]{"MuseumId", "ssid", "ssid_ip", "level", "pskey"};
	private static final String[] COL_content = new String[]{"ContentId", "MuseumId", "Udate", "Longitude", "Latitude", "Radius", "ShowAllGPS", "Major", "Minor", "iBeaconRadius", "LogoX", "LogoY", "ShowLocationMap"};
	private static final String[] COL_content_tag = new String[]{"MuseumID", "ContentId", "TagId"};
	private static final String[] COL_content_lang = new String[]{"MuseumId", "ContentId", "LangId", "ContentName"};
	private static final String[] COL_button_lang = new String[]{"MuseumId", "ButtonId", "LangId", "ButtonName", "ButtonColor"};
	private static final String[] COL_email_lang = new String[]{"EmailId", "MuseumId", "LangId", "EmailName", "EmailTo", "EmailSubject", "EmailBody", "Name1", "Value1", "Name2", "Value2", "Name3", "Value3", "Name4", "Value4"};
	private static final String[] COL_activity = new String[]{"ActivityId", "ActivityName", "SDate", "Edate", "LabelId"};
	private static final String[] COL_activity_content = new String[]{"ActivityId", "ContentId", "MuseumId"};
	private static final String[] COL_activity_lang = new String[]{"ActivityId", "LangId", "ActivityName", "ActivityDesc", "ActivityFinish"};
	private static final String[] COL_micro_location = new String[]{"MLId", "MuseumId", "Major", "Minor", "Radius"};
	/**
	 * Shared instance created lazily by loadDb and cleared by closeDb; every public method that
	 * calls loadDb reads through it.
	 */
	private static IxviLioDb ixviLioDb = null;

	/**
	 * Handle on the SQLite file chosen by the constructor; released by close.
	 */
	private final SQLiteDatabase db;
	/**
	 * Activity that manages each cursor while it is read and is handed to logging; loadDb replaces
	 * it on every reuse so it tracks the latest caller.
	 */
	private Activity activity;

	/**
	 * Opens the shared instance on first use, locating the private DB file from the server IP and
	 * root held in Const; later calls only rebind the Activity, so a changed server or root is not
	 * picked up until closeDb clears the instance. Throws NoDbAvailableException when no file
	 * exists and no bundled copy applies.
	 */
	private static void loadDb(Activity activity) throws NoDbAvailableException, IOException
	{
		if (ixviLioDb == null)
			ixviLioDb = new IxviLioDb(activity, Const.getSvrIp(activity), Const.getSvrRoot(activity));
		else
			ixviLioDb.setActivity(activity);
		return;
	}

	/**
	 * Closes the shared database and clears the reference so the next loadDb opens it afresh; any
	 * error while closing goes to U.dumpException and is not rethrown.
	 */
	public static void closeDb()
	{
		try
		{
			if (ixviLioDb != null)
			{
				ixviLioDb.close();
				ixviLioDb = null;
			}
		}
		catch (Exception e)
		{
			U.dumpException(e);
		}
		return;
	}

	/**
	 * Opens a separate, non-shared instance on an arbitrary file and checks that its tables can be
	 * queried and its version matches; a missing table surfaces as SQLiteException and yields
	 * false. The instance is closed in finally whatever the outcome.
	 */
	public static boolean testDb(Activity activity, File dbPath, String expectedMusId, String expectedDbVer)
	{
		boolean res = false;
		IxviLioDb dbObj = null;
		try
		{
			dbObj = new IxviLioDb(activity, dbPath);
			res = dbObj.runTests(expectedMusId, expectedDbVer);
		}
		catch (SQLiteException e)
		{
			res = false;
		}
		finally
		{
			if (dbObj != null)
				dbObj.close();
		}
		return res;
	}

	/**
	 * Reads db_version for musId through a throwaway instance on the given server and root,
	 * leaving the shared instance untouched; returns null when the file is missing, a query fails
	 * or no row matches.
	 */
	public static String getDbVersion(Activity activity, String svrip, String root, String musId)
	{
		String dbVersion = null;
		IxviLioDb dbObj = null;
		try
		{
			dbObj = new IxviLioDb(activity, svrip, root);
			dbVersion = dbObj.queryDbVersion(musId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		finally
		{
			if (dbObj != null)
				dbObj.close();
		}
		return dbVersion;
	}

	/**
	 * Reads content_version for musId through the shared instance; null when no DB is available,
	 * the query fails or no row matches.
	 */
	public static String getContentVersion(Activity activity, String musId)
	{
		String ver = null;
		try
		{
			loadDb(activity);
			ver = ixviLioDb.queryContentVersion(musId);
		}
		catch (NoDbAvailableException e)
		{}
		catch (SQLiteException e)
		{}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return ver;
	}

	/**
	 * True when there is a real choice of sites: two or more sites, or a single site other than
	 * svrMusId. E.g. a list holding only svrMusId gives false, while a list of one different site
	 * gives true; a null or empty list gives false.
	 */
	public static boolean showSiteList(Activity activity, String svrMusId)
	{
		boolean res = false;
		try
		{
			ArrayList<SiteContent> data = getSiteList(activity, svrMusId);
			if ((data != null) && (data.size() > 0))
				if ((data.size() != 1) || (!data.get(0).getSiteId().contentEquals(svrMusId)))
					res = true;
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Starts from true and turns false when the museum has no usable language or its only one
	 * equals langCode; e.g. codes {4} with langCode 4 give false, {4, 7} give true. An exception
	 * leaves the default true.
	 */
	public static boolean showLangList(Activity activity, String musId, int langCode)
	{
		boolean res = true;
		try
		{
			int[] data = IxviLioDb.getLangCode(activity, musId);
			if ((data == null) || (data.length <= 0) || ((data.length == 1) && (data[0] == langCode)))
				res = false;
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns the museum's LangId strings in Sort order, keeping only those listed in
	 * Const.LangCode. The list is empty rather than null when none are known; null means the DB
	 * was missing or a query threw.
	 */
	public static ArrayList<String> getLangCodeAL(Activity activity, String musId)
	{
		ArrayList<String> res = null;
		try
		{
			loadDb(activity);
			ArrayList<String> al = ixviLioDb.queryMusLang(musId, null);
			if (al != null)
			{
				res = new ArrayList<String>();
				List<String> list = Arrays.asList(Const.LangCode);
				for (String str : al)
				{
					if (list.contains(str))
						res.add(str);
				}
			}
		}
		catch (NoDbAvailableException e)
		{
			Msg.toast(activity, R.array.msg_sync_DB_NotFound);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Like getLangCodeAL but maps each known LangId to its position in Const.LangCode; e.g.
	 * LangIds in Sort order found at positions 5 and 2 give {5, 2}. Unknown ids are dropped, and
	 * null is returned when none remain.
	 */
	public static int[] getLangCode(Activity activity, String musId)
	{
		int[] intArr = null;
		try
		{
			loadDb(activity);
			ArrayList<String> al = ixviLioDb.queryMusLang(musId, null);
			if (al != null)
			{
				ArrayList<Integer> intList = new ArrayList<Integer>();
				List<String> list = Arrays.asList(Const.LangCode);
				for (String str : al)
				{
					int index = list.indexOf(str);
					if (index != -1)
						intList.add(index);
				}
				int size = intList.size();
				if (size > 0)
				{
					intArr = new int[size];
					for (int i = 0; i < size; i++)
						intArr[i] = intList.get(i);
				}
			}
		}
		catch (NoDbAvailableException e)
		{
			Msg.toast(activity, R.array.msg_sync_DB_NotFound);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return intArr;
	}

	/**
	 * True when museum_lang holds a row for musId whose LangId equals exactly "signlanguage".
	 */
	public static boolean hasSignLang(Activity activity, String musId)
	{
		boolean res = false;
		try
		{
			loadDb(activity);
			ArrayList<String> al = ixviLioDb.queryMusLang(musId, "signlanguage");
			if ((al != null) && (al.size() > 0))
				res = true;
		}
		catch (NoDbAvailableException e)
		{}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Outcomes of onReadyToForcePickLang, from the requested language being available down to no
	 * automatic choice being possible.
	 */
	public static final int LANG_HAS_PREF   =  0;
	public static final int LANG_HAS_ALT    =  1;
	public static final int LANG_ONLY_ONE   =  2;
	public static final int LANG_UNDECIDED  = -1;
	/**
	 * Picks a language for musId starting from defaultCode, an index into Const.LangCode. When
	 * getLangCode returns null the initial LANG_HAS_PREF is returned unchanged. In the alternative
	 * and single-language cases the chosen code is stored with Const.setPrefLang as a side effect;
	 * in the preferred case nothing is stored.
	 */
	public static int onReadyToForcePickLang(Activity activity, String musId, int defaultCode)
	{
		//	LANG_HAS_PREF;			if has device language, use it
		//	LANG_HAS_ALT;			if not, try to use alternative
		//	LANG_ONLY_ONE;			if not, and there is only one language for using, use it
		//	LANG_UNDECIDED;			undecided, show list
		int code = LANG_HAS_PREF;
		int[] langList = IxviLioDb.getLangCode(activity, musId);
		if (langList != null)
		{
			boolean found = false;
			// has language
			for (int i : langList)
			{
				if (defaultCode == i)
				{
					found = true;
					code = LANG_HAS_PREF;
					break;
				}
			}
			// if language to use is not found from installed list, look for alternative
			if (!found)
			{
				try
				{
					// Alternatives are tried in their listed order and the first one the museum
					// offers wins; e.g. defaultCode 3 with alternatives {6, 1} and museum codes
					// {1, 6} picks 6. An index outside LangCodeAlternative throws, is swallowed,
					// and falls through to the single-language check.
					int[] alt = Const.LangCodeAlternative[defaultCode];
					if (alt != null)
					{
						for (int i : alt)
						{
							for (int j : langList)
							{
								if (i == j)
								{
									Const.setPrefLang(activity, i);
									code = LANG_HAS_ALT;	// use alternative language
									break;
								}
							}
							if (code == LANG_HAS_ALT)
								break;
						}
					}
				}
				catch (Exception e) {}
				// alternative language is still not found
				if (code != LANG_HAS_ALT)
				{
					// A single remaining language is adopted even though it is neither preferred
					// nor an alternative; with two or more the caller has to show a list.
					if (langList.length == 1)
					{
						code = LANG_ONLY_ONE;
						Const.setPrefLang(activity, langList[0]);
					}
					else
						code = LANG_UNDECIDED;
				}
			}
		}
		return code;
	}

	/**
	 * Maps a tag id to the ContentId that carries it in the museum; only the first match is
	 * returned, null when none, and the not-found toast fires when no DB exists.
	 */
	public static String getObjId(Activity activity, String musId, String tagId)
	{
		String res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryObjId(musId, tagId);
		}
		catch (NoDbAvailableException e)
		{
			Msg.toast(activity, R.array.msg_sync_DB_NotFound);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Inverse of getObjId: the first TagId recorded for the object in content_tag, or null.
	 */
	public static String getTagId(Activity activity, String musId, String objId)
	{
		String res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryTagId(musId, objId);
		}
		catch (NoDbAvailableException e)
		{
			Msg.toast(activity, R.array.msg_sync_DB_NotFound);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns the content row's Udate text as stored, or null.
	 */
	public static String getLastUpdate(Activity activity, String musId, String objId)
	{
		String res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryLastUpdate(musId, objId);
		}
		catch (NoDbAvailableException e)
		{}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Derives a count from the museum's largest TagId: below 10 gives 3, below 100 gives 2, below
	 * 1000 gives 1, otherwise 0; e.g. a maximum of 57 gives 2. A missing maximum makes parseInt
	 * throw NumberFormatException and the result stays 0, as it does for exactly -1.
	 */
	public static int getSubStringTagIdBy(Activity activity, String musId)
	{
		int res = 0;
		try
		{
			loadDb(activity);
			String max = ixviLioDb.queryMaxTagId(musId);
			int maxtag = Integer.parseInt(max);
			if (maxtag != -1)
			{
				if (maxtag < 10)
					res = 3;
				else if (maxtag < 100)
					res = 2;
				else if (maxtag < 1000)
					res = 1;
				else
					res = 0;
			}
		}
		catch (NoDbAvailableException e) {}
		catch (NumberFormatException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns the object list straight from queryObjList, or null when no DB exists or a query
	 * fails.
	 */
	public static ArrayList<KeyListData> getKeyList(Activity activity, String musId)
	{
		ArrayList<KeyListData> res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryObjList(musId);
		}
		catch (NoDbAvailableException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Wraps each KeyListData in an ObjContent built with the Activity, keeping queryObjList's
	 * TagId order.
	 */
	public static ArrayList<ObjContent> getObjList(Activity activity, String musId)
	{
		ArrayList<ObjContent> res = null;
		try
		{
			loadDb(activity);
			ArrayList<KeyListData> list = ixviLioDb.queryObjList(musId);
			if (list != null)
			{
				res = new ArrayList<ObjContent>();
				for (KeyListData data : list)
					res.add(new ObjContent(activity, musId, data.getObjId(), data.getTagId()));
			}
		}
		catch (NoDbAvailableException e)
		{
			Msg.toast(activity, R.array.msg_sync_DB_NotFound);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns object ids whose numeric TagId lies in the inclusive range begin..end, or every
	 * object when both are -1; e.g. begin 10 and end 20 keep tags "10" and "20" but skip "21" and
	 * any non-numeric tag. NoDbAvailableException is rethrown; other failures return whatever was
	 * collected so far.
	 */
	public static ArrayList<String> getObjListThrow(Activity activity, String musId, int begin, int end) throws NoDbAvailableException
	{
		ArrayList<String> res = null;
		try
		{
			loadDb(activity);
			ArrayList<KeyListData> list = ixviLioDb.queryObjList(musId);
			if (list == null)
				return res;
			res = new ArrayList<String>();
			if ((begin == -1) && (end == -1))
			{
				// pick up all objId
				for (KeyListData data : list)
					res.add(data.getObjId());
			}
			else
			{
				// pick up those within the range
				for (KeyListData data : list)
				{
					try
					{
						int tag = Integer.parseInt(data.getTagId());
						if ((tag >= begin) && (tag <= end))
							res.add(data.getObjId());
					}
					catch (NumberFormatException e) {}
				}
			}
		}
		catch (NoDbAvailableException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Lists sites visible under musId's label: a null musId uses Const.label_default, a "/",
	 * missing or empty label yields null, "*" lists every site not hidden, and any other label
	 * lists sites labelled with it or with "*". Each id is wrapped in a SiteContent.
	 */
	public static ArrayList<SiteContent> getSiteList(Activity activity, String musId)
	{
		ArrayList<SiteContent> res = null;
		try
		{
			loadDb(activity);
			ArrayList<String> list = null;
			String musLabel = null;
			try
			{
				// musId can be null to get the site label
				if (musId == null)
					musLabel = Const.label_default;
				else
					musLabel = ixviLioDb.queryMusLabel(musId);
			}
			catch (Exception e)
			{
				// A failed label lookup is logged and leaves musLabel null, which produces a null
				// result instead of an exception.
				U.dumpException(activity, e);
			}
			if ((musLabel != null) && (musLabel.length() != 0) && (!musLabel.contentEquals(DB_mus_label_hide)))
			{
				// do not restrict site if musLabel value is DB_mus_label_all
				if (musLabel.contentEquals(DB_mus_label_all))
					list = ixviLioDb.querySiteList(null);
				else
					list = ixviLioDb.querySiteList(musLabel);
			}
			if (list != null)
			{
				res = new ArrayList<SiteContent>(list.size());
				for (String str : list)
					res.add(new SiteContent(activity, str));
			}
		}
		catch (NoDbAvailableException e)
		{
			Msg.toast(activity, R.array.msg_sync_DB_NotFound);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	public static String getName(Activity activity, String musId, String objId, String langCode)
	{
		String res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.getName(musId, objId, langCode);
		}
		catch (NoDbAvailableException e)
		{}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	public static String getFirstAvailableName(Activity activity, String musId, String objId)
	{
		String res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.getFirstAvailableName(musId, objId);
		}
		catch (NoDbAvailableException e)
		{}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	public static String getButtonName(Activity activity, String musId, String btnId, String langCode)
	{
		String res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.getButtonName(musId, btnId, langCode);
		}
		catch (NoDbAvailableException e)
		{}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	public static String getButtonColor(Activity activity, String musId, String btnId, String langCode)
	{
		String res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.getButtonColor(musId, btnId, langCode);
		}
		catch (NoDbAvailableException e)
		{}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Reads the dedicated flag through a throwaway instance on the given server and root.
	 * defaultVal is returned only when something other than NoDbAvailableException throws before
	 * the flag is decided; a missing museum row or a first field other than Y or y yields false.
	 */
	public static boolean isDedicatedThrow(Activity activity, String svrip, String root, String musId, boolean defaultVal) throws NoDbAvailableException
	{
		boolean def = defaultVal;
		IxviLioDb db = null;
		try
		{
			db = new IxviLioDb(activity, svrip, root);
			String[] data = db.queryMusProperty(musId);
			if ((data != null) && (data[IDX_DEDICATED].contentEquals("Y") || data[IDX_DEDICATED].contentEquals("y")))
			{
				def = true;
			}
			else
			{
				def = false;
			}
		}
		catch (NoDbAvailableException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		finally
		{
			if (db != null)
				db.close();
		}
		return def;
	}

	/**
	 * True only when the museum table has a row whose _id equals musId, read through a throwaway
	 * instance closed in finally; NoDbAvailableException reaches the caller.
	 */
	public static boolean musExistsThrow(Activity activity, String svrip, String root, String musId) throws NoDbAvailableException
	{
		boolean res = false;
		IxviLioDb db = null;
		try
		{
			db = new IxviLioDb(activity, svrip, root);
			res = db.queryMusExists(musId);
		}
		catch (NoDbAvailableException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		finally
		{
			if (db != null)
				db.close();
		}
		return res;
	}

	/**
	 * Reads field IDX_USEGPS of the split MuseumProperty. A property with fewer than three fields,
	 * such as "Y,N" or "Y,," (split drops trailing empty fields), throws an index error that is
	 * logged, and the result is false.
	 */
	public static boolean useGps(Activity activity, String musId)
	{
		boolean res = false;
		try
		{
			loadDb(activity);
			String[] data = ixviLioDb.queryMusProperty(musId);
			if (data != null)
			{
				if (data[IDX_USEGPS].contentEquals("Y") || data[IDX_USEGPS].contentEquals("y"))
					res = true;
				else
					res = false;
			}
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * True whenever the museum uses GPS. Otherwise true only if at least one site POI is visible
	 * under the museum's label. This relies on useGps having already loaded the shared instance;
	 * with no DB it is false.
	 */
	public static boolean showGpsIcon(Activity activity, String musId)
	{
		boolean res = true;
		if (!useGps(activity, musId))
		{
			ArrayList<GpsLocation> data = null;
			// Without a DB (useGps loaded none) there is no POI to show.
			String musLabel = ixviLioDb == null ? null : ixviLioDb.queryMusLabel(musId);
			if (musLabel != null && musLabel.length() != 0 && !musLabel.contentEquals(DB_mus_label_hide))
			{
				// do not restrict site if musLabel value is DB_mus_label_all
				if (musLabel.contentEquals(DB_mus_label_all))
					data = ixviLioDb.queryPoiList_Site(null, null);
				else
					data = ixviLioDb.queryPoiList_Site(null, musLabel);
			}
			if ((data == null) || (data.size() <= 0))
				res = false;
		}
		return res;
	}

	/**
	 * True only when the museum's AREnable column is "Y" or "y".
	 */
	public static boolean useAR(Activity _ac, String musId)
	{
		boolean res = false;
		try
		{
			loadDb(_ac);
			res = ixviLioDb.queryUseAR(musId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(_ac, e);
		}
		return res;
	}

	/**
	 * Returns BannerAdId only when GuideBannerAdEnable is "Y" or "y", otherwise null; the
	 * object-list variant below returns the same BannerAdId but gates it on ListBannerAdEnable.
	 */
	public static String getAdId_GuidepageBanner(Activity activity, String musId)
	{
		String res = null;
		try
		{
			loadDb(activity);
			boolean enable = ixviLioDb.queryUseAd_GuidepageBanner(musId);
			if (enable)
				res = ixviLioDb.queryAdId_Banner(musId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	public static String getAdId_ObjListBanner(Activity activity, String musId)
	{
		String res = null;
		try
		{
			loadDb(activity);
			boolean enable = ixviLioDb.queryUseAd_ObjListBanner(musId);
			if (enable)
				res = ixviLioDb.queryAdId_Banner(musId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns InterstitialAdId only when InterstitialAdEnable is "Y" or "y".
	 */
	public static String getAdId_HomepageInterstitial(Activity activity, String musId)
	{
		String res = null;
		try
		{
			loadDb(activity);
			boolean enable = ixviLioDb.queryUseAd_HomepageInterstitial(musId);
			if (enable)
				res = ixviLioDb.queryAdId_Interstitial(musId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * True only when the museum's iBeaconEnable column is "Y" or "y".
	 */
	public static boolean useIBeacon(Activity activity, String musId)
	{
		boolean res = false;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryUseIBeacon(musId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Looks up the content object registered for a beacon's major and minor numbers; UUID and
	 * txpower are only passed to the IBeacon constructor and take no part in the match. Null means
	 * no match or a failure.
	 */
	public static IBeacon hasIBeacon(Activity activity, String UUID, int major, int minor, int txpower, String musId)
	{
		IBeacon ibeacon = null;
		try
		{
			loadDb(activity);
			ibeacon = ixviLioDb.queryIBeacon(musId, UUID, major, minor, txpower);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return ibeacon;
	}

	/**
	 * Like hasIBeacon but matches micro_location rows, so the returned IBeacon carries a
	 * micro-location id instead of an object id.
	 */
	public static IBeacon hasMicroLocationId(Activity activity, String UUID, int major, int minor, int txpower, String musId)
	{
		IBeacon ibeacon = null;
		try
		{
			loadDb(activity);
			ibeacon = ixviLioDb.queryMicroLocationId(musId, UUID, major, minor, txpower);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return ibeacon;
	}

	/**
	 * Returns the object's LogoX and LogoY as a Pos, or null when either is missing or not
	 * numeric.
	 */
	public static Pos getPositionOnMicroLocationMap(Activity activity, String musId, String objId)
	{
		Pos res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryPositionOnMicroLocationMap(musId, objId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * True only when the content row's ShowLocationMap is "Y" or "y".
	 */
	public static boolean showMicroLocationMap(Activity activity, String musId, String objId)
	{
		boolean res = false;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryShowMicroLocationMap(musId, objId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Builds one POI list from two sources: option 2 skips sites, option 1 skips objects, and any
	 * other value includes both. Sites come from the museum's label; objects are added only when
	 * useGps is true and each needs a TagId. An empty result becomes null.
	 */
	public static ArrayList<GpsLocation> getPoiList(Activity activity, String musIdFilter, int option)
	{
		ArrayList<GpsLocation> res = new ArrayList<GpsLocation>();
		try
		{
			loadDb(activity);
			ArrayList<GpsLocation> data = null;
			String musIdWanted = musIdFilter;
			// option 2: objects only
			if (option != 2)
			{
				String musLabel = ixviLioDb.queryMusLabel(musIdWanted);
				if (musLabel != null && musLabel.length() != 0 && !musLabel.contentEquals(DB_mus_label_hide))
				{
					// do not restrict site if musLabel value is DB_mus_label_all
					if (musLabel.contentEquals(DB_mus_label_all))
						data = ixviLioDb.queryPoiList_Site(null, null);
					else
						data = ixviLioDb.queryPoiList_Site(null, musLabel);
				}
				if (data != null)
				{
					// The loop walks a copy so that removing entries from data does not disturb
					// the iteration.
					ArrayList<GpsLocation> tmparr = new ArrayList<GpsLocation>(data);
					for (GpsLocation p : tmparr)
					{
						// Removal uses each site's museum id, so the requested museum never
						// appears among its own site POIs.
						if (p.getMusId().contentEquals(musIdWanted))
							data.remove(p);
					}
					res.addAll(data);
				}
			}
			// option 1: sites only
			if (option != 1)
			{
				boolean useGPS = useGps(activity, musIdWanted);
				if (useGPS)
				{
					// getTagId reruns loadDb and one query per object; objects without a TagId are
					// left out of the result.
					data = ixviLioDb.queryPoiList_Obj(musIdWanted, null);
					for (GpsLocation p : data)
					{
						String tagId = getTagId(activity, musIdWanted, p.getObjId());
						if ((data != null) && (tagId != null))
						{
							p.setTagId(tagId);
							res.add(p);
						}
					}
				}
			}
			res.trimToSize();
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e)
		{
			U.dumpException(activity, e);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		if (res.size() == 0)
			res = null;
		return res;
	}

	/**
	 * Returns the first POI of the site with this id among museums whose MuseumDesc is "Y"; null
	 * when none exists or its coordinates are missing.
	 */
	public static GpsLocation getPoiOfSite(Activity activity, String musId)
	{
		GpsLocation res = null;
		try
		{
			loadDb(activity);
			ArrayList<GpsLocation> data = ixviLioDb.queryPoiList_Site(musId, null);
			if ((data != null) && (data.size() > 0))
				res = data.get(0);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns the first POI of one content object, or null.
	 */
	public static GpsLocation getPoiOfObj(Activity activity, String musId, String objId)
	{
		GpsLocation res = null;
		try
		{
			loadDb(activity);
			ArrayList<GpsLocation> data = ixviLioDb.queryPoiList_Obj(musId, objId);
			if ((data != null) && (data.size() > 0))
				res = data.get(0);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * True only when the content row's ShowAllGPS is "Y" or "y".
	 */
	public static boolean getPoiShowAll(Activity activity, String musId, String objId)
	{
		boolean res = false;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryPoi_ShowAll(musId, objId);
		}
		catch (NoDbAvailableException e) {}
		catch (SQLiteException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns every feedback form for the museum and language, each carrying the object id and
	 * title; null when none exist, and the not-found toast fires when no DB exists.
	 */
	public static ArrayList<Feedback> getFeedbackList(Activity activity, String musId, String objId, String lang, String objTitle)
	{
		ArrayList<Feedback> res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryFeedbackList(musId, objId, lang, objTitle, null);
		}
		catch (NoDbAvailableException e)
		{
			Msg.toast(activity, R.array.msg_sync_DB_NotFound);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Selects a form by EmailId among those for the museum and language and returns the first
	 * match; queryFeedbackList returns null rather than an empty list, so get(0) only runs when a
	 * row exists.
	 */
	public static Feedback getFeedback(Activity activity, String emailId, String musId, String objId, String lang, String objTitle)
	{
		Feedback res = null;
		try
		{
			loadDb(activity);
			ArrayList<Feedback> data = ixviLioDb.queryFeedbackList(musId, objId, lang, objTitle, emailId);
			if (data != null)
				res = data.get(0);
		}
		catch (NoDbAvailableException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * True when the first email_lang row for the museum and language has a non-empty EmailId.
	 */
	public static boolean hasFeedback(Activity activity, String musId, String lang)
	{
		boolean res = false;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryHasFeedback(musId, lang);
		}
		catch (NoDbAvailableException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns the activities visible under the museum's label, applying the same "*" and "/" rules
	 * as getSiteList, each filled with its collection items and localized text; null when the
	 * label hides the museum or is missing.
	 */
	public static ArrayList<ActivityData> getAllActivityData(Activity activity, String musId, String lang)
	{
		ArrayList<ActivityData> res = null;
		try
		{
			loadDb(activity);
			String musLabel = ixviLioDb.queryMusLabel(musId);
			if (musLabel != null && musLabel.length() != 0 && !musLabel.contentEquals(DB_mus_label_hide))
			{
				// do not restrict site if musLabel value is DB_mus_label_all
				if (musLabel.contentEquals(DB_mus_label_all))
					res = ixviLioDb.queryActivityData(lang, null, null);
				else
					res = ixviLioDb.queryActivityData(lang, musLabel, null);
			}
		}
		catch (NoDbAvailableException e)
		{
			Msg.toast(activity, R.array.msg_sync_DB_NotFound);
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Tells whether any visible activity is currently valid per ActivityData.isValid, for lang as
	 * an index into Const.LangCode; stops at the first valid one without loading items or text.
	 */
	public static boolean hasValidActivity(Activity activity, String musId, int lang)
	{
		boolean res = false;
		try
		{
			loadDb(activity);
			String musLabel = ixviLioDb.queryMusLabel(musId);
			if (musLabel != null && musLabel.length() != 0 && !musLabel.contentEquals(DB_mus_label_hide))
			{
				// do not restrict site if musLabel value is DB_mus_label_all
				if (musLabel.contentEquals(DB_mus_label_all))
					res = ixviLioDb.queryHasValidActivity(null, lang);
				else
					res = ixviLioDb.queryHasValidActivity(musLabel, lang);
			}
		}
		catch (NoDbAvailableException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Loads one activity by id regardless of label and returns it only when valid;
	 * queryActivityData returns a list rather than null, so the size check is enough.
	 */
	public static ActivityData getActivityData(Activity activity, String actId, String lang)
	{
		ActivityData res = null;
		try
		{
			loadDb(activity);
			ArrayList<ActivityData> data = ixviLioDb.queryActivityData(lang, null, actId);
			if (data.size() > 0)
				res = data.get(0);
		}
		catch (NoDbAvailableException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Lists the activities whose collection includes this object, one CollectionItem per
	 * activity_content row.
	 */
	public static ArrayList<CollectionItem> checkActivityForObj(Activity activity, String musId, String objId)
	{
		ArrayList<CollectionItem> res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryIsInActivity(musId, objId);
		}
		catch (NoDbAvailableException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Returns the go-to targets whose TagId starts with mapId, or null on failure.
	 */
	public static ArrayList<FpFavData> getGotoList(Activity activity, String mapId)
	{
		ArrayList<FpFavData> res = null;
		try
		{
			loadDb(activity);
			res = ixviLioDb.queryGotoList(mapId);
		}
		catch (NoDbAvailableException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return res;
	}

	/**
	 * Reads Wi-Fi entries for the museum through a throwaway instance on the given server and
	 * root; an empty list is turned into null.
	 */
	public static ArrayList<SsidIp> getSsidIp(Activity activity, String svrip, String root, String musId)
	{
		ArrayList<SsidIp> res = null;
		IxviLioDb db = null;
		try
		{
			db = new IxviLioDb(activity, svrip, root);
			res = db.querySsidIp(musId);
		}
		catch (NoDbAvailableException e) {}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		finally
		{
			if (db != null)
				db.close();
		}
		if ((res == null) || (res.size() <= 0))
			res = null;
		return res;
	}

	/**
	 * First db_version in system_control for the museum, or null when there is no row.
	 */
	private String queryDbVersion(String musId)
	{
		String res = null;
		String table = TBL_system_control;
		String[] projection = new String[]{COL_system_control[1]};
		String selection = U.concatenate(COL_system_control[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * Same lookup as queryDbVersion, reading content_version instead.
	 */
	private String queryContentVersion(String musId)
	{
		String res = null;
		String table = TBL_system_control;
		String[] projection = new String[]{COL_system_control[2]};
		String selection = U.concatenate(COL_system_control[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * Returns the museum's LangIds; a non-empty filter adds an exact LangId match, which
	 * hasSignLang relies on. The cast orders rows by the numeric value of Sort, so e.g. "10"
	 * follows "9" instead of preceding it as text would.
	 */
	private ArrayList<String> queryMusLang(String musId, String filter)
	{
		ArrayList<String> res = null;
		// SELECT LangId FROM museum_lang WHERE MuseumId='%1$s'
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(COL_museum_lang[1]);
		sb.append(" FROM ").append(TBL_museum_lang);
		sb.append(" WHERE ").append(COL_museum_lang[0]).append("=?");
		String[] selectionArgs = bindArgs(musId);
		if (filter != null && filter.length() > 0)
		{
			sb.append(" AND ").append(COL_museum_lang[1]).append("=?");
			selectionArgs = bindArgs(musId, filter);
		}
		// sort by Sort column
		// remove CAST ( _ as signed) if it causes DB error
		sb.append(" ORDER BY ").append("CAST (").append(COL_museum_lang[2]).append(" as signed)");
		Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
		res = IxviLioDb.cursorToStringAL(activity, cursor);
		return res;
	}

	/**
	 * Finds the ContentId tagged with tagId in the museum, provided that ContentId also appears in
	 * content; the subquery checks content rows of any museum. Only the first row is returned.
	 */
	private String queryObjId(String musId, String tagId)
	{
		String res = null;
		// SELECT ContentId FROM content_tag WHERE ContentId IN (SELECT ContentId FROM content) AND MuseumID='%1$s' AND TagId='%2$s'
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(COL_content_tag[1]);
		sb.append(" FROM ").append(TBL_content_tag);
		sb.append(" WHERE ").append(COL_content_tag[1]);
		sb.append(" IN (SELECT ").append(COL_content[0]);
		sb.append(" FROM ").append(TBL_content).append(")");
		sb.append(" AND ").append(COL_content_tag[0]).append("=?");
		sb.append(" AND ").append(COL_content_tag[2]).append("=?");
		Cursor cursor = db.rawQuery(sb.toString(), bindArgs(musId, tagId));
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * First TagId for the museum and object; arguments are bound as musId then objId to match
	 * MuseumID then ContentId in the selection.
	 */
	private String queryTagId(String musId, String objId)
	{
		String res = null;
		// SELECT TagId FROM content_tag WHERE ContentId='%1$s' AND MuseumId='%2$s'
		String table = TBL_content_tag;
		String[] projection = new String[]{COL_content_tag[2]};
		String selection = U.concatenate(COL_content_tag[0], "=? AND ", COL_content_tag[1], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId, objId), null, null, null);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * The selection names MuseumId before ContentId, so arguments are bound as musId then objId.
	 */
	private String queryLastUpdate(String musId, String objId)
	{
		String res = null;
		// SELECT Udate FROM content WHERE MuseumID='%1$s' AND ContentID='%2$s'
		String table = TBL_content;
		String[] projection = new String[]{COL_content[2]};
		String selection = U.concatenate(COL_content[1], "=? AND ", COL_content[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId, objId), null, null, null);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * MAX over no rows still returns one row holding NULL, so a museum without tags gives null
	 * here.
	 */
	private String queryMaxTagId(String musId)
	{
		String res = null;
		// SELECT MAX(TagId) FROM content_tag WHERE MuseumID='1008001'
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT MAX(").append(COL_content_tag[2]);
		sb.append(") FROM ").append(TBL_content_tag);
		sb.append(" WHERE ").append(COL_content_tag[0]).append("=?");
		Cursor cursor = db.rawQuery(sb.toString(), bindArgs(musId));
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * SQL: SELECT DISTINCT ContentId, TagId FROM content_tag WHERE MuseumID='1008001' AND ContentId IN (SELECT ContentId FROM content WHERE MuseumId='1008001') ORDER BY CAST (TagId as signed)
	 */
	private ArrayList<KeyListData> queryObjList(String musId)
	{
		// NOTE: There might be more efficient ways to get list of objects...
		StringBuilder sb = new StringBuilder();
		// DISTINCT drops repeated ContentId and TagId pairs, but an object with two tags still
		// yields two entries. musId is bound twice, once for content_tag and once for the content
		// subquery.
		sb.append("SELECT DISTINCT ").append(COL_content_tag[1]).append(",").append(COL_content_tag[2]);
		sb.append(" FROM ").append(TBL_content_tag);
		sb.append(" WHERE ").append(COL_content_tag[0]).append("=?");
		sb.append(" AND ").append(COL_content_tag[1]).append(" IN (SELECT ").append(COL_content[0]).append(" FROM ").append(TBL_content).append(" WHERE ").append(COL_content[1]).append("=?").append(")");
		// remove CAST ( _ as signed) if it causes DB error
		sb.append(" ORDER BY CAST (").append(COL_content_tag[2]).append(" as signed)");
		Cursor cursor = db.rawQuery(sb.toString(), bindArgs(musId, musId));
		// The returned list is never null; rows whose KeyListData constructor throws
		// InvalidParameterException are logged and skipped.
		ArrayList<KeyListData> datalist = new ArrayList<KeyListData>();
		if (cursor != null)
		{
			// The cursor is registered with the Activity while read and unregistered after
			// closing; the same pairing repeats in every query method below.
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String objId = cursor.getString(0);
					String tagId = cursor.getString(1);
					datalist.add(new KeyListData(musId, tagId, objId));
				}
				catch (InvalidParameterException e)
				{
					U.dumpException(activity, e);
				}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return datalist;
	}

	/**
	 * List sites that are available for this application
	 * 
	 * @param labelFilter null for labelId!=/ only, value from Const.label for labelId in (myLabel, *)
	 * @return List of site ID
	 */
	private ArrayList<String> querySiteList(String labelFilter)
	{
		// Sites must have MuseumDesc 'Y'. With a filter, LabelId must equal the filter or "*";
		// without one, any label except "/" qualifies, with that value written into the SQL text
		// instead of bound. Results are ordered by _id.
		ArrayList<String> res = null;
		// SELECT _id FROM museum WHERE MuseumDesc='Y' AND LabelId in ('A01','*') ORDER BY _id
		// SELECT _id FROM museum WHERE MuseumDesc='Y' AND LabelId!='/' ORDER BY _id
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[0]};
		String selection = null;
		String[] selectionArgs = null;
		if (labelFilter != null)
		{
			selection = U.concatenate(COL_museum[2], "='Y' AND ", COL_museum[3], " in (?,?)");
			selectionArgs = bindArgs(labelFilter, DB_mus_label_all);
		}
		else
			selection = U.concatenate(COL_museum[2], "='Y' AND ", COL_museum[3], "!='", DB_mus_label_hide, "'");
		String groupBy = null;
		String having = null;
		String orderBy = COL_museum[0];
		Cursor cursor = db.query(table, projection, selection, selectionArgs, groupBy, having, orderBy);
		res = IxviLioDb.cursorToStringAL(activity, cursor);
		return res;
	}

	/**
	 * Returns the name whose LangId starts with langCode, using LIKE with a trailing %, so "ab"
	 * also matches "abc". First row only; null when none.
	 */
	private String getName(String musId, String objId, String langCode)
	{
		String res = null;
		// MuseumId, ContentId, LangId
		// SELECT ContentName FROM content_lang WHERE MuseumId='%1$s' AND ContentId='%2$s' AND LangId LIKE '%3$s%%'
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ").append(COL_content_lang[3]);
		sb.append(" FROM ").append(TBL_content_lang);
		sb.append(" WHERE ").append(COL_content_lang[0]).append("=?");
		sb.append(" AND ").append(COL_content_lang[1]).append("=?");
		sb.append(" AND ").append(COL_content_lang[2]).append(" LIKE ?");
		Cursor cursor = db.rawQuery(sb.toString(), bindArgs(musId, objId, langCode + "%"));
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * Try to get the first non-empty name of the object.
	 * The search order is defined by the Sort column of museum_lang table.
	 * This makes sure that if a label has values of 002 003 005 only,
	 * these will be tested in the order of 002 003 005
	 * TODO: return of necessary, return the langCode where the first valid name is found
	 */
	private String getFirstAvailableName(String musId, String objId)
	{
		// Joins content, content_lang and museum_lang on museum, object and language, ordered by
		// museum_lang.Sort without the numeric cast used in queryMusLang. The loop stops at the
		// first non-empty name; if every row is empty, res ends as the last row's value, and null
		// with no rows.
		String res = null;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		sb.append(TBL_content_lang).append(".").append(COL_content_lang[3]);
		sb.append(" FROM ").append(TBL_content).append(",").append(TBL_content_lang).append(",").append(TBL_museum_lang);
		sb.append(" WHERE ");
		sb.append(TBL_content).append(".").append(COL_content[1]).append("=?");
		sb.append(" AND ");
		sb.append(TBL_content).append(".").append(COL_content[0]).append("=?");
		sb.append(" AND ");
		sb.append(TBL_content).append(".").append(COL_content[1]).append("=").append(TBL_content_lang).append(".").append(COL_content_lang[0]);
		sb.append(" AND ");
		sb.append(TBL_content).append(".").append(COL_content[1]).append("=").append(TBL_museum_lang).append(".").append(COL_museum_lang[0]);
		sb.append(" AND ");
		sb.append(TBL_content).append(".").append(COL_content[0]).append("=").append(TBL_content_lang).append(".").append(COL_content_lang[1]);
		sb.append(" AND ");
		sb.append(TBL_content_lang).append(".").append(COL_content_lang[2]).append("=").append(TBL_museum_lang).append(".").append(COL_museum_lang[1]);
		sb.append(" ORDER BY ").append(TBL_museum_lang).append(".").append(COL_museum_lang[2]);
		Cursor cursor = db.rawQuery(sb.toString(), bindArgs(musId, objId));
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				res = cursor.getString(0);
				if (res != null && res.length() > 0)
					break;
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	/**
	 * Uses the same prefix LIKE as getName; a null langCode drops the language condition so the
	 * first row in any language is returned.
	 */
	private String getButtonName(String musId, String btnId, String langCode)
	{
		String res = null;
		// MuseumId, ContentId, LangId
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ").append(COL_button_lang[3]);
		sb.append(" FROM ").append(TBL_button_lang);
		sb.append(" WHERE ").append(COL_button_lang[0]).append("=?");
		sb.append(" AND ").append(COL_button_lang[1]).append("=?");
		String[] selectionArgs = bindArgs(musId, btnId);
		if (langCode != null)
		{
			sb.append(" AND ").append(COL_content_lang[2]).append(" LIKE ?");
			selectionArgs = bindArgs(musId, btnId, langCode + "%");
		}
		Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * Same selection as getButtonName, returning ButtonColor instead.
	 */
	private String getButtonColor(String musId, String btnId, String langCode)
	{
		String res = null;
		// MuseumId, ContentId, LangId
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ").append(COL_button_lang[4]);
		sb.append(" FROM ").append(TBL_button_lang);
		sb.append(" WHERE ").append(COL_button_lang[0]).append("=?");
		sb.append(" AND ").append(COL_button_lang[1]).append("=?");
		String[] selectionArgs = bindArgs(musId, btnId);
		if (langCode != null)
		{
			sb.append(" AND ").append(COL_content_lang[2]).append(" LIKE ?");
			selectionArgs = bindArgs(musId, btnId, langCode + "%");
		}
		Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * cursorToString yields the matching _id or null; comparing it with musId turns that into a
	 * boolean.
	 */
	private boolean queryMusExists(String musId)
	{
		boolean res = false;
		// SELECT MuseumId FROM museum WHERE MuseumId='%1$s'
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[0]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		String tmp = IxviLioDb.cursorToString(activity, cursor);
		if (tmp != null && tmp.contentEquals(musId))
			res = true;
		return res;
	}

	/**
	 * Returns LabelId, the value the site, POI and activity lookups test against "*" and "/".
	 */
	private String queryMusLabel(String musId)
	{
		String res = null;
		// SELECT LabelId FROM museum WHERE MuseumId='%1$s'
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[3]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	/**
	 * Java's split removes trailing empty fields, so "Y,," becomes ["Y"] and "" becomes [""];
	 * callers index the result without checking its length.
	 */
	private String[] queryMusProperty(String musId)
	{
		String[] res = null;
		// SELECT MuseumProperty FROM museum WHERE MuseumId='%1$s'
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[4]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		String val = IxviLioDb.cursorToString(activity, cursor);
		if (val != null)
			res = val.split(DB_mus_property_separator);
		return res;
	}

	/**
	 * This flag lookup and the ones below count only "Y" or "y" as true; NULL, other text or no
	 * row give false.
	 */
	private boolean queryUseAR(String musId)
	{
		boolean res = false;
		// SELECT AREnable FROM museum WHERE MuseumId='1008001'
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[11]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		String tmp = IxviLioDb.cursorToString(activity, cursor);
		if (tmp != null && (tmp.contentEquals("Y") || tmp.contentEquals("y")))
			res = true;
		return res;
	}

	private boolean queryUseAd_GuidepageBanner(String musId)
	{
		boolean res = false;
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[12]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		String tmp = IxviLioDb.cursorToString(activity, cursor);
		if (tmp != null && (tmp.contentEquals("Y") || tmp.contentEquals("y")))
			res = true;
		return res;
	}

	private boolean queryUseAd_ObjListBanner(String musId)
	{
		boolean res = false;
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[13]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		String tmp = IxviLioDb.cursorToString(activity, cursor);
		if (tmp != null && (tmp.contentEquals("Y") || tmp.contentEquals("y")))
			res = true;
		return res;
	}

	private boolean queryUseAd_HomepageInterstitial(String musId)
	{
		boolean res = false;
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[14]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		String tmp = IxviLioDb.cursorToString(activity, cursor);
		if (tmp != null && (tmp.contentEquals("Y") || tmp.contentEquals("y")))
			res = true;
		return res;
	}

	/**
	 * Returns BannerAdId as stored, or null.
	 */
	private String queryAdId_Banner(String musId)
	{
		String res = null;
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[15]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	private String queryAdId_Interstitial(String musId)
	{
		String res = null;
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[16]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		res = IxviLioDb.cursorToString(activity, cursor);
		return res;
	}

	private boolean queryUseIBeacon(String musId)
	{
		boolean res = false;
		// SELECT iBeaconEnable FROM museum WHERE MuseumId='1008001'
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[8]};
		String selection = U.concatenate(COL_museum[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), null, null, null);
		String tmp = IxviLioDb.cursorToString(activity, cursor);
		if (tmp != null && (tmp.contentEquals("Y") || tmp.contentEquals("y")))
			res = true;
		return res;
	}

	/**
	 * @return IBeacon if there is a match
	 */
	private IBeacon queryIBeacon(String musId, String UUID, int major, int minor, int txpower)
	{
		IBeacon res = null;
		// SELECT ObjId, Radius FROM table WHERE musId='%1$s' AND Major='%2$s' AND Minor='%3$s'
		// SELECT ObjId, Radius FROM table WHERE Major='%1$s' AND Minor='%2$s'
		String table = TBL_content;
		// Reads ContentId and iBeaconRadius. Major and minor are matched as five-digit zero-padded
		// text, e.g. major 42 becomes "00042"; a null musId drops the museum condition so beacons
		// of any museum can match.
		String[] projection = new String[]{COL_content[0], COL_content[9]};
		String selection;
		String[] selectionArgs;
		if (musId != null)
		{
			selection = U.concatenate(COL_content[1], "=? AND ", COL_content[7], "=? AND ", COL_content[8], "=?");
			selectionArgs = bindArgs(musId, String.format("%05d", major), String.format("%05d", minor));
		}
		else
		{
			selection = U.concatenate(COL_content[7], "=? AND ", COL_content[8], "=?");
			selectionArgs = bindArgs(String.format("%05d", major), String.format("%05d", minor));
		}
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				// assume only one result
				String objId = cursor.getString(0);
				// Radius falls back to 1 when the column is NULL or empty; a non-numeric value
				// also leaves 1 because the parse failure is swallowed.
				int radius = 1;	// default radius
				try
				{
					String tmp = cursor.getString(1);
					if (tmp != null && tmp.length() > 0)
						radius = Integer.parseInt(tmp);
				}
				catch (NumberFormatException e) {}	// always in the right format
				res = new IBeacon(UUID, major, minor, txpower);
				res.setObjIdAndRadius(objId, radius);
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	private IBeacon queryMicroLocationId(String musId, String UUID, int major, int minor, int txpower)
	{
		IBeacon res = null;
		// SELECT MLId, Radius FROM table WHERE musId='%1$s' AND Major='%2$s' AND Minor='%3$s'
		String table = TBL_micro_location;
		// Reads MLId and Radius, matching museum plus zero-padded major and minor as queryIBeacon
		// does; UUID is not part of the match.
		String[] projection = new String[]{COL_micro_location[0], COL_micro_location[4]};
		String selection = U.concatenate(COL_micro_location[1], "=? AND ", COL_micro_location[2], "=? AND ", COL_micro_location[3], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId, String.format("%05d", major), String.format("%05d", minor)), null, null, null);
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				// assume only one result
				String miclocId = cursor.getString(0);
				int radius = 1;	// default radius
				try
				{
					String tmp = cursor.getString(1);
					if (tmp != null && tmp.length() > 0)
						radius = Integer.parseInt(tmp);
				}
				catch (NumberFormatException e) {}	// always in the right format
				res = new IBeacon(UUID, major, minor, txpower);
				res.setMicLocIdAndRadius(miclocId, radius);
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	private Pos queryPositionOnMicroLocationMap(String musId, String objId)
	{
		Pos res = null;
		String table = TBL_content;
		// Both coordinates must parse; a NULL or non-numeric LogoX or LogoY makes parseInt throw
		// and the result stays null.
		String[] projection = new String[]{COL_content[10], COL_content[11]};
		String selection = U.concatenate(COL_content[1], "=? AND ", COL_content[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId, objId), null, null, null);
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				try
				{
					String tmp = cursor.getString(0);
					int x = Integer.parseInt(tmp);
					tmp = cursor.getString(1);
					int y = Integer.parseInt(tmp);
					res = new Pos(x, y);
				}
				catch (NumberFormatException e) {}	// always in the right format
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	private boolean queryShowMicroLocationMap(String musId, String objId)
	{
		boolean res = false;
		String table = TBL_content;
		// Only the first matching row counts; no row gives false.
		String[] projection = new String[]{COL_content[12]};
		String selection = U.concatenate(COL_content[1], "=? AND ", COL_content[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId, objId), null, null, null);
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				String tmp = cursor.getString(0);
				if (tmp.contentEquals("Y") || tmp.contentEquals("y"))
					res = true;
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	/**
	 * Three modes, each requiring MuseumDesc 'Y': a museum id picks that one site; otherwise a
	 * label picks sites labelled with it or "*"; with neither, every site not labelled "/". Rows
	 * lacking or having an empty id, longitude, latitude or radius are skipped, as are rows that
	 * throw NumberFormatException while being built.
	 */
	private ArrayList<GpsLocation> queryPoiList_Site(String filterMusId, String labelFilter)
	{
		// SELECT museum._id, museum.Longitude, museum.Latitude, museum.Radius FROM museum WHERE museum.MuseumDesc='Y'
		String table = TBL_museum;
		String[] projection = new String[]{COL_museum[0], COL_museum[5], COL_museum[6], COL_museum[7]};
		String selection;
		String[] selectionArgs = null;
		if (filterMusId != null)
		{
			selection = U.concatenate(COL_museum[2], "='Y' AND ", COL_museum[0], "=?");
			selectionArgs = bindArgs(filterMusId);
		}
		else if (labelFilter != null)
		{
			selection = U.concatenate(COL_museum[2], "='Y' AND ", COL_museum[3], " IN (?,?)");
			selectionArgs = bindArgs(labelFilter, DB_mus_label_all);
		}
		else
			selection = U.concatenate(COL_museum[2], "='Y' AND ", COL_museum[3], " !='", DB_mus_label_hide, "'");
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
		ArrayList<GpsLocation> datalist = new ArrayList<GpsLocation>();
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String id = cursor.getString(0);
					String lng = cursor.getString(1);
					String lat = cursor.getString(2);
					String rds = cursor.getString(3);
					if (id != null && lat != null && lng != null && rds != null)
						if (lat.length() > 0 && lng.length() > 0 && rds.length() > 0)
							datalist.add(new GpsLocation(NearbyIF.SITE, id, lat, lng, rds));
				}
				catch (NumberFormatException e) {}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
			return datalist;
		}
		return datalist;
	}

	/**
	 * Lists POIs of the content objects in one museum, or of one object when filterObjId is given;
	 * the skipping rules of queryPoiList_Site apply, and each entry is marked as an object.
	 */
	private ArrayList<GpsLocation> queryPoiList_Obj(String filterMusId, String filterObjId)
	{
		// SELECT content.ContentId, content.Longitude, content.Latitude, content.Radius
		// FROM content WHERE content.MuseumID='%1$s'
		String table = TBL_content;
		String[] projection = new String[]{COL_content[0], COL_content[3], COL_content[4], COL_content[5]};
		String selection;
		String[] selectionArgs;
		if (filterObjId != null)
		{
			selection = U.concatenate(COL_content[1], "=? AND ", COL_content[0], "=?");
			selectionArgs = bindArgs(filterMusId, filterObjId);
		}
		else
		{
			selection = U.concatenate(COL_content[1], "=?");
			selectionArgs = bindArgs(filterMusId);
		}
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
		ArrayList<GpsLocation> datalist = new ArrayList<GpsLocation>();
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String id = cursor.getString(0);
					String lng = cursor.getString(1);
					String lat = cursor.getString(2);
					String rds = cursor.getString(3);
					if (id != null && lat != null && lng != null && rds != null)
						if (lat.length() > 0 && lng.length() > 0 && rds.length() > 0)
							datalist.add(new GpsLocation(NearbyIF.OBJ, id, lat, lng, rds));
				}
				catch (NumberFormatException e) {}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
			return datalist;
		}
		return datalist;
	}

	/**
	 * True only when the object's ShowAllGPS is "Y" or "y".
	 */
	private boolean queryPoi_ShowAll(String filterMusId, String filterObjId)
	{
		boolean res = false;
		String table = TBL_content;
		String[] projection = new String[]{COL_content[6]};
		String selection = U.concatenate(COL_content[1], "=? AND ", COL_content[0], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(filterMusId, filterObjId), null, null, null);
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				String val = cursor.getString(0);
				if (val != null && (val.contentEquals("Y") || val.contentEquals("y")))
					res = true;
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	/**
	 * With feedbackId the rows are narrowed to that EmailId. The projection omits EmailTo and
	 * EmailSubject, so the third column read is EmailBody. An empty result becomes null; otherwise
	 * every entry receives objTitle through setObjTitleAndReset.
	 */
	private ArrayList<Feedback> queryFeedbackList(String musId, String objId, String lang, String objTitle, String feedbackId)
	{
		// SELECT EmailId, EmailName, EmailBody, Name1, Value1, Name2, Value2, Name3, Value3, Name4, Value4 FROM email_lang WHERE MuseumId='%1$s' AND LangId='%2$s'
		String table = TBL_email_lang;
		String[] projection = new String[]{COL_email_lang[0], COL_email_lang[3], COL_email_lang[6], COL_email_lang[7], COL_email_lang[8], COL_email_lang[9], COL_email_lang[10], COL_email_lang[11], COL_email_lang[12], COL_email_lang[13], COL_email_lang[14]};
		String selection = null;
		String[] selectionArgs = null;
		if (feedbackId != null)
		{
			selection = U.concatenate(COL_email_lang[0], "=? AND ", COL_email_lang[1], "=? AND ", COL_email_lang[2], "=?");
			selectionArgs = bindArgs(feedbackId, musId, lang);
		}
		else
		{
			selection = U.concatenate(COL_email_lang[1], "=? AND ", COL_email_lang[2], "=?");
			selectionArgs = bindArgs(musId, lang);
		}
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
		ArrayList<Feedback> datalist = null;
		if (cursor != null)
		{
			datalist = new ArrayList<Feedback>();
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String emailId = cursor.getString(0);
					String emailName = cursor.getString(1);
					String emailSubject = cursor.getString(2);
					String name1 = cursor.getString(3);
					String value1 = cursor.getString(4);
					String name2 = cursor.getString(5);
					String value2 = cursor.getString(6);
					String name3 = cursor.getString(7);
					String value3 = cursor.getString(8);
					String name4 = cursor.getString(9);
					String value4 = cursor.getString(10);
					datalist.add(new Feedback(emailId, lang, emailName, emailSubject, name1, value1, name2, value2, name3, value3, name4, value4, musId, objId));
				}
				catch (InvalidParameterException e)
				{
					U.dumpException(activity, e);
				}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
			if (datalist.size() > 0)
				for (Feedback item : datalist)
					item.setObjTitleAndReset(objTitle);
			else
				datalist = null;
		}
		return datalist;
	}

	/**
	 * Inspects only the first matching row; a NULL or empty EmailId there gives false even if
	 * later rows hold one.
	 */
	private boolean queryHasFeedback(String musId, String lang)
	{
		boolean res = false;
		String table = TBL_email_lang;
		String[] projection = new String[]{COL_email_lang[0]};
		String selection = U.concatenate(COL_email_lang[1], "=? AND ", COL_email_lang[2], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId, lang), null, null, null);
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				try
				{
					String emailId = cursor.getString(0);
					if ((emailId != null) && (emailId.length() > 0))
						res = true;
				}
				catch (InvalidParameterException e)
				{
					U.dumpException(activity, e);
				}
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	/**
	 * lang is an index into Const.LangCode; without a label filter every activity is examined.
	 * Returns true at the first row whose ActivityData reports valid.
	 */
	private boolean queryHasValidActivity(String filterLabel, int lang)
	{
		// SELECT ActivityId, SDate, Edate, LabelId FROM activity
		boolean res = false;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(COL_activity[0]).append(",").append(COL_activity[2]).append(",").append(COL_activity[3]).append(",").append(COL_activity[4]);
		sb.append(" FROM ").append(TBL_activity);
		String[] selectionArgs = null;
		if (filterLabel != null)
		{
				sb.append(" WHERE ").append(COL_activity[4]).append(" IN (?,?)");
				selectionArgs = bindArgs(filterLabel, DB_mus_label_all);
		}
		Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
		if (cursor != null)
		{
			// An out-of-range lang throws here and reaches the public caller's catch, which logs
			// it and returns false.
			String langstr = Const.LangCode[lang];
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String actId = cursor.getString(0);
					String sdate = cursor.getString(1);
					String edate = cursor.getString(2);
					String labelId = cursor.getString(3);
					ActivityData data = new ActivityData(actId, langstr, sdate, edate, labelId);
					if (data.isValid())
					{
						res = true;
						break;
					}
				}
				catch (InvalidParameterException e)
				{
					U.dumpException(activity, e);
				}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	/**
	 * Builds the valid activities in three passes: read activity rows filtered by label and/or id
	 * (no filter reads all) and keep the valid ones; attach each one's collection items; then set
	 * name, description and finish text for lang, falling back to the first text row in any
	 * language when lang has none.
	 */
	private ArrayList<ActivityData> queryActivityData(final String lang, String filterLabel, String filterAct)
	{
		ArrayList<ActivityData> res = new ArrayList<ActivityData>();
		// SELECT ActivityId, SDate, Edate, LabelId FROM activity
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(COL_activity[0]).append(",").append(COL_activity[2]).append(",").append(COL_activity[3]).append(",").append(COL_activity[4]);
		sb.append(" FROM ").append(TBL_activity);
		String[] selectionArgs = null;
		if (filterLabel != null && filterAct != null)
		{
				sb.append(" WHERE ").append(COL_activity[4]).append(" IN (?,?)");
				sb.append(" AND ").append(COL_activity[0]).append("=?");
				selectionArgs = bindArgs(filterLabel, DB_mus_label_all, filterAct);
		}
		else if (filterLabel != null && filterAct == null)
		{
			sb.append(" WHERE ").append(COL_activity[4]).append(" IN (?,?)");
			selectionArgs = bindArgs(filterLabel, DB_mus_label_all);
		}
		else if (filterLabel == null && filterAct != null)
		{
			sb.append(" WHERE ").append(COL_activity[0]).append("=?");
			selectionArgs = bindArgs(filterAct);
		}
		Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String actId = cursor.getString(0);
					String sdate = cursor.getString(1);
					String edate = cursor.getString(2);
					String labelId = cursor.getString(3);
					ActivityData data = new ActivityData(actId, lang, sdate, edate, labelId);
					if (data.isValid())
						res.add(data);
				}
				catch (InvalidParameterException e)
				{
					U.dumpException(activity, e);
				}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}

		// SELECT * FROM activity_content WHERE activity_content.ActivityId='%1$s'
		for (ActivityData data : res)
		{
			String table = TBL_activity_content;
			String selection = U.concatenate(COL_activity_content[0], "=?");
			// A null projection selects every column, so positions 0 to 2 rely on the table
			// storing ActivityId, ContentId and MuseumId in that order, as COL_activity_content
			// lists them.
			cursor = db.query(table, null, selection, bindArgs(data.getId()), null, null, null);
			if (cursor != null)
			{
				activity.startManagingCursor(cursor);
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					try
					{
						String actId = cursor.getString(0);
						String objId = cursor.getString(1);
						String musId = cursor.getString(2);
						data.addCollectionItem(new CollectionItem(actId, musId, objId));
					}
					catch (InvalidParameterException e)
					{
						U.dumpException(activity, e);
					}
					cursor.moveToNext();
				}
				cursor.close();
				activity.stopManagingCursor(cursor);
			}
		}

		// SELECT ActivityName, ActivityDesc, ActivityFinish FROM activity_lang WHERE ActivityId='%1$s' AND LangId='%2$s'
		for (ActivityData data : res)
		{
			String table = TBL_activity_lang;
			String[] projection = new String[]{COL_activity_lang[2], COL_activity_lang[3], COL_activity_lang[4]};
			String selection = U.concatenate(COL_activity_lang[0], "=? AND ", COL_activity_lang[1], "=?");
			cursor = db.query(table, projection, selection, bindArgs(data.getId(), lang), null, null, null);
			boolean isFound = false;
			if (cursor != null)
			{
				activity.startManagingCursor(cursor);
				cursor.moveToFirst();
				if (!cursor.isAfterLast())
				{
					try
					{
						String actName = cursor.getString(0);
						String actDesc = cursor.getString(1);
						String actFish = cursor.getString(2);
						data.setName(actName);
						data.setDesc(actDesc);
						data.setFinish(actFish);
						isFound = true;
					}
					catch (InvalidParameterException e)
					{
						U.dumpException(activity, e);
					}
					cursor.moveToNext();
				}
				cursor.close();
				activity.stopManagingCursor(cursor);
			}
			// use first available label if the language specified is not available
			if (!isFound)
			{
				// The fallback reuses the projection with only the activity id; when no text row
				// exists at all, name, description and finish text are not set here.
				selection = U.concatenate(COL_activity_lang[0], "=?");
				cursor = db.query(table, projection, selection, bindArgs(data.getId()), null, null, null);
				if (cursor != null)
				{
					activity.startManagingCursor(cursor);
					cursor.moveToFirst();
					if (!cursor.isAfterLast())
					{
						try
						{
							String actName = cursor.getString(0);
							String actDesc = cursor.getString(1);
							String actFish = cursor.getString(2);
							data.setName(actName);
							data.setDesc(actDesc);
							data.setFinish(actFish);
						}
						catch (InvalidParameterException e)
						{
							U.dumpException(activity, e);
						}
						cursor.moveToNext();
					}
					cursor.close();
					activity.stopManagingCursor(cursor);
				}
			}
		}
		return res;
	}

	/**
	 * One CollectionItem per activity listing this object in this museum; arguments are bound as
	 * objId then musId to match ContentId then MuseumId. The list is non-null whenever a cursor is
	 * returned.
	 */
	private ArrayList<CollectionItem> queryIsInActivity(String musId, String objId)
	{
		ArrayList<CollectionItem> res = null;
		String table = TBL_activity_content;
		String[] projection = new String[]{COL_activity_content[0]};
		String selection = U.concatenate(COL_activity_content[1], "=? AND ", COL_activity_content[2], "=?");
		Cursor cursor = db.query(table, projection, selection, bindArgs(objId, musId), null, null, null);
		if (cursor != null)
		{
			res = new ArrayList<CollectionItem>();
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String actId = cursor.getString(0);
					res.add(new CollectionItem(actId, musId, objId));
				}
				catch (InvalidParameterException e)
				{
					U.dumpException(activity, e);
				}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	/**
	 * Matches TagIds beginning with mapId within the museum id written into the SQL and skips tags
	 * ending in "00"; e.g. with mapId "m1", tags "m101" and "m102" are kept and "m100" is dropped.
	 * Each kept ContentId becomes an FpFavData with that same museum id.
	 */
	private ArrayList<FpFavData> queryGotoList(String mapId)
	{
		// SELECT ContentId, TagId FROM content_tag WHERE MuseumID = '999' AND TagId LIKE 'map04___'
		ArrayList<FpFavData> res = null;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(COL_content_tag[1]).append(",").append(COL_content_tag[2]);
		sb.append(" FROM ").append(TBL_content_tag);
		sb.append(" WHERE ").append(COL_content_tag[0]).append("='").append("999").append("'");
		sb.append(" AND ").append(COL_content_tag[2]).append(" LIKE ?");
		Cursor cursor = db.rawQuery(sb.toString(), bindArgs(mapId + "%"));
		if (cursor != null)
		{
			res = new ArrayList<FpFavData>();
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String id = cursor.getString(0);
					String tag = cursor.getString(1);
					if (!tag.endsWith("00"))
						res.add(new FpFavData("999", id));
				}
				catch (InvalidParameterException e)
				{
					U.dumpException(activity, e);
				}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	/**
	 * Returns every SSID row for the museum ordered by ssid, each with its IP, level and key; the
	 * list is empty when none match, and getSsidIp turns that into null.
	 */
	private ArrayList<SsidIp> querySsidIp(String musId)
	{
		// SELECT ssid, ssid_ip, level, pskey FROM museum_ssid WHERE MuseumId = '1010022' ORDER BY ssid
		ArrayList<SsidIp> res = null;
		String table = TBL_museum_ssid;
		String[] projection = new String[]{COL_museum_ssid[1], COL_museum_ssid[2], COL_museum_ssid[3], COL_museum_ssid[4]};
		String selection = U.concatenate(COL_museum_ssid[0], "=?");
		String groupBy = null;
		String having = null;
		String orderBy = COL_museum_ssid[1];
		Cursor cursor = db.query(table, projection, selection, bindArgs(musId), groupBy, having, orderBy);
		if (cursor != null)
		{
			res = new ArrayList<SsidIp>();
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				try
				{
					String SSID = cursor.getString(0);
					String IP = cursor.getString(1);
					String level = cursor.getString(2);
					String pskey = cursor.getString(3);
					res.add(new SsidIp(SSID, IP, level, pskey));
				}
				catch (InvalidParameterException e)
				{
					U.dumpException(activity, e);
				}
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return res;
	}

	/**
	 * ***We DO NOT issue runTests() in constructor***
	 */
	private IxviLioDb(Activity activity, String svrip, String root) throws NoDbAvailableException, IOException
	{
		// A null activity is rejected up front because every cursor read and log call depends on
		// it.
		if (activity == null)
			throw new InvalidParameterException();
		this.activity = activity;
		// The file location comes from Const for this server and root. If the file is missing,
		// only the one server and root pair tested below gets the bundled asset ixviLio.db copied
		// there; any other pair throws NoDbAvailableException before anything is opened.
		File InputFile = Const.getPrivateDbFile(activity, svrip, root);
		if (InputFile == null || !InputFile.exists())
		{
			if (svrip.contentEquals("guide-server.example") && root.contentEquals("ixvilio"))
			{
				// use the preloaded database
				U.dumpLog(activity, "[DB]", "Loading default DB from asset");
				InputStream input = activity.getAssets().open("ixviLio.db");
				IxviLioDb.copySrcToDest(input, InputFile);
			}
			else
			{
				U.dumpLog(activity, "[DB][Error]", "NoDbAvailableException: "+InputFile.getAbsolutePath());
				throw new NoDbAvailableException();
			}
		}
		db = SQLiteDatabase.openOrCreateDatabase(InputFile, null);
		// Turns off SQLiteDatabase's internal locking for this handle, so accesses through it are
		// not serialized by the handle itself.
		db.setLockingEnabled(false);
	}

	/**
	 * A new constructor for performing an arbitrary DB test at wanted
	 * ***We DO NOT issue runTests() in constructor***
	 */
	private IxviLioDb(Activity activity, File targetDbFile)
	{
		// Test constructor: opens the given file as it is, with no asset fallback or existence
		// check; openOrCreateDatabase creates an empty database when the file is absent, which
		// runTests then rejects because its tables do not exist.
		if ((activity == null) || (targetDbFile == null))
			throw new InvalidParameterException();
		this.activity = activity;
		db = SQLiteDatabase.openOrCreateDatabase(targetDbFile, null);
		db.setLockingEnabled(false);
	}

	/**
	 * Rebinds the Activity used for cursor management and logging; loadDb calls this on every
	 * reuse of the shared instance.
	 */
	private void setActivity(Activity ac)
	{
		activity = null;
		activity = ac;
	}

	/**
	 * releaseMemory is a static SQLiteDatabase call made before the handle closes; errors are
	 * logged and not rethrown.
	 */
	private void close()
	{
		try
		{
			if (db != null)
			{
				SQLiteDatabase.releaseMemory();
				db.close();
			}
		}
		catch (Exception e)
		{
			U.dumpException(activity, e);
		}
		return;
	}

	/**
	 * Requires src to be an existing, readable regular file, throwing IOException otherwise, then
	 * copies it through the stream overload.
	 */
	public static void copySrcToDest(File src, File dest) throws FileNotFoundException, IOException
	{
		if (!src.exists() || !src.isFile() || !src.canRead())
			throw new IOException("Input file is invalid");
		InputStream in = new FileInputStream(src);
		copySrcToDest(in, dest);
		return;
	}

	/**
	 * Creates missing parent directories and replaces any existing dest, then copies in 2048-byte
	 * chunks until read returns 0 or less. Both streams are closed here on success, so the caller
	 * hands over ownership of the input stream.
	 */
	private static void copySrcToDest(InputStream in, File dest) throws FileNotFoundException, IOException
	{
		File checkDirectory = dest.getParentFile();
		if (checkDirectory != null && !checkDirectory.exists())
			checkDirectory.mkdirs();
		if (dest.exists())
			dest.delete();
		dest.createNewFile();
		FileOutputStream out = new FileOutputStream(dest);

		int len = -1;
		byte[] buf = new byte[2048];
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);

		out.flush();
		out.close();
		in.close();
		return;
	}

	/**
	 * Each table queried here must exist; a missing one throws SQLiteException out of this method,
	 * which testDb turns into false. Cursors are closed at once because only the success of each
	 * query matters.
	 */
	private boolean runTests(String expectedMusId, String expectedDbVersion)
	{
		boolean res;

		// test if all of the tables can be queried
		// remember to test every table
		db.query(TBL_museum, null, null, null, null, null, null).close();
		db.query(TBL_museum_ssid, null, null, null, null, null, null).close();
		db.query(TBL_museum_lang, null, null, null, null, null, null).close();
		db.query(TBL_content, null, null, null, null, null, null).close();
		db.query(TBL_content_tag, null, null, null, null, null, null).close();
		db.query(TBL_email_lang, null, null, null, null, null, null).close();
		db.query(TBL_activity, null, null, null, null, null, null).close();
		db.query(TBL_activity_content, null, null, null, null, null, null).close();
		db.query(TBL_activity_lang, null, null, null, null, null, null).close();

		// check for db version
		if (expectedDbVersion == null)
			res = false;
		else
		{
			// A null expected version fails; otherwise a file with no readable version for
			// expectedMusId passes, and a stored version must match exactly, e.g. expected "5"
			// against stored "05" fails.
			String fileDbVersion = null;
			try
			{
				fileDbVersion = queryDbVersion(expectedMusId);
			}
			catch (Exception e) {U.dumpException(activity, e);}
			// a file without db version is accepted
			res = (fileDbVersion == null) || fileDbVersion.contentEquals(expectedDbVersion);
		}

		return res;
	}

	/**
	 * Converts each value with String.valueOf, so a null becomes the text "null" and is bound like
	 * any other argument.
	 */
	private static String[] bindArgs(Object... values)
	{
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++)
			args[i] = String.valueOf(values[i]);
		return args;
	}

	/**
	 * Collects column 0 of every row; returns an empty list, never null, including when the cursor
	 * is null. The cursor is closed here, so callers must not reuse it.
	 */
	public static ArrayList<String> cursorToStringAL(Activity activity, Cursor cursor)
	{
		ArrayList<String> datalist = new ArrayList<String>();
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);

			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				datalist.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return datalist;
	}

	/**
	 * Returns column 0 of the first row, or null when there are no rows or the cursor is null;
	 * later rows are ignored and the cursor is closed.
	 */
	public static String cursorToString(Activity activity, Cursor cursor)
	{
		String data = null;
		if (cursor != null)
		{
			activity.startManagingCursor(cursor);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
				data = cursor.getString(0);
			cursor.close();
			activity.stopManagingCursor(cursor);
		}
		return data;
	}
}
