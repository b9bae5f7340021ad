/*
 * Runs one sync job on a background thread. It resolves the server address and the encoded Wi-Fi
 * MAC, may switch Wi-Fi to one of the SSIDs the local database lists for the site, and asks the
 * server whether the job is allowed. It then refreshes the local database, the per-object content
 * folders on external storage, or the app package. The static sync factories interrupt any
 * previous Syncer, build and configure a new one, and start it; run calls init,
 * setupAioConnection, setNetworkStatusForDialogOrThrow and checkServerOpAvailability in that order
 * before the job itself. Content sync passes one SyncData list through makeObjectList,
 * determineObjectNeedSync, doSync and sendSyncResults, while a shared ProgressData and handler
 * messages keep the UI informed.
 */
package ixviLio.Server;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Xml;
import android.util.Xml.Encoding;

import ixviLio.Action.SiteToCheckin;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Data.SiteContent;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.Util.DosaMix.HttpUtil;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.MyNetwork;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoDbAvailableException;
import ixviLio.Util.Exception.NoNetworkException;
import ixviLio.Util.Exception.NoSdcardException;
import ixviLio.Util.Exception.OutOfSpaceException;
import ixviLio.Util.Exception.ServerResponseException;
import ixviLio.Util.Others.EnDecode;
import ixviLio.Util.Others.XZip;
import ixviLio.jenwen.kidcards.free.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * All job parameters must be set through the setters before start, because run reads the para_
 * fields. Stopping is done only by interrupt, which is checked before each network retry, inside
 * the download read loop and by every sleep.
 */
public class Syncer extends Thread implements Runnable {

	private static final String tag = "[Syc] ";
	/**
	 * TIMEOUT_CONNECTION and TIMEOUT_READ are applied to each HttpURLConnection opened here, both
	 * for file downloads and for the file-list request.
	 */
	public static final int TIMEOUT_CONNECTION = 10 * 1000; // ms
	public static final int TIMEOUT_SOCKET = 15 * 1000; // ms
	public static final int TIMEOUT_READ = 10 * 1000; // ms
	/**
	 * Enabling Wi-Fi polls up to 10 times with 500 ms between polls, so it gives up after about 5
	 * s; connecting to an SSID polls up to 12 times at 500 ms, about 6 s.
	 */
	public static final int RETRY_ENABLE_WIFI = 10;
	public static final int T_WAIT_FOR_ENABLE_WIFI = 500;
	private static final int RETRY_CONNECT_SSID = 12;
	private static final int T_WAIT_FOR_CONNECT_SSID = 500;
	// messages sent to handler
	public static final int msg_Status = 257; // string toast
	public static final int msg_Debug = 258;
	public static final int msg_Exception = 259;
	/**
	 * Sent last by sendMsgEnd together with this Syncer and the action code, and also by the
	 * uncaught-exception handler, so the receiver learns which thread finished.
	 */
	public static final int msg_End = 273;
	public static final int msg_RefreshProgress = 274;
	public static final int msg_CloseSyncDialog = 275;
	public static final int msg_RefreshUI = 276;
	public static final int msg_ReadyForCheckin = 277;
	public static final int msg_NewApk = 279;
	// action
	private static final int ACT_SYNC_DB_FOR_CHECKIN = 1;
	/**
	 * Thread actions. No factory creates ACT_SYNC_ALL_SPECIAL; when an AIO is reached,
	 * setupAioConnection turns it into ACT_SYNC_ALL.
	 */
	private static final int ACT_SYNC_ALL_SPECIAL = 2;
	private static final int ACT_SYNC_ONE = 3;
	private static final int ACT_SYNC_ALL = 4;
	private static final int ACT_SYNC_RANGE = 5;
	private static final int ACT_SYNC_APK = 6;
	// server connection path
	public static final String svr_http = "http://";
	public static final String svr_send_mail = "send_mail.php";
	public static final String svr_set_mrtg = "set_mrtg.php";
	public static final String svr_get_db_version = "get_db_version.php";
	/**
	 * Stands in for the device MAC in the mac parameter when MyNetwork.getWifiMac returns null, so
	 * the parameter always carries a value.
	 */
	public static final String dummyMac = "123412341234";
	public static final String svr_api_fixed = "api";
	public static final String svr_file_fixed = "museum";
	private static final String svr_val_ver = "2.0";
	public static final String svr_para_mac = "?mac=";
	private static final String svr_para_ver = "&ver=";
	public static final String svr_para_museumId = "&MuseumId=";
	private static final String svr_para_contentId = "&ContentId=";
	private static final String svr_get_domain_path = "get_domain_path.php";
	private static final String svr_get_operation = "get_operation.php";
	private static final String svr_get_file_list = "get_file_list.php";
	private static final String svr_get_db = "get_db.php";
	private static final String svr_get_dbtitle = "get_file_all_list_name_db.php";
	private static final String svr_get_apk_version = "get_apk_version.php";
	private static final String svr_get_apk = "get_apk.php";
	/**
	 * The handler receives every progress, status and error message; ui_lang selects the language
	 * of the message texts loaded through Msg.
	 */
	private final Activity activity;
	private final Handler handler;
	private final int ui_lang;
	private String sdcardFp;
	/**
	 * These values are derived in init. svrIp and svrRoot come from the para_ values or the
	 * preferences, and macEncode is computed once and reused by every request.
	 */
	private String svrIp;
	private String svrRoot;
	private String svrApiPath; // /root/api/
	private String svrFilesPath; // /root/museum/
	private String macEncode;
	// parameter passed in
	private String para_svrIp = null;
	private String para_svrRoot = null;
	private String para_musId = null;
	private String para_objId = null;
	private int para_lang;
	/**
	 * -1 means unset. setRangeToCheck leaves both range bounds at -1 when it is given an invalid
	 * range.
	 */
	private int para_signLang = -1;
	private int para_rangeStart = -1;
	private int para_rangeEnd = -1;
	private int threadAction;
	/**
	 * When non-null, every API call and every file download goes to this IP instead of svrIp.
	 * setupAioConnection overwrites it with the IP of the AIO it connected to.
	 */
	private String para_Ip = null;
	/**
	 * Wi-Fi bookkeeping: the SSID in use before the sync, the AIO entry that was verified, and
	 * whether this thread switched Wi-Fi on. run's finally block uses these to undo the changes.
	 */
	private String wifiOriginal = null;
	private SsidIp wifiAioConnected = null;
	private boolean wifiTurnedOnBySyncer = false;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Set only by sendSyncResults. For ACT_SYNC_ONE, sendMsgEnd reads it to decide whether to
	 * close the dialog.
	 */
	private boolean isSyncSuccess = false;
	/**
	 * The one progress object, written by this thread and handed to the UI through
	 * getProgressData. The UI redraws it when it receives msg_RefreshProgress.
	 */
	private final ProgressData progress = new ProgressData();

	/**
	 * Each factory interrupts the old thread, creates a new one, sets its parameters and starts
	 * it. If the constructor throws, the interrupted old instance is returned. If a setter throws,
	 * the new instance is returned without having been started.
	 */
	public static Syncer syncDB(Syncer syncer, Activity activity, Handler handler, SiteToCheckin siteInfo) {
		try {
			killSyncer(syncer, activity);
			syncer = new Syncer(activity, handler, ACT_SYNC_DB_FOR_CHECKIN);
			syncer.setSiteInfo(siteInfo);
			syncer.start();
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		return syncer;
	}
	
	public static Syncer syncApk(Syncer syncer, Activity activity, Handler handler) {
		try {
			killSyncer(syncer, activity);
			syncer = new Syncer(activity, handler, ACT_SYNC_APK);
			syncer.start();
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		return syncer;
	}

	/**
	 * The sign-language preference is turned into 1 or 0 here and stored as para_signLang.
	 */
	public static Syncer syncOne(Syncer syncer, Activity activity, Handler handler, String musId, String objId, int lang) {
		try {
			killSyncer(syncer, activity);
			syncer = new Syncer(activity, handler, ACT_SYNC_ONE);
			syncer.setSingleObjToCheck(musId, objId, lang, Const.getPrefSignLang(activity) ? 1 : 0);
			syncer.start();
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		return syncer;
	}

	/**
	 * signageIp becomes para_Ip, so a non-null value sends every request to that host and also
	 * stops shouldUseSsidAio from scanning SSIDs.
	 */
	public static Syncer syncAll(Syncer syncer, Activity activity, Handler handler, String musId, int lang, String signageIp) {
		try {
			killSyncer(syncer, activity);
			syncer = new Syncer(activity, handler, ACT_SYNC_ALL);
			syncer.setSyncMusIdLangAndSignageIp(musId, lang, signageIp);
			syncer.start();
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		return syncer;
	}

	public static Syncer syncRange(Syncer syncer, Activity activity, Handler handler, String musId, int lang, String signageIp, int rangeStart, int rangeEnd) {
		try {
			killSyncer(syncer, activity);
			syncer = new Syncer(activity, handler, ACT_SYNC_RANGE);
			syncer.setSyncMusIdLangAndSignageIp(musId, lang, signageIp);
			syncer.setRangeToCheck(rangeStart, rangeEnd);
			syncer.start();
		} catch (Exception e) {
			U.dumpException(activity, e);
		}
		return syncer;
	}

	/**
	 * Only interrupts and does not wait. The old thread keeps running until its next interruption
	 * check, then still runs its Wi-Fi cleanup and sends msg_End.
	 */
	public static void killSyncer(Syncer syncer, Context activity) {
		if (syncer != null) {
			try {
				syncer.interrupt();
				U.dumpLog(activity, tag, "kill syncer");
			} catch (Exception e) {
				U.dumpException(activity, e);
			}
		}
	}

	/**
	 * The UI language is read once here, so a preference change made during the sync does not
	 * affect its messages.
	 */
	public Syncer(Activity activity, Handler handler, int threadAction) throws InvalidParameterException {
		if (activity == null || handler == null) {
			throw new InvalidParameterException();
		}
		this.activity = activity;
		this.handler = handler;
		this.threadAction = threadAction;
		this.ui_lang = Const.getPrefLang(activity);
	}

	public void setSiteInfo(SiteToCheckin siteInfo) {
		if (siteInfo == null) {
			throw new InvalidParameterException();
		}
		this.para_svrIp = siteInfo.getSvrIp();
		this.para_svrRoot = siteInfo.getSvrRoot();
		this.para_musId = siteInfo.getMusId();
	}

	/**
	 * objId must be non-empty and lang must index Const.LangCode. For example, lang equal to
	 * LangCode.length is rejected. musId may be null or empty, and init then fills it from
	 * preferences.
	 */
	public void setSingleObjToCheck(String musId, String objId, int lang, int signLang) {
		if (objId == null || objId.length() <= 0) {
			throw new InvalidParameterException();
		}
		if (lang < 0 || lang >= Const.LangCode.length) {
			throw new InvalidParameterException();
		}
		this.para_musId = musId;
		this.para_objId = objId;
		this.para_lang = lang;
		this.para_signLang = signLang;
	}

	public void setSyncMusIdLangAndSignageIp(String musId, int lang, String signageIp) {
		if (lang < 0 || lang >= Const.LangCode.length) {
			throw new InvalidParameterException();
		}
		this.para_musId = musId;
		this.para_lang = lang;
		this.para_Ip = signageIp;
	}

	/**
	 * An invalid range is ignored without an error. For example, (5, 5) or (-1, 3) keeps -1/-1,
	 * and those values are passed as they are to the database query in getObjectId_ByTagRange.
	 */
	public void setRangeToCheck(int tagIdStart, int tagIdEnd) {
		if (tagIdStart >= 0 && tagIdEnd >= 0 && tagIdStart < tagIdEnd) {
			this.para_rangeStart = tagIdStart;
			this.para_rangeEnd = tagIdEnd;
		}
	}

	@Override
	public void run() {
		try {
			this.progress.setTimeStart(System.currentTimeMillis());
			this.progress.setTitle(Msg.load(activity, R.array.msg_sync_Checking, this.ui_lang));
			Msg.sendMessage(handler, msg_RefreshProgress, null);
			this.init();
			this.setupAioConnection();
			this.setNetworkStatusForDialogOrThrow();
			U.dumpLog(activity, tag, dumpInitValues());
			// If the server refuses the job, nothing else runs, but sendMsgEnd below still fires.
			if (this.checkServerOpAvailability(this.threadAction, this.para_musId)) {
				if (this.threadAction == ACT_SYNC_ALL || this.threadAction == ACT_SYNC_ONE || this.threadAction == ACT_SYNC_ALL_SPECIAL || this.threadAction == ACT_SYNC_RANGE) {
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) { // a read-only card takes no files
						ArrayList<SyncData> syncData;
						// The database is refreshed before the object list is built, so the DB
						// queries in makeObjectList use the new data. If the refresh fails, the
						// old database is used.
						this.updateDb();
						syncData = this.makeObjectList();
						syncData = this.determineObjectNeedSync(syncData, this.para_lang, this.para_signLang);
						syncData = this.doSync(syncData, this.para_lang);
						this.sendSyncResults(syncData);
					} else {
						throw new NoSdcardException();
					}
				} else if (this.threadAction == ACT_SYNC_DB_FOR_CHECKIN) {
					this.updateDb();
				} else if (this.threadAction == ACT_SYNC_APK) {
					this.updateApk();
				}
			}
		} catch (InterruptedException e) {
			// ok to swallow
			this.handler.removeMessages(msg_RefreshProgress);
			// Pending progress redraws are removed before the stopped toast, so no queued redraw
			// is handled after it.
			Msg.toast(activity, handler, msg_Status, R.array.msg_sync_SyncStopped);
			U.dumpLog(activity, tag, "[End] InterruptedException");
		} catch (NoSdcardException e) {
			Msg.toast(activity, handler, msg_Status, R.array.msg_SDCardNotFound);
			U.dumpLog(activity, tag, "[End] NoSdcardException");
		} catch (NoDbAvailableException e) {
			// Unlike the other branches, this one sets the description without sending a refresh
			// message.
			this.progress.setDesc(Msg.load(activity, R.array.msg_sync_DB_NotFound, this.ui_lang));
			U.dumpLog(activity, tag, "[End] NoDbAvailableException");
		} catch (NoNetworkException e) {
			this.progress.setDesc(Msg.load(activity, R.array.msg_net_NotConnectedToInternet, this.ui_lang));
			Msg.sendMessage(handler, msg_RefreshProgress, null);
			U.dumpLog(activity, tag, "[End] NoNetworkException");
		} catch (ServerResponseException e) {
			this.progress.setDesc(Msg.load(activity, R.array.msg_sync_ConnectToSvrFail, this.ui_lang));
			Msg.sendMessage(handler, msg_RefreshProgress, null);
			Msg.sendThrowable(handler, e);
			U.dumpLog(activity, tag, "[End] ServerResponseException");
		} catch (OutOfSpaceException e) {
			this.progress.setDesc(Msg.load(activity, R.array.msg_SDCardNotEnoughMemory, this.ui_lang));
			Msg.sendMessage(handler, msg_RefreshProgress, null);
			U.dumpLog(activity, tag, "[End] OutOfSpaceException");
		} catch (Exception e) {
			this.progress.setDesc(Msg.load(activity, R.array.msg_sync_SyncFailedBody, this.ui_lang));
			Msg.sendThrowable(handler, e);
		} finally {
			// Runs on every path, including interruption. If an AIO was connected, all Wi-Fi
			// networks are re-enabled. Wi-Fi is then switched off only when this thread switched
			// it on, and the Wi-Fi lock is always released.
			try {
				this.progress.setTimeEnd(System.currentTimeMillis());
				if (this.wifiAioConnected != null) {
					MyNetwork.enableAllWifi(this.activity);
				}
				this.turnOnWifiAndWifiLock(false);
			} catch (InterruptedException e) {
				// ok to swallow
			} catch (Exception e) {
				Msg.sendThrowable(handler, e);
			}
		}
		// Placed after the try so that rejected jobs and handled exceptions still notify the UI.
		// Throwables that are not Exceptions skip this and reach the uncaught-exception handler.
		this.sendMsgEnd(this.threadAction);
	}

	private void init() {
		// report uncaught exceptions of this thread to the handler
		this.setUncaughtExceptionHandler(this.uncaughtExceptionHandler);
		this.sdcardFp = Const.getServerSdcardFp(this.activity);
		// server ip, root, mac
		if (this.para_svrIp == null || this.para_svrIp.length() == 0) {
			this.svrIp = Const.getSvrIp(activity);
			this.para_svrIp = this.svrIp;
		} else {
			this.svrIp = this.para_svrIp;
		}
		if (this.para_svrRoot == null || this.para_svrRoot.length() == 0) {
			this.svrRoot = Const.getSvrRoot(activity);
			this.para_svrRoot = this.svrRoot;
		} else {
			this.svrRoot = this.para_svrRoot;
		}
		// With svrRoot "root", the paths become "/root/api/" for scripts and "/root/museum/" for
		// content files.
		this.svrApiPath = U.concatenate("/", this.svrRoot, "/", svr_api_fixed, "/");
		this.svrFilesPath = U.concatenate("/", this.svrRoot, "/", svr_file_fixed, "/");
		try {
			// If encoding throws, the error is reported and macEncode stays unset; the sync
			// continues.
			String mac = MyNetwork.getWifiMac(this.activity);
			if (mac == null) {
				mac = dummyMac;
			}
			this.macEncode = EnDecode.b64urlEncode(mac);
		} catch (UnsupportedEncodingException e) {
			Msg.sendThrowable(handler, e);
		}
		if (this.para_musId == null || this.para_musId.length() == 0) {
			this.para_musId = Const.getMusId(activity);
		}
	}

	/**
	 * The check-in DB sync needs no server permission. Content actions require the contentUpdate
	 * flag and the APK action requires programUpdate. A failed query throws
	 * ServerResponseException out to run. An action not listed here leaves allowed false.
	 */
	private boolean checkServerOpAvailability(int threadAction, String musId) throws InterruptedException, ServerResponseException {
		this.progress.setTitle(Msg.load(this.activity, R.array.msg_sync_Checking, this.ui_lang));
		this.progress.setDesc("");
		boolean allowed = false;
		switch (threadAction) {
		case ACT_SYNC_DB_FOR_CHECKIN:
			allowed = true;
			break;
		case ACT_SYNC_RANGE:
		case ACT_SYNC_ALL_SPECIAL:
		case ACT_SYNC_ALL:
		case ACT_SYNC_ONE:
			SvrOperation op = this.getOpAvailabilityFromSvr(musId);
			allowed = op.isContentUpdate();
			U.dumpLog(this.activity, tag, "checkSvrOp = " + allowed);
			break;
		case ACT_SYNC_APK:
			SvrOperation op_apk = this.getOpAvailabilityFromSvr(musId);
			allowed = op_apk.isProgramUpdate();
			U.dumpLog(this.activity, tag, "checkSvrOp = " + allowed);
		}
		if (!allowed) {
			this.progress.setDesc(Msg.load(this.activity, R.array.msg_sync_ConnectToSvrRejected, this.ui_lang));
			Msg.toast(activity, handler, msg_Status, R.array.msg_sync_ConnectToSvrRejected);
		}
		return allowed;
	}

	/**
	 * ACT_SYNC_ONE syncs only the given object. ACT_SYNC_ALL_SPECIAL syncs only the fixed objects.
	 * The range action adds the objects in the tag range, and the default branch adds the whole
	 * site. Both of the last two also add site "999". Its "000000" entry comes from
	 * getObjectId_Special, and getObjectId_OneSite removes that id, so it is not listed twice.
	 */
	private ArrayList<SyncData> makeObjectList() throws NoDbAvailableException {
		this.progress.setTitle(Msg.load(this.activity, R.array.msg_sync_Checking, this.ui_lang));
		this.progress.setDesc(Msg.load(this.activity, R.array.msg_sync_CheckFileList, this.ui_lang));
		ArrayList<SyncData> list = null;
		switch (this.threadAction) {
		case ACT_SYNC_ONE:
			list = Syncer.getObjectId_Single(this.sdcardFp, this.para_musId, this.para_objId);
			break;
		case ACT_SYNC_ALL_SPECIAL:
			list = Syncer.getObjectId_Special(this.sdcardFp, this.para_musId, this.threadAction);
			break;
		case ACT_SYNC_RANGE:
			list = new ArrayList<SyncData>();
			list.addAll(Syncer.getObjectId_Special(this.sdcardFp, this.para_musId, this.threadAction));
			list.addAll(Syncer.getObjectId_ByTagRange(this.activity, this.sdcardFp, this.para_musId, this.para_rangeStart, this.para_rangeEnd));
			list.addAll(Syncer.getObjectId_OneSite(this.activity, this.sdcardFp, "999"));
			break;
		default:
			list = new ArrayList<SyncData>();
			list.addAll(Syncer.getObjectId_Special(this.sdcardFp, this.para_musId, this.threadAction));
			list.addAll(Syncer.getObjectId_OneSite(this.activity, this.sdcardFp, this.para_musId));
			list.addAll(Syncer.getObjectId_OneSite(this.activity, this.sdcardFp, "999"));
		}
		return list;
	}

	/**
	 * Each object is checked on its own. A server error marks only that object as failed and the
	 * loop continues. An interruption ends the loop, and other errors are reported with the object
	 * left unmarked.
	 */
	private ArrayList<SyncData> determineObjectNeedSync(ArrayList<SyncData> list, int lang, int signlang) throws InterruptedException {
		for (SyncData data : list) {
			try {
				// This compares the per-object action code, not the thread action. Only
				// getObjectId_OneSite sets it to 2, for folders that exist only on the card. Those
				// objects are marked for sync with no server lookup, and doSync then empties them.
				if (data.getAction() == ACT_SYNC_ALL_SPECIAL) {
					data.setNeedToSync(true);
					continue;
				}
				// When the stamps match, the file-list request is skipped entirely, which saves
				// one HTTP call per unchanged object.
				boolean isLastUpdateSame = this.compareLastUpdate(data, lang);
				if (isLastUpdateSame) {
					continue;
				}
				boolean isNeedSync = this.compareFileList(data, lang, signlang);
				if (isNeedSync) {
					data.setNeedToSync(true);
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (ServerResponseException e) {
				data.setHasFailedToSync(true);
			} catch (Exception e) {
				Msg.sendThrowable(handler, e);
			}
		}
		return list;
	}

	/**
	 * The server stamp comes from the local database, not over the network, with the stored DB
	 * version used when the object has none. The card stamp is read from getDir()+"_"+language
	 * code+"_update.txt". Both values are saved on data, so setLastUpdateToSD can write the server
	 * stamp later.
	 */
	private boolean compareLastUpdate(SyncData data, int lang) throws ServerResponseException, InterruptedException, NoDbAvailableException {
		boolean isUpToDate = false;
		String lastUpdateSvr = IxviLioDb.getLastUpdate(this.activity, data.getMusId(), data.getObjId());
		// fall back to the db version when the object has no last update
		if (lastUpdateSvr == null || lastUpdateSvr.length() == 0) {
			lastUpdateSvr = Const.getDbVer(activity, this.svrIp, this.svrRoot);
		}
		String lastUpdateSD = null;
		try {
			String filename = U.concatenate(data.getDir(), "_", Const.LangCode[lang], "_update.txt");
			lastUpdateSD = FileUtil.readFile(filename);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			Msg.sendThrowable(handler, e); // swallow
		}
		data.setLastUpdateSvr(lastUpdateSvr);
		data.setGetLastUpdateSD(lastUpdateSD);
		if (lastUpdateSD != null && lastUpdateSvr != null && lastUpdateSD.contentEquals(lastUpdateSvr)) {
			isUpToDate = true;
			data.setIsLastUpdateSame(true);
		}
		return isUpToDate;
	}

	private boolean compareFileList(SyncData data, int lang, int signlang) throws ServerResponseException, InterruptedException, MalformedURLException, UnsupportedEncodingException {
		boolean needToSync = false;
		// filter unwanted files from svr filelist
		ArrayList<FilelistData> filesOnSvr = this.getFilelistFromSvr(data.getMusId(), data.getObjId());
		filesOnSvr = Syncer.filterFilelistFromSvr(filesOnSvr);
		data.setFilesOnSvr(filesOnSvr);
		data.setGetFilelistStatus(true);
		// The card listing merges the real folder contents with the recorded file list, and may be
		// null when the folder is missing or empty.
		ArrayList<FilelistData> filesOnSd = this.getFileListFromSd_MERGE(data);
		data.setFilesOnSD(filesOnSd);
		// Writing the stamp here makes the next run stop at compareLastUpdate for this object.
		if (filesOnSvr == null && filesOnSd == null) {
			// have empty dir but cant download anything; or have nothing to begin with
			setLastUpdateToSD(data, lang);
			needToSync = false;
		} else {
			// A null server list queues every card file for deletion. An empty, non-null list
			// reaches the same result through the loop below, because no name matches.
			if (filesOnSvr == null && filesOnSd != null) {
				data.addFilesToDelete(filesOnSd); // 清空folder
			}
			if (filesOnSd == null || filesOnSvr == null) {
				// svr or sd haven't got any file, nothing to compare
			} else {
				// A card file counts as done only when a server entry has the same name, the same
				// size string, and a modification time within 1000 ms. For example, times 1000500
				// and 1000000 differ by 500, so the local time is set to the server's. A
				// difference of 1500 leaves the entry in filesOnSvr, so it is downloaded again.
				for (FilelistData sdFile : filesOnSd) {
					boolean isStillOnSvr = false;
					for (int j = 0; j < filesOnSvr.size(); j++) {
						FilelistData svrFile = filesOnSvr.get(j);
						if (sdFile.getFilename().contentEquals(svrFile.getFilename())) {
							isStillOnSvr = true;
							if (sdFile.getFilesize().contentEquals(svrFile.getFilesize())) {
								long sd_msec = sdFile.getLastModifiedMsec();
								long svr_msec = svrFile.getLastModifiedMsec();
								if (sd_msec == svr_msec) {
									data.addFilesThatAreDone(sdFile);
									// Removing while indexing is acceptable only because the break
									// below leaves the inner loop immediately.
									filesOnSvr.remove(j);
								} else if (Math.abs(sd_msec - svr_msec) <= 1000) {
									File file = new File(data.getDir(), sdFile.getFilename());
									file.setLastModified(svr_msec);
									data.addFilesThatAreDone(sdFile);
									filesOnSvr.remove(j);
								}
								// file left in filesOnSvr need to be downloaded
							}
							break; // break in loop filesOnSvr
						}
					}
					// A name that is missing from the server list is queued for deletion.
					if (!isStillOnSvr) {
						data.addFilesToDelete(sdFile);
					}
				}
			}
			
			if (signlang == 1 && !Syncer.doesFilesOnSvrHaveSignLang(filesOnSvr)) {
				// Nothing
			}
			
			// files left from svr will be downloaded
			// only download those files that can be identified
			if (filesOnSvr != null && filesOnSvr.size() > 0) {
				// A file is downloaded only if its name ends with one of the extensions (no dot is
				// required) and starts with the current language code or one of the fixed
				// prefixes. For example, "p_1.jpg" passes, while "foo.jpg" is neither downloaded
				// nor deleted.
				String[] extFilter = new String[] { "txt", "png", "jpg", "html", "mp4", "mp3", "xml", "dat", "zip" };
				String[] prefixFilter = new String[] { Const.LangCode[lang], "signlanguage", "logo", "p_", "ml_", "panorama", "3d_", "pattern" };
				for (FilelistData svrFile : filesOnSvr) {
					String filename = svrFile.getFilename();
					boolean extOk = false;
					boolean prefixOk = false;
					if (extFilter != null && extFilter.length > 0) {
						for (String ext : extFilter) {
							if (filename.endsWith(ext)) {
								extOk = true;
								break;
							}
						}
					} else {
						extOk = true;
					}
					if (prefixFilter != null && prefixFilter.length > 0) {
						for (String prefix : prefixFilter) {
							if (filename.startsWith(prefix)) {
								prefixOk = true;
								break;
							}
						}
					} else {
						prefixOk = true;
					}
					if (extOk && prefixOk) {
						data.addFilesToDownload(svrFile);
					}
				}
			}
			
			// Any queued download or deletion makes the object need a sync; otherwise only the
			// stamp is refreshed.
			if (data.getFilesToDownload().isEmpty() && data.getFilesToDelete().isEmpty()) {
				// SD files are same as Svr, need to refresh the last update anyway
				setLastUpdateToSD(data, lang);
			} else {
				// we do have something to sync
				needToSync = true;
			}
		}
		return needToSync;
	}

	/**
	 * Drops .txt names that are exactly 6 characters long, such as "ab.txt", and "update.txt";
	 * "abc.txt" is kept. Null or empty input is returned unchanged, so null still means "no list".
	 */
	private static ArrayList<FilelistData> filterFilelistFromSvr(ArrayList<FilelistData> list) {
		if (list == null || list.size() == 0) {
			return list;
		}
		ArrayList<FilelistData> valid = new ArrayList<FilelistData>();
		for (FilelistData f : list) {
			String filename = f.getFilename();
			if (filename.endsWith(".txt")) {
				// skip 6-character txt names and update.txt
				if (filename.length() != 6 && !filename.contentEquals("update.txt")) {
					valid.add(f);
				}
			} else {
				valid.add(f);
			}
		}
		valid.trimToSize();
		return valid;
	}

	/**
	 * Returns true as soon as any server entry is a sign-language video; null or empty input
	 * returns false.
	 */
	private static boolean doesFilesOnSvrHaveSignLang(ArrayList<FilelistData> filesOnSvr) {
		if (filesOnSvr != null) {
			for (FilelistData d : filesOnSvr) {
				if (d.isSignLangVideo()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Totals are computed first, so the progress bar switches from the spinner to a determinate
	 * bar only when files will be downloaded. Object action 0 deletes and then downloads, and both
	 * must succeed; action 1 only downloads; action 2 empties the folder. Interruption or lack of
	 * space aborts the whole run, while any other error marks just that object as failed.
	 */
	private ArrayList<SyncData> doSync(ArrayList<SyncData> list, final int lang) throws InterruptedException, OutOfSpaceException {
		this.setTotalToDownload(list);
		if (this.progress.getFilesTotal() > 0) {
			this.progress.setIsSpinner(false);
			this.progress.setTitle(Msg.load(activity, R.array.msg_sync_Syncing, this.ui_lang));
			Msg.sendMessage(handler, msg_RefreshProgress, null);
		}
		this.progress.setDesc("");
		for (SyncData data : list) {
			if (data.getNeedToSync()) {
				boolean res = false;
				try {
					switch (data.getAction()) {
					case 0: {
						// sync: delete removed files, then download new ones
						boolean delete = doDeleteFilesInList(data);
						boolean download = doDownloadFilesInList(data);
						res = delete && download;
						break;
					}
					case 1:
						// download all files
						res = doDownloadFilesInList(data);
						break;
					case 2:
						// delete all files
						res = FileUtil.deleteAllInFolder(data.getDir());
					}
				} catch (InterruptedException e) {
					throw e;
				} catch (OutOfSpaceException e) {
					throw e;
				} catch (Exception e) {
					Msg.sendThrowable(handler, e);
				} catch (OutOfMemoryError e) {
					Msg.sendThrowable(handler, e);
				}
				// After action 2 the folder is empty, so no stamp is written for it.
				if (res) {
					if (data.getAction() != 2) {
						setLastUpdateToSD(data, lang);
					}
				} else {
					data.setHasFailedToSync(true);
				}
			}
		}
		Msg.sendMessage(handler, msg_RefreshProgress, null);
		return list;
	}

	/**
	 * A name that resolves outside the object folder, such as "../x", is skipped. Deleting a zip
	 * also empties the 3d_model folder beside it. Files that cannot be deleted are recorded, which
	 * keeps them in the file-list text and makes the method return false.
	 */
	private boolean doDeleteFilesInList(SyncData data) {
		ArrayList<FilelistData> list = data.getFilesToDelete();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			String filename = list.get(i).getFilename();
			File f = new File(data.getDir(), filename);
			if (!isInsideDir(data.getDir(), f)) {
				continue;
			}
			if (f.exists()) {
				// a zip also has its unzipped 3d_model folder
				if(f.getName().endsWith("zip")){
					File folder = new File(f.getParentFile(),"3d_model");
					FileUtil.deleteAllInFolder(folder);
				}
				// remember files that could not be deleted
				if (!f.delete()) {
					data.addFilesToDeleteFail(list.get(i));
				}
			}
		}
		return !data.hasDeleteFail();
	}

	private boolean doDownloadFilesInList(SyncData data) throws InterruptedException, OutOfSpaceException {
		for (FilelistData current : data.getFilesToDownload()) {
			this.progress.incFilesDownloaded();
			boolean downloaded = false;
			URL url = null;
			File file = null;

			try {
				String ip = this.para_Ip != null ? this.para_Ip : this.svrIp; // is it AIO or not
				String urlStr = U.concatenate(svr_http, ip, this.svrFilesPath, data.getMusId(), File.separator, data.getObjId(), File.separator, current.getFilename());
				url = new URL(urlStr);
				File target = new File(data.getDir(), current.getFilename());
				if (!isInsideDir(data.getDir(), target)) {
					throw new IOException("Invalid file name: " + current.getFilename());
				}
				file = target;
				File parent = new File(file.getParent());
				if (!parent.exists()) {
					if (!parent.mkdirs()) {
						Msg.sendMessage(handler, msg_Debug, "mkdirs failed: " + file.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				Msg.sendThrowable(handler, e);
			}

			if (url != null && file != null) {
				try {
					// do download
					if (this.downloadWithRetry(url, file)) {
						data.addFilesThatAreDone(current);
						// The file-list text is rewritten after every file, so an interrupted sync
						// still has a record of the files already done. The server's modification
						// time is then copied onto the file, so the next comparison in
						// compareFileList finds an exact match.
						setNewFilelistToSD_txt(data);
						try {
							long lastMod = current.getLastModifiedMsec();
							file.setLastModified(lastMod);
						} catch (Exception e) {
							Msg.sendThrowable(handler, e); // swallow
						}
						downloaded = true;
					}
				} catch (InterruptedException e) {
					throw e;
				} catch (OutOfSpaceException e) {
					throw e;
				} catch (Exception e) {
					Msg.sendThrowable(handler, e);
				}
			}
			if (!downloaded) {
				data.addFilesToDownloadFail(current);
			} else {
				try {
					// After a zip is downloaded, the 3d_model folder is emptied, recreated and
					// filled from the archive. If the unzip fails, the error is reported, but the
					// zip still counts as downloaded.
					if(file.getName().endsWith("zip")){
						String fp = file.getAbsolutePath();
						String out = data.getDir() + "/" + "3d_model";
						File fout = new File(out);
						FileUtil.deleteAllInFolder(fout);
						if (!fout.exists()) {
							fout.mkdir();
						}
						XZip.UnZipFolder(fp, out);
					}
				} catch (Exception e) {
					Msg.sendThrowable(handler, e);
				}
			}
		}
		return !data.hasDownloadFail();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. A separator is
	 * appended to the base, so "/a/b2" does not pass as being inside "/a/b". If canonicalization
	 * fails, the file is treated as outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Makes at most two attempts. The target is truncated before each attempt. getContentLength
	 * opens the connection, so the headers are read before the free-space check; an unknown length
	 * is -1 and always passes. After a failed attempt, the partial file is deleted and its bytes
	 * are taken back off the progress. Interruption or lack of space removes the partial file
	 * first and then rethrows.
	 */
	private boolean downloadWithRetry(URL url, File file) throws InterruptedException, OutOfSpaceException {
		boolean downloaded = false;
		if (url == null || file == null) {
			return downloaded;
		}

		int loop = 0;
		while (loop < 2 && !downloaded) {
			if (this.isInterrupted()) {
				throw new InterruptedException();
			}
			try {
				FileOutputStream fOut = new FileOutputStream(file, false);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(TIMEOUT_CONNECTION);
				connection.setReadTimeout(TIMEOUT_READ);
				int contentLength = connection.getContentLength();
				long spaceLeft = U.getEmptySize(file);
				if (contentLength > spaceLeft) {
					throw new OutOfSpaceException();
				}
				this.progress.setStartNewFile(contentLength);
				connection.connect();
				DataInputStream fDIn = new DataInputStream(connection.getInputStream());
				int numRead = 0;
				int buflen = 1024 * 4; // 1K * 4 = 4K
				byte[] buffer = new byte[buflen];
				// Interruption is checked after every write of up to 4 KB, so a kill takes effect
				// within one buffer.
				while ((numRead = fDIn.read(buffer)) != -1) {
					fOut.write(buffer, 0, numRead);
					if (this.isInterrupted()) {
						throw new InterruptedException();
					} else {
						this.progress.addBytesForEveryRead(numRead);
					}
				}
				// have done reading
				this.progress.setCurrentFileDone();
				downloaded = true;
				try {
					fOut.flush();
					fOut.close();
					fDIn.close();
				} catch (Exception e) {
					Msg.sendThrowable(handler, e);
				}
			} catch (InterruptedException e) {
				if (!downloaded) {
					this.progress.minusCurBytesDownloaded();
					file.delete();
				}
				throw e;
			} catch (OutOfSpaceException e) {
				if (!downloaded) {
					this.progress.minusCurBytesDownloaded();
					file.delete();
				}
				throw e;
			} catch (Exception e) {
				Msg.sendThrowable(handler, e);
			} catch (OutOfMemoryError e) {// java.lang.VirtualMachineError
				Msg.sendThrowable(handler, e);
			}
			if (!downloaded) {
				this.progress.minusCurBytesDownloaded();
				file.delete();
			}
			loop++;
		}
		if (!downloaded) {
			U.dumpLog(activity, tag, "Download fail: " + url);
		}
		return downloaded;
	}

	/**
	 * The sizes are parsed from the server's size strings. A non-numeric size is reported and adds
	 * nothing to the byte total, but the file is still counted.
	 */
	private void setTotalToDownload(ArrayList<SyncData> list) {
		this.progress.reset();
		int files = 0;
		int bytes = 0;
		for (SyncData data : list) {
			files += data.getFilesToDownload().size();
			for (FilelistData fld : data.getFilesToDownload()) {
				try {
					bytes += Integer.parseInt(fld.getFilesize());
				} catch (NumberFormatException e) {
					Msg.sendThrowable(handler, e);
				}
			}
		}
		this.progress.setBytesTotal(bytes);
		this.progress.setFilesTotal(files);
	}

	/**
	 * The current version comes from the local database or, failing that, from the stored
	 * preference. Versions are compared as exact strings, so "1.0" against "1.00" triggers a
	 * download. Only a download that passes validation updates the stored version. A null server
	 * version counts as a failure.
	 */
	private boolean updateDb() throws InterruptedException, ServerResponseException, OutOfSpaceException {
		boolean res = false;
		try {
			this.progress.setTitle(Msg.load(activity, R.array.msg_sync_Checking, this.ui_lang));
			String verNow = IxviLioDb.getDbVersion(this.activity, this.svrIp, this.svrRoot, this.para_musId);
			if (verNow == null || verNow.length() == 0) {
				verNow = Const.getDbVer(activity, this.svrIp, this.svrRoot);
			}
			String verNew = this.getDbVersionFromSvr(this.para_musId);
			Object[] params = { "[DB] svr=", this.svrIp, "/", this.svrRoot, ", verNow=", verNow, ", verNew=", verNew };
			U.dumpLog(this.activity, tag, U.concatenate(params));
			if (verNew != null) {
				if (!verNow.contentEquals(verNew)) {
					this.progress.setDesc(Msg.load(activity, R.array.msg_sync_DB_Downloading, this.ui_lang));
					boolean downloaded = this.getDbFromSvr(this.para_musId, verNew);
					if (downloaded) {
						Const.setDbVer(this.activity, this.svrIp, this.svrRoot, verNew);
						res = true;
						this.progress.setDesc(Msg.load(activity, R.array.msg_sync_DB_DownloadSuccess, this.ui_lang));
						U.dumpLog(this.activity, tag, "[DB] download success");
					} else {
						this.progress.setDesc(Msg.load(activity, R.array.msg_sync_DB_DownloadFail, this.ui_lang));
						U.dumpLog(this.activity, tag, "[DB] download failed");
					}
				} else {
					res = true;
					this.progress.setDesc(Msg.load(activity, R.array.msg_sync_DB_upToDate, this.ui_lang));
				}
			} else {
				this.progress.setDesc(Msg.load(activity, R.array.msg_sync_DB_DownloadFail, this.ui_lang));
				U.dumpLog(this.activity, tag, "[DB] getDbVer failed");
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (OutOfSpaceException e) {
			throw e;
		} catch (Exception e) {
			Msg.sendThrowable(handler, e);
		}
		if (!res) {
			U.dumpLog(this.activity, tag, "[DB] download failed");
		}
		return res;
	}

	/**
	 * The installed version is compared with the server string for equality, not order, so any
	 * different server version, older or newer, is downloaded. On success the handler also
	 * receives msg_NewApk.
	 */
	private boolean updateApk() throws InterruptedException, OutOfSpaceException {
		boolean res = false;
		try {
			String verNow = "2.14.9"; // installed app version
			String verNew = this.getApkVersionFromSvr(this.para_musId);
			Object[] params = { "[APK] verNow=", verNow, ", verNew=", verNew };
			U.dumpLog(this.activity, tag, U.concatenate(params));
			if (verNew != null) {
				if (!verNow.contentEquals(verNew)) {
					this.progress.setTitle(Msg.load(activity, R.array.msg_sync_apk_Downloading, this.ui_lang));
					boolean downloaded = this.getApkFromSvr(this.para_musId);
					if (downloaded) {
						res = true;
						U.dumpLog(this.activity, tag, "[APK] download success");
						this.progress.setDesc(Msg.load(activity, R.array.msg_sync_apk_DownloadSuccess, this.ui_lang));
						Msg.toast(activity, handler, msg_Status, R.array.msg_sync_apk_DownloadSuccess);
						Msg.sendMessage(handler, msg_NewApk, null);
					} else {
						U.dumpLog(this.activity, tag, "[APK] download failed");
						this.progress.setDesc(Msg.load(activity, R.array.msg_sync_apk_DownloadFailed, this.ui_lang));
					}
				} else {
					this.progress.setDesc(Msg.load(activity, R.array.msg_sync_apk_IsUpToDate, this.ui_lang));
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (OutOfSpaceException e) {
			throw e;
		} catch (Exception e) {
			Msg.sendThrowable(handler, e);
		}
		return res;
	}

	/**
	 * Asks the given IP which domain and path it serves. A parsed non-empty response counts as
	 * success even when domain or path is missing, and null is then returned. An empty response
	 * uses up a try without an exception, so the exception thrown after two failed tries may carry
	 * a null cause.
	 */
	private String getSvrDomainPath(String aioIp, String musId) throws InterruptedException, ServerResponseException {
		boolean success = false;
		URL url = null;
		try {
			String urlStr = U.concatenate(svr_http, aioIp, this.svrApiPath, svr_get_domain_path, svr_para_mac, this.macEncode, svr_para_museumId, EnDecode.b64urlEncode(musId));
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			Msg.sendThrowable(handler, e);
		} catch (UnsupportedEncodingException e) {
			Msg.sendThrowable(handler, e);
		}
		String svrDomainPath = null;
		Exception lastException = null;
		if (url != null) {
			int loop = 0;
			while (loop < 2) {
				if (this.isInterrupted()) {
					throw new InterruptedException();
				}
				try {
					String strResponse = HttpUtil.getStringResponse(url, "UTF-8");
					if (strResponse != null && strResponse.length() > 0) {
						InputSource is = new InputSource(new StringReader(strResponse));
						XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
						ServerHandler sHandler = new ServerHandler();
						xmlReader.setContentHandler(sHandler);
						xmlReader.parse(is);
						String domain = sHandler.getSvrDomain();
						String path = sHandler.getSvrPath();
						if (domain != null && path != null) {
							svrDomainPath = U.concatenate(domain, "/", path);
						}
						// Setting loop to 2 and then incrementing it to 3 ends the while loop;
						// this is how every query method here stops after its first success.
						loop = 2; // break
						success = true;
					}
					loop++;
				} catch (Exception e) {
					loop++;
					lastException = e;
					Msg.sendThrowable(handler, e);
				}
			}
		}
		if (!success) {
			throw new ServerResponseException(lastException);
		}
		return svrDomainPath;
	}

	/**
	 * Uses the same two-try pattern as getSvrDomainPath and also sends the protocol version "2.0",
	 * b64url-encoded, in the ver parameter. The returned SvrOperation carries the content and
	 * program update flags that checkServerOpAvailability reads.
	 */
	private SvrOperation getOpAvailabilityFromSvr(String musId) throws InterruptedException, ServerResponseException {
		URL url = null;
		try {
			String ip = this.para_Ip != null ? this.para_Ip : this.svrIp;
			String urlStr = U.concatenate(svr_http, ip, this.svrApiPath, svr_get_operation, svr_para_mac, this.macEncode, svr_para_museumId, EnDecode.b64urlEncode(musId), svr_para_ver, EnDecode.b64urlEncode(svr_val_ver));
			url = new URL(urlStr);
		} catch (UnsupportedEncodingException e) {
			Msg.sendThrowable(handler, e);
		} catch (MalformedURLException e) {
			Msg.sendThrowable(handler, e);
		}
		boolean success = false;
		SvrOperation op = null;
		Exception lastException = null;
		if (url != null) {
			int loop = 0;
			while (loop < 2) {
				if (this.isInterrupted()) {
					throw new InterruptedException();
				}
				try {
					String strResponse = HttpUtil.getStringResponse(url, "UTF-8");
					if (strResponse != null && strResponse.length() > 0) {
						InputSource is = new InputSource(new StringReader(strResponse));
						XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
						ServerHandler sHandler = new ServerHandler();
						xmlReader.setContentHandler(sHandler);
						xmlReader.parse(is);
						op = new SvrOperation(musId, sHandler.getContentUpdate(), sHandler.getProgramUpdate());
						loop = 2; // break
						success = true;
					}
					loop++;
				} catch (Exception e) {
					loop++;
					Msg.sendThrowable(handler, e);
					lastException = e;
				}
			}
		}
		if (!success) {
			throw new ServerResponseException(lastException);
		}
		return op;
	}

	/**
	 * Uses the same two-try query pattern against get_apk_version.php and returns the parsed
	 * version, which is null when the response has none.
	 */
	private String getApkVersionFromSvr(String musId) throws InterruptedException, ServerResponseException {
		URL url = null;
		try {
			String ip = this.para_Ip != null ? this.para_Ip : this.svrIp;
			String urlStr = U.concatenate(svr_http, ip, this.svrApiPath, svr_get_apk_version, svr_para_mac, this.macEncode, svr_para_museumId, EnDecode.b64urlEncode(musId));
			url = new URL(urlStr);
		} catch (UnsupportedEncodingException e) {
			Msg.sendThrowable(handler, e);
		} catch (MalformedURLException e) {
			Msg.sendThrowable(handler, e);
		}
		boolean success = false;
		String ver = null;
		int loop = 0;
		Exception lastException = null;
		while (loop < 2) {
			if (this.isInterrupted()) {
				throw new InterruptedException();
			}
			try {
				String strResponse = HttpUtil.getStringResponse(url, "UTF-8");
				if (strResponse != null && strResponse.length() > 0) {
					InputSource is = new InputSource(new StringReader(strResponse));
					XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					ServerHandler sHandler = new ServerHandler();
					xmlReader.setContentHandler(sHandler);
					xmlReader.parse(is); // SAXException, IOException
					ver = sHandler.getVersion();
					loop = 2;
					success = true;
				}
				loop++;
			} catch (Exception e) {
				loop++;
				Msg.sendThrowable(handler, e);
				lastException = e;
			}
		}
		if (!success) {
			throw new ServerResponseException(lastException);
		}
		return ver;
	}

	/**
	 * Any existing APK file is deleted first, so a failed download leaves no old package behind.
	 * downloadWithRetry returns false when url or file is null.
	 */
	private boolean getApkFromSvr(String musId) throws InterruptedException, OutOfSpaceException {
		URL url = null;
		try {
			String ip = this.para_Ip != null ? this.para_Ip : this.svrIp;
			String urlStr = U.concatenate(svr_http, ip, this.svrApiPath, svr_get_apk, svr_para_mac, this.macEncode, svr_para_museumId, EnDecode.b64urlEncode(musId));
			url = new URL(urlStr);
		} catch (UnsupportedEncodingException e) {
			Msg.sendThrowable(handler, e);
		} catch (MalformedURLException e) {
			Msg.sendThrowable(handler, e);
		}

		File file = null;
		try {
			file = Const.getPrivateApkFile(this.activity);
			File parent = new File(file.getParent());
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					Msg.sendMessage(handler, msg_Debug, "mkdirs failed: " + file.getAbsolutePath());
				}
			}
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			Msg.sendThrowable(handler, e);
		}
		boolean res = this.downloadWithRetry(url, file);
		return res;
	}

	/**
	 * Uses the same two-try query pattern against get_db_version.php. A null result with success
	 * means the server response held no version, and updateDb treats that as a failure.
	 */
	private String getDbVersionFromSvr(String musId) throws InterruptedException, ServerResponseException {
		String ver = null;
		URL url = null;
		try {
			String ip = this.para_Ip != null ? this.para_Ip : this.svrIp;
			String urlStr = U.concatenate(svr_http, ip, this.svrApiPath, svr_get_db_version, svr_para_mac, this.macEncode, svr_para_museumId, EnDecode.b64urlEncode(musId));
			url = new URL(urlStr);
		} catch (UnsupportedEncodingException e) {
			Msg.sendThrowable(handler, e);
		} catch (MalformedURLException e) {
			Msg.sendThrowable(handler, e);
		}
		boolean success = false;
		Exception lastException = null;
		if (url != null) {
			int loop = 0;
			while (loop < 2) {
				if (this.isInterrupted()) {
					throw new InterruptedException();
				}
				try {
					String strResponse = HttpUtil.getStringResponse(url, "UTF-8");
					if (strResponse != null && strResponse.length() > 0) {
						InputSource is = new InputSource(new StringReader(strResponse));
						XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
						ServerHandler sHandler = new ServerHandler();
						xmlReader.setContentHandler(sHandler);
						xmlReader.parse(is); // SAXException, IOException
						ver = sHandler.getVersion();
						loop = 2;
						success = true;
					}
					loop++;
				} catch (Exception e) {
					loop++;
					Msg.sendThrowable(handler, e);
					lastException = e;
				}
			}
		}
		if (!success) {
			throw new ServerResponseException(lastException);
		}
		return ver;
	}

	/**
	 * Runs up to two rounds of downloadWithRetry, which means up to four HTTP attempts. The
	 * temporary file must be non-empty and must pass IxviLioDb.testDb for this museum and version
	 * before it is copied over the live database file. The database handle is closed after the
	 * copy, and the temporary file is always deleted.
	 */
	private boolean getDbFromSvr(String musId, String expectedDbVersion) throws InterruptedException, OutOfSpaceException {
		boolean res = false;
		URL url = null;
		try {
			String ip = this.para_Ip != null ? this.para_Ip : this.svrIp;
			String urlStr = U.concatenate(svr_http, ip, this.svrApiPath, svr_get_db, svr_para_mac, this.macEncode, svr_para_museumId, EnDecode.b64urlEncode(musId));
			url = new URL(urlStr);
		} catch (UnsupportedEncodingException e) {
			Msg.sendThrowable(handler, e);
		} catch (MalformedURLException e) {
			Msg.sendThrowable(handler, e);
		}
		File tmp = Const.getPrivateDbTempFile(this.activity, this.svrIp, this.svrRoot); // tmp file will be deleted at the end of method
		try {
			File parent = new File(tmp.getParent());
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					Msg.sendMessage(handler, msg_Debug, "mkdirs failed: " + tmp.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			Msg.sendThrowable(handler, e);
		}
		int loop = 0;
		while (loop < 2 && !res) {
			if (this.downloadWithRetry(url, tmp)) {
				// download success, copy to private file
				try {
					if (tmp.exists() && tmp.length() > 0 && IxviLioDb.testDb(this.activity, tmp, musId, expectedDbVersion)) {
						File old = Const.getPrivateDbFile(this.activity, this.svrIp, this.svrRoot);
						IxviLioDb.copySrcToDest(tmp, old);
						IxviLioDb.closeDb();
						res = true;
						loop = 2;
					}
				} catch (Exception e) {
					Msg.sendThrowable(handler, e);
				}
			}
			loop++;
		}
		if (tmp.exists()) {
			// debug backup of the downloaded db, off
			boolean keepTemp = false;
			if (keepTemp) {
				try {
					File newCopy = Const.getDebugDbTempFile(this.activity, this.svrIp, this.svrRoot, expectedDbVersion);
					IxviLioDb.copySrcToDest(tmp, newCopy);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			tmp.delete();
		}
		return res;
	}

	/**
	 * A FileNotFoundException, which HttpURLConnection raises for a missing resource such as a
	 * 404, counts as success with a null list. A SecurityException stops retrying without success,
	 * so the thrown exception has a null cause. Any other exception is retried once. The local
	 * handler shadows the field, which is why this.handler is used for reporting.
	 */
	private ArrayList<FilelistData> getFilelistFromSvr(String musId, String objId) throws InterruptedException, ServerResponseException {
		ArrayList<FilelistData> list = null;
		URL url = null;
		try {
			String ip = this.para_Ip != null ? this.para_Ip : this.svrIp;
			String urlStr = U.concatenate(svr_http, ip, this.svrApiPath, svr_get_file_list, svr_para_mac, this.macEncode, svr_para_museumId, EnDecode.b64urlEncode(musId), svr_para_contentId, EnDecode.b64urlEncode(objId));
			url = new URL(urlStr);
		} catch (UnsupportedEncodingException e) {
			Msg.sendThrowable(handler, e);
		} catch (MalformedURLException e) {
			Msg.sendThrowable(handler, e);
		}
		boolean success = false;
		Exception lastException = null;
		if (url != null) {
			int loop = 0;
			while (loop < 2) {
				if (this.isInterrupted()) {
					throw new InterruptedException();
				}
				try {
					FilelistHandler handler = new FilelistHandler();
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
					urlConnection.setReadTimeout(TIMEOUT_READ);
					InputStream is = new BufferedInputStream(urlConnection.getInputStream());
					try {
						parseXml(is, handler);
					} finally {
						is.close();
						urlConnection.disconnect();
					}
					list = handler.getList();
					// success
					loop = 2;
					success = true;
				} catch (FileNotFoundException e) {
					loop = 2;
					success = true;
				} catch (SecurityException e) {
					loop = 2;
					Msg.sendThrowable(this.handler, e);
				} catch (Exception e) {
					// retry
					loop++;
					Msg.sendThrowable(this.handler, e);
					lastException = e;
				}
			}
		}
		if (!success) {
			throw new ServerResponseException(lastException);
		}
		return list;
	}

	/**
	 * Combines the real folder listing with the recorded list. For each real file, a recorded
	 * entry with the same name, which holds the values stored when the file was synced, wins over
	 * the on-disk values. Recorded entries with no real file are dropped, and the result is
	 * written back. With no real files, null is returned and a non-empty record is deleted.
	 */
	private ArrayList<FilelistData> getFileListFromSd_MERGE(SyncData data) {
		ArrayList<FilelistData> merge = null;
		ArrayList<FilelistData> real = null;
		ArrayList<FilelistData> fake = null;
		try {
			real = Syncer.getFileListFromSd_real(data);
		} catch (Exception e) {
			// swallow
		}
		try {
			fake = Syncer.getFileListFromSd_txt(data.getFpFilelist());
		} catch (Exception e) {
			// swallow
		}
		if (real == null || real.size() == 0) {
			if (fake == null || fake.size() == 0) {
				// delete nothing
			} else {
				// no real files left, the stored file list is stale
				File file = new File(data.getFpFilelist());
				if (file.exists()) {
					file.delete();
				}
			}
		} else {
			merge = new ArrayList<FilelistData>();
			if (fake == null) {
				merge.addAll(real);
				setNewFilelistToSD_txt(data.getFpFilelist(), merge); // merge shall be same as real
			} else {
				try {
					boolean isFoundInFake;
					for (FilelistData r : real) {
						isFoundInFake = false;
						for (FilelistData f : fake) {
							if (r.getFilename().contentEquals(f.getFilename())) {
								// Removing from the list being iterated is acceptable only because
								// the break follows at once; it also keeps two real files from
								// matching the same recorded entry.
								fake.remove(f);
								merge.add(f);
								isFoundInFake = true;
								break;
							}
						}
						if (!isFoundInFake) {
							merge.add(r);
						}
					}
					setNewFilelistToSD_txt(data.getFpFilelist(), merge);
				} catch (Exception e) {
					Msg.sendThrowable(handler, e);
				}
			}
			merge.trimToSize();
		}
		return merge;
	}

	private static ArrayList<FilelistData> getFileListFromSd_real(SyncData data) throws FileNotFoundException, IllegalArgumentException, SecurityException {
		File folder = new File(data.getDir());
		// A missing folder throws. The caller swallows the exception and treats the folder as
		// having no real files.
		if (!folder.exists()) {
			throw new FileNotFoundException("Input directory cannot be found");
		}
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("Input directory is not a valid Input directory");
		}
		ArrayList<String> validFiles = new ArrayList<String>();
		File[] allFiles = folder.listFiles();
		if (allFiles != null && allFiles.length != 0) {
			for (File current : allFiles) {
				boolean valid = true;
				String filename = current.getName();
				// skip the unzipped 3d_model folder and bookkeeping files
				if (current.isDirectory() && filename.contentEquals("3d_model")) {
					valid = false;
				} else if (filename.contentEquals(".nomedia")) {
					valid = false;
				} else if (filename.contentEquals("_filelist.txt")) {
					valid = false;
				} else if (filename.contains("_update.txt")) {
					valid = false; // 重要
				}
				if (valid) {
					validFiles.add(current.getAbsolutePath());
				}
			}
		}
		ArrayList<FilelistData> list = null;
		if (validFiles != null) {
			list = new ArrayList<FilelistData>();
			File file;
			for (String filename : validFiles) {
				file = new File(filename);
				if (file.exists()) {
					FilelistData fld = new FilelistData(file.getName(), file.length(), file.lastModified());
					list.add(fld);
				}
			}
		}
		return list;
	}

	/** Xml.parse needs the native Expat parser, which a JVM host lacks; the SAX parser works on both. */
	private static void parseXml(InputStream in, FilelistHandler handler) throws IOException, SAXException {
		// Wrapping ParserConfigurationException in SAXException lets callers handle a single
		// exception type. The encoding is fixed to UTF-8 on the InputSource.
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			InputSource source = new InputSource(in);
			source.setEncoding("UTF-8");
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * A missing list file throws FileNotFoundException, which getFileListFromSd_MERGE swallows and
	 * treats as no record.
	 */
	private static ArrayList<FilelistData> getFileListFromSd_txt(String filepath) throws IOException, SAXException {
		ixviLio.Server.FilelistHandler handler = new FilelistHandler();
		FileInputStream rawXml = new FileInputStream(filepath);
		try {
			parseXml(rawXml, handler);
		} finally {
			rawXml.close();
		}
		return handler.getList();
	}

	/**
	 * Writes only a non-empty server stamp. When both the object stamp and the stored DB version
	 * are empty, nothing is written and the object is compared again on the next run.
	 */
	private static void setLastUpdateToSD(SyncData data, int lang) {
		String lastUpdate = data.getLastUpdateSvr();
		if (lastUpdate != null && lastUpdate.length() != 0) {
			String filename = U.concatenate(data.getDir(), "_", Const.LangCode[lang], "_update.txt");
			FileUtil.writeFile(filename, lastUpdate);
		}
	}

	/**
	 * Records both the files that are done and the files that could not be deleted, so undeletable
	 * leftovers stay known. The output is a <Files> root with one getLazyLine entry per line,
	 * which getFileListFromSd_txt parses back through FilelistHandler.
	 */
	private static boolean setNewFilelistToSD_txt(SyncData data) {
		ArrayList<FilelistData> toAdd = new ArrayList<FilelistData>();
		toAdd.addAll(data.getFilesThatAreDone());
		toAdd.addAll(data.getFilesDeleteFail());
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" ?><Files>");
		for (FilelistData item : toAdd) {
			sb.append(item.getLazyLine());
			sb.append("\n");
		}
		sb.append("</Files>");
		return FileUtil.writeFile(data.getFpFilelist(), sb.toString());
	}

	/**
	 * Writes the given list as it is, in the same format as the overload above.
	 */
	private static boolean setNewFilelistToSD_txt(String fileName, ArrayList<FilelistData> data) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" ?><Files>");
		for (FilelistData item : data) {
			sb.append(item.getLazyLine());
			sb.append("\n");
		}
		sb.append("</Files>");
		return FileUtil.writeFile(fileName, sb.toString());
	}

	/**
	 * Fixed object ids are always checked with action 0 for the given museum, plus object "000000"
	 * of site "999". The thread-action argument does not change the result.
	 */
	private static ArrayList<SyncData> getObjectId_Special(String sdcardFp, String musId, int threadAction) {
		ArrayList<SyncData> list = new ArrayList<SyncData>();
		list.add(new SyncData(sdcardFp, musId, "000000", 0));
		list.add(new SyncData(sdcardFp, musId, "000001", 0));
		list.add(new SyncData(sdcardFp, musId, "000002", 0));
		list.add(new SyncData(sdcardFp, musId, "000003", 0));
		list.add(new SyncData(sdcardFp, musId, "000004", 0));
		list.add(new SyncData(sdcardFp, musId, "111111", 0));
		list.add(new SyncData(sdcardFp, musId, "222222", 0));
		list.add(new SyncData(sdcardFp, "999", "000000", 0));
		return list;
	}

	private static ArrayList<SyncData> getObjectId_Single(String sdcardFp, String musId, String objId) {
		ArrayList<SyncData> list = new ArrayList<SyncData>();
		list.add(new SyncData(sdcardFp, musId, objId, 0));
		return list;
	}

	/**
	 * A missing database throws NoDbAvailableException, which reaches run and ends the sync.
	 * Constructor errors for single objects are ignored, and those objects are left out.
	 */
	private static ArrayList<SyncData> getObjectId_ByTagRange(Activity activity, String sdcardFp, String musId, int rangeStart, int rangeEnd) throws NoDbAvailableException {
		ArrayList<SyncData> list = new ArrayList<SyncData>();
		ArrayList<String> objIds = IxviLioDb.getObjListThrow(activity, musId, rangeStart, rangeEnd);
		if (objIds != null) {
			for (String objId : objIds) {
				try {
					list.add(new SyncData(sdcardFp, musId, objId, 0));
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	/**
	 * The database list and the card folders of the site are compared after the fixed ids are
	 * removed from both. For example, DB {A,B} and card {B,C} give B action 0, A action 1
	 * (download all) and C action 2 (empty folder). If listing the card fails, everything in the
	 * DB becomes action 1.
	 */
	private static ArrayList<SyncData> getObjectId_OneSite(Activity activity, String sdcardFp, String musId) throws NoDbAvailableException {
		ArrayList<SyncData> list = new ArrayList<SyncData>();
		SiteContent site = new SiteContent(activity, musId);
		ArrayList<String> listDB = IxviLioDb.getObjListThrow(activity, musId, -1, -1);
		// special objects are handled by getObjectId_Special
		if (listDB != null) {
			listDB.remove("000000");
			listDB.remove("111111");
			listDB.remove("000001");
			listDB.remove("000002");
			listDB.remove("000003");
			listDB.remove("000004");
			listDB.remove("222222");
		}
		ArrayList<String> listSD = null;
		try {
			listSD = FileUtil.getFolderList(site.getSiteDir(), false, false);
			listSD.remove("000000");
			listSD.remove("111111");
			listSD.remove("000001");
			listSD.remove("000002");
			listSD.remove("000003");
			listSD.remove("000004");
			listSD.remove("222222");
		} catch (IOException e) {
		}
		ArrayList<String> onlyInDB;
		if (listDB == null) {
			onlyInDB = new ArrayList<String>();
		} else {
			onlyInDB = new ArrayList<String>(listDB);
		}
		ArrayList<String> onlyInSD;
		if (listSD == null) {
			onlyInSD = new ArrayList<String>();
		} else {
			onlyInSD = new ArrayList<String>(listSD);
		}
		if (listSD != null) {
			for (String s : listSD) {
				if (onlyInDB.contains(s)) {
					onlyInSD.remove(s);
					onlyInDB.remove(s);
					list.add(new SyncData(sdcardFp, musId, s, 0));
				}
			}
		}
		for (String s : onlyInDB) {
			list.add(new SyncData(sdcardFp, musId, s, 1));
		}
		for (String s : onlyInSD) {
			list.add(new SyncData(sdcardFp, musId, s, 2));
		}
		return list;
	}

	/**
	 * The current SSID is read before the list is ordered, because the ordering starts at it. When
	 * isAndroidOS3 is true, no SSID switching happens and each IP is only probed. On success
	 * para_Ip is overridden. On failure, Wi-Fi is switched off again if this thread switched it
	 * on; otherwise the original SSID is restored. Errors other than interruption are reported,
	 * and the sync continues on svrIp.
	 */
	private void setupAioConnection() throws InterruptedException {
		try {
			if (this.shouldUseSsidAio()) {
				this.wifiOriginal = MyNetwork.getCurrentWifiSsid(this.activity); // might be null; read first, the ordered list starts at it
				ArrayList<SsidIp> aioList = this.makeOrderedSsidIpList();
				if (aioList == null || aioList.size() == 0) {
					// no SSID records, use svrIp directly
				} else {
					this.progress.setTitle(Msg.load(this.activity, R.array.msg_wifi_Connecting, this.ui_lang));
					boolean skipConnectSSID = Const.isAndroidOS3();
					if (skipConnectSSID || this.turnOnWifiAndWifiLock(true)) {
						boolean isAio = this.connectToSsidAio(aioList, skipConnectSSID);
						if (isAio && this.wifiAioConnected != null) {
							this.para_Ip = this.wifiAioConnected.getIP(); // override para_Ip
							if (this.threadAction == ACT_SYNC_ALL_SPECIAL) {
								this.threadAction = ACT_SYNC_ALL; // upgrade ACT_SYNC_ALL_SPECIAL to ACT_SYNC_ALL when connected to AIO
							}
						}
						if (!isAio) {
							if (this.wifiTurnedOnBySyncer) {
								this.turnOnWifiAndWifiLock(false);
							} else if (!skipConnectSSID) {
								this.returnToOriginalSSID(aioList);
							}
						}
						MyNetwork.enableAllWifi(this.activity);
					}
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			Msg.sendThrowable(handler, e);
		}
	}

	/**
	 * Requires that no explicit IP was passed and that the AIO preference is on. Every action
	 * defined here is listed, so the action adds no further condition. dumpInitValues calls this
	 * after para_Ip may have been set, and then logs false.
	 */
	private boolean shouldUseSsidAio() {
		boolean shouldUseAioSSID = false;
		if (this.para_Ip == null && Const.getPrefUseAio(activity)) {
			switch (this.threadAction) {
			case ACT_SYNC_ALL_SPECIAL:
			case ACT_SYNC_ALL:
			case ACT_SYNC_ONE:
			case ACT_SYNC_RANGE:
			case ACT_SYNC_DB_FOR_CHECKIN:
			case ACT_SYNC_APK:
				shouldUseAioSSID = true;
			}
		}
		return shouldUseAioSSID;
	}

	/**
	 * Rotates the database list so that it starts at the current SSID. If the current SSID is not
	 * listed and there is more than one entry, the start comes from U.macToIndex, with
	 * out-of-range values clamped to 0. For example, [A,B,C,D] with current C becomes [C,D,A,B];
	 * no entry is lost or duplicated.
	 */
	private ArrayList<SsidIp> makeOrderedSsidIpList() {
		ArrayList<SsidIp> aioList = IxviLioDb.getSsidIp(activity, this.svrIp, this.svrRoot, this.para_musId);
		if (aioList != null) {
			int start = 0;
			int size = aioList.size();
			boolean isOneOfTheSsid = false;
			if (this.wifiOriginal != null) {
				for (int i = 0; i < size; i++) {
					if (this.wifiOriginal.contentEquals(aioList.get(i).getSSID())) {
						start = i;
						isOneOfTheSsid = true;
						break;
					}
				}
			}
			if (!isOneOfTheSsid && size > 1) {
				// use mac to determine which SSID should be checked first
				String mac = MyNetwork.getWifiMac(activity);
				if (mac != null) {
					start = U.macToIndex(activity, mac, size);
					if (start >= size || start < 0) {
						start = 0;
					}
				}
			}
			if (start != 0) {
				ArrayList<SsidIp> tmp = new ArrayList<SsidIp>(aioList);
				aioList.clear();
				aioList.addAll(tmp.subList(start, size));
				aioList.addAll(tmp.subList(0, start));
			}
		}
		return aioList;
	}

	/**
	 * For each candidate, a Wi-Fi configuration is created if needed and the SSID is joined unless
	 * it is already connected. The AIO is then accepted only if get_domain_path at its IP answers
	 * domain/path equal to svrIp/root, ignoring case. For example, "HOST/root" matches
	 * "host/root". The first match wins; a failed probe moves on to the next entry.
	 */
	private boolean connectToSsidAio(ArrayList<SsidIp> aioList, boolean skipConnectSSID) throws InterruptedException {
		boolean isAio = false;
		for (SsidIp current : aioList) {
			try {
				boolean isSpecifiedSSID = false;
				if (!skipConnectSSID) {
					this.progress.setDesc(Msg.loadFormatted(this.activity, R.array.msg_wifi_SsidConnecting, this.ui_lang, current.getSSID()));
					MyNetwork.createConfigIfNotAvailable(this.activity, current.getLevel(), current.getSSID(), current.getPskey());
					if (MyNetwork.isConnectedToSSID(this.activity, current.getSSID())) {
						// current SSID might already be connected
						isSpecifiedSSID = true;
					} else {
						Msg.sendMessage(handler, msg_RefreshProgress, null);
						isSpecifiedSSID = Syncer.connectToSSID(this.activity, current.getSSID());
					}
				}
				if (!isSpecifiedSSID && !skipConnectSSID) {
					// try next
					continue;
				}
				// check that the AIO serves the same server path
				this.progress.setDesc(Msg.loadFormatted(this.activity, R.array.msg_wifi_AioConnecting, this.ui_lang, current.getIP()));
				try {
					String aioPath = this.getSvrDomainPath(current.getIP(), this.para_musId);
					String svrPath = U.concatenate(this.svrIp, "/", Const.getSvrRoot(activity)); // do not use this.svrRoot, in case it's para_svrRoot
					if (aioPath != null && svrPath != null && aioPath.compareToIgnoreCase(svrPath) == 0) {
						isAio = true;
					}
				} catch (ServerResponseException e) {
					// no response of get_domain_path.php from this ip, try next one
					Msg.sendMessage(handler, msg_Exception, e);
				}
				if (!isAio) {
					this.progress.setDesc(Msg.loadFormatted(this.activity, R.array.msg_wifi_AioConnectFail, this.ui_lang, current.getIP()));
					continue;
				} else {
					this.wifiAioConnected = current;
					this.progress.setDesc(Msg.loadFormatted(this.activity, R.array.msg_wifi_AioConnected, this.ui_lang, current.getIP()));
					break;
				}
			} catch (InterruptedException e) {
				throw e;
			}
		}
		return isAio;
	}

	/**
	 * The last entry of the ordered list is the last SSID tried. The original SSID is rejoined
	 * only when both names are non-empty and differ. For example, [orig, X, Y] ends on Y, so orig
	 * is rejoined; with [orig] alone, nothing is done.
	 */
	private void returnToOriginalSSID(ArrayList<SsidIp> aioList) throws InterruptedException {
		String lastTriedSsid = aioList.get(aioList.size() - 1).getSSID();
		if (this.wifiOriginal != null && this.wifiOriginal.length() > 0 && lastTriedSsid != null && lastTriedSsid.length() > 0 && !this.wifiOriginal.contentEquals(lastTriedSsid)) {
			this.progress.setDesc(Msg.loadFormatted(this.activity, R.array.msg_wifi_SsidConnectingOriginal, this.ui_lang, lastTriedSsid, wifiOriginal));
			Msg.sendMessage(handler, msg_RefreshProgress, null);
			Syncer.connectToSSID(this.activity, this.wifiOriginal); // isSpecifiedSSID doesnt matter
		} else {
			this.progress.setDesc(Msg.loadFormatted(this.activity, R.array.msg_wifi_SsidConnectFail, this.ui_lang, lastTriedSsid));
			Msg.sendMessage(handler, msg_RefreshProgress, null);
		}
	}

	/**
	 * With an AIO, its SSID and IP are shown. Otherwise either Wi-Fi or mobile must be connected
	 * or NoNetworkException is thrown. The label is the Wi-Fi SSID as WifiInfo returns it,
	 * "mobile", or an empty string, shown together with svrIp.
	 */
	private void setNetworkStatusForDialogOrThrow() throws NoNetworkException {
		if (this.wifiAioConnected != null) {
			this.progress.setWifiAndIp(true, wifiAioConnected.getSSID(), wifiAioConnected.getIP());
		} else {
			boolean haveConnectedWifi = false;
			boolean haveConnectedMobile = false;
			ConnectivityManager manager = (ConnectivityManager) this.activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifiState = null;
			NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null) {
				wifiState = wifiInfo.getState();
				haveConnectedWifi = wifiInfo.isConnected();
			}
			NetworkInfo.State mobileState = null;
			NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileInfo != null) {
				mobileState = mobileInfo.getState();
				haveConnectedMobile = mobileInfo.isConnected();
			}
			if (!haveConnectedWifi && !haveConnectedMobile) {
				throw new NoNetworkException();
			} else {
				String network;
				if (wifiState != null && wifiState == NetworkInfo.State.CONNECTED) {
					WifiManager wifiManager = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInforConnected = wifiManager.getConnectionInfo();
					network = wifiInforConnected.getSSID();
				} else if (mobileState != null && mobileState == NetworkInfo.State.CONNECTED) {
					network = "mobile";
				} else {
					network = "";
				}
				this.progress.setWifiAndIp(false, network, this.svrIp);
			}
		}
	}

	/**
	 * Returns true at once when isAndroidOS3 is true. Without a saved configuration it returns
	 * false. Each poll strips the quotes that WifiInfo.getSSID may add. On the target and
	 * CONNECTED, it waits a further 500 ms and succeeds. On another SSID, it disconnects, enables
	 * the target (enableNetwork with true disables other configured networks) and reconnects. The
	 * worst case is 12 polls of 500 ms.
	 */
	private static boolean connectToSSID(Context activity, String SSID) throws InterruptedException {
		if (Const.isAndroidOS3()) {
			return true;
		}
		boolean connected = false;
		if (SSID == null || SSID.length() == 0) {
			throw new InvalidParameterException();
		}
		WifiConfiguration conf = MyNetwork.findWifiConfig(activity, SSID);
		if (conf == null) {
			return connected;
		}
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		int retry = 0;
		while (retry < RETRY_CONNECT_SSID) {
			NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			String curSSID = wifiManager.getConnectionInfo().getSSID();
			if (curSSID != null && curSSID.startsWith("\"") && curSSID.endsWith("\"")) {
				curSSID = curSSID.substring(1, curSSID.length() - 1);
			}
			if (curSSID != null) {
				if (curSSID.contentEquals(SSID)) {
					if (wifi == NetworkInfo.State.CONNECTED) {
						connected = true;
						// sleep is Thread.sleep on the calling thread. It throws
						// InterruptedException when the thread is interrupted, which is how
						// killSyncer stops this polling.
						sleep(T_WAIT_FOR_CONNECT_SSID);
						break;
					}
				} else {
					wifiManager.disconnect();
					wifiManager.enableNetwork(conf.networkId, true);
					wifiManager.reconnect();
				}
			} else {
				wifiManager.enableNetwork(conf.networkId, true);
				wifiManager.reconnect();
			}
			sleep(T_WAIT_FOR_CONNECT_SSID);
			retry++;
		}
		return connected;
	}

	/**
	 * Switching on: if Wi-Fi is already enabled, only the lock is taken. Otherwise Wi-Fi is
	 * enabled and polled up to 10 times for CONNECTED or CONNECTING. If that times out, false is
	 * returned while wifiTurnedOnBySyncer may stay set, so run's finally switches Wi-Fi off.
	 * Switching off: Wi-Fi is disabled only if this thread enabled it, and the lock is always
	 * released.
	 */
	private boolean turnOnWifiAndWifiLock(boolean turnWifiOn) throws InterruptedException {
		boolean res = false;
		WifiManager wifiManager = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
		if (turnWifiOn) {
			if (wifiManager.isWifiEnabled()) {
				res = true;
				this.toggleWifiLock(true);
			} else {
				this.progress.setDesc(Msg.load(activity, R.array.msg_wifi_EnablingWifi, this.ui_lang));
				Msg.sendMessage(handler, msg_RefreshProgress, null);
				ConnectivityManager manager = (ConnectivityManager) this.activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
				this.wifiTurnedOnBySyncer = wifiManager.setWifiEnabled(true);
				int retry = 0;
				while (retry < RETRY_ENABLE_WIFI) {
					NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
					if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
						res = true;
						this.toggleWifiLock(true);
						return res; // already turned on, jump out
					}
					sleep(T_WAIT_FOR_ENABLE_WIFI);
					retry++;
				}
			}
		} else {
			if (this.wifiTurnedOnBySyncer) {
				this.progress.setDesc(Msg.load(activity, R.array.msg_wifi_DisablingWifi, this.ui_lang));
				Msg.sendMessage(handler, msg_RefreshProgress, null);
				res = wifiManager.setWifiEnabled(false);
				this.wifiTurnedOnBySyncer = false;
			}
			this.toggleWifiLock(false);
		}
		return res;
	}

	/**
	 * Creates and acquires at most one lock. Releasing clears the field, so a later enable creates
	 * a fresh lock; repeated calls in the same direction have no effect.
	 */
	private void toggleWifiLock(boolean enable) {
		if (enable && this.wifiLock == null) {
			WifiManager wifiManager = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				this.wifiLock = wifiManager.createWifiLock("SyncerWifiLock");
				this.wifiLock.acquire();
			}
		} else if (!enable && this.wifiLock != null) {
			if (this.wifiLock.isHeld()) {
				this.wifiLock.release();
			}
			this.wifiLock = null;
		}
	}

	/**
	 * An empty or null list counts as success without a redraw. A sync fails if any object was
	 * flagged as failed. failedAmount counts only download failures, for the log. After a
	 * successful full sync (ACT_SYNC_ALL), the last sync version is stored per server, museum and
	 * language.
	 */
	private void sendSyncResults(ArrayList<SyncData> syncData) {
		if (syncData == null || syncData.size() <= 0) {
			this.isSyncSuccess = true;
		} else {
			boolean hasSynced = false;
			int failedObject = 0;
			int failedAmount = 0;
			for (SyncData data : syncData) {
				if (data.getNeedToSync()) {
					hasSynced = true;
				}
				if (data.getHasFailedToSync()) {
					failedObject++;
					failedAmount += data.getFilesDownloadFail().size();
				}
			}
			if (hasSynced) {
				this.progress.setStatisticsFromDesc();
				if (failedObject == 0) {
					this.isSyncSuccess = true;
					this.progress.setTitle(Msg.load(this.activity, R.array.msg_sync_SyncSuccess, this.ui_lang));
					this.progress.setEndingTip(Msg.load(this.activity, R.array.msg_sync_SyncSuccessBody, this.ui_lang));
					U.dumpLog(this.activity, tag, "SyncRES Success");
				} else {
					this.progress.setTitle(Msg.load(this.activity, R.array.msg_sync_SyncFailed, this.ui_lang));
					this.progress.setEndingTip(Msg.load(this.activity, R.array.msg_sync_SyncFailedBody, this.ui_lang));
					String msg = U.concatenate("SyncRES failedObject=", failedObject, ", failedAmount=", failedAmount);
					U.dumpLog(this.activity, tag, msg);
				}
			} else {
				this.isSyncSuccess = true;
				this.progress.setTitle(Msg.load(this.activity, R.array.msg_sync_SyncSuccess, this.ui_lang));
				this.progress.setDesc(Msg.load(this.activity, R.array.msg_sync_SyncSuccessBody, this.ui_lang));
				U.dumpLog(this.activity, tag, "SyncRES Is up-to-date");
			}
			Msg.sendMessage(handler, msg_RefreshProgress, null);
			if (this.isSyncSuccess) {
				if (this.threadAction == ACT_SYNC_ALL) {
					Const.setLastSyncVer(this.activity, this.svrIp, this.svrRoot, this.para_musId, Const.LangCode[this.para_lang]);
				}
			}
		}
	}

	/**
	 * The check-in job closes the dialog and signals readiness. Content jobs also ask for a UI
	 * refresh. ACT_SYNC_ONE closes the dialog only when isSyncSuccess is set, so a rejected or
	 * failed single sync leaves it open.
	 */
	private void sendMsgEnd(int threadAction) {
		// end message
		switch (threadAction) {
		case ACT_SYNC_DB_FOR_CHECKIN:
			Msg.sendMessage(handler, msg_CloseSyncDialog, null);
			Msg.sendMessage(handler, msg_ReadyForCheckin, null);
			Msg.sendMessage(handler, msg_End, this, threadAction, 0);
			break;
		case ACT_SYNC_ALL:
		case ACT_SYNC_ALL_SPECIAL:
		case ACT_SYNC_RANGE:
			Msg.sendMessage(handler, msg_End, this, threadAction, 0);
			Msg.sendMessage(handler, msg_RefreshUI, null);
			break;
		case ACT_SYNC_ONE:
			if (this.isSyncSuccess) {
				Msg.sendMessage(handler, msg_CloseSyncDialog, null);
			}
			Msg.sendMessage(handler, msg_End, this, threadAction, 0);
			Msg.sendMessage(handler, msg_RefreshUI, null);
			break;
		case ACT_SYNC_APK:
			Msg.sendMessage(handler, msg_End, this, threadAction, 0);
			break;
		}
	}

	/**
	 * Returns the live object that this thread keeps changing, not a snapshot; readers should use
	 * it when msg_RefreshProgress arrives.
	 */
	public ProgressData getProgressData() {
		return progress;
	}

	/**
	 * Called after setupAioConnection, so the log shows the chosen AIO, the overridden para_Ip and
	 * the original SSID.
	 */
	private String dumpInitValues() {
		StringBuffer sb = new StringBuffer();
		sb.append("\naction=").append(this.threadAction);
		sb.append("\nmus=").append(this.svrIp).append("/").append(this.svrRoot).append("/").append(this.para_musId);
		sb.append("\nobjId=").append(this.para_objId);
		sb.append(", lang=").append(this.para_lang);
		sb.append(", signLang=").append(this.para_signLang);
		sb.append("\nrange=").append(this.para_rangeStart).append("~").append(this.para_rangeEnd);
		sb.append("\naioIp=").append(this.para_Ip);
		sb.append("\nsdcardFp=").append(this.sdcardFp);
		sb.append("\nsvrApiPath=").append(this.svrApiPath);
		sb.append("\nsvrFilesPath=").append(this.svrFilesPath);
		sb.append("\nshouldUseAio=").append(shouldUseSsidAio());
		sb.append("\nwifiOri=").append(this.wifiOriginal);
		sb.append("\nwifiAioConnected=").append(this.wifiAioConnected);
		sb.append("\nmacEncode=").append(this.macEncode);
		return sb.toString();
	}

	// extras
	private final UncaughtExceptionHandler uncaughtExceptionHandler = new UncaughtExceptionHandler() {
		// Sends msg_End with only the Syncer, with no action code, and then the throwable.
		// Failures while sending are swallowed, so the handler itself cannot throw again.
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				Msg.sendMessage(Syncer.this.handler, msg_End, Syncer.this);
				Msg.sendThrowable(Syncer.this.handler, ex); // instead of crashing
			} catch (Exception e) {
				// swallow exceptions related to UI threads
			}
		}
	};

}
