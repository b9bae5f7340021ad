/*
 * Represents one object of a site, identified by the site id musId and objId, whose files are
 * cached in a per-object folder under the server sdcard path. It resolves the object's display
 * name from the database, falling back through several sources. It compares a per-language update
 * stamp file with the database's last-update value, and lists the cached html, jpg, mp4 and mp3
 * files by extension and language prefix. It also loads POI and micro-location map data on demand.
 * setupPoi must run before the POI getters return anything, and setupName or getNameInAnyLang must
 * run before getPreSetName does.
 */
package ixviLio.Data;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import ixviLio.Const;
import ixviLio.Nearby.GpsLocation;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.Util.DosaMix.ImageUtil;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.Pos;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;

public class ObjContent {
	private final String objId;
	public String getObjId() { return objId; }

	/**
	 * Together with objId this forms the object's identity: every database lookup and the folder
	 * path use both ids.
	 */
	private final String musId; 
	public String getMusId() { return musId; }
	

	private String tagId; 
	public String getTagId() { return tagId; }
	
	private String tagIdFormatted; 
	/**
	 * The substring is computed once and then cached, so later calls ignore their argument. For
	 * example, tagId "T0427A" with substringBy 1 gives "042". If tagId is shorter than 4 or
	 * substringBy is over 4, the exception is swallowed and the field stays null, so the next call
	 * tries again.
	 */
	public String getTagIdFormatted(int substringBy) {
		try {
			if (tagIdFormatted==null && tagId!=null) tagIdFormatted = tagId.substring(substringBy, 4);
		} catch (IndexOutOfBoundsException e) { }
		return tagIdFormatted; 
	}

	/**
	 * This never formats anything itself; the formatted tag shows only if getTagIdFormatted
	 * succeeded earlier, otherwise the raw tagId, otherwise an empty string.
	 */
	public String getTagIdForUI() { return tagIdFormatted!=null ? tagIdFormatted : tagId!=null ? tagId : ""; }
	
	
	private final String dir; 
	public String getDir() { return dir; }
	
	private String name;
	/**
	 * This always queries again and overwrites name, unlike getNameInAnyLang(Activity, int), which
	 * keeps the first name it found even if a different langIdx is passed later.
	 */
	public void setupName(Activity context, int langIdx) {
		name = getNameInAnyLang(context, musId, objId, langIdx);
	}
	public String getPreSetName() {
		return name;
	}
	public String getNameForUI() {
		return name!=null ? name : "";
	}
	public String getNameInAnyLang(Activity context, int langIdx) {
		if (name==null) name = getNameInAnyLang(context, musId, objId, langIdx);
		return name;
	}
	/**
	 * Fallback order: the name in the requested language, then any language's name in the
	 * database, then fixed texts chosen by objId, and finally the no-name message.
	 */
	public static String getNameInAnyLang(Activity context, String musId, String objId, int langIdx) {
		String name;
		name = IxviLioDb.getName(context, musId, objId, Const.LangCode[langIdx]);
		if (name==null || name.length()==0) {
			name = IxviLioDb.getFirstAvailableName(context, musId, objId);
		}
		if (name==null || name.length()==0) {
			// A SiteContent is built only when both database lookups came back empty; ids 000001
			// to 000004 take home button names 0 to 3.
			SiteContent siteOfThisObj = new SiteContent(context, musId);
			if (objId.contentEquals("111111")) 			//How to use? 
				name = Msg.load(context, R.array.menu_howtouse, langIdx);
			else if (objId.contentEquals("000001")) 
				name = siteOfThisObj.getHomeButtonName(context, 0, langIdx);
			else if (objId.contentEquals("000002")) 
				name = siteOfThisObj.getHomeButtonName(context, 1, langIdx);
			else if (objId.contentEquals("000003")) 
				name = siteOfThisObj.getHomeButtonName(context, 2, langIdx);
			else if (objId.contentEquals("000004")) 
				name = siteOfThisObj.getHomeButtonName(context, 3, langIdx);
			else 
				name = Msg.load(context, R.array.msg_noname, langIdx);
		} 
		// Stored names use ";" in place of line breaks, so each one becomes "\n" here.
		return U.replace(";", "\n", name);	//data限制設 ;
	}


	private ArrayList<GpsLocation> poiList;
	private GpsLocation poiMain;
	private boolean showAllPoi = false;
	private Pos positionOnMLMap;
	
	/**
	 * Status codes returned by checkLastUpdateStatus; lastUpdateStatus stays -1 until that method
	 * runs.
	 */
	static final public int LastUpdateSame_HasFile = 0;
	static final public int LastUpdateSame_NoFile = 1;
	static final public int LastUpdateDiff_CheckSvr = 2;
	private int lastUpdateStatus = -1;


	static private final int size_icon = 256;

	public ObjContent(Activity context, String musId, String objId) {
		if (context==null || musId==null || objId==null) throw new InvalidParameterException();
		this.musId = musId; 
		this.objId = objId;
		// dir ends with a separator, so file names such as "logo.png" are appended directly.
		this.dir = U.concatenate(Const.getServerSdcardFp(context), musId, File.separator, objId, File.separator);
	}

	public ObjContent(Activity context, String musId, String objId, String tagId) {
		if (context==null || musId==null || objId==null) throw new InvalidParameterException();
		this.musId = musId; 
		this.objId = objId;
		this.tagId = tagId;
		this.dir = U.concatenate(Const.getServerSdcardFp(context), musId, File.separator, objId, File.separator);
	}

	public String toString() {
		return U.concatenate(musId, "-", objId);
	}

	
	/***
	 * 檢查lastUpdate是否相同, 以及objId資料夾內是否有內容物
	 * @return LastUpdateSame_HasFile / LastUpdateSame_NoFile / LastUpdateDiff_CheckSvr
	 */
	public int checkLastUpdateStatus(Activity context, int langIdx, boolean forDeaf) {
		// HasFile needs both a matching update stamp and matching content files; a stale stamp
		// skips the file check altogether.
		if (isLastUpdateSame(context, langIdx)) {				
			if (hasContent(langIdx, forDeaf)) {		
				lastUpdateStatus = LastUpdateSame_HasFile;
			} else {
				lastUpdateStatus = LastUpdateSame_NoFile;
			}
		} else {
			lastUpdateStatus =LastUpdateDiff_CheckSvr;
		} 
		return lastUpdateStatus;
	}
	
	
	/***
	 * @return true if lastUpdate is exist && same, else false
	 */
	public boolean isLastUpdateSame(Activity context, int langIdx) {	
		if (langIdx<0 || langIdx>Const.LangCode.length) throw new InvalidParameterException();
		boolean res = false;
		try {
			//從sdcard取得lastUpdate, 如果沒有會拋出FileNotFoundException
			String lastUpdateSD = FileUtil.readFile(U.concatenate(dir, "_", Const.LangCode[langIdx], "_update.txt"));
			
			//從DB取得lastUpdate, 如果沒有, 就用DB版本
			String lastUpdateSVR = 
					IxviLioDb.getLastUpdate(context, musId, objId); 
			
			// When the object has no last-update value of its own, the database version serves as
			// the value to compare against.
			if (lastUpdateSVR==null || lastUpdateSVR.length()==0) 
				lastUpdateSVR = Const.getDbVer(context); 
			// Only exact string equality counts as up to date; a missing stamp file ends up in the
			// FileNotFoundException catch and leaves the result false.
			if (lastUpdateSVR!=null && lastUpdateSD!=null && lastUpdateSD.contentEquals(lastUpdateSVR)) res = true;
		} catch (FileNotFoundException e) { } catch (Exception e) { U.dumpException(context, e); }
		return res; 
	}

	
	public Bitmap getIcon() {
		Bitmap res = null; 
		try {
			// The icon is loaded within 256x256 bounds; the method returns null if the folder or
			// file is missing, or on any error including running out of memory.
			res = ImageUtil.loadBitmap(
					U.concatenate(dir, "logo.png"), size_icon, size_icon);
		} catch (Resources.NotFoundException e) { //objId的資料夾有可能還不存在
		} catch (Exception e) { U.dumpException(e);
		} catch (OutOfMemoryError e) { U.dumpException(e); }
		return res; 
	}

	
	/***
	 * 檢查objId資料夾內, 是否有內容物(html/jpg/video)
	 * @param langIdx
	 * @param forDeaf
	 * @return 有檔案->true, 資料夾還不存在->false
	 */
	public boolean hasContent(int langIdx, boolean forDeaf) {
		boolean res = false; 
		try {
			String[] extFilter = new String[] { "html", "jpg", "mp4", "mp3" }; 	//有可能是 video 或影像
			String[] prefixFilter;  
			if (forDeaf) {
				// For deaf users, files starting with "signlanguage" also count as content,
				// alongside those starting with the language code.
				prefixFilter = new String[] { Const.LangCode[langIdx], "signlanguage" };
			} else {
				prefixFilter = new String[] { Const.LangCode[langIdx] };
			}
			res = FileUtil.containsFiles(dir, extFilter, prefixFilter, null);
		} catch (FileNotFoundException e) { //objId的資料夾有可能還不存在
		} catch (Exception e) { U.dumpException(e); }
		return res; 
	}
	

	/***
	 * @param filetype: 0/1/2/3 = html / image / video / all media files
	 * @return 一個資料夾內有多個檔案, 回傳Arraylist
	 */
	public ArrayList<File> getContentList(int filetype, int langIdx, boolean forDeaf) {
		ArrayList<File> files = null; 

		try {			
			String[] extFilter = null;

			if (filetype==0) {
				extFilter = new String[] { "html" };
			} else if (filetype==1) {
				extFilter = new String[] { "jpg" };					
			} else if (filetype==2) {
				extFilter = new String[] { "mp4" };					
			} else if (filetype==3) {
				extFilter = new String[] { "mp4", "mp3" };					
			}

			String[] prefixFilter;
			// The sign-language prefix replaces the language prefix only for filetype 2; filetype
			// 3 still filters by language code.
			if (forDeaf && filetype==2) {
				prefixFilter = new String[] { "signlanguage" };
			} else {
				prefixFilter = new String[] { Const.LangCode[langIdx] };
			}

			files = FileUtil.getFilelist(dir, extFilter, prefixFilter);
			
			if (files!=null && files.size()>0) {
				// File's natural ordering sorts by path, so the files come back in file-name
				// order. The result is null if the folder does not exist yet.
				java.util.Collections.sort(files);
			}

		} catch (FileNotFoundException e) { //objId的資料夾有可能還不存在
		} catch (Exception e) { U.dumpException(e); }
		return files; 
	}
	
	
	private static final String file_panorama = "panorama.jpg";
	public File getPanoramaFile() {
		// The panorama has one fixed file name shared by all languages.
		return new File(U.concatenate(dir, file_panorama));
	}
	
	
	public boolean hasPanorama() {
		return getPanoramaFile().exists();
	}
	
	
	public Uri getPanoramaFileUri() {
		return Uri.fromFile(getPanoramaFile()); 
	}
	
	
	public void setupPoi(Activity context, boolean iconOfMapNeeded, int langIdx) {
		poiMain = IxviLioDb.getPoiOfObj(context, musId, objId); 
		showAllPoi = IxviLioDb.getPoiShowAll(context, musId, objId); 
		// With showAllPoi set, the site's whole POI list is loaded. Otherwise the list holds just
		// the main POI. If there is no main POI, poiList keeps its previous value.
		if (showAllPoi) {
			poiList = IxviLioDb.getPoiList(context, musId, 2);
		} else if (poiMain!=null) {
			poiList = new ArrayList<GpsLocation>();
			poiList.add(poiMain);
		}
		
		if (poiList!=null) {
			for (GpsLocation p : poiList) {
				try {
					// Each POI is set up separately, so a failure is logged and the loop moves on
					// to the rest.
					p.setupInfo(context);
					p.setupName(context, langIdx);
					if (iconOfMapNeeded) p.setupIconAndMapMarker(context);
				} catch (Exception e) { U.dumpException(context, e); 
				}		
			}
		}
	}
	

	public boolean showAllPoi() {
		return showAllPoi;
	}
	
	
	public GpsLocation getPoiMain() {
		return poiMain; 
	}
	
	
	public ArrayList<GpsLocation> getPoiList() {
		return poiList; 
	}
	
	
	public boolean hasPoi() {
		// A non-null main POI is enough for true, even when poiList is null.
		return poiMain==null ? (poiList!=null && poiList.size()>0) : true ; 
	}
	
	
	public boolean hasPositionOnMicroLocationMap(Activity context) {
		// The position is cached lazily; a null result from the database is queried again on each
		// call.
		if (positionOnMLMap==null) positionOnMLMap = IxviLioDb.getPositionOnMicroLocationMap(context, musId, objId); 
		return positionOnMLMap==null ? false : positionOnMLMap.hasPos(); 
	}
	
	
	public Pos getPositionOnMicroLocationMap(Activity context) {
		if (positionOnMLMap==null) positionOnMLMap = IxviLioDb.getPositionOnMicroLocationMap(context, musId, objId); 
		return positionOnMLMap;
	} 
	
	
	public boolean showMicroLocationMapOnly(Activity context) {
		// Unlike the position, this flag is not cached and hits the database each time.
		return IxviLioDb.showMicroLocationMap(context, musId, objId); 
	} 
	
}
