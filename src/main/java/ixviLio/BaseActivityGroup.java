package ixviLio;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ixviLio.Action.ActionHandler;
import ixviLio.Action.SiteToCheckin;
import ixviLio.Data.IxviLioDb;
import ixviLio.Data.SiteContent;
import ixviLio.License.PlayStoreLicense;
import ixviLio.Nearby.GpsTracker;
import ixviLio.Nearby.IBeacon;
import ixviLio.Nearby.IBeaconScanner;
import ixviLio.Nearby.IBeaconUtil;
import ixviLio.Nearby.NearbyDialog;
import ixviLio.Server.ProgressDialogEx;
import ixviLio.Server.Syncer;
import ixviLio.Util.Andr.AnimUtils;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.BleNotEnabledException;
import ixviLio.Util.Exception.BleNotSupportedException;
import ixviLio.Util.Nfc.NfcUtil;
import ixviLio.jenwen.kidcards.free.R;

import java.lang.ref.WeakReference;

/*-
 * 
 * BaseActivityGroup
 * 
 * base activity group, contains common methods
 * 
 */
public class BaseActivityGroup extends TabActivity {

	// ---------------------------------------
	// member var
	/** subclasses should use */
	protected Handler handler;

	/** activity */
	protected Activity mThis = this;

	/** screen dimension pixels */
	private int scrW = 0;
	private int scrH = 0;

	/** sign language on */
	protected boolean signlang = false;

	/**
	 * keep current progress asynctask reference in order to kill it on
	 * destroy
	 */
	protected Syncer syncer;
	/** progress dialog for sync and auto nfc checkin */
	private ProgressDialogEx progressDialogEx;

	/** preference, site id */
	protected String musId;
	/** preference, lang */
	protected int lang;

	/** location stuff */
	protected GpsTracker gpsTracker;
	protected IBeaconScanner ibeaconScanner;
	private BeepManager beepManager;
	private boolean showGpsIcon = false;
	private boolean showBleIcon = false;
	private GpsAndIBeaconHandler gpsIbeaconHandler;

	/** site themed logo */
	private ImageView logoImage;
	private TextView logoTitle;
	protected int siteTextColor;

	/** site pending check-in */
	private SiteToCheckin siteToCheckin;

	/** location */
	private ImageView nearbyIcon;

	// ----------------------------------------
	// interface

	/** the listener parent should implement, communication between main and sub */
	protected onHandlerListenerIF handlerListener;

	/**
	 * Callbacks from this group to the subclass that sets handlerListener. Every call site
	 * null-checks the listener, so leaving it unset only skips reloads and location callbacks.
	 */
	public interface onHandlerListenerIF {
		public void reloadContentAfterSync();

		public void reloadFootprintAfterClear();

		public void onLocationUpdated(Location locNow);

		public void onMicroLocationUpdated(IBeacon ibeacon);
	}

	// ---------------------------------------
	// inner class

	/** the listener from gpsTracker and ibeaconscanner */
	private class GpsAndIBeaconHandler implements IBeaconScanner.IBeaconScannerListenerIF,
			GpsTracker.GpsTrackerListenerIF {

		@Override
		public void onScannerStart() {
		}

		@Override
		public void onScannerStop() {
		}

		/**
		 * setNearbyIcon changes views, which Android allows only on the UI thread, so the
		 * scanner's callback is posted there.
		 */
		@Override
		public void onNearbyIconUpdate() {

			try {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						setNearbyIcon();

					}

				});

			} catch (Exception e) {
				U.dumpException(mThis, e);
			}

		}

		@Override
		public void onEnterIBeacon(IBeacon ibeacon) {
		}

		@Override
		public void onExitIBeacon(IBeacon ibeacon) {
		}

		@Override
		public void onNearbyDingDong() {

			try {

				// Created on the first nearby beep and reused for every later one.
				if (beepManager == null)
					beepManager = new BeepManager(mThis);

				beepManager.playBeepSoundAndVibrate();

			} catch (Exception e) {
				U.dumpException(mThis, e);
			}

		}

		@Override
		public void onGpsLocationUpdate(Location locNow) {

			try {

				// Unlike onMicroLocationUpdate, this call is not posted to the UI thread. The
				// listener runs on whatever thread the tracker calls from.
				if (handlerListener != null)
					handlerListener.onLocationUpdated(locNow);

			} catch (Exception e) {
				U.dumpException(mThis, e);
			}

		}

		@Override
		public void onMicroLocationUpdate(final IBeacon ibeacon) {

			try {

				runOnUiThread(new Runnable() {

					public void run() {

						if (handlerListener != null)
							handlerListener.onMicroLocationUpdated(ibeacon);

					}
				});

			} catch (Exception e) {
				U.dumpException(mThis, e);
			}

		}
	}

	// ------------------------------------
	// methods

	/**
	 * return screen dimensions
	 */
	public int getScreenWidth() {
		return scrW;
	}

	public int getScreenHeight() {
		return scrH;
	}

	/**
	 * retrieve kid card info from sharedPreference, info may have changed
	 */
	protected void getPrefInfo() {
		// musId is read first because both site lookups below take it. Sign language stays on only
		// if the preference is set and the site has it. With a null musId the preference value is
		// kept as is.
		try {
			// get shared preference
			musId = Const.getMusId(mThis);
			lang = Const.getPrefLang(mThis);
			signlang = Const.getPrefSignLang(mThis);
			// show location icon and use ibeacon ?
			showGpsIcon = IxviLioDb.showGpsIcon(mThis, musId);
			showBleIcon = IxviLioDb.useIBeacon(mThis, musId);
			// signLang
			if (signlang && musId != null)
				signlang = IxviLioDb.hasSignLang(mThis, musId);
		} catch (Exception x) {
			U.dumpException(mThis, x);
		}
	}

	/**
	 * create and show the progress dialog if not shown yet
	 */
	private void createProgressDialog() {
		// Only one dialog at a time; repeat calls keep the existing one. The dialog gets the
		// syncer that is current at creation.
		if (progressDialogEx == null) {
			progressDialogEx = new ProgressDialogEx(this, syncer);
			progressDialogEx.showDialog();
		}
	}

	// -------------------------------------------
	// overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);

			// The handler holds this activity only weakly. It must exist before NFC, QR and sync
			// results are routed through it.
			handler = new EventHandler(this);

			// don't let screen sleep
			U.keepScreenOn(this);

			// get shared preference
			getPrefInfo();

			// get screen width & height
			DisplayMetrics dm = U.getScreenDimensions(this);
			scrW = dm.widthPixels;
			scrH = dm.heightPixels;

		} catch (Exception x) {
			U.dumpException(mThis, x);
		}
	}

	/**
	 * NFC listening is switched on here and off in onPause, so tags reach onNewIntent only while
	 * this activity is in front.
	 */
	@Override
	protected void onResume() {
		try {

			super.onResume();

			// listen for nfc
			NfcUtil.listenForNfc(this, this.getClass(), true);

			// start scanner
			startStopIBeaconScannerAsNeeded();

		} catch (Exception e) {
			U.dumpException(mThis, e);
		}

	}

	/**
	 * Only the beacon scan is paused here. The location tracker keeps running.
	 */
	@Override
	protected void onPause() {
		try {

			super.onPause();

			// stop listening for NFC
			NfcUtil.listenForNfc(this, this.getClass(), false);

			// stop ibeacon scan
			if (ibeaconScanner != null)
				ibeaconScanner.startScanIbeacon(false);

		} catch (Exception e) {
			U.dumpException(mThis, e);
		}
	}

	/**
	 * The sync task and its dialog are ended here so neither outlives the activity. The fields are
	 * nulled so later handler messages find no dialog.
	 */
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();

			// kill asyncTask or progress dialog just in case
			Syncer.killSyncer(syncer, this);
			syncer = null;

			if (progressDialogEx != null) {
				progressDialogEx.dismissDialog();
				progressDialogEx = null;
			}

		} catch (Exception x) {
			U.dumpException(mThis, x);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// handle nfc tag
		NfcUtil.checkandHandleTag(this, intent, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// qr scan to nfc checkin
		ActionHandler.onQrScanResult(mThis, handler, requestCode, resultCode,
				intent);
	}

	/**
	 * inform current locale on language change
	 */
	protected void refreshGpsIbeaconOnLangChange() {
		// inform for local on lang change
		if (gpsTracker != null)
			gpsTracker.onLangChange(lang);
		if (ibeaconScanner != null)
			ibeaconScanner.onLangChange(lang);
	}

	/**
	 * start or stop scanner
	 */
	protected void startStopIBeaconScannerAsNeeded() {
		// The scanner is shared through BaseApplication, so it survives across activities; each
		// activity rebinds it to itself. While a sync is running, scanning is not started. Message
		// Syncer.msg_End clears syncer but does not call this method, so scanning resumes on a later call
		// such as onResume.
		try {

			if (showBleIcon) {

				// init handler
				if (gpsIbeaconHandler == null)
					gpsIbeaconHandler = new GpsAndIBeaconHandler();

				// try to reuse previous
				if (ibeaconScanner == null) {
					BaseApplication baseApp = (BaseApplication) getApplication();
					ibeaconScanner = baseApp.getIBeaconScanner();
					// When a shared scanner already exists, the musId and lang here are not
					// applied to it. onNewSite and onLangChange update it instead.
					if (ibeaconScanner == null) {
						ibeaconScanner = new IBeaconScanner(this,
								gpsIbeaconHandler, musId, lang);
						baseApp.setIBeaconScanner(ibeaconScanner);
					}
				}

				// bind scanner to this activity
				ibeaconScanner.setActivityAndHandler(this, gpsIbeaconHandler);

				// start scanning unless a sync is running
				if (syncer == null)
					ibeaconScanner.startScanIbeacon(true);

			} else {
				// stop scanner
				if (ibeaconScanner != null)
					ibeaconScanner.startScanIbeacon(false);
			}

		}
		// ble unavailable, ignore
		catch (BleNotSupportedException e) {
		} catch (BleNotEnabledException e) {
		}
		// ignore
		catch (NoClassDefFoundError e) {
		}
	}

	/**
	 * start or stop tracker
	 */
	protected void startStopLocationTrackerAsNeeded() {
		// Same sharing rules as the beacon scanner. This class never calls it itself; subclasses
		// decide when.
		if (showGpsIcon) {

			// init handler
			if (gpsIbeaconHandler == null)
				gpsIbeaconHandler = new GpsAndIBeaconHandler();

			// try to reuse previous
			if (gpsTracker == null) {
				BaseApplication baseApp = (BaseApplication) getApplication();
				gpsTracker = baseApp.getLocationTracker();
				if (gpsTracker == null) {
					gpsTracker = new GpsTracker(this, gpsIbeaconHandler);
					baseApp.setLocationTracker(gpsTracker);
				}
			}

			// bind tracker to this activity
			gpsTracker.setActivityAndHandler(this, gpsIbeaconHandler);

			// start locationUpdates unless a sync is running
			if (syncer == null)
				gpsTracker.startTaskAndLocationUpdatesIfNeeded();

		} else {
			// stop location updates when site stops gps
			if (gpsTracker != null)
				gpsTracker.stopLocationUpdates();
		}
	}

	// -----------------------------------------
	// site themed logo

	protected void initTopLogo() {
		logoImage = (ImageView) findViewById(R.id.main_logo);
		logoTitle = (TextView) findViewById(R.id.main_title);
		// back to home
		View backtohome = findViewById(R.id.main_backtohome);
		if (backtohome != null)
			backtohome.setOnClickListener(onExitClick);
		// logo, color
		setTopLogoImageAndTitleColor();
	}

	/**
	 * Needs initTopLogo first, because logoImage is used here. With a null musId, siteTextColor
	 * keeps its previous value. A null logo leaves the current image unchanged.
	 */
	protected void setTopLogoImageAndTitleColor() {
		if (musId != null) {
			SiteContent data = new SiteContent(this, musId);
			// text color
			siteTextColor = data.getSiteTextColor(this, lang);
			// logo
			Bitmap logo = data.getSiteLogoBlank(lang, getResources());
			if (logo != null)
				logoImage.setImageBitmap(logo);
		}
	}

	/**
	 * Needs initTopLogo first. Call setTopLogoImageAndTitleColor before this so siteTextColor is
	 * set. A null title clears the text but keeps the last style and color.
	 */
	protected void setTopLogoTitle(String title) {
		if (title != null) {
			// may be multiple lines
			if (title.contains("\n"))
				logoTitle.setTextAppearance(this, R.style.MyLogoTextStyle);
			else
				logoTitle.setTextAppearance(this, R.style.MyLogoTextStyleLarge);
			// text and color
			logoTitle.setText(title);
			logoTitle.setTextColor(this.siteTextColor);
		} else
			logoTitle.setText("");
	}

	// ---------------------------------------------
	// nearby local

	protected void initNearbyIcon() {
		nearbyIcon = (ImageView) findViewById(R.id.main_poi);
		if (nearbyIcon != null) {
			nearbyIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						U.vibrate(mThis);
						onNearByClicked();
					} catch (Exception e) {
						U.dumpException(mThis, e);
					}
				}
			});
			setNearbyIcon();
		}
	}

	/**
	 * The last state drawn on the icon. The image changes only on a transition, so the fade
	 * animation is not restarted on every update. Because it starts false, an empty first check
	 * leaves the layout's own image.
	 */
	private boolean hasNearby = false;

	private boolean hasNearby() {
		boolean hasBeacon = (ibeaconScanner != null) && ibeaconScanner.hasNearby();
		boolean hasPoi = (gpsTracker != null) && gpsTracker.hasNearby();
		return hasBeacon || hasPoi;
	}

	protected void setNearbyIcon() {
		if (nearbyIcon != null) {
			// update icon
			boolean hadNearby = hasNearby;
			hasNearby = hasNearby();
			if (hadNearby != hasNearby) {
				if (hasNearby) {
					nearbyIcon.setImageResource(R.drawable.icon_gps_on);
					// fade animate
					nearbyIcon.startAnimation(AnimUtils.createFadeAnim());
				} else {
					nearbyIcon.setImageResource(R.drawable.icon_gps_off);
					nearbyIcon.clearAnimation();
				}
			}
			// should hide ?
			if (showGpsIcon || showBleIcon) {
				if (nearbyIcon.getVisibility() != View.VISIBLE)
					nearbyIcon.setVisibility(View.VISIBLE);
			} else {
				if (nearbyIcon.getVisibility() != View.GONE) {
					nearbyIcon.clearAnimation();
					nearbyIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * With nothing nearby, the toast depends on whether BLE or location is available at all.
	 */
	private void onNearByClicked() {
		if (nearbyIcon != null) {
			if (hasNearby) {
				// show in another dialog
				NearbyDialog nearbyDialog = new NearbyDialog(this, handler,
						lang, gpsTracker, ibeaconScanner);
				nearbyDialog.refreshData();
				nearbyDialog.showDialog();
			} else {
				boolean isSomethingEnabled = IBeaconUtil.isBleEnabled(mThis)
						|| GpsTracker.canGetLocation(mThis);
				if (isSomethingEnabled) {
					// no nearby POI
					Msg.toast(mThis, R.array.msg_Gps_NoNearbyPOI, lang);
				} else {
					// asking to enable location
					Msg.toast(mThis, R.array.msg_Gps_EnableLocationBody, lang);
				}
			}
		}
	}

	// ----------------------------------
	// misc

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * consume all long key presses
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Returning true consumes every long press, so no default long-press handling runs.
		return true;
	}

	/**
	 * The tracker and scanner are shared through BaseApplication, so finishing only unbinds this
	 * activity rather than stopping them. The transition is overridden right after super.finish()
	 * so it applies to this close.
	 */
	@Override
	public void finish() {
		try {

			super.finish();

			// slide animation
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);

			// release tracker and scanner from this activity
			if (gpsTracker != null)
				gpsTracker
						.clearActivityAndHandler(this, this.gpsIbeaconHandler);
			if (ibeaconScanner != null)
				ibeaconScanner.clearActivityAndHandler(this,
						this.gpsIbeaconHandler);

		} catch (Exception x) {
			U.dumpException(mThis, x);
		}
	}

	// ------------------------------------------
	// quit, final before top logo exists

	protected final View.OnClickListener onExitClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				U.vibrate(mThis);
				finish();
			} catch (Exception e) {
				U.dumpException(mThis, e);
			}
		}
	};

	// -------------------------------------------
	// handler

	/**
	 * handler must be static to avoid leaking activity, weak ref
	 */
	private static class EventHandler extends Handler {

		private final WeakReference<BaseActivityGroup> ref;

		public EventHandler(BaseActivityGroup activity) {
			this.ref = new WeakReference<BaseActivityGroup>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			BaseActivityGroup activity = null;
			try {

				// The activity may already be collected; the message is then dropped.
				activity = ref.get();
				if (activity == null)
					return;

				switch (msg.what) {

				// ----------------------- sync stuff -------------------------

				// sync task ended
				case Syncer.msg_End:
					if (activity.progressDialogEx != null) {
						activity.progressDialogEx.setEndUI();
						activity.progressDialogEx = null;
					}
					// syncer is cleared only when the end message comes from the current task. A
					// late message from an older task cannot drop a newer one.
					if (msg.obj != null && activity.syncer == msg.obj)
						activity.syncer = null;
					// site settings may have changed
					activity.showGpsIcon = IxviLioDb.showGpsIcon(activity, activity.musId);
					activity.showBleIcon = IxviLioDb.useIBeacon(activity, activity.musId);
					break;

				// show or update progress dialog
				case Syncer.msg_RefreshProgress:
					if (activity.progressDialogEx == null)
						activity.createProgressDialog();
					// update ui
					activity.progressDialogEx.refreshData();
					break;

				// done progressDialog
				case Syncer.msg_CloseSyncDialog:
					if (activity.progressDialogEx != null) {
						activity.progressDialogEx.dismissDialog();
						activity.progressDialogEx = null;
					}
					break;

				// done sync, foreground or background
				case Syncer.msg_RefreshUI:
				case ActionHandler.msg_RefreshUI:
					// must before handlerListener.reloadContentAfterSync()
					activity.setTopLogoImageAndTitleColor();
					// reload stuff like icon change and memo count
					if (activity.handlerListener != null)
						activity.handlerListener.reloadContentAfterSync();
					break;

				// site changed: reload site and language, then close
				case ActionHandler.msg_NewSite:
					// The new site and language are read before the tracker and scanner are told.
					// finish runs last, so unbinding happens after they have switched.
					activity.musId = Const.getMusId(activity);
					activity.lang = Const.getPrefLang(activity);
					// inform gps tracker for new site
					if (activity.gpsTracker != null)
						activity.gpsTracker.onNewSite();
					if (activity.ibeaconScanner != null) {
						activity.ibeaconScanner.onNewSite(activity.musId,
								activity.lang);
					}
					activity.finish();
					break;

				// -------------------------- interface -----------------------

				case Syncer.msg_Status:
				case ActionHandler.msg_Status:
					Msg.toast(activity, (String) msg.obj);
					break;

				case ActionHandler.msg_Launcher:
					U.clearDefaults(activity);
					U.launchHomeActivity(activity);
					break;
				case ActionHandler.msg_WifiSettings:
					U.launchWifiSettings(activity);
					break;
				case ActionHandler.msg_Settings:
					U.launchSettings(activity);
					break;
				case ActionHandler.msg_Uninstall:
					U.launchUninstallSelf(activity);
					break;
				case Syncer.msg_Debug:
				case ActionHandler.msg_Debug:
					U.dumpLog(activity, "[Debug]", (String) msg.obj);
					break;
				case Syncer.msg_Exception:
					U.dumpException(activity, (Throwable) msg.obj);
					break;

				case Syncer.msg_ReadyForCheckin:
					ActionHandler.verifyCheckin(activity, activity.handler,
							activity.siteToCheckin);
					break;

				case ActionHandler.msg_ClearFootprint:
					// clear footprint and ask listener to reload it
					ActionHandler.actionClearFootprint(activity);
					if (activity.handlerListener != null)
						activity.handlerListener.reloadFootprintAfterClear();
					break;
					
				case 537:
					PlayStoreLicense.popupGetPaidVersionPrompt(activity);
					break;
					
				case Syncer.msg_NewApk:
					U.installUpdateApk(activity);
					break;

				case ActionHandler.msg_TryCheckin: {
					if (msg.obj != null) {
						// set checkin tag info temporarily
						activity.siteToCheckin = (SiteToCheckin) msg.obj;
						// sync before checking in
						activity.syncer = Syncer
								.syncDB(activity.syncer, activity,
										activity.handler, activity.siteToCheckin);
					}
				}
					break;

				// launch activity from bundle on nfc checkin
				case ActionHandler.msg_ViewTag:
					Const.startActivityObj(activity, (Bundle) msg.obj);
					break;

				// update kid.apk
				case ActionHandler.msg_DownloadNewApk:
					activity.syncer = Syncer.syncApk(activity.syncer, activity, activity.handler);
					break;

				// sync or delete all files of a site
				case ActionHandler.msg_SyncAll_OneLang:
				case ActionHandler.msg_SyncAll_AllLang:
					// get new site
					String newId = (String) msg.obj;
					// start sync
					activity.syncer = Syncer.syncAll(activity.syncer, activity,
							activity.handler, activity.musId, activity.lang,
							newId);
					break;

				// sync a range of items
				case ActionHandler.msg_SyncRange_OneLang:
					// get new site
					String newIdRange = (String) msg.obj;
					// start sync
					activity.syncer = Syncer.syncRange(activity.syncer,
							activity, activity.handler, activity.musId,
							activity.lang, newIdRange, msg.arg1, msg.arg2);
					break;

				// confirm delete
				case ActionHandler.msg_PromptDeleteAllOneSite:
					ActionHandler.popupConfirmDelAll(activity, this,
							ActionHandler.msg_PromptDeleteAllOneSite, activity.musId);
					break;

				// confirm delete all
				case ActionHandler.msg_PromptDeleteAllOnSd:
					ActionHandler.popupConfirmDelAll(activity, this,
							ActionHandler.msg_PromptDeleteAllOnSd, activity.musId);
					break;

				default:
					break;

				}

			} catch (WindowManager.BadTokenException wx) {
				// window already gone
				U.dumpException(activity, wx);
			} 
			catch (Throwable x) {
				U.dumpException(activity, x);
			}

		}
	}

}
