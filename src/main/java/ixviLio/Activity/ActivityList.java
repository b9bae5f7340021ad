/*
 * Shows the list of activities for the inherited musId and language, and holds the static helpers
 * that read and write the collection log, a text file with one item line per row. Activities come
 * from IxviLioDb, their items get display names, and an adapter backs the list view; tapping a row
 * opens that activity. CollectionItem uses hasBeenCollected and ActivityPage uses
 * removeCollection, while add appends one line. The list reloads from the database when a sync
 * finishes, or when a child screen returns RESULT_OK with key_ShouldRefresh set.
 */
package ixviLio.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoSdcardException;
import ixviLio.jenwen.kidcards.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.util.ArrayList;

//--------------------------------------------------------------------------------------------------
public class ActivityList extends BaseActivity {
    /**
     * Boolean result extra that a returning screen sets to true to ask this list to reload;
     * ActivityPage sets it after clearing an activity.
     */
    public static final String key_ShouldRefresh = "ShouldRefresh";
    //----------------------------------------------------------------------------------------------
    private ArrayList<ActivityData> list;
    private ActivityListAdapter adapter;
    private Dialog dialogKeypad;
    //----------------------------------------------------------------------------------------------    
    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            
            // Sync and site callbacks from the base class are handled by the inner
            // onHandlerListener below.
            handlerListener = new onHandlerListener();
            
            setContentView(R.layout.listview_main);
            // Data must be loaded before the adapter is built, because both the adapter and the
            // row click handler read the list field.
            loadValidActivityFromDB(lang);
            initListViewAndAdapter();
            initListenersAndUI();

            initTopLogo();
            setTopLogoTitle(Msg.load(this, R.array.menu_activity, lang));
        } catch (Throwable e) {
            U.dumpException(this, e); 
        }
    }    
       
    @Override protected void onResume(){
        super.onResume();
    }
    
    @Override protected void onDestroy() {
        try {
            super.onDestroy();
            
            if (dialogKeypad != null) {
                dialogKeypad.dismiss();
                dialogKeypad = null;
            }
        } catch (Exception e) {
            U.dumpException(this, e);
        }
    }
    
    @Override public void onStart() {
        super.onStart();
        U.startEasyTracker(this, true);
    }    
    
    @Override protected void onStop() {
        super.onStop();
        U.startEasyTracker(this, false);
    }
    //----------------------------------------------------------------------------------------------       
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Handles replies only for request code 3; any other code, a non-OK result or a missing
        // intent leaves the list as it is.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                boolean shouldRefresh = intent.getBooleanExtra(ActivityList.key_ShouldRefresh, false);
                if (shouldRefresh)
                    refreshActivityList();
            }
        }
    }
    
    /**
     * Either site change closes this screen, a finished sync reloads the list, and both location
     * callbacks do nothing.
     */
    private class onHandlerListener implements BaseActivity.onHandlerListenerIF {
        @Override public void onNewSite()               { ActivityList.this.finish(); }
        @Override public void onOriginalSite()          { ActivityList.this.finish(); }
        @Override public void reloadContentAfterSync()  { ActivityList.this.refreshActivityList(); }
        
        @Override public void onLocationUpdated(Location location) { }
        @Override public void onMicroLocationUpdated(Location location) { }
    }
    //----------------------------------------------------------------------------------------------
    private void loadValidActivityFromDB(int lang) {
        try {
            // On an exception the error is logged, not thrown, and list keeps whatever was
            // assigned: possibly null, or with only some items named.
            list = IxviLioDb.getAllActivityData(this, musId, Const.LangCode[lang]);
            if (list != null) {
                for (ActivityData one: list) {
                    ArrayList<CollectionItem> items = one.getCollection();
                    for (CollectionItem item : items)
                        item.setupName(this, lang);
                }
            }
        } catch (Exception e) {
            U.dumpException(this, e);
        }
    }
    
    private void initListViewAndAdapter() {
        try {            
            adapter = new ActivityListAdapter(this, list);            

            AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){
                @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                    	// Reads the list field when the click happens, so after a refresh the
                    	// position indexes the reloaded list.
                    	String activityClicked = list.get(pos).getId(); 
						Const.startActivitySingle(ActivityList.this, activityClicked);
                    } catch (Exception e) { 
                    	U.dumpException(ActivityList.this, e); 
                    }
                }
            };
            
            ListView listview = (ListView) this.findViewById(R.id.listview);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(onItemClick);
        } catch (Exception e) {
            U.dumpException(this, e);
        }
    }
    
    private void initListenersAndUI() {
    	Button btn = (Button)this.findViewById(R.id.bottom_btn);
    	btn.setText(Msg.load(this, R.array.msg_close, lang));    	
        // The bottom button and the home header share the inherited onExitClick handler.
        btn.setOnClickListener(this.onExitClick);
        
        this.findViewById(R.id.main_backtohome).setOnClickListener(this.onExitClick);
    }
    
    private void refreshActivityList() {
        // The inherited syncer is cleared, then data is reloaded and pushed into the existing
        // adapter instead of building a new one.
        syncer = null;
        loadValidActivityFromDB(lang);
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }

    //----------------------------------------------------------------------------------------------
    private static ArrayList<CollectionItem> loadData(Context context) throws NoSdcardException, IOException {
        // Returns null when the log file does not exist; otherwise it returns a list, possibly
        // empty. Blank lines are skipped, and so are lines CollectionItem rejects, such as ones
        // without exactly three non-empty dash-separated parts.
        ArrayList<CollectionItem> list = null;
        
        BufferedReader buf;
        try {
            File file = Const.getActivityLogFile(context);
            buf = new BufferedReader(new FileReader(file));
            list = new ArrayList<CollectionItem>();
        } catch (FileNotFoundException e) {
            return list;
        }

        while (true) {
            String str = buf.readLine();
            if (str == null)
                break;
            
            if (str.length() <= 0)
                continue;
            
            try {
                list.add(new CollectionItem(str));
            } catch (InvalidParameterException e) {
                continue;
            }
        }
        buf.close();        
                
        return list;
    }

    /**
     * Writes the items one per line, with "\n" only between lines and never trailing. With append
     * false the file is truncated and the first item has no leading newline. With append true a
     * newline comes before the first item unless the file is empty. For example, an existing
     * "a-b-c" plus items d-e-f and g-h-i gives "a-b-c\nd-e-f\ng-h-i".
     */
    private static void save(Context context, ArrayList<CollectionItem> dataPairs, boolean append) throws NoSdcardException, SecurityException, FileNotFoundException, IOException {
        File file = Const.getActivityLogFile(context);        
        File parent = new File(file.getParent());
        if (!parent.exists())
            parent.mkdirs();
        
        boolean isNew = false;
        if (append) {
            isNew = file.length() == 0;
        } else
            isNew = true;
        
        Writer w = new FileWriter(file, append);
        try {
        for (CollectionItem d: dataPairs) {
            if (isNew) {
                w.append(d.getLine());
                isNew = false;
            } else {
                w.append("\n" + d.getLine());
            }
        }
        } finally {
        w.close();
        }
    }
    //----------------------------------------------------------------------------------------------
    public static boolean add(Context context, String actId, String musId, String objId)
                throws NoSdcardException, SecurityException, IOException {
        File file = Const.getActivityLogFile(context);

        File parent = new File(file.getParent());
        if (!parent.exists())
            parent.mkdirs();
        
        // Throws InvalidParameterException for any null or empty id, after the parent directory
        // may already have been created.
        String activityStr = CollectionItem.toCollectionItemStr(actId, musId, objId);
    
        // Append the new item as a line of the file.
        Writer w = new FileWriter(file, true);      
        // The length is read after opening in append mode, which does not truncate, so an empty
        // file gets the line with no leading newline. Duplicates are not checked, and the method
        // returns true whenever it does not throw.
        if (file.length() == 0)
            w.append(activityStr);
        else {
            w.append("\n");
            w.append(activityStr);
        }
        w.close();
        
        return true;
    }
    //----------------------------------------------------------------------------------------------
    public static boolean hasBeenCollected(Context context, String actId, String musId, String objId) throws NoSdcardException, SecurityException, IOException {
        try {                    
            String activityStr = CollectionItem.toCollectionItemStr(actId, musId, objId);
            File file = Const.getActivityLogFile(context);
            
            BufferedReader buf = new BufferedReader(new FileReader(file));
            while (true) {
                String str = buf.readLine();
                if (str == null)
                    break;
                
                if (str.contentEquals(activityStr)) {
                    buf.close();
                    return true;
                }
            }
            buf.close();
        } catch (FileNotFoundException e) { }
        
        return false;
    }
    //----------------------------------------------------------------------------------------------
    public static void removeCollection(Context context, String actId) throws NoSdcardException, IOException {
        // Nothing is written when the log file is missing; otherwise every line whose activity id
        // equals actId is dropped, and the rest are rewritten in their old order over the file.
        ArrayList<CollectionItem> all = loadData(context);
        if (all != null) {
            // Loops over all while removing from the copy keep, so the list being iterated is
            // never modified. remove matches the same object, since CollectionItem does not
            // override equals.
            ArrayList<CollectionItem> keep = new ArrayList<CollectionItem>(all);
            for (CollectionItem item: all)
                if (item.getActId().contentEquals(actId))
                    keep.remove(item);
            
            save(context, keep, false);
        }
    }
}
//--------------------------------------------------------------------------------------------------
