/*
 * Turns a scanned string (QR result or NFC text) or fields already read from a Mifare Classic tag
 * into an action code plus site, tag and range parameters, then carries out the action by posting
 * a message to the caller's Handler. The intended order is: construct, call parseString or
 * setParamFromMifareClassic, then call handleAction. The parsed values live in instance fields
 * shared by those steps. Static helpers do the follow-up work: verifyCheckin checks and stores a
 * new current site, actionViewObj resolves object and tag ids and starts a background task that
 * records the visit, and the delete and clear helpers run a confirmed deletion and toast the
 * result.
 */
package ixviLio.Action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import ixviLio.Activity.ActivityData;
import ixviLio.Activity.ActivityList;
import ixviLio.Activity.CollectionItem;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Data.SiteContent;
import ixviLio.Guide.FpFav;
import ixviLio.Server.HitRate;
import ixviLio.Util.Andr.MyDialog;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoDbAvailableException;
import ixviLio.Util.Exception.NoSdcardException;
import ixviLio.Util.Exception.TagHasNoObjectException;
import ixviLio.Util.Exception.TagNotAllowedException;
import ixviLio.jenwen.kidcards.free.R;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Locale;

public class ActionHandler {
	
	////////// MESSAGE ////////
	
	// 512 ~
	public static final int msg_Status = 512;
	/**
	 * Codes from 512 up are the Message what values posted to the handler. msg_Status is the code
	 * given to every Msg.toast call here that takes a handler.
	 */
	public static final int msg_Debug = 513;
	public static final int msg_TryCheckin = 515;
	public static final int msg_NewSite = 516;
	public static final int msg_ViewTag = 517;
	public static final int msg_ClearFootprint = 518;
	public static final int msg_DownloadNewApk = 519;
	public static final int msg_SyncAll_OneLang = 520;
	public static final int msg_SyncAll_AllLang = 521;
	public static final int msg_SyncRange_OneLang = 528;
	public static final int msg_PromptDeleteAllOneSite = 529;
	public static final int msg_PromptDeleteAllOnSd = 530;
	public static final int msg_Launcher = 533;
	public static final int msg_Settings = 534;
	public static final int msg_WifiSettings = 535;
	public static final int msg_Dosa = 536;
	public static final int msg_TagNotAllowed = 537;
	public static final int msg_Uninstall = 544;
	public static final int msg_RefreshUI = 545;
	
	// 8000 ~
	public static final int msg_OriginalSite = 8480;
	
	
	
	//////// ACTION ////////
	
	public static final int act_empty = -1;
	/**
	 * Action codes arrive from the act= URL parameter or the first hex digit of the old NFC text,
	 * so they must match what tags carry. Any value not listed falls into the default branch of
	 * handleAction.
	 */
	public static final int act_checkin = 1;
	public static final int act_viewObj = 2;
	public static final int act_clearFootprint = 3;
	public static final int act_syncAll_OneLang = 4;
	public static final int act_deleteAllOneSite = 5;
	public static final int act_updateApk = 6;
	public static final int act_launcher = 7;
	public static final int act_syncRange_OneLang = 9;
	public static final int act_syncAll_AllLang = 10;
	public static final int act_deleteAllOnSd = 11;
	public static final int act_settings = 12;
	public static final int act_wifiSettings = 13;
	public static final int act_uninstall = 14;
	
	
	
	/**
	 * Source ids say how a scan arrived; they reach HitRate.add as typeId when an object is
	 * viewed.
	 */
	public static final String SOURCE_NFC = "1";
	public static final String SOURCE_NUM = "2";
	public static final String SOURCE_QR = "4";
	
	// magic char
	private final String KEY_PREFIX_FILE = "file";
	/**
	 * Prefixes are matched with startsWith in parseString; parameter names are compared after the
	 * query name is lower-cased.
	 */
	private final String KEY_PREFIX_URL = "http";
	private final String KEY_PREFIX_NDEF_ERROR = "en-US";
	private final String KEY_PARA_ACT = "act";
	private final String KEY_PARA_MID = "mid";
	private final String KEY_PARA_TID = "tid";
	private final String KEY_PARA_IP = "ip";
	private final String KEY_PARA_FROM_TID = "from";
	private final String KEY_PARA_TO_TID = "to";
	private final String KEY_WESLEY_PHP = "read.php";
	
	/**
	 * Never null, because the constructor rejects null arguments.
	 */
	private final Activity activity;
	private final Handler handler;	
	
	/**
	 * Set only for input starting with "http"; it is appended to the invalid-action toast.
	 */
	private String url;
	private String typeId;
	/**
	 * Defaults to true, so an unknown action toasts unless the caller turns this off.
	 */
	private boolean toastIfInvalid = true;
	
	/**
	 * Handles only requestCode 1 with RESULT_OK and reads the scanner's "SCAN_RESULT" extra. Any
	 * exception from parsing or dispatch is logged and swallowed.
	 */
	public static void onQrScanResult(Activity act, Handler handler, 
			int requestCode, int resultCode, Intent intent) {
		if (act == null || handler == null || intent == null
				|| resultCode != Activity.RESULT_OK) {
			return;
		}
		
		String toParse = null;
		
		try {
			if (requestCode == 1) {
				toParse = intent.getStringExtra("SCAN_RESULT");
			}
			if (toParse != null && toParse.length() > 0) {
				ActionHandler actHandler = new ActionHandler(act, handler, ActionHandler.SOURCE_QR);
				actHandler.parseString(toParse);
				actHandler.handleAction();
			}
		} catch (Exception e) {
			U.dumpException(act, e);
		}
	}
	
	/**
	 * typeId may be null; it is only passed on to HitRate when an object is viewed.
	 */
	public ActionHandler(Activity act, Handler handler, String typeId) {
		if (act == null || handler == null) {
			throw new InvalidParameterException();
		}
		this.activity = act;
		this.handler = handler;
		this.typeId = typeId;
	}
	
	public void toastIfInvalid(boolean yesNo) {
		toastIfInvalid = yesNo;
	}
	
	/**
	 * These stay null or 0 until parsed. parseString does not reset them, so on a reused instance
	 * any value the new input does not set is kept from the earlier parse.
	 */
	private String musId, tagId, svrIp, signageIp;
	private int svrIpLength, tagStart, tagEnd;
	/**
	 * act_empty matches no case in handleAction, so input that sets no action is reported as
	 * invalid.
	 */
	private int action = act_empty;
	private String svrRoot;
	
	private final String tag = "[ACT] ";
	
	/**
	 * Empty or null input returns at once and leaves every field as it was.
	 */
	public void parseString(String in) {
		if (in == null || in.length() <= 0) {
			return;
		}
		
		// Read NDEF Data string
		String parse = in.trim();
		
		U.dumpLog(activity, tag, "parse = " + parse);
		
		/*
		 * WORK AROUND
		 * 		For Mifare Ultralight
		 * 			format example: file://192.168.1.70/ixvilio/8480:82
		 * 			KEY_PREFIX_FILE = "file"
		 * 			Everything before the current server ip is replaced by
		 * 			KEY_PREFIX_URL + "://"
		 * BECOMES
		 * 		the string starts with "http://(svr_ip)/(svr_root)/..."
		 */
		if (parse.startsWith(KEY_PREFIX_FILE)) {
			String cur_svr_ip = Const.getSvrIp(activity);
			int idx = parse.lastIndexOf(cur_svr_ip);
			parse = U.concatenate(KEY_PREFIX_URL, "://", parse.substring(idx, parse.length()));
		}
		
		/*
			IF starts with KEY_PREFIX_URL ("http")
				IF contains KEY_WESLEY_PHP ("read.php")
					ITS action is act_viewObj
				adopt setParamFromUrl(parse)
			IF starts with ("en-US")
				adopt setParamFromOldNfcFormat(parse)
			ELSE
				doNothing
		 */
		if (parse.startsWith(KEY_PREFIX_URL)) {
			
			url = parse;
			// A read.php URL defaults to act_viewObj, but setParamFromUrl runs afterwards, so an
			// act= parameter in the query overrides it.
			if (parse.contains(KEY_WESLEY_PHP)) {
				action = act_viewObj;
			}
			setParamFromUrl(parse);
		}
		else if (parse.startsWith(KEY_PREFIX_NDEF_ERROR)) {
			// After the prefix comes the hex layout read by ActionUtil: one action digit, three
			// museum digits, four tag digits, two digits of IP length, then the IP text.
			String removedPrefix = U.replace(KEY_PREFIX_NDEF_ERROR, "", parse);
			setParamFromOldNfcFormat(removedPrefix);
		}
		U.dumpLog(activity, tag, U.concatenate("action=", action, ", musId=", musId, ", tagId=", tagId, ", svrIpLength=", svrIpLength, ", svrIp=", svrIp));
	}
	
	private void setParamFromUrl(String in) {
		String params = null;
		String[] p = null;

		int breakPos = in.indexOf("?");
		if (breakPos != -1) {
			params = in.substring(breakPos + 1, in.length());
			p = params.split("&");
			if (p != null && p.length > 0) {
				for (String pp : p) {	// e.g. mid=888
					String s[] = pp.split("=");	// s[0]="mid", s[1]="888"
					if (s != null && s.length == 2) {
						s[0] = s[0].toLowerCase(Locale.ENGLISH);
						if (s[0].contentEquals(KEY_PARA_ACT)) {
							action = Integer.parseInt(s[1]);
						}
						else if (s[0].contentEquals(KEY_PARA_MID)) {
							musId = s[1];
						}
						else if (s[0].contentEquals(KEY_PARA_TID)) {
							tagId = s[1];
						}
						else if (s[0].contentEquals(KEY_PARA_IP)) {
							signageIp = s[1];
						}
						else if (s[0].contentEquals(KEY_PARA_FROM_TID)) {
							tagStart = Integer.parseInt(s[1]);
						}
						else if (s[0].contentEquals(KEY_PARA_TO_TID)) {
							tagEnd = Integer.parseInt(s[1]);
						}
					}
				}
			}
		}
		
		if (action == act_checkin) { // program with http string
			// Splitting on "/" yields ["http:", "", host, root, ...], so the host is element 2 and
			// the root is element 3. A check-in URL with fewer than four segments throws
			// ArrayIndexOutOfBoundsException.
			String[] longUrl = in.split("/");	// original is "http://192.168.50.195/ixvilio/284?abc=xyz"
			if (longUrl != null) {
				svrIp = longUrl[2];				// "192.168.50.195"
				svrIpLength = svrIp.length();
			}			
			svrRoot = longUrl[3];				// "ixvilio"
		}

	}
	
	/**
	 * parse the data came from old version!
	 * @param in
	 */
	private void setParamFromOldNfcFormat(String in) {
		// svrRoot is never set on this path, so a check-in from the old format carries a null
		// root.
		action = ActionUtil.getAction(in);
		tagId = ActionUtil.getTagId(in);
		musId = ActionUtil.getMusId(in);
		
		if (action == act_checkin) {
			svrIpLength = ActionUtil.getSvrIpLength(in);
			svrIp = ActionUtil.getSvrIp(in, svrIpLength);
		}

	}
	
	/**
	 * Sets the fields directly and marks the source as NFC; url and svrRoot keep their earlier
	 * values.
	 */
	public void setParamFromMifareClassic(int action, String musId, String tagId, int svrIpLength, String svrIp) {
		this.action = action;
		this.musId = musId;
		this.tagId = tagId;
		this.svrIpLength = svrIpLength;
		this.svrIp = svrIp;
		
		this.typeId = SOURCE_NFC;
	}
	
	/**
	 * Returns true when the action matched and no exception occurred. Only act_viewObj does work
	 * here; every other case just posts a message for the handler to act on.
	 */
	public boolean handleAction() {
		boolean isHandled = true;
		try {
			switch (action) {
				case act_checkin:
					// svrRoot is null unless the input was an http URL, and verifyCheckin then
					// leaves the stored root unchanged.
					Msg.sendMessage(handler, msg_TryCheckin, new SiteToCheckin(svrIp, svrRoot, musId));
					break;
				case act_viewObj:
					actionViewObj();	// this may send message(ViewTag OR TagNotAllowed) to handler
					break;
				case act_clearFootprint:
					Msg.sendMessage(handler, msg_ClearFootprint, null);
					break;
				case act_syncAll_OneLang:
					// signageIp stays null when the URL had no ip= parameter.
					Msg.sendMessage(handler, msg_SyncAll_OneLang, signageIp);
					break;
				case act_syncRange_OneLang:
					Msg.sendMessage(handler, msg_SyncRange_OneLang, signageIp, tagStart, tagEnd);
					break;
				case act_syncAll_AllLang:
					Msg.sendMessage(handler, msg_SyncAll_AllLang, signageIp);
					break;
				case act_deleteAllOneSite:
					Msg.sendMessage(handler, msg_PromptDeleteAllOneSite, null);
					break;
				case act_deleteAllOnSd:
					Msg.sendMessage(handler, msg_PromptDeleteAllOnSd, null);
					break;
				case act_updateApk:
					Msg.sendMessage(handler, msg_DownloadNewApk, null);
					break;
				case act_launcher:
					Msg.sendMessage(handler, msg_Launcher, null);
					break;
				case act_uninstall:
					Msg.sendMessage(handler, msg_Uninstall, null);
					break;
				case act_settings:
					Msg.sendMessage(handler, msg_Settings, null);
					break;
				case act_wifiSettings:
					Msg.sendMessage(handler, msg_WifiSettings, null);
					break;
				default:
					// The URL, when known, is added on a new line so the user can see what was
					// scanned.
					isHandled = false;
					if (toastIfInvalid) {
						if (url != null) {
							Msg.toast(activity, handler, msg_Status, R.array.msg_InvalidAction, "\n" + url);
						}
						else {
							Msg.toast(activity, handler, msg_Status, R.array.msg_InvalidAction);
						}
					}
			}
		} catch (Exception e) {
			isHandled = false;
			U.dumpException(activity, e);
		}
		return isHandled;
	}
	
	/**
	 * Writes museum id, server and root to preferences only where they differ from the stored
	 * values; a null or empty server or root leaves that setting alone. Museum "999" changes
	 * nothing. Example: stored "012", incoming "015" with null server gives one write and returns
	 * true. Any change closes the database and resets the homepage refresh, forced language
	 * choice, last tab and sort order.
	 */
	private static boolean checkinToSiteAndSetupPref(Context context, String musId, String svrIp, String svrRoot) {
		boolean hasChanged = false;
		
		if (context != null && musId != null && musId.length() != 0) {
			if (musId.contentEquals("999")) {
				// site 999 never changes the current site
			}
			else {
				String musId_ori = Const.getMusId(context);
				String svrIp_ori = Const.getSvrIp(context); 
				String svrRoot_ori = Const.getSvrRoot(context);
				
				if (musId_ori == null || !musId.contentEquals(musId_ori)) {
					Const.setMusId(context, musId);
					hasChanged = true;
				}
				if (svrIp != null && svrIp.length() > 0 && !svrIp.contentEquals(svrIp_ori)) {
					Const.setSvrIp(context, svrIp);
					hasChanged = true;
				}
				if (svrRoot != null && svrRoot.length() > 0 && !svrRoot.contentEquals(svrRoot_ori)) {
					Const.setSvrRoot(context, svrRoot);
					hasChanged = true;
				}
				
				if (hasChanged) {
					IxviLioDb.closeDb();
					Const.setRefreshHomepageAfterCheckin(context, true);
					Const.setForcePickLang(context, true);
					Const.setLastTab(context, 0); // zero means HOMEPAGE
					Const.setObjListSortBy(context, 0);
				}
			}
		}
		return hasChanged;
	}
	
	/**
	 * Does nothing for a null site. Rejects museums that do not exist or are dedicated, except one
	 * hard-coded server, root and museum combination. If no database is available the exception is
	 * logged and the check-in goes ahead without these checks. It posts msg_NewSite when
	 * preferences changed and msg_OriginalSite otherwise.
	 */
	public static void verifyCheckin(Activity context, Handler handler, SiteToCheckin site) {
		if (site != null) {
			String musId = site.getMusId();
			String svrIp = site.getSvrIp();
			String svrRoot = site.getSvrRoot();
			
			/* 
			 *  must be one of the museums we support,
			 *  and a dedicated museum is only allowed on its own site
			 */
			try {
				boolean musExists = IxviLioDb.musExistsThrow(context, svrIp, svrRoot, musId);
				if (!musExists) {
					Msg.toast(context, handler, msg_Status,
							R.array.msg_MuseumDoesNotExist);
					return;
				}
				boolean isDed = IxviLioDb.isDedicatedThrow(context, svrIp, svrRoot, musId, false);
				if (isDed) {
					if (svrIp.contentEquals("tour-server.example") && svrRoot.contentEquals("ixvilio") && musId.contentEquals("038")) {
						// if is ok, don't stop this!
					}
					else {
						Msg.toast(context, handler, msg_Status,
								R.array.msg_MuseumIsDedicated);
						return;
					}
				}
			} catch (NoDbAvailableException e) {
				U.dumpException(context, e);
			}
			
			boolean hasChanged = checkinToSiteAndSetupPref(context, musId, svrIp, svrRoot);
			if (hasChanged) {
				Msg.sendMessage(handler, msg_NewSite, null);
			}
			else {
				Msg.sendMessage(handler, msg_OriginalSite, null);
			}
		}
	}
	
	/**
	 * Check-in is allowed here, so viewing a tag can switch the stored museum id. Each exception
	 * becomes its own message or toast.
	 */
	private void actionViewObj() {
		try {
			Bundle b = actionViewObj(activity, musId, null, tagId, typeId, true);
			if (b != null) {
				Msg.sendMessage(handler, msg_ViewTag, b);
			}
		} catch (TagNotAllowedException e) {
			Msg.sendMessage(handler, msg_TagNotAllowed, null);
		} catch (TagHasNoObjectException e) {
			Msg.toast(activity, handler, msg_Status, R.array.msg_ObjectNotFoundForTag, " " + tagId);
		}
	}
	
	/**
	 * Suppose the museum ID is correct, link to a specific object and load it
	 * @throws TagHasNoObjectException 
	 */
	public static Bundle actionViewObj(final Activity activity, final String musId, String objId, String tagId, final String typeId, boolean allowCheckin) throws TagNotAllowedException, TagHasNoObjectException {
		return actionViewObj(activity, musId, objId, tagId, typeId, allowCheckin, false);
	}
	
	/**
	 * @param menuOn value put in the bundle under "MenuOn"
	 */
	public static Bundle actionViewObj(final Activity activity, final String musId, String objId, String tagId, final String typeId, boolean allowCheckin, boolean menuOn) throws TagNotAllowedException, TagHasNoObjectException {
		
		// Needs an activity, a museum id and at least one of tag id or object id.
		if (activity == null || musId == null) {
			throw new IllegalArgumentException();
		}
		if (tagId == null && objId == null) {
			throw new IllegalArgumentException();
		}
		
		
////	Object ID
		/* some museum needs to convert the tagId to the objId,
		 * so if the objId is null, I need to ask the database for converting
		 * by using the tagId.
		 */
		
		// pad the tag id with leading zeros up to 4 characters
		if (tagId != null && tagId.length() < 4) {
			// Example: tag "82" needs 2 zeros and becomes "0082". Tags of four or more characters
			// are left as they are.
			int needToFillCount = 4 - tagId.length();
			StringBuffer sb = new StringBuffer();
			while (needToFillCount > 0) {
				sb.append("0");
				needToFillCount--;
			}
			tagId = sb.append(tagId).toString();
		}
		
		if (objId == null || objId.length() == 0) {
			// When no object id is given, it is looked up by museum and padded tag. If it is still
			// empty, TagHasNoObjectException is thrown.
			objId = IxviLioDb.getObjId(activity, musId, tagId);
		}
		if (objId == null || objId.length() == 0) {
			throw new TagHasNoObjectException();
		}
		
		
////	Tag ID
		if (tagId == null || tagId.length() == 0) {
			// When only an object id was given, the tag id is looked up in reverse. It may stay
			// null, and then "TagId" is left out of the bundle.
			tagId = IxviLioDb.getTagId(activity, musId, objId);
		}
		
		if (allowCheckin) {
			// Null server and root mean only the museum id preference can change.
			checkinToSiteAndSetupPref(activity, musId, null, null);
		}
		
		Bundle b = new Bundle();
		b.putString("MusId", musId);
		b.putString("ObjId", objId);
		if (tagId != null) {
			b.putString("TagId", tagId);
		}
		b.putBoolean("MenuOn", menuOn);
		
		try {
			// The bundle is returned even if the task fails to start; the failure is only logged.
			OnViewNewObjectTask task = new OnViewNewObjectTask(activity, musId, objId, typeId);
			task.execute();
		} catch (Exception ex) {
			U.dumpException(activity, ex);
		}
		
		return b;
	}
	
	/**
	 * For each collection activity that contains the object and has not yet collected it, records
	 * the object and toasts full completion or the count so far. Activity data is read in the
	 * first language code. Storage exceptions go to the caller.
	 */
	public static void addAndToastIfObjIsInActivity(Activity act, String musId, String objId)
	throws NoSdcardException, SecurityException, IOException {
		
		ArrayList<CollectionItem> items;

		items = IxviLioDb.checkActivityForObj(act, musId, objId);
		if (items != null) {
			for (CollectionItem item : items) {
				String id = item.getActId();
				if (!ActivityList.hasBeenCollected(act, id, musId, objId)) {
					ActivityData activityData = IxviLioDb.getActivityData(act, id, Const.LangCode[0]);
					// Null or invalid activity data skips the item, so nothing is recorded for it.
					if (activityData != null && activityData.isValid()) { // getActivityData gives null for an activity out of its dates
						ActivityList.add(act, id, musId, objId);
						if (activityData.isComplete(act)) {
							Msg.toast(act, R.array.msg_Activity_CollectComplete, activityData.getNameForToast());
						}
						else {
							Msg.toast(act, R.array.msg_Activity_CollectCount, activityData.getNameForToast(),
									activityData.getCompleteCount(act),
									activityData.getCompleteTotal(act));
						}
					}
				}
			}
		}
	}
	
	/**
	 * doInBackground records the footprint and hit rate off the main thread; onPostExecute then
	 * updates collection activities on the main thread.
	 */
	private static class OnViewNewObjectTask extends AsyncTask<Void, Void, Boolean> {
		private final Activity activity;
		private final String musId;
		private final String objId;
		private final String typeId;
		
		public OnViewNewObjectTask(Activity a, String musId, String objId, String typeId) {
			this.activity = a;
			this.musId = musId;
			this.objId = objId;
			this.typeId = typeId;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean res = false;
			try {
				// site 999 and 6-character object ids are not added to the footprint
				if (!musId.contentEquals("999") && objId.length() != 6) {
					FpFav.add(activity, musId, objId, System.currentTimeMillis());
				}
				HitRate.add(activity, typeId, musId, objId);
				HitRate.postHitrate(activity);
			} catch(NoSdcardException e) {
			} catch (Exception ex) {
				U.dumpException(activity, ex);
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				super.onPostExecute(result);
				ActionHandler.addAndToastIfObjIsInActivity(activity, musId, objId);
			} catch (Exception e) {
				U.dumpException(activity, e);
			}
		}
	}
	
	/*
	 * These actions must be done in MAIN THREAD
	 */
	public static void popupConfirmDelAll(final Activity activity, final Handler handler, final int action, final String musId) {
		// action must be one of the msg_Prompt codes, not an act_ code. Any other value gives a
		// dialog with a null body whose confirm button only refreshes the UI.
		if (activity == null || handler == null) {
			throw new IllegalArgumentException();
		}
		try {
			View.OnClickListener onConfirm = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (action == msg_PromptDeleteAllOneSite) {
							actionDeleteAllOneSite(activity, musId);
						}
						else if (action == msg_PromptDeleteAllOnSd) {
							actionDeleteAllOnSd(activity);
						}
						// The refresh is posted after the delete attempt whether or not it
						// succeeded.
						Msg.sendMessage(handler, msg_RefreshUI, null);
					} catch (Exception ex) {
						U.dumpException(activity, ex);
					}
				}
			};
			
			// Dialog texts are loaded in the user's preferred language.
			int lang = Const.getPrefLang(activity);
			String title = Msg.load(activity, R.array.msg_DeleteConfirmTitle, lang);
			String body = null;
			
			if (action == msg_PromptDeleteAllOneSite) {
				body = Msg.load(activity, R.array.msg_DeleteAllOneSiteConfirmBody, lang);
			}
			else if (action == msg_PromptDeleteAllOnSd) {
				body = Msg.load(activity, R.array.msg_DeleteAllOnSdConfirmBody, lang);
			}
			String btn1text = Msg.load(activity, R.array.msg_yes, lang);
			String btn2text = Msg.load(activity, R.array.msg_no, lang);
			// The second button has no listener, so choosing it deletes nothing.
			MyDialog.popupTwoBtn(activity, title, body, btn1text, onConfirm, btn2text, null);
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}
	
	/*
	 * These actions must be done in MAIN THREAD
	 */
	private static boolean actionDeleteAllOneSite(Activity activity, String musId) {
		// Any exception from SiteContent counts as failure and produces the failure toast.
		if (activity == null || musId == null || musId.length() == 0) {
			throw new IllegalArgumentException();
		}
		boolean res = false;
		try {
			SiteContent musData = new SiteContent(activity, musId);
			res = musData.actionDeleteAll(activity);
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		if (res) {
			Msg.toast(activity, R.array.msg_DeleteSuccess);
		}
		else {
			Msg.toast(activity, R.array.msg_DeleteFailed);
		}
		return res;
	}
	
	private static boolean actionDeleteAllOnSd(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException();
		}
		boolean res = false;
		try {
			// Deletes everything under the external footprint root, not only the current site's
			// files.
			res = FileUtil.deleteAllInFolder(Const.getFpExternalRoot());
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		if (res) {
			Msg.toast(activity, R.array.msg_DeleteSuccess);
		}
		else {
			Msg.toast(activity, R.array.msg_DeleteFailed);
		}
		return res;
	}
	
	/*
	 * This action must be done in MAIN THREAD
	 */
	public static boolean actionClearFootprint(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException();
		}
		boolean res = false;
		try {
			// Success or failure is toasted here; callers get the same result as the return value.
			res = FpFav.clear(activity, false);	// clearall is false
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		if (res) {
			Msg.toast(activity, R.array.msg_ClearAllFootprintSuccess);
		}
		else {
			Msg.toast(activity, R.array.msg_ClearAllFootprintFailed);
		}
		return res;
	}
}
