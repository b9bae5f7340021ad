/*
 * Base Android activity that loads site preferences, ties the activity lifecycle to NFC listening,
 * a beacon scanner and a location tracker, and drives the top logo and the nearby icon. Results
 * from syncs, NFC tags, QR scans and actions come back as Handler messages. The static
 * EventHandler dispatches them to start or replace the Syncer, show or close the progress dialog,
 * and notify an optional onHandlerListenerIF. The tracker and scanner are kept on the
 * BaseApplication so later activities reuse them, and each activity attaches itself with
 * setActivityAndHandler and detaches in finish. getPrefInfo must run before the logo and icon
 * helpers, because they read musId, lang and the show flags it sets.
 */
package ixviLio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class BaseActivity extends Activity {
	/**
	 * Gives anonymous listeners and inner classes a plain Activity reference for the U and Msg
	 * helpers.
	 */
	protected Activity mThis = this;
	/**
	 * Created in onCreate and handed to Syncer, NfcUtil, ActionHandler and NearbyDialog, so their
	 * results come back through EventHandler.handleMessage.
	 */
	protected Handler handler;
	/**
	 * Non-null while a sync is active. While it is set, the beacon scan and location updates are
	 * not started. msg_End clears it only when the message carries this same instance.
	 */
	protected Syncer syncer;
	protected GpsTracker gpsTracker;
	protected IBeaconScanner ibeaconScanner;

	/**
	 * Set by subclasses to get refresh, site-change and location callbacks. Every call site checks
	 * it for null first.
	 */
	protected onHandlerListenerIF handlerListener;

	protected String musId;
	protected int lang;
	/**
	 * Ends up true only when the preference is on and the database reports sign language for the
	 * site. With a null musId the preference value is kept as is.
	 */
	protected boolean signlang = false;

	/**
	 * Both show flags are read per site from the database, and are read again on msg_End and
	 * msg_NewSite.
	 */
	private boolean showGpsIcon = false;
	private boolean showBleIcon = false;
	/**
	 * Subclasses can clear this so startStopIBeaconScannerAsNeeded returns at once.
	 */
	protected boolean useIBeaconScanner = true;

	public interface onHandlerListenerIF {
		public void reloadContentAfterSync();

		public void onNewSite();

		public void onOriginalSite();

		public void onLocationUpdated(Location locNow);

		public void onMicroLocationUpdated(Location locNow);
	}

	/**
	 * Reads musId first because each database lookup below is keyed by it. An exception is logged
	 * and leaves the remaining fields at their earlier values.
	 */
	protected void getPrefInfo() {
		try {
			musId = Const.getMusId(this);
			lang = Const.getPrefLang(this);
			signlang = Const.getPrefSignLang(this);
			showGpsIcon = IxviLioDb.showGpsIcon(this, musId);
			showBleIcon = IxviLioDb.useIBeacon(this, musId);
			if (signlang && musId != null) {
				signlang = IxviLioDb.hasSignLang(this, musId);
			}
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	private ProgressDialogEx progressDialogEx;

	/**
	 * Keeps at most one dialog. It is reused until msg_CloseSyncDialog, msg_End or onDestroy drops
	 * the reference.
	 */
	private void createProgressDialog() {
		if (progressDialogEx == null) {
			progressDialogEx = new ProgressDialogEx(this, syncer);
			progressDialogEx.showDialog();
		}
	}

	/**
	 * Creates and shows the dialog first if none exists, so setting the listener also opens the
	 * dialog.
	 */
	protected void setCloseProgressDialogListener(View.OnClickListener userCloseDialogListener) {
		createProgressDialog();
		if (progressDialogEx != null) {
			progressDialogEx.setCloseDialogListener(userCloseDialogListener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// The handler holds the activity only through a weak reference. Messages that arrive
			// after the activity has been collected are dropped.
			handler = new EventHandler(this);
			U.keepScreenOn(this);

			getPrefInfo();
			// A missing or empty site id opens the site selector, but onCreate carries on, so
			// subclasses must cope with a null musId.
			if (musId == null || musId.length() == 0) {
				Const.startSiteSelector(this);
			}
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// NFC listening is turned on here and off in onPause, so it matches the foreground
			// period.
			NfcUtil.listenForNfc(this, getClass(), true);
			startStopIBeaconScannerAsNeeded();
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();

			NfcUtil.listenForNfc(this, getClass(), false);
			// Only the beacon scan stops on pause. The location tracker keeps running until finish
			// detaches it.
			if (ibeaconScanner != null)
				ibeaconScanner.startScanIbeacon(false);
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// The syncer is killed before the field is cleared, and the dialog is dismissed so it
			// is not left on a destroyed window.
			Syncer.killSyncer(syncer, this);
			syncer = null;
			if (progressDialogEx != null) {
				progressDialogEx.dismissDialog();
				progressDialogEx = null;
			}
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Tag results are reported back through the handler as messages.
		NfcUtil.checkandHandleTag(this, intent, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every activity result, whatever its request code, is passed to the QR scan handling.
		ActionHandler.onQrScanResult(this, handler, requestCode, resultCode, intent);
	}

	/**
	 * Pushes the current lang into whichever of the tracker and scanner exist, so lang must be
	 * updated before this is called.
	 */
	protected void refreshGpsIbeaconOnLangChange() {
		if (gpsTracker != null) {
			gpsTracker.onLangChange(lang);
		}
		if (ibeaconScanner != null) {
			ibeaconScanner.onLangChange(lang);
		}
	}

	/**
	 * Reuses the application-wide scanner if there is one, or else creates one with the current
	 * musId and lang and stores it. The scan starts only when no sync is active. For example, with
	 * showBleIcon true and a sync running, the scanner is attached but idle until a later resume.
	 * Unsupported or disabled BLE, and missing BLE classes, skip scanning without a message.
	 */
	protected void startStopIBeaconScannerAsNeeded() {
		try {
			if (!useIBeaconScanner)
				return;
			if (showBleIcon) {
				if (gpsIbeaconHandler == null) {
					gpsIbeaconHandler = new GpsAndIBeaconHandler();
				}
				if (ibeaconScanner == null) {
					BaseApplication baseApp = (BaseApplication) getApplication();
					ibeaconScanner = baseApp.getIBeaconScanner();
					if (ibeaconScanner == null) {
						ibeaconScanner = new IBeaconScanner(this, gpsIbeaconHandler, musId, lang);
						baseApp.setIBeaconScanner(ibeaconScanner);
					}
				}
				// Rebinding is needed every time because the shared scanner may still point at an
				// earlier activity and its handler.
				ibeaconScanner.setActivityAndHandler(this, gpsIbeaconHandler);
				if (syncer == null)
					ibeaconScanner.startScanIbeacon(true);
			} else {
				if (ibeaconScanner != null)
					ibeaconScanner.startScanIbeacon(false);
			}
		} catch (BleNotSupportedException e) {
		} catch (BleNotEnabledException e) {
		} catch (NoClassDefFoundError e) {
			// BLE classes missing on older devices; scanning is skipped
		}
	}

	/**
	 * Follows the same pattern as the beacon scanner, but catches nothing, so failures reach the
	 * caller.
	 */
	protected void startStopLocationTrackerAsNeeded() {
		if (showGpsIcon) {
			if (gpsIbeaconHandler == null) {
				gpsIbeaconHandler = new GpsAndIBeaconHandler();
			}
			if (gpsTracker == null) {
				BaseApplication baseApp = (BaseApplication) getApplication();
				gpsTracker = baseApp.getLocationTracker();
				if (gpsTracker == null) {
					gpsTracker = new GpsTracker(this, gpsIbeaconHandler);
					baseApp.setLocationTracker(gpsTracker);
				}
			}
			gpsTracker.setActivityAndHandler(this, gpsIbeaconHandler);
			if (syncer == null)
				gpsTracker.startTaskAndLocationUpdatesIfNeeded();
		} else {
			if (gpsTracker != null)
				gpsTracker.stopLocationUpdates();
		}

	}

	private TextView logoTitle;
	private ImageView logoImage;
	/**
	 * Stays white until setTopLogoImageAndTitleColor reads the site color. setTopLogoTitle then
	 * applies it.
	 */
	protected int siteTextColor = android.graphics.Color.WHITE;

	/**
	 * Must run after the content view is set. The back-to-home view is optional, and clicking it
	 * finishes the activity.
	 */
	protected void initTopLogo() {
		logoImage = (ImageView) findViewById(R.id.main_logo);
		logoTitle = (TextView) findViewById(R.id.main_title);
		View backtohome = findViewById(R.id.main_backtohome);
		if (backtohome != null) {
			backtohome.setOnClickListener(onExitClick);
		}
		setTopLogoImageAndTitleColor();
	}

	/**
	 * With a null musId, or a null logo bitmap, the current image and color are left unchanged.
	 * initTopLogo must have run first, since logoImage is used directly.
	 */
	protected void setTopLogoImageAndTitleColor() {
		if (musId != null) {
			SiteContent data = new SiteContent(this, musId);
			siteTextColor = data.getSiteTextColor(this, lang);
			Bitmap logo = data.getSiteLogoBlank(lang, getResources());
			if (logo != null) {
				logoImage.setImageBitmap(logo);
			}
		}
	}

	protected void setTopLogoTitle(String title) {
		if (title != null) {
			// A title with a newline gets MyLogoTextStyle and a single-line title gets the Large
			// style. The color is set after the style because setTextAppearance can replace the
			// text color.
			if (title.contains("\n")) {
				logoTitle.setTextAppearance(this, R.style.MyLogoTextStyle);
			} else {
				logoTitle.setTextAppearance(this, R.style.MyLogoTextStyleLarge);
			}
			logoTitle.setText(title);
			logoTitle.setTextColor(siteTextColor);
		} else {
			// A null title only clears the text. The style and color stay as they were.
			logoTitle.setText("");
		}
	}

	private ImageView nearbyIcon;

	/**
	 * Does nothing when the layout has no main_poi view.
	 */
	protected void initNearbyIcon() {
		nearbyIcon = (ImageView) findViewById(R.id.main_poi);
		if (nearbyIcon != null) {
			nearbyIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
	 * True when either source reports something nearby. A source that doesn't exist counts as
	 * nothing nearby.
	 */
	private boolean hasNearby() {
		boolean hasIBeaconNearby = (ibeaconScanner != null) && ibeaconScanner.hasNearby();
		boolean hasPoiNearby = (gpsTracker != null) && gpsTracker.hasNearby();
		return hasIBeaconNearby || hasPoiNearby;
	}

	/**
	 * Cached result, so the image and animation change only on a transition. Because it starts
	 * false, a first check with nothing nearby leaves the image unchanged.
	 */
	private boolean hasNearby = false;

	/**
	 * Example: going from false to true sets the on icon and starts the fade. Going from true to
	 * true leaves the running animation alone. Going from true to false sets the off icon and
	 * clears it. Visibility follows the two show flags on every call.
	 */
	protected void setNearbyIcon() {
		if (nearbyIcon != null) {
			boolean hadNearby = hasNearby;
			hasNearby = hasNearby();
			if (hadNearby != hasNearby) {
				if (hasNearby) {
					nearbyIcon.setImageResource(R.drawable.icon_gps_on);
					nearbyIcon.startAnimation(AnimUtils.createFadeAnim());
				} else {
					nearbyIcon.setImageResource(R.drawable.icon_gps_off);
					nearbyIcon.clearAnimation();
				}
			}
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
	 * Reads the cached hasNearby without checking again. With nothing nearby, the toast says no
	 * POI is near when BLE or location is enabled, and otherwise asks the user to enable location.
	 */
	private void onNearByClicked() {
		if (nearbyIcon != null) {
			if (hasNearby) {
				NearbyDialog nearbyDialog = new NearbyDialog(this, handler, lang, gpsTracker, ibeaconScanner);
				nearbyDialog.refreshData();
				nearbyDialog.showDialog();
			} else {
				boolean isSomethingEnabled = IBeaconUtil.isBleEnabled(this) || GpsTracker.canGetLocation(this);
				if (isSomethingEnabled) {
					Msg.toast(this, R.array.msg_Gps_NoNearbyPOI, lang);
				} else {
					Msg.toast(this, R.array.msg_Gps_EnableLocationBody, lang);
				}
			}
		}
	}

	protected final View.OnClickListener onExitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				U.vibrate(mThis);
				finish();
			} catch (Exception e) {
				U.dumpException(mThis, e);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Reports every long press as handled, so none reaches the default handling.
		return true;
	}

	/**
	 * Stored on msg_TryCheckin and read when msg_ReadyForCheckin arrives after the database sync.
	 */
	private SiteToCheckin siteToCheckin;

	@Override
	public void finish() {
		try {
			// Detaches from the shared tracker and scanner so they stop calling this activity's
			// handler after it finishes.
			super.finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			if (gpsTracker != null) {
				gpsTracker.clearActivityAndHandler(this, gpsIbeaconHandler);
			}
			if (ibeaconScanner != null) {
				ibeaconScanner.clearActivityAndHandler(this, gpsIbeaconHandler);
			}
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep the activity alive. Syncer and
	 * ActionHandler message codes share one switch.
	 */
	private static class EventHandler extends Handler {
		private final WeakReference<BaseActivity> ref;

		public EventHandler(BaseActivity activity) {
			ref = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = null;
			String text = null;
			try {
				activity = ref.get();
				if (activity == null)
					return;
				switch (msg.what) {
				case Syncer.msg_Status:
				case ActionHandler.msg_Status: {
					text = (String) msg.obj;
					Msg.toast(activity, text);
					break;
				}
				case Syncer.msg_RefreshProgress: {
					// The first progress message opens the dialog if it is not already shown.
					if (activity.progressDialogEx == null) {
						activity.createProgressDialog();
					}
					activity.progressDialogEx.refreshData();
					break;
				}
				case Syncer.msg_CloseSyncDialog: {
					if (activity.progressDialogEx != null) {
						activity.progressDialogEx.dismissDialog();
						activity.progressDialogEx = null;
					}
					break;
				}
				case Syncer.msg_Exception: {
					U.dumpException(activity, (Throwable) msg.obj);
					break;
				}
				case Syncer.msg_Debug:
				case ActionHandler.msg_Debug:
					U.dumpLog(activity, "[Debug]", (String) msg.obj);
					break;

				case Syncer.msg_NewApk: {
					U.installUpdateApk(activity);
					break;
				}

				case ActionHandler.msg_SyncAll_OneLang:
				case ActionHandler.msg_SyncAll_AllLang: {
					text = (String) msg.obj;
					// The sync helpers take the current syncer and return the one to keep, which
					// then blocks scanner and tracker starts until msg_End.
					activity.syncer = Syncer.syncAll(activity.syncer, activity, activity.handler, activity.musId,
							activity.lang, text);
					break;
				}

				case ActionHandler.msg_SyncRange_OneLang: {
					text = (String) msg.obj;
					// arg1 and arg2 are passed through as the range bounds.
					activity.syncer = Syncer.syncRange(activity.syncer, activity, activity.handler, activity.musId,
							activity.lang, text, msg.arg1, msg.arg2);
					break;
				}

				case ActionHandler.msg_DownloadNewApk: {
					activity.syncer = Syncer.syncApk(activity.syncer, activity, activity.handler);
					break;
				}

				case ActionHandler.msg_TryCheckin: {
					// A null payload is ignored, and the previous siteToCheckin is kept.
					if (msg.obj != null) {
						activity.siteToCheckin = (SiteToCheckin) msg.obj;
						activity.syncer = Syncer.syncDB(activity.syncer, activity, activity.handler,
								activity.siteToCheckin);
					}
					break;
				}

				case Syncer.msg_ReadyForCheckin: {
					ActionHandler.verifyCheckin(activity, activity.handler, activity.siteToCheckin);
					break;
				}

				case ActionHandler.msg_NewSite: {
					// Preferences are read again first, so the tracker, scanner and icon all use
					// the new musId and lang.
					activity.getPrefInfo();
					if (activity.gpsTracker != null) {
						activity.gpsTracker.onNewSite();
					}
					if (activity.ibeaconScanner != null) {
						activity.ibeaconScanner.onNewSite(activity.musId, activity.lang);
					}
					activity.setNearbyIcon();
					if (activity.handlerListener != null) {
						activity.handlerListener.onNewSite();
					}
					break;
				}

				case ActionHandler.msg_ViewTag: {
					Const.startActivityObj(activity, (Bundle) msg.obj);
					break;
				}

				case ActionHandler.msg_OriginalSite: {
					if (activity.handlerListener != null) {
						activity.handlerListener.onOriginalSite();
					}
					break;
				}

				case Syncer.msg_RefreshUI:
				case ActionHandler.msg_RefreshUI: {
					activity.setTopLogoImageAndTitleColor();

					if (activity.handlerListener != null) {
						activity.handlerListener.reloadContentAfterSync();
					}
					break;
				}
				case Syncer.msg_End: {
					// sync finished: close the progress dialog and release the finished syncer
					if (activity.progressDialogEx != null) {
						activity.progressDialogEx.setEndUI();
						activity.progressDialogEx = null;
					}
					// The identity check keeps a newer syncer that was started while this one was
					// finishing.
					if (msg.obj != null && activity.syncer == msg.obj) {
						activity.syncer = null;
					}
					// Only the flags are refreshed here. The scanner and tracker pick them up on
					// the next startStop call.
					activity.showGpsIcon = IxviLioDb.showGpsIcon(activity, activity.musId);
					activity.showBleIcon = IxviLioDb.useIBeacon(activity, activity.musId);
					break;
				}

				case ActionHandler.msg_Launcher: {
					U.clearDefaults(activity);
					U.launchHomeActivity(activity);
					break;
				}
				case ActionHandler.msg_Settings: {
					U.launchSettings(activity);
					break;
				}
				case ActionHandler.msg_WifiSettings: {
					U.launchWifiSettings(activity);
					break;
				}
				case ActionHandler.msg_Uninstall: {
					U.launchUninstallSelf(activity);
					break;
				}

				case 537: {
					PlayStoreLicense.popupGetPaidVersionPrompt(activity);
					break;
				}

				case 1025: {
					PlayStoreLicense.popupNotLicensedPrompt(activity);
					// Besides the prompt, this also kills the current syncer.
					Syncer.killSyncer(activity.syncer, activity);
					break;
				}

				case ActionHandler.msg_PromptDeleteAllOneSite:
				case ActionHandler.msg_PromptDeleteAllOnSd: {
					// This handler is passed along so the confirm dialog can post its result back
					// here.
					ActionHandler.popupConfirmDelAll(activity, this, msg.what, activity.musId);
					break;
				}

				case ActionHandler.msg_ClearFootprint:
					ActionHandler.actionClearFootprint(activity);
					break;
				default:
					break;
				}
			} catch (WindowManager.BadTokenException e) {
				U.dumpException(activity, e);
			} catch (Throwable e) {
				U.dumpException(activity, e);
			}
		}
	}

	/**
	 * One instance serves as the listener for both the tracker and the scanner. It is created
	 * lazily by the startStop methods.
	 */
	private class GpsAndIBeaconHandler implements GpsTracker.GpsTrackerListenerIF, IBeaconScanner.IBeaconScannerListenerIF {
		@Override
		public void onScannerStart() {
		}

		@Override
		public void onScannerStop() {
		}

		@Override
		public void onNearbyIconUpdate() {
			try {
				// Posted to the UI thread because setNearbyIcon changes views.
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
		public void onNearbyDingDong() {
			try {
				// Created on the first nearby alert and reused for later ones.
				if (beepManager == null) {
					beepManager = new BeepManager(mThis);
				}
				beepManager.playBeepSoundAndVibrate();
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
		public void onGpsLocationUpdate(Location locNow) {
			try {
				// Only GPS updates are forwarded. The micro-location callback forwards nothing.
				if (handlerListener != null)
					handlerListener.onLocationUpdated(locNow);
			} catch (Exception e) {
				U.dumpException(mThis, e);
			}
		}

		@Override
		public void onMicroLocationUpdate(IBeacon ibeacon) {
		}
	}

	/**
	 * Both fields are created lazily and live as long as the activity.
	 */
	private BeepManager beepManager;
	private GpsAndIBeaconHandler gpsIbeaconHandler;
}
