/*
 * Shows one object's guide page as a tab group, or a placeholder when its content is missing.
 * onCreate resolves the site, object and tag ids from the launching intent and builds the
 * ObjContent fetcher. It then asks the fetcher for the update status in contentStat, and from that
 * either starts a sync or fills the per-category file lists and adds the tabs. The toolbar, audio
 * player, panorama button and custom button read the shared tabId, the file lists and contentStat
 * to decide what to show. Child tab activities are reached through the LocalActivityManager by
 * their TAG_* strings. The handler listener reruns the content steps after a sync finishes.
 */
package ixviLio.Guide;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.panorama.PanoramaClient;

import ixviLio.Action.ActionHandler;
import ixviLio.BaseActivityGroup;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Data.ObjContent;
import ixviLio.Keypad.KeyListData;
import ixviLio.Keypad.Keypad;
import ixviLio.License.PlayStoreLicense;
import ixviLio.Nearby.GpsLocation;
import ixviLio.Nearby.IBeacon;
import ixviLio.Server.Syncer;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.Pos;
import ixviLio.Util.DosaMix.Sharer;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.TagHasNoObjectException;
import ixviLio.Util.Exception.TagNotAllowedException;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;
import java.util.ArrayList;

public class SiteGuidepage extends BaseActivityGroup {
	/**
	 * Intent extra keys read by initMusObjTagId; key_MenuOn asks for the options menu to open once
	 * the window is attached.
	 */
	public static final String key_MusId = "MusId";
	public static final String key_ObjId = "ObjId";
	public static final String key_TagId = "TagId";
	public static final String key_MenuOn = "MenuOn";
	/**
	 * Files per tab category, filled by setContentFilesAndTabs. Each is cleared and refilled in
	 * place rather than replaced, so lists handed out by getFilelist stay current.
	 */
	private final ArrayList<File> tabFile_Intro = new ArrayList<File>();
	private final ArrayList<File> tabFile_Album = new ArrayList<File>();
	private final ArrayList<File> tabFile_Media = new ArrayList<File>();
	private boolean toolbarIsShowing = false;
	/**
	 * Only set for the route guide; when it stays null the goto button shows a "no goto" toast
	 * instead of the popup.
	 */
	private ArrayList<FpFavData> gotoList;
	/**
	 * Indexed by the ID_* constants; an entry stays null for each tab that was never added.
	 */
	private TabHost.TabSpec[] tabSpec;
	protected Handler handlerChild = new Handler();
	private boolean hasAudio = false;
	private Intent panoramaIntent;
	private boolean isRouteGuide = false;
	private int contentStat = -1; // 0: content ready  1: no content for any language  2: never downloaded
	/**
	 * TabHost positions, assigned in the order tabs are added; -1 means the tab does not exist.
	 * They are not the same as the fixed ID_* values.
	 */
	private int tabIdx_Map = -1;
	private int tabIdx_MapML = -1;
	protected static final boolean useFav = false;
	private boolean canAddToFav = false;
	private boolean initMenuOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			handlerListener = new onHandlerListener();
			initMusObjTagId();
			initObjMetadata(); // depends on objId
			initNextPrevTagId(); // depends on musId, tagId
			initMapIdAndGotoList(); // depends on musId, tagId
			initObjContentFetcherAndPoi(); // depends on musId, objId
			// check whether the forced language pick is still needed
			try {
			   if (Const.getForcePickLang(this))
			      checkLangAvailabilityOnCheckin();
         } catch (Throwable tr) {
            U.dumpException(this, tr);
         }
         // The layout must be set before getTabHost and before the init calls below, because each
         // of them looks up views by id.
         setContentView(R.layout.mus_guide_main);
         tabhost = getTabHost();
			toolbarIsShowing = Const.getShowToolbar(this);
			initAudioPlayer();
			initToolbarListeners();
			initCtrlBarListener();
			initTopLogo();
			setUI_FavButton();
			startStopLocationTrackerAsNeeded();
			startStopIBeaconScannerAsNeeded();
			initNearbyIcon();
			// prepare data visible by user
			contentStat = objContent.checkLastUpdateStatus(this, lang, signlang);
			// LastUpdateDiff_CheckSvr starts a sync and shows the download placeholder.
			// LastUpdateSame_HasFile, or any POI or micro-location map, builds the tabs.
			// LastUpdateSame_NoFile without those shows the coming-soon placeholder.
			if (contentStat == ObjContent.LastUpdateDiff_CheckSvr) { // never downloaded
			   startSyncOne();
			   setAlternativeUi();
			   setTopLogoTitle(objContent.getNameInAnyLang(this, lang));
			} else if (contentStat == ObjContent.LastUpdateSame_HasFile || 
			      						objContent.hasPoi() || 
			      						objContent.hasPositionOnMicroLocationMap(this) ||
			      						objContent.showMicroLocationMapOnly(this)) { // Note: we can show it if has POI
			   setContentFilesAndTabs();
			} else if (contentStat == ObjContent.LastUpdateSame_NoFile) {
			   setAlternativeUi();
            setTopLogoTitle(objContent.getNameInAnyLang(this, lang));
			}
		} catch (Throwable tr) { U.dumpException(this, tr); }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
   protected void onDestroy() {
      try {
         super.onDestroy();
         if (dialogKeypad != null) {
            dialogKeypad.dismiss();
            dialogKeypad = null;
         }
      } catch (Exception ex) { U.dumpException(this, ex); }
   }

   @Override
	public void onStart() {
      super.onStart();
      U.startEasyTracker(this, true);
   }

   @Override
	protected void onStop() {
	   super.onStop();
      U.startEasyTracker(this, false);
   }

	public void onAttachedToWindow() {
	   super.onAttachedToWindow();
      if (initMenuOn)
         openOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // The request is handled here rather than by the tab, so the result is forwarded to the
	   // media tab if that activity still exists. Any other request code goes to the base class.
	   if (requestCode == 2) { // 2: request code for TabMedia to view full-screen video
	      TabMedia tabMedia = (TabMedia) getLocalActivityManager().getActivity(TAG_MEDIA);
	      if (tabMedia != null)
	         tabMedia.onReturnFromFullScreenVideo(data);
      } else
	      super.onActivityResult(requestCode, resultCode, data);
	}

	protected Handler getHandler() {
      return handler;
   }

	private void checkLangAvailabilityOnCheckin() {
		// Runs only while the forced language pick is set (see onCreate).
		int res = IxviLioDb.onReadyToForcePickLang(this, musId, lang);
		// LANG_HAS_PREF, LANG_HAS_ALT and LANG_ONLY_ONE clear the forced pick. Any other result
		// leaves it set, so the check repeats on the next page.
		if (res == IxviLioDb.LANG_HAS_PREF) {
			Const.setForcePickLang(this, false);
		} else if (res == IxviLioDb.LANG_HAS_ALT || res == IxviLioDb.LANG_ONLY_ONE) {
			Const.setForcePickLang(this, false);
			getPrefInfo();
		}
	}

	/**
	 * Only refreshes existing tabs; addTabSpecToTabHost adds tabs once, so tabs that now have
	 * files are not added here.
	 */
	private void resetUI_ByLang() {
		resetTab_Indicators();
		setTopLogoImageAndTitleColor();
		setContentFilesAndTabs();
	}

	/**
	 * Reads the ids in a set order, because each fallback fills a missing id from the other one.
	 * When objId is still null or empty it becomes "111111". That value has six characters, so
	 * initObjMetadata then marks the page special. tagId is looked up from objId only after objId
	 * is final.
	 */
	private void initMusObjTagId() {
		try {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
			   String musIdInBundle = bundle.getString(key_MusId);
			   if (musIdInBundle != null && musIdInBundle.length() > 0)
			      musId = musIdInBundle;			
			   objId = bundle.getString(key_ObjId);
				tagId = bundle.getString(key_TagId);
				// The flag is consumed later by onAttachedToWindow.
				initMenuOn = bundle.getBoolean(key_MenuOn, false);
			}
			if (objId == null && tagId != null)
			   objId = IxviLioDb.getObjId(this, musId, tagId);
			if (objId == null || objId.length() == 0)
			   objId = "111111";
			if (tagId == null)
            tagId = IxviLioDb.getTagId(this, musId, objId);
		} catch (Exception ex) { U.dumpException(this, ex); }
	}
	
	/**
	 * A six-character objId marks a special object; site "999" marks the route guide. Both turn
	 * favourites off, and isSpecial also drops the footprint tab and prev/next navigation.
	 */
	private void initObjMetadata() {
	   try {
         if (objId.length() == 6) {
            isSpecial = true;
            canAddToFav = false;
         }
         if (musId.contentEquals("999")) { // route guide
            isRouteGuide = true;
            canAddToFav = false;
         }
      } catch (Exception ex) { U.dumpException(this, ex); }      
	}
	
	private void initNextPrevTagId() {
		try {
	      // Prev/next only exist for ordinary objects on ordinary sites, the same cases
	      // initObjMetadata leaves unmarked.
	      if (tagId != null && musId != null && objId.length() != 6 && !musId.contentEquals("999")) {
	         ArrayList<KeyListData> listOfObjKey = IxviLioDb.getKeyList(this, musId);
				if (listOfObjKey != null && listOfObjKey.size() > 0) {
		         int curr = -1;
		         // Finds the current tag's position in the site key list by comparing tag ids as
		         // strings.
		         for (KeyListData item: listOfObjKey)
		            if (item.getTagId().contentEquals(tagId)) {
		               curr = listOfObjKey.indexOf(item);
		               break;
		            }
               if (curr != -1) { // should not be the case that curr=-1, just in case
                  // Both neighbours wrap around the list. With 3 keys and curr = 0: next = 1 and
                  // prev = 3 - 1 = 2. With curr = 2: next wraps to 0. A single-key list makes both
                  // neighbours the current key.
                  int next = (curr + 1 < listOfObjKey.size())?curr + 1:0;
                  int prev = (curr - 1 >= 0)?curr - 1:listOfObjKey.size() - 1;
                  tagIdNext = listOfObjKey.get(next);
                  tagIdPrev = listOfObjKey.get(prev);
               }
				}
			}
		} catch (Exception ex) { U.dumpException(this, ex); }		      
	}
	
	private void initMapIdAndGotoList() {
		try {
		   if (isRouteGuide && tagId != null) {
				// The map id is the first two characters of the tag id, e.g. tag "0312" gives map
				// "03". A tag shorter than two characters throws, and the exception is dumped,
				// leaving gotoList null.
				mapId = tagId.substring(0, 2);
				gotoList = IxviLioDb.getGotoList(this, mapId); // depends on mapId
			}
		} catch (Exception ex) { U.dumpException(this, ex); }		      
	}
	
	private void initObjContentFetcherAndPoi() {
		try {
			objContent = new ObjContent(this, musId, objId, tagId);
			// POI data is set up only for sites marked as using GPS; hasPoi later decides whether
			// the map tab exists.
			if (IxviLioDb.useGps(this, musId))
				objContent.setupPoi(this, true, lang);
		} catch (Exception ex) { U.dumpException(this, ex); }		      
	}

	/**
	 * Opens the neighbouring object as a new activity. The tag ids are compared as integers to
	 * detect a wrap. Example: with tags 101..103 and the current tag 103, "next" is 101; since 103
	 * > 101, the "back to first object" toast appears before navigating. A non-numeric tag id
	 * throws NumberFormatException, which the last catch dumps.
	 */
	private void gotoTagId(KeyListData tagIdPrev, boolean isGotoNext, boolean optionsMenuOn) {
	   if (tagIdPrev != null)
	      try {
	         // The two parse calls run before any navigation, so a non-numeric id stops the jump.
	         int intNow = Integer.parseInt(tagId);
	         int intNew = Integer.parseInt(tagIdPrev.getTagId());
	         if (isGotoNext) {
               if (intNow > intNew)
                  Msg.toast(mThis, R.array.msg_GotoFirstObject, lang);
            } else {
               if (intNow < intNew)
                  Msg.toast(mThis, R.array.msg_GotoLastObject, lang);
            }
	         Bundle bundle = ActionHandler.actionViewObj(mThis, tagIdPrev.getMusId(), tagIdPrev.getObjId(), tagIdPrev.getTagId(), ActionHandler.SOURCE_NUM, false, optionsMenuOn); // go to specific object from the SAME museum
	         Const.startActivityObj(mThis, bundle);
	      } catch (TagNotAllowedException tex) { // this tagId is reserved
	         PlayStoreLicense.popupGetPaidVersionPrompt(mThis);
   		} catch (TagHasNoObjectException tex) { // this tagId does not map to an object
            Msg.toast(mThis, R.array.msg_ObjectNotFound, lang);
      	} catch (Exception ex) { U.dumpException(mThis, ex); }
	}


	private void initToolbarListeners() {
		View.OnClickListener onClick;
		
		// Goto popup for the route guide: object and site names are filled into gotoList first,
		// then their names are shown; the chosen position comes back through GotoListener.
		onClick = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (gotoList != null) {
					   TabFpFav.setObjAndMusName(mThis, gotoList, lang);
						ArrayList<String> nameList = FpFav.getObjNames(gotoList);
						String title = Msg.load(mThis, R.array.menu_goto, lang);
						Goto.popup(mThis, title, nameList, new GotoListener());
					} else {
						Msg.toast(mThis, R.array.msg_NoGotoAvailable, lang);
					}
				} catch (Exception ex) { U.dumpException(mThis, ex); }
			}
		};
		findViewById(R.id.btn_goto).setOnClickListener(onClick);
		
		// Shares the file currently shown by the active content tab. The MIME type is the tab
		// category ("text", "image" or "video") plus the file's sharing extension. For map and
		// footprint tabs, or when the tab activity is gone, file stays null and nothing is shared.
		onClick = new View.OnClickListener() {
			public void onClick(View v) {
				try {
				   File file = null;
				   String type = null;
				   if (tabId == ID_INTRO) {
					   TabIntro tabActivity = (TabIntro) getLocalActivityManager().getActivity(TAG_INTRO);
					   if (tabActivity != null) {
					      file = tabActivity.getCurrentFile();
						   type = "text/" + FileUtil.getExtensionForSharing(file);
						}
					} else if (tabId == ID_ALBUM) {
						TabAlbum tabActivity = (TabAlbum) getLocalActivityManager().getActivity(TAG_ALBUM);
						if (tabActivity != null) {
	                  file = tabActivity.getCurrentFile();
	                  type = "image/" + FileUtil.getExtensionForSharing(file);
						}
					} else if (tabId == ID_MEDIA) {
						TabMedia tabActivity = (TabMedia) getLocalActivityManager().getActivity(TAG_MEDIA);
						if (tabActivity != null) {
   	               file = tabActivity.getCurrentFile();
   	               type = "video/" + FileUtil.getExtensionForSharing(file);
						}
					}
					if (file != null) {
					   String title = Msg.load(mThis, R.array.menu_share, lang);
					   Sharer.shareFile(mThis, file, type, title);
					}
				} catch (Exception ex) { U.dumpException(mThis, ex); }
			}
		};
	   findViewById(R.id.btn_share).setOnClickListener(onClick);

		// One listener serves both arrows and tells them apart by view id. The toolbar arrows pass
		// optionsMenuOn = false; the menu items pass true.
		onClick = new View.OnClickListener() {
			public void onClick(View v) {
				try {
              int id = v.getId();
              if (id == R.id.btn_next)
                 gotoTagId(tagIdNext, true, false);
              else if (id == R.id.btn_prev)
                 gotoTagId(tagIdPrev, false, false);
				} catch (Exception ex) { U.dumpException(mThis, ex); }
			}
		};
	   findViewById(R.id.btn_next).setOnClickListener(onClick);
	   findViewById(R.id.btn_prev).setOnClickListener(onClick);
	   
	   // The favourite listener is attached only when favourites are allowed; otherwise the button
	   // has no click handler.
	   if (canAddToFav) {
   		onClick = new View.OnClickListener() {
   			public void onClick(View v) {
   				try {
   				   // Flips the state first, saves it, then redraws the icon from the new value.
   				   isFav = !isFav;
   				   FpFav.saveAsFav(mThis, musId, objId, isFav);
						setUI_FavButton();
   				} catch (Exception ex) { U.dumpException(mThis, ex); }
   			}
   		};
   	   findViewById(R.id.btn_fav).setOnClickListener(onClick);
   	}
	   
	   onClick = new View.OnClickListener() {
         public void onClick(View v) {
            try {
               viewPanaoramaIfAvailable();
            } catch (Exception ex) { U.dumpException(mThis, ex); }
         }
      };
      findViewById(R.id.btn_panorama).setOnClickListener(onClick);
	}

	// update tab titles and icons for the current language
	private void resetTab_Indicators() {
		// Requires addTabSpecToTabHost to have run; before that tabSpec is null and this throws.
		if (tabSpec[ID_INTRO] != null) {
			String text = Msg.load(this, R.array.tab_intro, lang);
			tabSpec[ID_INTRO].setIndicator(createTabIndicator(this, text, R.drawable.tab_icon_intro));
		}
		if (tabSpec[ID_ALBUM] != null) {
			String text = Msg.load(this, R.array.tab_album, lang);
			tabSpec[ID_ALBUM].setIndicator(createTabIndicator(this, text, R.drawable.tab_icon_album));
		}
		if (tabSpec[ID_MEDIA] != null) {
			String text = Msg.load(this, R.array.tab_media, lang);
			tabSpec[ID_MEDIA].setIndicator(createTabIndicator(this, text, R.drawable.tab_icon_media));
		}
		if (tabSpec[ID_MAP] != null) {
			String text = Msg.load(this, R.array.tab_map, lang);
			tabSpec[ID_MAP].setIndicator(createTabIndicator(this, text, R.drawable.tab_icon_map));
		}
		if (tabSpec[ID_MAPML] != null) {
			String text = Msg.load(this, R.array.tab_mapml, lang);
			tabSpec[ID_MAPML].setIndicator(createTabIndicator(this, text, R.drawable.tab_icon_mapml));
		}
		if (tabSpec[ID_FPFAV] != null) {
			String text = Msg.load(this, R.array.tab_footprint, lang);
			tabSpec[ID_FPFAV].setIndicator(createTabIndicator(this, text, R.drawable.tab_icon_footprint));
		}
	}

	/**
	 * The clicked position indexes gotoList directly, since the popup names were built from that
	 * list. The tag id is passed as null, so only the site and object select the target.
	 */
	private class GotoListener implements Goto.dialogListenerIF {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	        try {
					FpFavData clicked = gotoList.get(pos);
					Bundle obj = ActionHandler.actionViewObj(mThis, clicked.getMusId(), clicked.getObjId(), null, ActionHandler.SOURCE_NUM, false); // go to specific object from the SAME museum
					Const.startActivityObj(mThis, obj);
				} catch (Exception ex) { U.dumpException(mThis, ex); }
        }		
		public void onException(Exception ex) {
			U.dumpException(mThis, ex); 
		}
	}

   /**
    * Callbacks invoked through the base class handler; each forwards work to the matching child
    * tab only if that tab's activity exists.
    */
   private class onHandlerListener implements BaseActivityGroup.onHandlerListenerIF {
      /**
       * Rechecks the status after a sync, then repeats onCreate's display steps. The trackers are
       * restarted because POI and micro-location data may have arrived with the sync.
       */
      public void reloadContentAfterSync() {
			contentStat = objContent.checkLastUpdateStatus(mThis, lang, signlang); // check status for update
			setAlternativeUi();
			setContentFilesAndTabs();
			startStopLocationTrackerAsNeeded();
			startStopIBeaconScannerAsNeeded();
		}

      public void reloadFootprintAfterClear() {
         try {
            TabFpFav tab = (TabFpFav) getLocalActivityManager().getActivity(TAG_FPFAV);
            if (tab != null)
               tab.clearFootprintAndUpdateUI();
         } catch (Exception ex) { U.dumpException(mThis, ex); }
      }
      
      public void onLocationUpdated(Location newLocation) {
         try {
				TabMap tabMap = (TabMap) getLocalActivityManager().getActivity(TAG_MAP);
				if (tabMap != null)
	            tabMap.refreshMapLocation(newLocation);
         } catch (Exception ex) { U.dumpException(mThis, ex); }
      }

      public void onMicroLocationUpdated(IBeacon iBeacon) {
         try {
				TabMapML tabMapML = (TabMapML) getLocalActivityManager().getActivity(TAG_MAPML);
				if (tabMapML != null)
				   tabMapML.refreshUserPosition(iBeacon);
         } catch (Exception ex) { U.dumpException(mThis, ex); }
      }      
   }
	
	/**
	 * Picks between the download prompt, the coming-soon placeholder and the tab host, using the
	 * same conditions as onCreate. When content is missing and contentStat is neither "never
	 * downloaded" nor "no file", all views are left as they are.
	 */
	private void setAlternativeUi() {
      View uiReference = findViewById(R.id.status_desc);
      View uiReference2 = findViewById(R.id.status_img);
      if (contentStat == ObjContent.LastUpdateDiff_CheckSvr) { // never downloaded
      	// Tapping the download image retries the sync.
      	View.OnClickListener onClick = new View.OnClickListener() {
         	public void onClick(View v) {
               startSyncOne();
            }
         };
         findViewById(R.id.status_img).setOnClickListener(onClick);
      	uiReference2.setVisibility(View.VISIBLE);
         uiReference.setVisibility(View.VISIBLE);
         tabhost.setVisibility(View.GONE);
      	((ImageView) uiReference2).setImageResource(R.drawable.image_try_download);
      	((TextView) uiReference).setText(Msg.load(this, R.array.msg_TryCheckWithServer, lang));
      	customButton.setBackgroundResource(R.drawable.btn_font_normal);
      } else if (contentStat != ObjContent.LastUpdateSame_HasFile && 
					      				!objContent.hasPoi() && 
					      				!objContent.hasPositionOnMicroLocationMap(this) && 
			      							!objContent.showMicroLocationMapOnly(this)) { // Note: we can show it if has POI
	   	if (contentStat == ObjContent.LastUpdateSame_NoFile) {
      		uiReference2.setVisibility(View.VISIBLE);
            uiReference.setVisibility(View.VISIBLE);
            tabhost.setVisibility(View.GONE);
	   		((ImageView) uiReference2).setImageResource(R.drawable.image_coming_soon);
	   		((TextView) uiReference).setText(Msg.load(this, R.array.msg_NoContentForAllLanguage, lang));
	   		customButton.setBackgroundResource(R.drawable.btn_font_normal);
	   	}
		} else { // has content
         uiReference2.setVisibility(View.GONE);
         uiReference.setVisibility(View.GONE);
         tabhost.setVisibility(View.VISIBLE);
		}
	}

	private void startSyncOne() {
		// Syncer.syncOne is given the previous syncer and returns the one to keep, so repeated
		// taps pass the current instance back in.
		syncer = Syncer.syncOne(syncer, this, handler, musId, objId, lang);
		((TextView) findViewById(R.id.status_desc)).setText(Msg.load(this, R.array.msg_LoadingContentForThisLang, lang));
	}
	   
	private void setContentFilesAndTabs() {
      try {
      	// Categories 0 to 3 are intro, album, media and audio, each fetched for the current
      	// language and sign-language flag.
      	setTopLogoTitle(objContent.getNameInAnyLang(this, lang));
         ArrayList<File> list;
         // INTRO tab
         list = objContent.getContentList(0, lang, signlang);
         tabFile_Intro.clear();
         tabFile_Intro.addAll(list);
         // ALBUM tab
         list = objContent.getContentList(1, lang, signlang);
         tabFile_Album.clear();
         tabFile_Album.addAll(list);
         // MEDIA tab
         list = objContent.getContentList(2, lang, signlang);
         tabFile_Media.clear();
         tabFile_Media.addAll(list);
         // If sign-language video was requested but none exists, the flag is turned off and plain
         // video is loaded instead. Because signlang is now false, later fetches and status checks
         // also use plain content.
         if (signlang && tabFile_Media.size() == 0) { // no signlang video available at all
       	   signlang = false; // reset signlang indicator first
		   	list = objContent.getContentList(2, lang, signlang);
		   	tabFile_Media.addAll(list);
         }
         // AUDIO
         list = objContent.getContentList(3, lang, signlang);
         tabFile_Audio.clear();
         tabFile_Audio.addAll(list);
         // hasAudio is set once any audio file ends in "mp3", compared in lower case, so
         // "TALK.MP3" counts.
         if (tabFile_Audio != null)
            for (File f: tabFile_Audio)
               if (f.getName().toLowerCase().endsWith("mp3")) {
                  hasAudio = true;
                  break;
               }
         // add tab
         addTabSpecToTabHost();
         setCurrentTab();
         // The panorama lookup runs only when the object has a panorama and photo spheres can be
         // used; the button appears later from its callback.
         if (objContent.hasPanorama() && Const.canUsePhotoSphere(this)) {
		   	PanoramaTask task = new PanoramaTask();
		   	task.execute();
		   }
         showHideToolbar();
      } catch (Exception ex) { U.dumpException(this, ex); }
	}

	private boolean isTabSpecAddedToTabHost = false;
   /**
    * Each condition mirrors the one setCurrentTab uses. Example: no intro files, some album files
    * and POI data, on a normal object: album gets index 0, map 1 and footprint 2, so tabShown ends
    * at 2 and the tab bar stays visible.
    */
   private void addTabSpecToTabHost() { // cannot be reversed, so do only once
      if (!isTabSpecAddedToTabHost) {
      	isTabSpecAddedToTabHost = true;
   		int tabShown = -1;
   		// The array is indexed by the ID_* constants 0..5.
   		tabSpec = new TabHost.TabSpec[6];

   		if (tabFile_Intro.size() > 0) {
            String text = Msg.load(this, R.array.tab_intro, lang);
            tabSpec[ID_INTRO] = createTabSpec(this, tabhost, TabIntro.class, TAG_INTRO, text, R.drawable.tab_icon_intro);
            tabIdx_Intro = ++tabShown;
            tabhost.addTab(tabSpec[ID_INTRO]);
         }
         if (tabFile_Album.size() > 0) {
            String text = Msg.load(this, R.array.tab_album, lang);
            tabSpec[ID_ALBUM] = createTabSpec(this, tabhost, TabAlbum.class, TAG_ALBUM, text, R.drawable.tab_icon_album);
            tabIdx_Album = ++tabShown;
            tabhost.addTab(tabSpec[ID_ALBUM]);
         }
         if (tabFile_Media.size() > 0) {
            String text = Msg.load(this, R.array.tab_media, lang);
            tabSpec[ID_MEDIA] = createTabSpec(this, tabhost, TabMedia.class, TAG_MEDIA, text, R.drawable.tab_icon_media);
            tabIdx_Media = ++tabShown;
            tabhost.addTab(tabSpec[ID_MEDIA]);
         }
         if (objContent.hasPoi()) {
            String text = Msg.load(this, R.array.tab_map, lang);
            tabSpec[ID_MAP] = createTabSpec(this, tabhost, TabMap.class, TAG_MAP, text, R.drawable.tab_icon_map);
            tabIdx_Map = ++tabShown;
            tabhost.addTab(tabSpec[ID_MAP]);
         }
         if (objContent.hasPositionOnMicroLocationMap(this) || objContent.showMicroLocationMapOnly(this)) {
            String text = Msg.load(this, R.array.tab_mapml, lang);
            tabSpec[ID_MAPML] = createTabSpec(this, tabhost, TabMapML.class, TAG_MAPML, text, R.drawable.tab_icon_mapml);
            tabIdx_MapML = ++tabShown;
            tabhost.addTab(tabSpec[ID_MAPML]);
         }
         if (!isSpecial) {
            String text = Msg.load(this, R.array.tab_footprint, lang);
            tabSpec[ID_FPFAV] = createTabSpec(this, tabhost, TabFpFav.class, TAG_FPFAV, text, R.drawable.tab_icon_footprint);
            tabIdx_FpFav = ++tabShown;
            tabhost.addTab(tabSpec[ID_FPFAV]);
         }
         // tabShown is the highest index given out, so 0 means exactly one tab and -1 means none.
         if (tabShown <= 0) { // at most one tab is shown -> hide the tab bar
		   	getTabWidget().setVisibility(View.GONE);
         }
      }
	}

   /**
    * The route guide prefers the album. Other pages restore the last tab the user chose if that
    * tab exists here. Otherwise the first existing tab in the fixed order intro, album, media,
    * map, micro-location map is used, then footprint. Example: the last tab was media but this
    * object has no media files, so it falls to intro if it has intro files.
    */
   private void setCurrentTab() {
      try {
         int tabIdxToSet = -1;
         int tabIdToSet = -1;
         if (isRouteGuide) {
            if (tabFile_Album.size() > 0) {
               tabIdxToSet = tabIdx_Album; 
               tabIdToSet = ID_ALBUM;
            }
         } else {
            int lastTab = Const.getLastTab(this);
            if (lastTab == ID_INTRO && tabFile_Intro.size() > 0) {
               tabIdxToSet = tabIdx_Intro;
               tabIdToSet = ID_INTRO;
            } else if (lastTab == ID_ALBUM && tabFile_Album.size() > 0) {
               tabIdxToSet = tabIdx_Album;
               tabIdToSet = ID_ALBUM;
            } else if (lastTab == ID_MEDIA && tabFile_Media.size() > 0) {
               tabIdxToSet = tabIdx_Media;
               tabIdToSet = ID_MEDIA;
            } else if (lastTab == ID_MAP && objContent.hasPoi()) {
               tabIdxToSet = tabIdx_Map;
               tabIdToSet = ID_MAP;
            } else if (lastTab == ID_MAPML && tabIdx_MapML != -1) {
               tabIdxToSet = tabIdx_MapML;
               tabIdToSet = ID_MAPML;
            }
         }
         if (tabIdxToSet == -1) {
            if (tabFile_Intro.size() > 0) {
               tabIdxToSet = tabIdx_Intro;
               tabIdToSet = ID_INTRO;
            } else if (tabFile_Album.size() > 0) {
               tabIdxToSet = tabIdx_Album;
               tabIdToSet = ID_ALBUM;
            } else if (tabFile_Media.size() > 0) {
               tabIdxToSet = tabIdx_Media;
               tabIdToSet = ID_MEDIA;
            } else if (objContent.hasPoi()) {
               tabIdxToSet = tabIdx_Map;
               tabIdToSet = ID_MAP;
            } else if (tabIdx_MapML != -1) {
               tabIdxToSet = tabIdx_MapML;
               tabIdToSet = ID_MAPML;
            } else {
               // When nothing else exists, a special object falls back to intro even though it has
               // no intro tab, because special objects have no footprint tab.
               tabIdxToSet = isSpecial?tabIdx_Intro:tabIdx_FpFav;
               tabIdToSet = isSpecial?ID_INTRO:ID_FPFAV;
            }
         }
         tabhost.setCurrentTab(tabIdxToSet);
         tabId = tabIdToSet;
      } catch (Exception ex) { U.dumpException(this, ex); }
   }
   
   private void setUI_FavButton() {
   	if (isFav) {
      	((ImageView) findViewById(R.id.btn_fav)).setImageResource(R.drawable.icon_favorite_1);
      } else {
      	((ImageView) findViewById(R.id.btn_fav)).setImageResource(R.drawable.icon_favorite_0);
      }
	}

   /**
    * With the toolbar on, the footprint tab hides object actions (or shows the goto button for the
    * route guide), while the other tabs show them. Share appears only on intro, album and media
    * tabs, and only when content files are present. With the toolbar off, every button that is
    * visible is hidden.
    */
   private void showHideToolbar() {
      if (toolbarIsShowing) {
   		if (tabId == ID_FPFAV) {
   			if (isRouteGuide) {
            	findViewById(R.id.btn_goto).setVisibility(View.GONE);
   			} else {
   				findViewById(R.id.btn_panorama).setVisibility(View.GONE);
   		   	findViewById(R.id.btn_fav).setVisibility(View.GONE);
	            findViewById(R.id.btn_share).setVisibility(View.GONE);
	            findViewById(R.id.btn_next).setVisibility(View.GONE);
	            findViewById(R.id.btn_prev).setVisibility(View.GONE);
   			}
	      } else {
	      	if (isRouteGuide) {
            	findViewById(R.id.btn_goto).setVisibility(View.VISIBLE);
            } else {
	      		// Arrows appear only when both neighbours were found by initNextPrevTagId.
	      		if (tagIdNext != null && tagIdPrev != null) {
               	findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
               	findViewById(R.id.btn_prev).setVisibility(View.VISIBLE);
		         }
               if (canAddToFav)
               	findViewById(R.id.btn_fav).setVisibility(View.VISIBLE);
            	if (tabId < ID_MAP && contentStat == ObjContent.LastUpdateSame_HasFile)
            		findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
	            else
	            	findViewById(R.id.btn_share).setVisibility(View.GONE);
	            // Stays hidden until the panorama callback has supplied an intent.
	            if (panoramaIntent != null)
	         		findViewById(R.id.btn_panorama).setVisibility(View.VISIBLE);
	            }
	      }
      } else {
	      if (isRouteGuide) {
   			if (findViewById(R.id.btn_goto).getVisibility() == View.VISIBLE)
            	findViewById(R.id.btn_goto).setVisibility(View.GONE);
   		} else {
   			if (findViewById(R.id.btn_panorama).getVisibility() == View.VISIBLE)
            	findViewById(R.id.btn_panorama).setVisibility(View.GONE);
   			if (findViewById(R.id.btn_fav).getVisibility() == View.VISIBLE)
            	findViewById(R.id.btn_fav).setVisibility(View.GONE);
   			if (findViewById(R.id.btn_share).getVisibility() == View.VISIBLE)
               findViewById(R.id.btn_share).setVisibility(View.GONE);
            if (findViewById(R.id.btn_next).getVisibility() == View.VISIBLE)
            	findViewById(R.id.btn_next).setVisibility(View.GONE);
            if (findViewById(R.id.btn_prev).getVisibility() == View.VISIBLE)
            	findViewById(R.id.btn_prev).setVisibility(View.GONE);
   		}
      }
   }

	private void initCtrlBarListener() {
		customButton = findViewById(R.id.cb_custom);
		View.OnClickListener onClick = new View.OnClickListener() {
         public void onClick(View v) {
            try {
               switch(v.getId()) {
               case R.id.cb_qrcode:
            	   Const.startActivityQrscan(mThis);
                  break;
               case R.id.cb_keypad:
               	// The keypad dialog is created once and reshown afterwards; onDestroy dismisses
               	// it.
               	if (dialogKeypad != null) {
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
               case R.id.cb_custom:
               	onCustomButtonClick();
                  break;
               }
            } catch (Exception ex) { U.dumpException(mThis, ex); }
         }
      };
      findViewById(R.id.cb_objlist).setOnClickListener(onClick);
      findViewById(R.id.cb_qrcode).setOnClickListener(onClick);
      findViewById(R.id.cb_keypad).setOnClickListener(onClick);
      findViewById(R.id.cb_menu).setOnClickListener(onClick);
      customButton.setOnClickListener(onClick);
	}

	/**
	 * Forwards the custom button to the activity of the current tab, looked up by its tag; nothing
	 * happens if that activity no longer exists.
	 */
	protected void onCustomButtonClick() {
		switch (tabId) {
		case ID_INTRO: {
			TabIntro tabIntro = (TabIntro) getLocalActivityManager().getActivity(TAG_INTRO);
			if (tabIntro != null)
				tabIntro.onCustomButtonClick();
			break;
		}
		case ID_ALBUM: {
			TabAlbum tabAlbum = (TabAlbum) getLocalActivityManager().getActivity(TAG_ALBUM);
			if (tabAlbum != null)
				tabAlbum.onCustomButtonClick();
			break;
		}
		case ID_MEDIA: {
			TabMedia tabMedia = (TabMedia) getLocalActivityManager().getActivity(TAG_MEDIA);
			if (tabMedia != null)
				tabMedia.onCustomButtonClick();
			break;
		}
		case ID_MAP: {
		   TabMap tabMap = (TabMap) getLocalActivityManager().getActivity(TAG_MAP);
		   if (tabMap != null)
		      tabMap.onCustomButtonClick();
		   break;
		}
      case ID_MAPML: {
         TabMapML tabMapML = (TabMapML) getLocalActivityManager().getActivity(TAG_MAPML);
         if (tabMapML != null)
            tabMapML.onCustomButtonClick();
         break;
      }
      case ID_FPFAV: {
         TabFpFav tabFpFav = (TabFpFav) getLocalActivityManager().getActivity(TAG_FPFAV);
         if (tabFpFav != null)
            tabFpFav.onCustomButtonClick();
         break;
      }
		}
	}

	public View getCustomButton() {
		return customButton;
	}

	/**
	 * The footprint tab is never saved as the last tab, so setCurrentTab never restores it.
	 */
	protected void tabSwitched(int newTabId) {
		int oldTabId = tabId;
		tabId = newTabId;
		if (newTabId != ID_FPFAV && newTabId != oldTabId) {
			Const.setLastTab(this, newTabId);
		}
		// Only entering or leaving the footprint or a map tab changes which toolbar buttons apply,
		// so the toolbar is recomputed just then.
		if (newTabId == ID_FPFAV || oldTabId == ID_FPFAV) {
			showHideToolbar();
		} else if (newTabId == ID_MAP || oldTabId == ID_MAP || newTabId == ID_MAPML || oldTabId == ID_MAPML) {
			showHideToolbar();
		}
		showHideAudioPlayerButton();
	}

	/**
	 * Returns the live lists; map, footprint and any other id get null.
	 */
	protected ArrayList<File> getFilelist(int tabId) {
		if(tabId == ID_INTRO)	    return tabFile_Intro;
		else if(tabId == ID_ALBUM)  return tabFile_Album;
		else if(tabId == ID_MEDIA)  return tabFile_Media;
		else							return null;
	}

	protected String getMusId() {
		return musId;
	}
	
	protected int getLang() {
		return lang;
	}

	public String getSiteAndObjId() {
	   return U.concatenate(musId, "-", objId);
	}
	
	protected Bitmap getIcon() {
	   return (objContent != null)?objContent.getIcon():null;
	}
	
   public IBeacon getMicroLocationClosest() {
      return (ibeaconScanner != null)?ibeaconScanner.getMicroLocationClosest():null;
   }

   public Pos getPositionOnMicroLocationMap() {
      return (objContent != null)?objContent.getPositionOnMicroLocationMap(this):null;
   }
   
   protected boolean showMicroLocationMapOnly() {
      return (objContent != null)?objContent.showMicroLocationMapOnly(this):false;
   }
   
   protected Location getLocationNow() {
      return (gpsTracker != null)?gpsTracker.getLocationNow():null;
   }

	protected ArrayList<GpsLocation> getPoiList() {
	   return (objContent != null)?objContent.getPoiList():null;
	}

	// audio playback
	private boolean autoStartAudio = false;
	private boolean isPlaying = false;
	private boolean isAudioLoaded = false;
	private VideoView wgVideo;

	/**
	 * Connects to the panorama service off the UI thread. When connected, onConnected asks for
	 * info on the object's panorama URI. The info listener keeps the viewer intent, shows the
	 * button if the toolbar would allow it, and disconnects. The task's own result is not used by
	 * this class.
	 */
	private class PanoramaTask extends AsyncTask<Void, Void, Boolean> {
	   private PanoramaClient panoramaClient;
	   
	   @Override
	   protected Boolean doInBackground(Void... params) {
	   	boolean res = false;
	   	try {
	   		final PanoramaClient.OnPanoramaInfoLoadedListener listener = 
	   				new PanoramaClient.OnPanoramaInfoLoadedListener() {
			      public void onPanoramaInfoLoaded(ConnectionResult result, Intent viewerIntent) {
                  try {
			         if (result.isSuccess() && viewerIntent != null) {
			            panoramaIntent = viewerIntent;
			            // Same visibility rule that showHideToolbar applies to the panorama
			            // button.
			            if (toolbarIsShowing && tabId != ID_FPFAV && !isRouteGuide) {
			            	findViewById(R.id.btn_panorama).setVisibility(View.VISIBLE);
				         }
			         }
			         panoramaClient.disconnect(); // the info is in: the service is needed no more
	          			} catch (Exception ex) { U.dumpException(mThis, ex); }
			      }
			   };
			   
			   GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks = 
			   		new GooglePlayServicesClient.ConnectionCallbacks() {
			      @Override
                 public void onConnected(Bundle bundle) {
			         try {
			            Uri uri = objContent.getPanoramaFileUri();
			            panoramaClient.loadPanoramaInfo(listener, uri);
			         } catch (Exception ex) { U.dumpException(mThis, ex); }
			      }
			      
			      @Override
                 public void onDisconnected() {
			      }
			   };
			   
			   GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener = 
			   		new GooglePlayServicesClient.OnConnectionFailedListener() {
			      @Override
                 public void onConnectionFailed(ConnectionResult result) {
			      }
			   };
			   
			   panoramaClient = new PanoramaClient(mThis, connectionCallbacks, connectionFailedListener);
			   panoramaClient.connect();
	   	} catch (Exception ex) { U.dumpException(ex); }
	   	return res;
	   }
	}
	
	/**
	 * Audio plays through a VideoView; the button toggles pause and resume only when audio is
	 * already loaded on the intro tab. In every other case it stops the audio or loads it from the
	 * start.
	 */
	private void initAudioPlayer() {
	   autoStartAudio = Const.getAutoplayAudio(this);
      wgVideo = (VideoView) findViewById(R.id.videoview);
      findViewById(R.id.btn_audio).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
               if (hasAudio) {
                  if (tabId == ID_INTRO && isAudioLoaded) {
                     if (isPlaying)
                        pauseAudioPlayback();
                     else
                        resumeAudioPlayback();
                  } else {
                     if (isPlaying)
                        stopAudioPlayback();
                     else
                        startAudioPlayback();
                  }
               }
            } catch (Exception ex) { U.dumpException(mThis, ex); }
			}
		});
      // Starts playback once the path set by startAudioPlayback is ready, unless it is already
      // running.
      wgVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
         @Override
         public void onPrepared(MediaPlayer mp) {
            try {
               if (!wgVideo.isPlaying())
                  wgVideo.start();
            } catch (Exception ex) { U.dumpException(mThis, ex); }
         }
      });
      // Completion and error both pause rather than stop, so isAudioLoaded stays true and the next
      // tap on the intro tab resumes instead of reloading.
      wgVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         @Override
         public void onCompletion(MediaPlayer mp) {
            try {
               pauseAudioPlayback();
            } catch (Exception ex) { U.dumpException(mThis, ex); }
         }
      });    
      wgVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
         @Override
         public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
               pauseAudioPlayback();
            } catch (Exception ex) { U.dumpException(mThis, ex); }
            // Returning true marks the error as handled, so the view shows no error dialog of its
            // own.
            return true;
         }
      });
	}

	/**
	 * Does nothing when no audio file matches the current intro page.
	 */
	private void startAudioPlayback() {
	   String audiopath = getAudioPath();
      if (audiopath != null) {
         wgVideo.setVideoPath(audiopath);
         isAudioLoaded = true;
         resumeAudioPlayback(); // all icons/texts are updated in resume() and pause()
      }
   }
   
   private void stopAudioPlayback() {
      wgVideo.stopPlayback();
      isAudioLoaded = false;
      isPlaying = false;
      ((ImageView) findViewById(R.id.btn_audio)).setImageResource(R.drawable.icon_playaudio);
   }
   
   private void resumeAudioPlayback() {
      wgVideo.start();
      isPlaying = true;
      ((ImageView) findViewById(R.id.btn_audio)).setImageResource(R.drawable.icon_pauseaudio);
   }

   private void pauseAudioPlayback() {
      wgVideo.pause();
      isPlaying = false;
      ((ImageView) findViewById(R.id.btn_audio)).setImageResource(R.drawable.icon_playaudio);
   }
   
   /**
    * Called when the intro tab shows a new page. If audio was idle and autoplay is off it stays
    * stopped, with its loaded state cleared so the next tap loads the new page's file. Otherwise
    * playback restarts with the new page's file.
    */
   protected void onNewWebpageSetNewAudioPlayback() {
	   boolean hasAudio = showHideAudioPlayerButton();
		if (hasAudio) {
			if (!isPlaying && !autoStartAudio)
				stopAudioPlayback();
			else
				startAudioPlayback();
		}
	}
	
	/**
	 * The button shows only with the toolbar on, audio present, the intro tab current and a file
	 * for the current page. Showing it may start autoplay; hiding it stops any playback. The
	 * result tells the caller whether audio applies.
	 */
	private boolean showHideAudioPlayerButton() {
	   boolean show = false;
	   View btn = findViewById(R.id.btn_audio);
	   if (toolbarIsShowing && hasAudio && tabId == ID_INTRO) {
	      show = getAudioPath() != null;
	   }
	   if (show) { 
         if (btn.getVisibility() != View.VISIBLE)
            findViewById(R.id.btn_audio).setVisibility(View.VISIBLE);
         if (autoStartAudio && !isPlaying)
            startAudioPlayback();
	   } else { 
	      if (btn.getVisibility() == View.VISIBLE)
	         findViewById(R.id.btn_audio).setVisibility(View.GONE);
	      if (isPlaying)
            stopAudioPlayback();
	   }
	   return show;
	}

   /**
    * Audio files are matched to intro pages by position. Example: two audio files while intro
    * shows page index 2; 2 is not less than 2, so the result is null and no audio is offered.
    * Before the intro tab exists, index 0 is used.
    */
   private String getAudioPath() {
      String path = null;
      if (tabFile_Audio.size() != 0) {
         int idx = 0;
         TabIntro tabIntro = (TabIntro) getLocalActivityManager().getActivity(TAG_INTRO);
         if (tabIntro != null)
            idx = tabIntro.getCurrentIdx();
         if (idx < tabFile_Audio.size())
            path = tabFile_Audio.get(idx).getAbsolutePath();
      }
      return path;
   }

   private void viewPanaoramaIfAvailable() {
   	if (panoramaIntent != null) {
   		startActivity(panoramaIntent);
		}
   }
   
   /**
    * Uses the footprint tab's own prompt when that tab is alive, so it can refresh itself;
    * otherwise it shows a generic dialog with no tab to update.
    */
   private void promptClearFootprint() {
      TabFpFav tabFootprint = (TabFpFav) getLocalActivityManager().getActivity(TAG_FPFAV);
      if (tabFootprint != null) 
         tabFootprint.popupClearAllFootprint();
      else               
         FpFav.popupClearDialog(this, null);
   }

   private final ArrayList<File> tabFile_Audio = new ArrayList<File>();
	/**
	 * Fixed tab ids, used to index tabSpec, stored as the last tab and compared with tabId; they
	 * differ from TabHost positions.
	 */
	protected static final int ID_INTRO = 0;
	protected static final int ID_ALBUM = 1;
	protected static final int ID_MEDIA = 2;
	protected static final int ID_MAP = 3;
	protected static final int ID_MAPML = 4;
	protected static final int ID_FPFAV = 5;
	/**
	 * Tags given to each tab spec, also used to look up the tab's activity in the
	 * LocalActivityManager.
	 */
	private static final String TAG_INTRO = "Intro";
	private static final String TAG_ALBUM = "Album";
	private static final String TAG_MEDIA = "Media";
	private static final String TAG_MAP = "Map";
	private static final String TAG_MAPML = "MapML";
	private static final String TAG_FPFAV = "FpFav";
	
	private Dialog dialogKeypad;
	private View customButton;
	private KeyListData tagIdNext;
	private KeyListData tagIdPrev;
	private ObjContent objContent;
	private String objId;
	private String tagId;
	private String mapId;
	private TabHost tabhost;
	private int tabIdx_Intro = -1;
	private int tabIdx_Album = -1;
	private int tabIdx_Media = -1;
	private int tabIdx_FpFav = -1;
	private boolean isSpecial = false;
	private boolean isFav = false;
	/**
	 * The id of the current tab, starting at ID_INTRO until setCurrentTab or tabSwitched changes
	 * it.
	 */
	private int tabId = 0;
	/**
	 * Builds a tab with the custom indicator view. If that fails, it retries with the plain
	 * title-and-icon indicator. It returns null only when both attempts throw, in which case
	 * addTab receives null.
	 */
	private static TabHost.TabSpec createTabSpec(Context context, TabHost tabhost, Class<?> cls, String tag, String text, int res) {
		TabHost.TabSpec tab = null;
		try {
	      View tabIndicator = createTabIndicator(context, text, res);
	      tab = tabhost.newTabSpec(tag)
			       .setIndicator(tabIndicator)
			       .setContent(new Intent().setClass(context, cls));
		} catch (Exception ex) { U.dumpException(context, ex); }
		if (tab == null) {
		   try { // fallback: plain indicator with title and icon
		      tab = tabhost.newTabSpec(tag)
		          .setIndicator(text, context.getResources().getDrawable(res))
		          .setContent(new Intent().setClass(context, cls));
		   } catch (Exception ex) { U.dumpException(context, ex); }
		}
		return tab;
	}
	private static View createTabIndicator(Context context, String text, int res) {
	   View v = LayoutInflater.from(context).inflate(R.layout.tab_indicator, null);
      ((TextView) v.findViewById(R.id.text)).setText(text);
      ((ImageView) v.findViewById(R.id.icon)).setImageResource(res);
	   return v;
	}
	
	// option menu
	public boolean onCreateOptionsMenu(Menu menu) {
	   try {
   		MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.menu_guidepage, menu);
		} catch (Exception ex) { U.dumpException(this, ex); }
      return true;
	}

	/**
	 * Menu titles are reloaded for the current language each time the menu opens. The toolbar
	 * item's title and icon show the action that pressing it will take, and feedback appears only
	 * when the site has feedback in this language.
	 */
	public boolean onPrepareOptionsMenu (Menu menu) {
	   try {
   		String text;
   		text = Msg.load(this, R.array.menu_mus_op, lang);
         menu.findItem(R.id.menu_feedback).setTitle(text);
   		text = Msg.load(this, R.array.msg_ConfirmDelFootprintTitle, lang);
         menu.findItem(R.id.menu_clearFootprint).setTitle(text);
         MenuItem menuItem = menu.findItem(R.id.menu_toolbar);
         if (toolbarIsShowing) {
         	text = Msg.load(this, R.array.menu_toolbar_hide, lang);
         	menuItem.setTitle(text);
         	menuItem.setIcon(R.drawable.menu_toolbar_off);
         } else {
         	text = Msg.load(this, R.array.menu_toolbar_show, lang);
         	menuItem.setTitle(text);
         	menuItem.setIcon(R.drawable.menu_toolbar_on);
         }
   		boolean hasFeedback = IxviLioDb.hasFeedback(this, musId, Const.LangCode[lang]);
   		if (hasFeedback)
            menu.findItem(R.id.menu_feedback).setVisible(true);
         else
            menu.findItem(R.id.menu_feedback).setVisible(false);
         menu.findItem(R.id.menu_next).setTitle("next");
         menu.findItem(R.id.menu_prev).setTitle("prev");
		} catch (Exception ex) { U.dumpException(this, ex); }
      return true;  
	}

   public boolean onOptionsItemSelected(MenuItem item) {
      try {
	   	switch (item.getItemId()) {
	   	case R.id.menu_prev:
				gotoTagId(tagIdPrev, false, true);
                break;
   		case R.id.menu_next:
				gotoTagId(tagIdNext, true, true);
                break;
	   	case R.id.menu_feedback:
	   	   Const.startActivityFeedbackList(this, musId, objId, ObjContent.getNameInAnyLang(mThis, musId, objId, lang));
	   		break;
			case R.id.menu_clearFootprint:
	   		promptClearFootprint();
	   		break;
	   	case R.id.menu_toolbar:
	   	   // Flips the toolbar flag, saves it and recomputes both the toolbar and the audio
	   	   // button, since the audio button also depends on the toolbar.
	   	   toolbarIsShowing = !toolbarIsShowing?true:false;
            Const.setShowToolbar(this, toolbarIsShowing);
            showHideToolbar();
            showHideAudioPlayerButton();
	            break;
	   	}
		} catch (Exception ex) { U.dumpException(this, ex); }
      return true;
   }
}
