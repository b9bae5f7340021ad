/*
 * Resolves one site's folders on external storage from a server address, a server root and a site
 * id, then loads that site's name, colours and images from files there or from IxviLioDb. When a
 * file or database entry is missing, it falls back to bundled drawables or localized menu strings.
 * The constructors build dir, dirSiteContent (the "000000" asset subfolder) and screenWidth, which
 * every later getter depends on; bitmaps are decoded against screenWidth, or half of it for home
 * buttons. Most getters take idxlang as an index into Const.LangCode and build file names of the
 * form <lang>_<suffix>. Static helpers list every site stored on the device and build asset paths
 * for micro-location maps and AR patterns or models.
 */
package ixviLio.Data;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import ixviLio.Const;
import ixviLio.Nearby.GpsLocation;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.Util.DosaMix.ImageUtil;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 *
 * @usage Query files and info in ExternalStorage of a specific site
 *
 */
public class SiteContent{
	
	/**
	 * dir is the site folder and ends with a separator; dirSiteContent is dir plus "000000/",
	 * where the per-language assets live; dirReadable is svrIp/svrRoot/musId with no storage
	 * prefix.
	 */
	private final String svrIp, svrRoot, musId, dir, dirSiteContent, dirReadable;
    /**
     * Home button colour used by getHomeButtonColor when the database has no colour for a button.
     */
    private static final String color_HomeButton = "#185ba7";
    /**
     * Set once by each constructor and used as the decode width for every bitmap, halved for home
     * button pictures.
     */
    private int screenWidth = 0;
    /**
     * Width and height used to decode logo.png in getIcon.
     */
    private final static int size_icon = 256;
    /**
     * Filled lazily by the instance getNameInAnyLang, so the language of the first call wins and
     * later calls with another idxlang return the same cached text.
     */
    private String name;
    /**
     * Only set and read through setPoi and getPoi; no other method here uses it.
     */
    private GpsLocation poi;

    /**
     * Reads the server address and root from Const and rejects a null activity or musId. For
     * example, svrIp "a", svrRoot "b" and musId "12" give dirReadable "a/b/12" and dirSiteContent
     * equal to dir + "000000/".
     */
    public SiteContent(Activity activity, String musId){
        if(activity==null || musId==null){
            throw new InvalidParameterException();
        }

        this.musId = musId;

        svrIp = Const.getSvrIp(activity);
        svrRoot = Const.getSvrRoot(activity);

        dir = U.concatenate(Const.getServerSdcardFp(activity, svrIp, svrRoot), musId, File.separator);
        dirSiteContent = U.concatenate(dir, "000000", File.separator);

        dirReadable = U.concatenate(svrIp, File.separator, svrRoot, File.separator, musId);

        DisplayMetrics dm = U.getScreenDimensions(activity);
        screenWidth = dm.widthPixels;
    }
	
	/**
	 * Takes the server parts from the caller, as makeListWithoutSpecial does with the folder names
	 * it finds, instead of reading them from Const.
	 */
	public SiteContent(Activity activity, String svrIp, String svrRoot, String musId){
        if(svrIp==null || svrRoot==null || musId==null){
            throw new InvalidParameterException();
        }
		this.svrIp = svrIp;
		this.svrRoot = svrRoot;
		this.musId = musId;
		
		dir = U.concatenate(Const.getServerSdcardFp(activity, svrIp, svrRoot), musId, File.separator);
		dirSiteContent = U.concatenate(dir, "000000", File.separator);
        dirReadable = U.concatenate(svrIp, File.separator, svrRoot, File.separator, musId);
        
        DisplayMetrics dm = U.getScreenDimensions(activity);
        screenWidth = dm.widthPixels;
	}

    /**
     * Lets a list of sites show each one by its svrIp/svrRoot/musId path.
     */
    @Override
    public String toString() {
        return dirReadable;
    }

    public String getSiteId(){
		return musId;
	}
	
	public String getSiteDir(){
		return dir;
	}
	
	public String getSiteDirReadable(){
		return dirReadable;
	}
	
	/**
	 * Delegates to the static overload once and caches the result in name.
	 */
	public String getNameInAnyLang(Activity activity, int idxlang){
        if(name == null)
            name = SiteContent.getNameInAnyLang(activity, musId, idxlang);
        return name;
	}

    /**
     * Site "999" gets the localized menu_goto label. Any other site first tries its "000000" name
     * in the requested language, then the first name available in any language, and finally the id
     * itself. Semicolons become line breaks, so "Big;Zoo" is shown as "Big\nZoo". idxlang is not
     * range-checked here.
     */
    public static String getNameInAnyLang(Activity activity, String musId, int idxlang){
        String name;
        if (musId.contentEquals("999"))
            name = Msg.load(activity, R.array.menu_goto, idxlang);
        else{
            name = IxviLioDb.getName(activity, musId, "000000", Const.LangCode[idxlang]);

            if (name == null || name.length() == 0) // if that language is unavailable
                name = IxviLioDb.getFirstAvailableName(activity, musId, "000000");

            if (name != null && name.length() != 0)
                name = U.replace(";", "\n", name);
            else
                name = musId;
        }
        return name;
    }
	
	/**
	 * Decodes 000000/logo.png at 256 by 256. A NotFoundException is ignored; other exceptions and
	 * out-of-memory errors are logged. Any failure yields null.
	 */
	public Bitmap getIcon(){
        Bitmap res = null;
        try {
            res = ImageUtil.loadBitmap(U.concatenate(dir, "000000", File.separator, "logo.png"), SiteContent.size_icon, SiteContent.size_icon);
        } catch (Resources.NotFoundException e) {
        } catch (Exception e) {
            U.dumpException(e);
        } catch (OutOfMemoryError e) {
            U.dumpException(e);
        }
        return res;
	}

    /**
     * Reads <lang>_color.txt from the asset folder, where the leading "#" is optional: "ff0000" is
     * parsed as "#ff0000". A missing file, an unparseable colour or an out-of-range idxlang all
     * leave the result white.
     */
    public int getSiteTextColor(Activity activity, int idxlang){
        int color = Color.WHITE;

        try
        {
            if(idxlang>=0 && idxlang<Const.LangCode.length)
            {
                String filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_", "color.txt");
                String colorStr = FileUtil.readFile(filename);
                if(colorStr != null && colorStr.length()>0) {
                    if (colorStr.startsWith("#"))
                        color = Color.parseColor(colorStr);
                    else
                        color = Color.parseColor("#"+colorStr);
                }
            }
        }catch (FileNotFoundException e){}
            catch (IllegalArgumentException e){}
            catch (Exception e){
                U.dumpException(e);
            }

        return color;
    }

    /**
     * Priority: site logo with text, then plain site logo, then the logo bundled in the app
     */
    public boolean willUseSiteLogoWithTxt(int idxlang, Resources resource, Boolean sid)
    {
        String filename;
        // Returns true when <lang>_logo_withtxt.jpg exists. Returns false when only
        // <lang>_logo.jpg exists, so a site's plain logo wins over the bundled text logo.
        // Otherwise it returns true only when sid is true and the app package has a
        // main_logo_withtxt drawable. Any exception, such as an out-of-range idxlang, gives false.
        try
        {
            filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_logo_withtxt.jpg");
            File f = new File(filename);
            if (f.exists()) return true;

            //then check if site developer provide logo but not logo_withtxt
            filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_logo.jpg");
            f = new File(filename);
            if (f.exists()) return false;

            // sid is a Boolean and is unboxed here.
            if(sid)
            {
                int rid = resource.getIdentifier("main_logo_withtxt", "drawable", "ixviLio.jenwen.kidcards.free");
                if(rid != 0) return true;
            }
        }
        catch (Exception e)
        {
            U.dumpException(e);
        }
        return false;
    }

    /**
     * Returns null when <lang>_logo_withtxt.jpg is absent or fails to decode; the -1 and
     * screenWidth are passed to ImageUtil unchanged.
     */
    public Bitmap getSiteLogoWithTxtFromSdcard(int idxlang){
        Bitmap res = null;
        try{
            String filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_logo_withtxt.jpg");
            File f = new File(filename);
            if(f.exists())
            {
                res = ImageUtil.loadBitmap(filename, -1, screenWidth);
            }
        }
        catch (Resources.NotFoundException e) {}
        catch (Exception e){
            U.dumpException(e);
        }
        catch (OutOfMemoryError e) {
            U.dumpException(e);
        }

        return res;
    }

    /**
     * Looks up main_logo_withtxt by name in the app package rather than through R. Any failure
     * while decoding leaves the result null.
     */
    public Bitmap getSiteLogoWithTxtFromApk(Resources resource){
        Bitmap res = null;
        try{
            int rid = resource.getIdentifier("main_logo_withtxt", "drawable", "ixviLio.jenwen.kidcards.free");
            res = ImageUtil.loadBitmap(resource, rid, 0, screenWidth);
        }
        catch (Resources.NotFoundException e) {}
        catch (Exception e){
            U.dumpException(e);
        }
        catch (OutOfMemoryError e) {
            U.dumpException(e);
        }

        return res;
    }

    public Bitmap getSiteLogoBlankFromSdcard(int idxlang){
        Bitmap res = null;
        try{
            String filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_logo.jpg");
            File f = new File(filename);
            if(f.exists())
            {
                res = ImageUtil.loadBitmap(filename, 0, screenWidth);
            }
        }
        catch (Resources.NotFoundException e) {}
        catch (Exception e){
            U.dumpException(e);
        }
        catch (OutOfMemoryError e) {
            U.dumpException(e);
        }

        return res;
    }

    public Bitmap getSiteLogoBlankFromApk(Resources resource){
        Bitmap res = null;
        try{
            res = ImageUtil.loadBitmap(resource, R.drawable.main_logo, 0, screenWidth);
        }
        catch (Resources.NotFoundException e) {}
        catch (Exception e){
            U.dumpException(e);
        }
        catch (OutOfMemoryError e) {
            U.dumpException(e);
        }

        return res;
    }

    /**
     * Prefers the site's <lang>_logo.jpg and falls back to the bundled main_logo when that returns
     * null.
     */
    public Bitmap getSiteLogoBlank(int idxlang, Resources resource){
        Bitmap res = getSiteLogoBlankFromSdcard(idxlang);
        if(res == null)
            res = getSiteLogoBlankFromApk(resource);
        return res;
    }

    /**
     * Loads the site's <lang>_home.jpg and falls back to the bundled main_lpic when the file is
     * missing or fails to load.
     */
    public Bitmap getSiteHome(int idxlang, Resources resource){
        Bitmap res = null;
        try{
            String filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_home.jpg");
            File f = new File(filename);
            if(f.exists())
            {
                res = ImageUtil.loadBitmap(filename, 0, screenWidth);
            }
        }
        catch (Resources.NotFoundException e) {}
        catch (Exception e){
            U.dumpException(e);
        }
        catch (OutOfMemoryError e) {
            U.dumpException(e);
        }

        if (res == null)
        {
            try{
                res = ImageUtil.loadBitmap(resource, R.drawable.main_lpic, 0, screenWidth);
            }
            catch (Resources.NotFoundException e) {}
            catch (Exception e){
                U.dumpException(e);
            }
            catch (OutOfMemoryError e) {
                U.dumpException(e);
            }
        }
        return res;
    }

	/**
	 * Loads <lang>_background.jpg, else the bundled main_bg. The fallback has no separate
	 * NotFoundException branch, so a missing drawable is logged through the Exception branch.
	 */
	public Bitmap getSiteBg(int idxlang, Resources resource){
        Bitmap res = null;
        try{
            String filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_background.jpg");
            File f = new File(filename);
            if(f.exists())
            {
                res = ImageUtil.loadBitmap(filename, 0, screenWidth);
            }
        }
        catch (Resources.NotFoundException e) {}
        catch (Exception e){
            U.dumpException(e);
        }
        catch (OutOfMemoryError e) {
            U.dumpException(e);
        }

        if(res == null)
        {
            try{
                res = ImageUtil.loadBitmap(resource, R.drawable.main_bg, 0, screenWidth);
            }
            catch (Exception e){
                U.dumpException(e);
            }
            catch (OutOfMemoryError e) {
                U.dumpException(e);
            }
        }
        return res;
	}
	
	/**
	 * Buttons 0 to 3 map to entry ids "000001" to "000004" for the database label, with semicolons
	 * turned into line breaks. An empty or missing label falls back to the localized profile,
	 * service, floor plan or how-to-use menu text. Any other whichButton gives "". idxlang is not
	 * caught if out of range.
	 */
	public String getHomeButtonName(Activity activity, int whichButton, int idxlang) {
        String name = null;
        if (whichButton == 0) {
            name = IxviLioDb.getButtonName(activity, musId, "000001", Const.LangCode[idxlang]);
        } else if (whichButton == 1) {
            name = IxviLioDb.getButtonName(activity, musId, "000002", Const.LangCode[idxlang]);
        } else if (whichButton == 2) {
            name = IxviLioDb.getButtonName(activity, musId, "000003", Const.LangCode[idxlang]);
        } else if (whichButton == 3) {
            name = IxviLioDb.getButtonName(activity, musId, "000004", Const.LangCode[idxlang]);
        }

        if (name != null && name.length() > 0) {
            name = U.replace(";", "\n", name);
        } else {
            if (whichButton == 0)
                name = Msg.load(activity, R.array.menu_profile, idxlang);
            else if (whichButton == 1)
                name = Msg.load(activity, R.array.menu_service, idxlang);
            else if (whichButton == 2)
                name = Msg.load(activity, R.array.menu_floorplan, idxlang);
            else if (whichButton == 3)
                name = Msg.load(activity, R.array.menu_howtouse, idxlang);
            else
                name = "";
        }

        return name;
    }

    /**
     * Uses the same button-to-entry mapping as getHomeButtonName, with an optional leading "#" on
     * the stored colour. A missing colour gives #185ba7. A malformed colour string throws
     * IllegalArgumentException out of this method, because nothing here catches it.
     */
    public int getHomeButtonColor(Activity activity, int whichButton, int idxlang){
        String name = null;
        if(whichButton == 0){
            name = IxviLioDb.getButtonColor(activity, this.musId, "000001", Const.LangCode[idxlang]);
        }else if(whichButton == 1){
            name = IxviLioDb.getButtonColor(activity, this.musId, "000002", Const.LangCode[idxlang]);
        }else if(whichButton == 2){
            name = IxviLioDb.getButtonColor(activity, this.musId, "000003", Const.LangCode[idxlang]);
        }else if(whichButton == 3){
            name = IxviLioDb.getButtonColor(activity, this.musId, "000004", Const.LangCode[idxlang]);
        }

        int color;
        if(name!=null && name.length()>0)
        {
            if(name.startsWith("#"))
                color = Color.parseColor(name);
            else
                color = Color.parseColor("#"+name);
        }
        else
            color = Color.parseColor(SiteContent.color_HomeButton);

        return color;
    }
	
	/**
	 * Loads <lang>_00000N.png for button N-1 at half the screen width. For a whichButton outside 0
	 * to 3, filename stays null, so new File throws NullPointerException; that is logged and the
	 * fallback runs.
	 */
	public Bitmap getHomeButtonPic(Activity activity, int whichButton, int idxlang){
        Bitmap res = null;
        String filename = null;
        try{
            if(whichButton == 0){
                filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_", "000001", ".png");
            }else if(whichButton == 1){
                filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_", "000002", ".png");
            }else if(whichButton == 2){
                filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_", "000003", ".png");
            }else if(whichButton == 3){
                filename = U.concatenate(dirSiteContent, Const.LangCode[idxlang], "_", "000004", ".png");
            }
            File f = new File(filename);
            if(f.exists())
            {
                res = ImageUtil.loadBitmap(filename, 0, screenWidth/2);
            }
        }
        catch (Exception e){
            U.dumpException(e);
        }
        catch (OutOfMemoryError e) {
            U.dumpException(e);
        }

        // Falls back to the drawables main_btn1 to main_btn4, looked up by name. rid stays 0 for
        // unknown buttons, so the result remains null.
        if(res==null)
        {
            try{
                Resources resource = activity.getResources();
                int rid = 0;
                if(whichButton == 0) 			rid = resource.getIdentifier("main_btn1", "drawable" , "ixviLio.jenwen.kidcards.free");
                else if(whichButton == 1)		rid = resource.getIdentifier("main_btn2", "drawable" , "ixviLio.jenwen.kidcards.free");
                else if(whichButton == 2)		rid = resource.getIdentifier("main_btn3", "drawable" , "ixviLio.jenwen.kidcards.free");
                else if(whichButton == 3)		rid = resource.getIdentifier("main_btn4", "drawable" , "ixviLio.jenwen.kidcards.free");

                if(rid != 0)
                    res = ImageUtil.loadBitmap(resource, rid, 0, screenWidth/2);
            }
            catch (Exception e){
                U.dumpException(e);
            }
            catch (OutOfMemoryError e) {
                U.dumpException(e);
            }
        }

        return res;
	}
	
	/**
	 * Walks three folder levels below the external root (server address, server root, then site)
	 * and makes one SiteContent per site folder. Any exception stops the walk, is logged, and
	 * returns the sites collected so far.
	 */
	public static ArrayList<SiteContent> makeListWithoutSpecial(Activity activity){
		ArrayList<SiteContent> res = new ArrayList<SiteContent>();
        try {
            String fpRoot = Const.getFpExternalRoot();
            ArrayList<String> svrIpAL = FileUtil.getFolderList(fpRoot, false, false);
            for (String svrIp: svrIpAL) {
                ArrayList<String> svrRootAL = FileUtil.getFolderList(U.concatenate(fpRoot, File.separator, svrIp), false, false);
                for (String svrRoot: svrRootAL) {
                    ArrayList<String> musAL = FileUtil.getFolderList(U.concatenate(fpRoot, File.separator, svrIp, File.separator, svrRoot), false, false);
                    for (String mus: musAL) {
                        // Leaves out the special sites "999" and "901".
                        if (mus.contentEquals("999") || mus.contentEquals("901")) continue;

                        SiteContent site = new SiteContent(activity, svrIp, svrRoot, mus);
                        res.add(site);
                    }
                }
            }
        }
        catch (Exception e) {
            U.dumpException(activity, e);
        }
		return res;
	}
	
	/**
	 * Scans the site folder's subfolders for any jpg, mp3, mp4 or html file and stops at the first
	 * match. An exception gives false.
	 */
	public boolean hasFiles(){
        try {
            boolean res = false;
            ArrayList<String> folders = FileUtil.getFolderList(dir, false, false);
            if (folders != null) {
                for (String f : folders) {
                    // Names of exactly six characters, such as "000000" or "222222", are asset
                    // folders and are skipped; every other subfolder is checked.
                    if (f.length() == 6) continue;
                    String subfp = dir + f;
                    if (FileUtil.containsFiles(subfp, new String[]{"jpg", "mp3", "mp4", "html"}, null, null)) {
                        res = true;
                        break;
                    }
                }
            }
            return res;
        } catch (Exception e){
            U.dumpException(e);
        }
        return false;
    }
	
	/**
	 * Empties every subfolder except the six-character asset folders, then clears the stored last
	 * sync version for each language the database lists for this site. Returns true only when both
	 * steps finish without an exception.
	 */
	public boolean actionDeleteAll(Activity activity){
        boolean res = false;
        try {
            //1. delete all files
            ArrayList<String> folders = FileUtil.getFolderList(dir, false, false);
            if (folders != null) {
                for (String f : folders) {
                    if (f.length() == 6) continue;
                    String subfp = dir + f;
                    FileUtil.deleteAllInFolder(subfp);
                }
            }
            //2. remove all related last sync version
            ArrayList<String> data = IxviLioDb.getLangCodeAL(activity, musId);
            if (data != null) {
                for (String lang : data) {
                    Const.resetLastSyncVer(activity, svrIp, svrRoot, musId, lang);
                }
            }
            res = true;
        } catch (Exception e){
            U.dumpException(activity, e);
        }
        return res;
    }

    public void setPoi(GpsLocation poi) {
        this.poi = poi;
    }

    public GpsLocation getPoi() {
        return poi;
    }

    /**
     * Builds <sdcard>/<sid>/222222/<lang>_mlmap.jpg. It uses the one-argument
     * Const.getServerSdcardFp instead of the server parts the constructors use.
     */
    public static String getMicroLocationBg(Activity activity, String sid, int idxlang){
        return U.concatenate(Const.getServerSdcardFp(activity)
                            , sid
                            , File.separator
                            , "222222"
                            , File.separator
                            , Const.LangCode[idxlang]
                            , "_mlmap.jpg");
    }

    /**
     * Builds <sdcard>/<sid>/222222/ml_<micLoc>.png; unlike getMicroLocationBg, the name carries no
     * language prefix.
     */
    public static String getMicroLocationOverlay(Activity activity, String sid, String micLoc){
        return U.concatenate(Const.getServerSdcardFp(activity)
                            , sid
                            , File.separator
                            , "222222"
                            , File.separator
                            , "ml_"
                            , micLoc
                            , ".png");
    }

    /**
     * Builds pattern.xml inside the site's "000000" asset folder.
     */
    public static String getArPattern(Activity activity, String sid){
        return U.concatenate(Const.getServerSdcardFp(activity)
                                , sid
                                , File.separator
                                , "000000"
                                , File.separator
                                , "pattern.xml");
    }

    /**
     * Builds <sdcard>/<sid>/<mid>/3d_model, with no trailing separator, so callers must add one
     * before appending a file name.
     */
    public static String getArModelFolder(Activity activity, String sid, String mid){
        return U.concatenate(Const.getServerSdcardFp(activity)
                                , sid
                                , File.separator
                                , mid
                                , File.separator
                                , "3d_model");
    }
}
