/*
 * A site's home screen: it shows the site logo, picture, background and four home buttons from
 * SiteContent for the current musId and lang, plus a control bar for QR scan, keypad, search, menu
 * and language. Every check-in path (site selector, action handler, language selector) sets the
 * first-sync flag, redraws the UI, and then either settles the language or calls syncOrPrompt,
 * which starts a full sync or a background version check before the interstitial ad. State is
 * shared through Const flags: other screens set refreshHomepageAfter* flags, and onResume or the
 * handler listener clears them and acts on them. Dialogs live in fields for reuse and are dropped
 * in onPause, and optional receivers keep the window background in step with the wallpaper.
 */
package ixviLio.Home;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Data.SiteContent;
import ixviLio.Keypad.Keypad;
import ixviLio.License.IxviLioDevice;
import ixviLio.License.PlayStoreLicense;
import ixviLio.Server.ServerUtil;
import ixviLio.Server.Syncer;
import ixviLio.Util.Andr.FlagButton;
import ixviLio.Util.Andr.MyDialog;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Nfc.NfcUtil;
import ixviLio.Util.Others.EnDecode;
import ixviLio.jenwen.kidcards.free.R;

import java.io.IOException;

public class SiteHomepage extends BaseActivity {
	/**
	 * Each dialog is built on first use and shown again from its field afterwards; onPause
	 * dismisses all four and sets them to null, so the next use builds a new one.
	 */
	private Dialog dialogKeypad;
	private Dialog dialogExitPrompt;
	private Dialog dialogNfcPrompt;
	private Dialog dialogSyncPrompt;

	/**
	 * When true, syncOrPrompt returns at once and leaves the first-sync flag as it is.
	 */
	protected boolean appIsInvalid = false;
	/**
	 * Static, so setDefaultWallpaper does its work once per process, not once per activity
	 * instance.
	 */
	private static boolean wallpaperChecked;
	private PlayStoreLicense playLicenseChecker = null;
	/**
	 * These are set only in registerLauncherModeReceivers. unregisterLauncherModeReceivers skips
	 * any that are null, such as the sdcard receiver when the card was readable at registration.
	 */
	private BroadcastReceiver broadcastReceiverApplications;
	private BroadcastReceiver broadcastReceiverSdcard;
	private BroadcastReceiver broadcastReceiverWallpaper;

	// #################### debug ############################
	private void debug() {
	}

	// ######################## handler #####################################
	private void checkLangAvailabilityOnCheckin() {
		// LANG_HAS_PREF only clears the force-pick flag and goes on to sync. LANG_HAS_ALT and
		// LANG_ONLY_ONE also reload the preferences before rebuilding the UI, syncing and
		// refreshing GPS/iBeacon, so all of them use the stored site and language. LANG_UNDECIDED
		// opens the language selector and leaves the flag set, so the next check-in asks again.
		// Any other value does nothing.
		int res = IxviLioDb.onReadyToForcePickLang(this, musId, lang);
		switch (res) {
		case IxviLioDb.LANG_HAS_PREF:
			Const.setForcePickLang(this, false); // turn off force-pick-lang
			syncOrPrompt();
			break;
		case IxviLioDb.LANG_HAS_ALT:
		case IxviLioDb.LANG_ONLY_ONE:
			Const.setForcePickLang(this, false); // turn off force-pick-lang
			getPrefInfo();
			setUI_BySiteAndLang();
			syncOrPrompt();
			refreshGpsIbeaconOnLangChange();
			break;
		case IxviLioDb.LANG_UNDECIDED:
			Const.startLangSelector(this);
			break;
		default:
			break;
		}
	}

	// check if to sync/prompt upon onCreate/onCheckin
	private void syncOrPrompt() {
		// The sync and ad step runs once each time the first-sync flag is set, because the flag is
		// cleared before any work and a second call returns here. An active syncer or an invalid
		// app also returns early, and then the flag stays set for a later call.
		if (appIsInvalid || syncer != null || !Const.isFirstSyncAllForLaunch(this)) {
			return;
		} else {
			Const.setIsFirstSyncAllForLaunch(this, false);
		}
		// Sync is skipped when a version was recorded for this server, root, site and language
		// code and it equals either the site's content version or the stored db version. With no
		// recorded version a sync always starts. Example: lastSync "5", content "4", db "5" gives
		// no sync.
		boolean shouldSync = true;
		String lastSync = Const.getLastSyncVer(this, Const.getSvrIp(this),
				Const.getSvrRoot(this), musId, Const.LangCode[lang]);
		if (lastSync != null) {
			String verContent = IxviLioDb.getContentVersion(this, musId);
			if (verContent != null && lastSync.contentEquals(verContent)) {
				shouldSync = false;
			} else {
				String verDb = Const.getDbVer(this);
				if (verDb != null && lastSync.contentEquals(verDb)) {
					shouldSync = false;
				}
			}
		}
		if (shouldSync) {
			// syncAll receives the current syncer and returns the one now in use. The ad is set up
			// only when the progress dialog's close is clicked.
			syncer = Syncer.syncAll(syncer, this, handler, musId, lang, null);
			setCloseProgressDialogListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					setupAdView();
				}
			});
		} else { // check db ver in background, then setupAdView
			// The db version check runs as a background task, and the ad request starts at once
			// without waiting for it.
			ServerUtil.CheckDbVerTask task = new ServerUtil.CheckDbVerTask(this);
			task.execute();
			setupAdView();
		}
	}

	/**
	 * Reached from onHandlerListener.onNewSite. Unlike the site-selector path, it does not reload
	 * preferences or pass the new site to the GPS and iBeacon helpers; it only starts or stops
	 * them.
	 */
	private void onCheckinViaActionHandler() {
		// Setting the flag before the UI work lets syncOrPrompt, called directly or through
		// checkLangAvailabilityOnCheckin, run once for this check-in.
		Const.setIsFirstSyncAllForLaunch(this, true);
		if (musId != null) {
			setUI_BySiteAndLang();
			if (Const.getForcePickLang(this))
				checkLangAvailabilityOnCheckin();
			else
				syncOrPrompt();
			startStopLocationTrackerAsNeeded();
			startStopIBeaconScannerAsNeeded();
		}
	}

	private void onCheckinViaSiteSelector() {
		// getPrefInfo comes first so that musId and lang hold the newly chosen site before
		// anything tests them.
		getPrefInfo();
		if (musId != null) {
			Const.setIsFirstSyncAllForLaunch(this, true);
			setUI_BySiteAndLang();
			if (Const.getForcePickLang(this))
				checkLangAvailabilityOnCheckin();
			else
				syncOrPrompt();
			// The existing helpers learn of the site change before the start/stop calls decide
			// whether they keep running.
			if (gpsTracker != null)
				gpsTracker.onNewSite();
			if (ibeaconScanner != null)
				ibeaconScanner.onNewSite(musId, lang);
			startStopLocationTrackerAsNeeded();
			startStopIBeaconScannerAsNeeded();
			setNearbyIcon();
		}
	}

	/**
	 * Unlike the check-in paths, this calls syncOrPrompt directly, with no force-pick check and no
	 * musId test.
	 */
	private void onLangChangedViaLangSelector() {
		Const.setIsFirstSyncAllForLaunch(this, true);
		getPrefInfo();
		setUI_BySiteAndLang();
		syncOrPrompt();
		refreshGpsIbeaconOnLangChange();
	}

	private void setUI_BySite() {
		// Logo and title colour come before text, images and buttons. This method is used alone
		// after a delete, where the language flag needs no change.
		setTopLogoImageAndTitleColor();
		setUI_ByMusIdAndLang();
	}

	private void setUI_BySiteAndLang() {
		setUI_BySite();
		setFlagImage();
	}

	private void onReloadContentAfterSync() {
		// Runs after a sync. The logo and flag stay as they are; only the content-driven views and
		// the trackers are refreshed.
		setUI_ByMusIdAndLang();
		startStopLocationTrackerAsNeeded();
		startStopIBeaconScannerAsNeeded();
	}

	// ######################## Activity #####################################
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any Throwable in setup is passed to U.dumpException, so the activity stays open.
		try {
			super.onCreate(savedInstanceState);
			checkAppValidityForPaidAndRent(true);
			// The launching intent is checked for an NFC tag before the layout is set, and the
			// results go through handler.
			NfcUtil.checkandHandleTag(this, getIntent(), handler);

			setContentView(R.layout.mus_home_main);

			// home-button in ctrlbar isn't available
			findViewById(R.id.main_backtohome).setVisibility(View.GONE);

			initTopLogo();
			initMainButtonListener();
			initCtrlBarListener();
			// Installed before the site setup so that handler callbacks such as onNewSite and
			// reloadContentAfterSync reach this activity.
			handlerListener = new onHandlerListener();
			// With no musId the layout keeps its default look, and no sync, tracking or nearby
			// icon is set up.
			if (musId != null) {
				setUI_BySiteAndLang();
				if (Const.getForcePickLang(this))
					checkLangAvailabilityOnCheckin();
				else
					syncOrPrompt();
				startStopLocationTrackerAsNeeded();
				startStopIBeaconScannerAsNeeded();
				initNearbyIcon();
			}
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Trackers are checked again each time the activity returns from being stopped.
		startStopLocationTrackerAsNeeded();
		startStopIBeaconScannerAsNeeded();
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// Each refresh flag is cleared before its handler runs, so a failure inside the
			// handler is not retried on the next resume. If the check-in and language flags are
			// both set, both paths run, check-in first.
			if (Const.refreshHomepageAfterCheckin(this)) {
				Const.setRefreshHomepageAfterCheckin(this, false);
				onCheckinViaSiteSelector();
			}

			if (Const.refreshHomepageAfterLangChange(this)) {
				Const.setRefreshHomepageAfterLangChange(this, false);
				onLangChangedViaLangSelector();
			}

			// After a delete only the site-level UI is redrawn; no sync starts.
			if (Const.refreshHomepageAfterDelete(this)) {
				Const.setRefreshHomepageAfterDelete(this, false);
				setUI_BySite();
			}
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismissing and nulling every dialog here means none outlives the paused window, and the
		// next request builds a fresh one.
		if (dialogKeypad != null) {
			dialogKeypad.dismiss();
			dialogKeypad = null;
		}
		if (dialogExitPrompt != null) {
			dialogExitPrompt.dismiss();
			dialogExitPrompt = null;
		}
		if (dialogSyncPrompt != null) {
			dialogSyncPrompt.dismiss();
			dialogSyncPrompt = null;
		}
		if (dialogNfcPrompt != null) {
			dialogNfcPrompt.dismiss();
			dialogNfcPrompt = null;
		}
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			checkAppValidityForPaidAndRent(false);
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The same helper gets true here and false in onStop.
		U.startEasyTracker(this, true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		U.startEasyTracker(this, false);
	}

	// ######################## Ad Interstitial ############################
	private void setupAdView() {
		try {
			// An ad is shown only while the launch flag is set. The flag is cleared in onAdLoaded,
			// so if loading fails it stays set and a later call tries again. A site with no ad id
			// requests nothing.
			if (Const.isFirstInterstitialAdForLaunch(this)) {
				String adUnitId = IxviLioDb.getAdId_HomepageInterstitial(
						this, musId);
				if (adUnitId != null) {
					AdRequest adRequest = new AdRequest.Builder().build();
					final InterstitialAd adInterstitial = new InterstitialAd(
							this);
					adInterstitial.setAdUnitId(adUnitId);
					adInterstitial.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							try {
								super.onAdLoaded();
								// isLoaded is checked again before show, and the flag is cleared
								// even when show is skipped.
								if (adInterstitial.isLoaded()) {
									adInterstitial.show();
								}
								Const.setIsFirstInterstitialAdForLaunch(
										mThis, false);
							} catch (Throwable e) {
								U.dumpException(mThis, e);
							}
						}
					});
					adInterstitial.loadAd(adRequest);
				}
			}
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
	}

	private void setupDebugAdView() {
		try {
			// Same flow as setupAdView, but with a fixed unit id and a request that marks this
			// device as a test device, using the upper-cased MD5 of its Android id.
			if (Const.isFirstInterstitialAdForLaunch(this)) {
				String adUnitId = "ca-app-pub-0000000000000000/0000000000";
				String id = IxviLioDevice.getAndroidDeviceId(this);
				String md5 = EnDecode.md5(id).toUpperCase();
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(md5).build();

				final InterstitialAd adInterstitial = new InterstitialAd(this);
				adInterstitial.setAdUnitId(adUnitId);
				adInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						try {
							super.onAdLoaded();
							if (adInterstitial.isLoaded()) {
								adInterstitial.show();
							}
							Const.setIsFirstInterstitialAdForLaunch(mThis,
									false);
						} catch (Throwable e) {
							U.dumpException(mThis, e);
						}
					}
				});
				adInterstitial.loadAd(adRequest);
			}
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
	}

	// ######################## UI #####################################
	private void initMainButtonListener() {
		// One listener serves all four buttons. Each button starts the special activity for the
		// current musId with a fixed code, 000001 to 000004 in button order; other ids do nothing.
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The vibration comes first on every click, unknown ids included.
					U.vibrate(mThis);
					switch (v.getId()) {
					case R.id.main_btn1:
						Const.startActivitySpecial(mThis, musId, "000001");
						break;
					case R.id.main_btn2:
						Const.startActivitySpecial(mThis, musId, "000002");
						break;
					case R.id.main_btn3:
						Const.startActivitySpecial(mThis, musId, "000003");
						break;
					case R.id.main_btn4:
						Const.startActivitySpecial(mThis, musId, "000004");
						break;
					default:
						break;
					}
				} catch (Exception e) {
					U.dumpException(mThis, e);
				}
			}
		};
		findViewById(R.id.main_btn1).setOnClickListener(onClick);
		findViewById(R.id.main_btn2).setOnClickListener(onClick);
		findViewById(R.id.main_btn3).setOnClickListener(onClick);
		findViewById(R.id.main_btn4).setOnClickListener(onClick);
	}

	private void initCtrlBarListener() {
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					U.vibrate(mThis);
					switch (v.getId()) {
					case R.id.cb_qrcode:
						Const.startActivityQrscan(mThis);
						break;
					case R.id.cb_keypad:
						// The keypad dialog is built once by Keypad.popup and shown again from the
						// field until onPause clears it.
						if (dialogKeypad != null) { // Already created
							dialogKeypad.show();
						} else {
							dialogKeypad = Keypad.popup(mThis);
						}
						break;
					case R.id.cb_objlist:
						Const.startActivitySearch(mThis);
						break;
					case R.id.cb_menu:
						openOptionsMenu();
						break;
					case R.id.cb_lang:
						// The selector opens only when IxviLioDb.showLangList allows it for this
						// site and language.
						if (IxviLioDb.showLangList(mThis, musId, lang))
							Const.startLangSelector(mThis);
						break;
					default:
						break;

					}
				} catch (Exception e) {
					U.dumpException(mThis, e);
				}
			}
		};
		findViewById(R.id.cb_objlist).setOnClickListener(onClick);
		findViewById(R.id.cb_qrcode).setOnClickListener(onClick);
		findViewById(R.id.cb_keypad).setOnClickListener(onClick);
		findViewById(R.id.cb_menu).setOnClickListener(onClick);
		findViewById(R.id.cb_lang).setOnClickListener(onClick);
	}

	private void setFlagImage() {
		((FlagButton) findViewById(R.id.cb_lang)).setFlag(lang);
	}

	// Load siteTextColor, Logo
	@Override
	protected void setTopLogoImageAndTitleColor() {
		// siteTextColor is stored in the inherited field before the logo is chosen.
		try {
			if (musId != null) {
				boolean isDefaultSite = "038".contentEquals(musId);

				SiteContent data = new SiteContent(this, musId);
				siteTextColor = data.getSiteTextColor(this, lang);

				// The logo falls back in this order: text logo from the sdcard, blank logo from
				// the sdcard, text logo from the APK (only for musId "038"), then blank logo from
				// the APK. If all are null, the ImageView keeps its current image. Example: any
				// other site with no sdcard files gets the APK blank logo.
				Bitmap logo = data.getSiteLogoWithTxtFromSdcard(lang);
				if (logo == null)
					logo = data.getSiteLogoBlankFromSdcard(lang);

				if (isDefaultSite && (logo == null))
					logo = data.getSiteLogoWithTxtFromApk(getResources());

				if (logo == null)
					logo = data.getSiteLogoBlankFromApk(getResources());

				if (logo != null)
					((ImageView) findViewById(R.id.main_logo))
							.setImageBitmap(logo);
			}
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	// Called from ReloadContentAfterSync, onCheckinViaActionHandler,
	// onCheckinViaSiteSelector, onLangChangedViaLangSelector
	private void setUI_ByMusIdAndLang() {
		try {
			if (musId != null) {
				SiteContent data = new SiteContent(this, musId);

				boolean isDefaultSite = "038".contentEquals(musId);
				// When willUseSiteLogoWithTxt is true the title text is set to empty; otherwise it
				// shows getNameInAnyLang for the current lang.
				if (data.willUseSiteLogoWithTxt(lang, getResources(),
						isDefaultSite))
					setTopLogoTitle("");
				else
					setTopLogoTitle(data.getNameInAnyLang(this, lang));

				Bitmap lpic = data.getSiteHome(lang, getResources());
				if (lpic != null) {
					ImageView imageview = (ImageView) findViewById(R.id.main_lpic);
					// The view's old bitmap is recycled only when a replacement exists, so a null
					// result leaves the old image in place.
					U.recycleBitmap(imageview);
					imageview.setImageBitmap(lpic);
				}

				Bitmap bg = data.getSiteBg(lang, getResources());
				if (bg != null) {
					ImageView imageview = (ImageView) findViewById(R.id.main_bg);
					U.recycleBitmap(imageview);
					imageview.setImageBitmap(bg);
				}

				// Slots 0 to 3 map to main_btn1 to main_btn4. Name and colour are always set,
				// while the pictures below replace the image only when they are not null.
				TextView btn = (TextView) findViewById(R.id.main_btn1_text);
				btn.setText(data.getHomeButtonName(this, 0, lang));
				btn.setTextColor(data.getHomeButtonColor(this, 0, lang));
				TextView btn1 = (TextView) findViewById(R.id.main_btn2_text);
				btn1.setText(data.getHomeButtonName(this, 1, lang));
				btn1.setTextColor(data.getHomeButtonColor(this, 1, lang));
				TextView btn2 = (TextView) findViewById(R.id.main_btn3_text);
				btn2.setText(data.getHomeButtonName(this, 2, lang));
				btn2.setTextColor(data.getHomeButtonColor(this, 2, lang));
				TextView btn3 = (TextView) findViewById(R.id.main_btn4_text);
				btn3.setText(data.getHomeButtonName(this, 3, lang));
				btn3.setTextColor(data.getHomeButtonColor(this, 3, lang));

				Bitmap bmp = data.getHomeButtonPic(this, 0, lang);
				if (bmp != null)
					((ImageView) findViewById(R.id.main_btn1))
							.setImageBitmap(bmp);
				bmp = data.getHomeButtonPic(this, 1, lang);
				if (bmp != null)
					((ImageView) findViewById(R.id.main_btn2))
							.setImageBitmap(bmp);
				bmp = data.getHomeButtonPic(this, 2, lang);
				if (bmp != null)
					((ImageView) findViewById(R.id.main_btn3))
							.setImageBitmap(bmp);
				bmp = data.getHomeButtonPic(this, 3, lang);
				if (bmp != null)
					((ImageView) findViewById(R.id.main_btn4))
							.setImageBitmap(bmp);
			}
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	// ######################## Alert Dialog #####################################
	private void popupExitPrompt() {
		try {
			// A dialog built earlier and not yet cleared by onPause is shown again. Yes dismisses
			// and clears it before finish; No gets a null listener.
			if (dialogExitPrompt != null) {
				dialogExitPrompt.show();
			} else {
				String title = Msg.load(this, R.array.msg_ExitAppTitle, lang);
				String text = Msg.load(this, R.array.msg_ExitAppBody, lang);
				String btn1text = Msg.load(this, R.array.msg_yes, lang);
				String btn2text = Msg.load(this, R.array.msg_no, lang);
				View.OnClickListener exitListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Nulling the field stops a later back press or onPause from using the
						// dismissed dialog.
						dialogExitPrompt.dismiss();
						dialogExitPrompt = null;
						finish();
					}
				};
				dialogExitPrompt = MyDialog.popupTwoBtn(this, title, text,
						btn1text, exitListener, btn2text, null);
			}
		} catch (Exception e) {
			U.dumpException(this, e);
		}
	}

	private void popupNfcPrompt() {
		try {
			if (dialogNfcPrompt != null) {
				dialogNfcPrompt.show();
			} else {
				// Yes opens the wireless settings. The field is kept, so a second call shows the
				// same dialog until onPause clears it.
				View.OnClickListener onClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							U.launchWirelessSettings(mThis);
						} catch (Exception e) {
							U.dumpException(mThis, e);
						}
					}
				};
				String title = Msg.load(this, R.array.msg_PromptEnableNfcTitle,
						lang);
				String text = Msg.load(this, R.array.msg_PromptEnableNfcBody,
						lang);
				String btn1text = Msg.load(this, R.array.msg_yes, lang);
				String btn2text = Msg.load(this, R.array.msg_no, lang);
				dialogNfcPrompt = MyDialog.popupTwoBtn(this, title, text,
						btn1text, onClick, btn2text, null);
			}
		} catch (Exception e) {
			U.dumpException(this, e);
		}

	}

	// ######################## Options Menu #####################################
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and opens the exit prompt; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				popupExitPrompt();
				return true;
			} catch (Exception e) {
				U.dumpException(this, e);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			// The menu is inflated before the base class is called. true is returned even if this
			// throws, so the menu is still allowed to show.
			inflater.inflate(R.menu.menu_homepage, menu);
			super.onCreateOptionsMenu(menu);
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// Titles are reloaded each time the menu opens so they follow the current lang. The AR
			// items get fixed titles but are hidden below.
			String text = Msg.load(this, R.array.menu_site, lang);
			menu.findItem(R.id.menu_site).setTitle(text);
			text = Msg.load(this, R.array.menu_sync_oneLang, lang);
			menu.findItem(R.id.menu_sync_lang).setTitle(text);
			text = Msg.load(this, R.array.menu_activity, lang);
			menu.findItem(R.id.menu_activity).setTitle(text);
			text = Msg.load(this, R.array.menu_option, lang);
			menu.findItem(R.id.menu_option).setTitle(text);
			menu.findItem(R.id.menu_ar).setTitle("AR");
			menu.findItem(R.id.menu_ar_demo).setTitle("AR demo");
			// The site item shows only when IxviLioDb allows a site list for musId, and the
			// activity item only when there is a valid activity for musId and lang.
			if (IxviLioDb.showSiteList(this, musId))
				menu.findItem(R.id.menu_site).setVisible(true);
			else
				menu.findItem(R.id.menu_site).setVisible(false);

			if (IxviLioDb.hasValidActivity(this, musId, lang))
				menu.findItem(R.id.menu_activity).setVisible(true);
			else
				menu.findItem(R.id.menu_activity).setVisible(false);
			menu.findItem(R.id.menu_ar).setVisible(false);
			menu.findItem(R.id.menu_ar_demo).setVisible(false);
			super.onPrepareOptionsMenu(menu);
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case R.id.menu_site:
				Const.startSiteSelector(this);
				break;
			case R.id.menu_sync_lang:
				// A manual sync calls syncAll directly, with no first-sync flag, no version check
				// and no close listener registered here.
				syncer = Syncer.syncAll(syncer, this, handler, musId, lang,
						null);
				break;
			case R.id.menu_activity:
				Const.startActivityActivity(this);
				break;
			case R.id.menu_ar:
				Const.startActivityAr(this);
				break;
			case R.id.menu_option:
				Const.startActivityOption(this);
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
		return true;
	}

	// ######################## Licencing #####################################
	private void checkAppValidityForPaidAndRent(boolean start) {
	}

	// ######################## Launcher ####################################
	private void setupForAppIsHome() {
		// Launcher mode: register the sdcard, wallpaper and application receivers, then set the
		// window background from the wallpaper.
		registerLauncherModeReceivers();
		setDefaultWallpaper();
	}

	// setDefaultWallpaper
	private void setDefaultWallpaper() {
		if (!wallpaperChecked) {
			// With no wallpaper, clearWallpaper resets it to the system default, and a failure is
			// only logged. Otherwise the window background shows the wallpaper at its own size.
			// The static flag is set either way, so later instances skip this.
			Drawable wallpaper = peekWallpaper(); // may be null
			if (wallpaper == null) {
				try {
					clearWallpaper();
				} catch (IOException e) {
					U.dumpException(this, e);
					Log.e("Error", "Failed to clear wallpaper " + e);
				}
			} else {
				getWindow().setBackgroundDrawable(
						new ClippedDrawable(wallpaper));
			}
			wallpaperChecked = true;
		}
	}

	// registerLauncherModeReceivers
	private void registerLauncherModeReceivers() {
		// The sdcard receiver is registered only when the card is not readable now; its handler
		// redraws the logo and content.
		if (!U.IsSDReadable()) {
			broadcastReceiverSdcard = new SdcardMountedReceiver();
			U.listenOnSdcardMounted(this, broadcastReceiverSdcard);
		}
		broadcastReceiverWallpaper = new WallpaperChangedReceiver();
		U.listenOnWallpaperChanged(this, broadcastReceiverWallpaper);
		broadcastReceiverApplications = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		U.listenOnApplicationsChanged(this, broadcastReceiverApplications);
	}

	// unregisterLauncherModeReceivers
	private void unregisterLauncherModeReceivers() {
		if (broadcastReceiverSdcard != null)
			unregisterReceiver(broadcastReceiverSdcard);
		if (broadcastReceiverWallpaper != null)
			unregisterReceiver(broadcastReceiverWallpaper);
		if (broadcastReceiverApplications != null)
			unregisterReceiver(broadcastReceiverApplications);
	}

	private class ClippedDrawable extends Drawable {
		/**
		 * Wraps the wallpaper so it is drawn at its intrinsic size from the top-left of the bounds
		 * rather than scaled to them. Alpha, colour filter and opacity pass straight through.
		 */
		private final Drawable mWallpaper;

		public ClippedDrawable(Drawable wallpaper) {
			mWallpaper = wallpaper;
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);
			// Example: bounds (0,0,720,1280) with a 1440x1280 wallpaper give wallpaper bounds
			// (0,0,1440,1280), so half the image lies past the right edge.
			mWallpaper.setBounds(left, top, left + mWallpaper.getIntrinsicWidth(), top
					+ mWallpaper.getIntrinsicHeight());
		}

		@Override
		public void draw(Canvas canvas) {
			mWallpaper.draw(canvas);
		}

		@Override
		public void setAlpha(int alpha) {
			mWallpaper.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mWallpaper.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return mWallpaper.getOpacity();
		}
	}

	private class SdcardMountedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Same order as setUI_BySite: logo and colour first, then the content views.
				setTopLogoImageAndTitleColor();
				setUI_ByMusIdAndLang();
			} catch (Exception e) {
				U.dumpException(mThis, e);
			}
		}
	}

	private class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Nothing changes when the window or the wallpaper is null. Otherwise a new
				// ClippedDrawable replaces the background on each broadcast.
				if (getWindow() != null) {
					if (getWallpaper() != null) {
						getWindow().setBackgroundDrawable(
								new ClippedDrawable(getWallpaper()));
					}
				}
			} catch (Throwable e) {
				U.dumpException(mThis, e);
			}
		}
	}

	// ######################## nested class ##################
	private class onHandlerListener implements BaseActivity.onHandlerListenerIF {
		@Override
		public void onNewSite() {
			// Acts only if the check-in flag is set, and clears it before the action-handler path,
			// so onResume does not also run the site-selector path for the same check-in.
			if (Const.refreshHomepageAfterCheckin(SiteHomepage.this)) {
				Const.setRefreshHomepageAfterCheckin(SiteHomepage.this, false);
				onCheckinViaActionHandler();
			}
		}

		@Override
		public void onOriginalSite() {
		} // not used in SiteHomepage

		@Override
		public void reloadContentAfterSync() {
			// A finished sync reaches here through the base activity's handler and redraws the
			// content from the synced data.
			onReloadContentAfterSync();
		}

		@Override
		public void onLocationUpdated(Location latLng) {
		} // not used in SiteHomepage

		@Override
		public void onMicroLocationUpdated(Location latLng) {
		} // not used in SiteHomepage
	}
}
