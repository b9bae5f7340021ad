/*
 * Represents one item an activity requires, identified by actId, musId and objId strings, and
 * converts it to and from the log line actId-musId-objId. Items are built either from log lines,
 * which ActivityList.loadData parses, or from three separate ids. Collected state is not part of
 * the line. isCollected asks ActivityList.hasBeenCollected to find the exact line in the log and
 * caches the answer in a field.
 */
package ixviLio.Activity;

import android.app.Activity;
import android.content.Context;

import ixviLio.Data.ObjContent;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoSdcardException;

import java.security.InvalidParameterException;

//--------------------------------------------------------------------------------------------------
/** Data class for CollectionItem's list inside each Activity. */
public class CollectionItem {
    //----------------------------------------------------------------------------------------------
    private final static String dataSeparator = "-";
    //----------------------------------------------------------------------------------------------
    private String actId, musId, objId;
    private String name;
    /**
     * Holds the last answer from isCollected, or false after a clear; it stays false until
     * isCollected runs.
     */
    private boolean isCollected = false;
    //----------------------------------------------------------------------------------------------
    @Override public String toString()    {
        return U.concatenate(actId, dataSeparator, musId, dataSeparator, objId, dataSeparator, "isCollected=", isCollected);
    }
    //----------------------------------------------------------------------------------------------
    public CollectionItem(String line) throws InvalidParameterException {
        setLine(line);
    }
    
    public CollectionItem(String actId, String musId, String objId) {
        setActMusObjId(actId, musId, objId);
    }
    //----------------------------------------------------------------------------------------------
    private void setActMusObjId(String actId, String musId, String objId) {
        // All three ids must be non-null and non-empty, or InvalidParameterException is thrown and
        // the fields stay unset.
        if (actId == null || actId.length() == 0 || musId == null || musId.length() == 0 || objId == null || objId.length() == 0)
            throw new InvalidParameterException();
        
        this.actId = actId;
        this.musId = musId;
        this.objId = objId;
    }
    
    public void setLine(String line) throws InvalidParameterException {
        if (line == null || line.length() == 0)
            throw new InvalidParameterException();
        
        // split drops trailing empty parts, so "a-b-" gives two parts and is rejected. Any id
        // containing "-" gives more than three parts and is rejected too. "a--b" gives three parts
        // and then fails the empty check, while "12-3-45" gives ids 12, 3 and 45.
        String[] data = line.split(dataSeparator);
        if (data.length != 3)
            throw new InvalidParameterException();
        
        setActMusObjId(data[0], data[1], data[2]);
    }
    //----------------------------------------------------------------------------------------------
    public String getActId() { 
        return this.actId;
    }
    
    public String getMusId() { 
        return this.musId; 
    }   
    
    public String getObjId() { 
        return this.objId; 
    }
    
    public String getLine() {
        // Uses the same format as toCollectionItemStr, so the line for an item matches it exactly
        // in hasBeenCollected.
        return U.concatenate(actId, dataSeparator, musId, dataSeparator, objId);
    }
    //----------------------------------------------------------------------------------------------
    public void setupName(Activity activity, int prefLang) throws NoSdcardException {
        // Looks up the display name by musId and objId in the preferred language; actId plays no
        // part.
        this.name = ObjContent.getNameInAnyLang(activity, musId, objId, prefLang);
    }
    
    public String getName() {
        return this.name;
    }
    //----------------------------------------------------------------------------------------------
    public boolean isCollected(Context context) {
        try {
            // Rereads the log on every call. If the lookup throws, the error is logged and the
            // previous cached value is returned.
            isCollected = ActivityList.hasBeenCollected(context, actId, musId, objId);
        } catch (Exception e) { U.dumpException(e); }
        
        return isCollected;
    }    
    
    public void setNotCollectedAfterCleared() {
        isCollected = false;
    }
    //----------------------------------------------------------------------------------------------
    public static String toCollectionItemStr(String actId, String musId, String objId)    {
        // Validates like setActMusObjId, so a log line is only built from three non-empty ids; ids
        // 7, 2 and 15 give "7-2-15".
        if (actId == null || actId.length() == 0 || musId == null || musId.length() == 0 || objId == null || objId.length() == 0)
            throw new InvalidParameterException();
        
        return U.concatenate(actId, dataSeparator, musId, dataSeparator, objId);
    }
    //----------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------------
