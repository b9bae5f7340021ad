/*
 * Holds one activity's identity, its start and end window, and the items that must be collected
 * for it. The constructor checks the required strings, formats both dates for display, and decides
 * once whether the current time falls inside the window. Callers add items through
 * addCollectionItem. Completion is counted lazily: the first call to getReadableCompleteStatus,
 * getCompleteCount or isComplete asks every item whether it is collected and caches that count,
 * and later calls reuse it.
 */
package ixviLio.Activity;

import android.content.Context;

import ixviLio.Util.DosaMix.TimeUtil;
import ixviLio.Util.DosaMix.U;

import java.security.InvalidParameterException;
import java.util.ArrayList;

//--------------------------------------------------------------------------------------------------
/** Data class for an Activity. */
public class ActivityData {
    private final String id, lang, label;
    /**
     * sdateStr and edateStr start as the raw constructor strings and are replaced by the formatted
     * time only when parsing succeeds.
     */
    private String name, desc, finish, readableCompleteStatus, sdateStr, edateStr;
    /**
     * -1 means the completion count has not been computed yet; setupCompleteStatus replaces it
     * with a count from 0 up to the collection size, and nothing sets it back to -1.
     */
    private int collectionCount = -1;
    /**
     * Fixed at construction from the clock at that moment and never re-evaluated, so an object
     * kept past its end date still reports true.
     */
    private boolean isValid = false;
    private final ArrayList<CollectionItem> collection;
    //----------------------------------------------------------------------------------------------
    @Override public String toString()    {
        return U.concatenate("Activity #", id, " ", name, ":", collectionCount, "/", collection.size());
    }
    //----------------------------------------------------------------------------------------------
    public ActivityData(String id, String lang, String sdate, String edate, String label) {
        // id, lang, sdate and edate must be non-null and non-empty; label may be null.
        if (id == null || lang == null || sdate == null || edate == null)
            throw new InvalidParameterException();
            
        if (id.length() <= 0 || lang.length() <= 0 || sdate.length() <= 0 || edate.length() <= 0)
            throw new InvalidParameterException();
            
        this.id = id;
        this.lang = lang;
        this.sdateStr = sdate;
        this.edateStr = edate;
        this.label = label;
        this.collection = new ArrayList<CollectionItem>();
        
        // Check if we are in valid time period now.
        long sdate_ = 0, edate_ = 0;
        // A timestamp left at 0 marks a date that failed to parse; the failure is only logged, so
        // construction still succeeds and the raw string stays for display.
        try {
            sdate_ = TimeUtil.toTime(sdate).toMillis(true);
            sdateStr = TimeUtil.toTimeStringNoSec(sdate_);
        } catch (Exception e) { U.dumpException(e); }
        
        try {
            edate_ = TimeUtil.toTime(edate).toMillis(true);
            edateStr = TimeUtil.toTimeStringNoSec(edate_);
        } catch (Exception e) { U.dumpException(e); }        
        
        // Valid only when both dates parsed and start <= now <= end, bounds inclusive; with start
        // 1000 ms and end 2000 ms, now 1500 or 2000 is valid, now 2001 is not.
        long t = System.currentTimeMillis();
        if (sdate_ == 0 || edate_ == 0)
            return;
        else if (t < sdate_ || t > edate_)
            return;
        
        this.isValid = true;
    }
    //----------------------------------------------------------------------------------------------
    public String getId()       { return this.id;    }
    public String getLang()     { return this.lang; }
    public String getLabel() 	{ return this.label; }
    public String getSdateStr() { return sdateStr; }
    public String getEdateStr() { return edateStr; }
    
    public String getReadableStartEndDate(){
        return U.concatenate(sdateStr, "\n ~ ",  edateStr);
    }
    //----------------------------------------------------------------------------------------------
    public void setName(String name) 		{ this.name = name;   }
    /**
     * Passes U.replace a pattern matching \r\n, \r, \n and \n\r with a single space, so a
     * multi-line description turns into one line.
     */
    public void setDesc(String desc) 		{ this.desc = U.replace("(\r\n|\r|\n|\n\r)", " ", desc);   }
    public void setFinish(String finish) 	{ this.finish = finish;   }
    //----------------------------------------------------------------------------------------------
    public String getName()		 			{ return this.name;   }
    /**
     * Falls back to the id while no name has been set.
     */
    public String getNameForToast()         { return (this.name != null) ? this.name : this.id; }
    public String getDesc()		 			{ return this.desc;   }
    public String getFinish()	 			{ return this.finish;   }
    //----------------------------------------------------------------------------------------------
    public ArrayList<CollectionItem> getCollection() { 
        return this.collection; 
    }    
        
    public void addCollectionItem(CollectionItem item)      { 
        collection.add(item);
    }
    
    /**
     * Resets only each item's in-memory flag; the log file entries are removed by
     * ActivityList.removeCollection.
     */
    public void setNotCollectedAfterCleared() {
        for (CollectionItem c: collection)
            c.setNotCollectedAfterCleared();
    }
    //----------------------------------------------------------------------------------------------
    public boolean isValid() {
        return this.isValid;
    }
    //----------------------------------------------------------------------------------------------
    private void setupCompleteStatus(Context context)     {                
        // Each isCollected call rereads the collection log file, so this costs one file scan per
        // item; with 3 items and 2 found in the log, collectionCount becomes 2 and the text
        // "(2/3)".
        if (collection != null) {            
            collectionCount = 0; // from "not computed yet" (-1) to counting
            for (CollectionItem c: collection) {
                // Get whether this activity was collected previously.
                if (c.isCollected(context))
                    collectionCount ++;
            }
            
            readableCompleteStatus = U.concatenate("(", collectionCount, "/", collection.size(), ")");
        } else
            readableCompleteStatus = "";
    }
    //----------------------------------------------------------------------------------------------
    public String getReadableCompleteStatus(Context context)    {
        // The first call computes and caches the count; later calls return the cached text without
        // reading the log.
        if (collectionCount == -1)
            setupCompleteStatus(context);
        return readableCompleteStatus;
    }
    
    public int getCompleteCount(Context context) {
        if (collectionCount == -1)
            setupCompleteStatus(context);
        return collectionCount;
    }
    
    /**
     * Ignores the context and always returns the current collection size, with no log lookup.
     */
    public int getCompleteTotal(Context context) {
        return collection.size();
    }
    
    public boolean isComplete(Context context)    {
        if (collectionCount == -1)
            setupCompleteStatus(context);
        // An empty collection is never complete even though 0 equals 0; with 3 items the result is
        // true only when the cached count is 3.
        return collection.size() != 0 && collection.size() == collectionCount;
    }
    //----------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------------
