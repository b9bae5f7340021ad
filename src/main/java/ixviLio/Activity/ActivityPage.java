/*
 * Shows one activity: its date range, its description, its item list, and buttons to finish, clear
 * or close. onCreate reads the activity id from the key_ActivityId extra and loads the activity
 * from IxviLioDb, closing at once if either is missing. Finishing checks completion: a complete
 * activity goes to an exchange dialog and then a yes/no confirmation, and an incomplete one gets a
 * notice. Both a confirmed exchange and a confirmed clear end in onClearActivity. It deletes this
 * activity's log lines, resets the items in memory, redraws the list and sets a result asking
 * ActivityList to reload.
 */
package ixviLio.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Util.Andr.MyDialog;
import ixviLio.Util.Andr.TextViewEx;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoSdcardException;
import ixviLio.jenwen.kidcards.free.R;

import java.io.IOException;

//--------------------------------------------------------------------------------------------------
public class ActivityPage extends BaseActivity {
    /**
     * Intent extra key holding the id of the activity to show; without it the screen closes
     * immediately.
     */
    public final static String key_ActivityId = "ActivityId";
    //----------------------------------------------------------------------------------------------
    private CollectionAdapter adapter;
    private ActivityData data;
    //----------------------------------------------------------------------------------------------
    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);                        
            
            String actId = null;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                actId = bundle.getString(ActivityPage.key_ActivityId);
            }
            
            // A missing extras bundle and a missing key both end here, before any layout is set.
            if (actId == null) {
                finish();
                return;
            }
            
            // Load Activity data from DB.
            data = IxviLioDb.getActivityData(this, actId, Const.LangCode[lang]);            
            if (data == null) {
                finish();
                return;
            }
            
            // Names are resolved before the adapter is built in initListenersAdapterAndUI, and
            // before the layout is inflated.
            for (CollectionItem c: data.getCollection())
                c.setupName(this, lang);
            
            setContentView(R.layout.activity_single_main);           
            initTopLogo();
            initBottomBars();            
            // The title comes from the activity's own name, which may be null if the database gave
            // none.
            setTopLogoTitle(data.getName());
            
            initListenersAdapterAndUI();         
            
            // An activity already complete when opened gets the finish dialog right away. This
            // first isComplete call also computes and caches the count that later checks reuse.
            if (data.isComplete(this))
                popupIsFinishOrNot(this, data, adapter);
        } catch (Throwable e) {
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
    private void initBottomBars() {
        Button finishBtn        = (Button) findViewById(R.id.finish);
        Button clearBtn         = (Button) findViewById(R.id.clear);
        Button returnBtn        = (Button) findViewById(R.id.close);

        // One listener serves all three buttons and dispatches on the view id, passing the
        // inherited mThis as the dialog owner.
        View.OnClickListener onBottomBarPressed = new View.OnClickListener(){
            @Override public void onClick(View v) {
                try {
                    switch (v.getId()) {
                        case R.id.finish: {
							popupIsFinishOrNot(mThis, data, adapter);
                        } break;                        
                        
                        case R.id.clear: {
                            popupConfirmClear(mThis, data, adapter);
                        } break;                        
                        
                        case R.id.close: {
                            ActivityPage.this.finish();
                        } break;
                    }
                } catch (Exception e) { U.dumpException(mThis, e); }
            }
        };    
        
        finishBtn.setOnClickListener(onBottomBarPressed);
        clearBtn.setOnClickListener(onBottomBarPressed);
        returnBtn.setOnClickListener(onBottomBarPressed);
        
        // Button labels are loaded in the inherited lang chosen for this screen.
        String text = Msg.load(this, R.array.msg_Activity_BtnFinish, lang);
        finishBtn.setText(text);
        text = Msg.load(this, R.array.msg_Activity_BtnClear, lang);
        clearBtn.setText(text);
        text = Msg.load(this, R.array.msg_close, lang);
        returnBtn.setText(text);
    }
    //----------------------------------------------------------------------------------------------
    private void initListenersAdapterAndUI() throws Exception {    
        // Label
        TextViewEx date_lbl = (TextViewEx) findViewById(R.id.date_lbl);
        date_lbl.setText(Msg.load(this, R.array.msg_Activity_TimeLabel_0, lang));
        
        // Date String
        TextViewEx date = (TextViewEx) findViewById(R.id.date);
        date.setText(data.getReadableStartEndDate());
        
        // Description
        TextViewEx desc = (TextViewEx)findViewById(R.id.desc);
        desc.setText(data.getDesc());
        
        // Setup listview to show all exhibits
        adapter = new CollectionAdapter(this, data.getCollection());
        ListView listview = (ListView) this.findViewById(R.id.listview);
        listview.setAdapter(adapter);      
    }
    //----------------------------------------------------------------------------------------------
    private static void onClearActivity(Activity activity, ActivityData data, CollectionAdapter adapter)
            throws NoSdcardException, IOException {
        
        // The log file is changed first; if this throws, the in-memory flags and the result are
        // left untouched and the exception reaches the calling click handler's catch.
        ActivityList.removeCollection(activity, data.getId());
        
        data.setNotCollectedAfterCleared();
        // Redraws the rows so items shown as collected switch back after their flags were reset.
        adapter.notifyDataSetChanged();
        
        // Force the previous page to refresh data.
        Intent returnIntent = new Intent();
        // ActivityList reloads only when it receives RESULT_OK with this flag set to true.
        returnIntent.putExtra(ActivityList.key_ShouldRefresh, true);
        activity.setResult(Activity.RESULT_OK, returnIntent);
    }
    
    //----------------------------------------------------------------------------------------------
    private static void popupIsFinishOrNot(Activity activity, ActivityData data, CollectionAdapter adapter) {
        try {
            // isComplete reuses the count cached the first time it was computed, so it reflects
            // the collections found at that moment.
            if (data.isComplete(activity))
                popupExchange(activity, data, adapter);
            else
                popupNotComplete(activity);
        } catch (Exception e) { U.dumpException(activity, e); }
    }
    
    private static void popupExchange(Activity activity, ActivityData data, CollectionAdapter adapter) {
        // A null activity or null data shows nothing.
        if (activity == null || data == null)
            return;
        
        try {
            View.OnClickListener onExchange = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        popupConfirmExchange(activity, data, adapter);
                    } catch (Exception e) { U.dumpException(activity, e); }
                }
            };
            
            // The static helpers read the language through Const.getPrefLang, since they cannot
            // reach the instance lang field.
            int lang    = Const.getPrefLang(activity);
            String title    = Msg.load(activity, R.array.msg_Activity_Complete, lang);
            // The body is the activity's finish text. The Exchange button opens a second
            // confirmation, and Cancel has no listener.
            String text     = data.getFinish();
            String btn1text = Msg.load(activity, R.array.msg_Activity_Exchange, lang);
            String btn2text = Msg.load(activity, R.array.msg_cancel, lang);
            MyDialog.popupTwoBtn(activity, title, text, btn1text, onExchange, btn2text, null);     
        } catch (Exception e) { U.dumpException(activity, e); }
    }    
    
    private static void popupConfirmExchange(Activity activity, ActivityData data, CollectionAdapter adapter) {
        if (activity == null || data == null)
            return;
        
        try {
            // Captured by the listener below so the toast uses the same language as the dialog.
            final int lang = Const.getPrefLang(activity);
            
            View.OnClickListener onConfirm = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // A confirmed exchange clears the activity's collected items exactly as
                        // the Clear button does; only the toast message differs.
                        onClearActivity(activity, data, adapter);
                        Msg.toast(activity, R.array.msg_Activity_ExchangeSuccess, lang);
                    } catch (Exception e) { U.dumpException(activity, e); }
                }
            };
            
            String title    = Msg.load(activity, R.array.msg_Activity_Exchange, lang);
            String text     = Msg.load(activity, R.array.msg_Activity_ConfirmExchangeBody, lang);
            String btn1text = Msg.load(activity, R.array.msg_yes, lang);
            String btn2text = Msg.load(activity, R.array.msg_no, lang);
            MyDialog.popupTwoBtn(activity, title, text, btn1text, onConfirm, btn2text, null);
        } catch (Exception e) { U.dumpException(activity, e); }
    }
    
    //----------------------------------------------------------------------------------------------    
    private static void popupConfirmClear(Activity activity, ActivityData data, CollectionAdapter adapter) {
        if (activity == null || data == null)
            return;
        
        try {
            // Same flow as the exchange confirmation, with clear-specific title, body and toast.
            final int lang = Const.getPrefLang(activity);
            
            View.OnClickListener onConfirm = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // The toast is shown only if clearing did not throw.
                        onClearActivity(activity, data, adapter);
                        Msg.toast(activity, R.array.msg_Activity_Cleared, lang);
                    } catch (Exception e) { U.dumpException(activity, e); }
                }
            };
            
            String title    = Msg.load(activity, R.array.msg_Activity_ConfirmClearTitle, lang);
            String text     = Msg.load(activity, R.array.msg_Activity_ConfirmClearBody, lang);
            String btn1text = Msg.load(activity, R.array.msg_yes, lang);
            String btn2text = Msg.load(activity, R.array.msg_no, lang);
            MyDialog.popupTwoBtn(activity, title, text, btn1text, onConfirm, btn2text, null);
        } catch (Exception e) { U.dumpException(activity, e); }
    }
    
    //----------------------------------------------------------------------------------------------    
    private static void popupNotComplete(Activity activity) {
        // Only the activity is needed, since the notice shows no activity data.
        if (activity == null)
            return;
        
        try {
            int lang = Const.getPrefLang(activity);
            String title    = Msg.load(activity, R.array.msg_Activity_NotYetComplete, lang);
            String text     = Msg.load(activity, R.array.msg_Activity_NotYetCompleteBody, lang);
            String btn2text = Msg.load(activity, R.array.msg_ok, lang);
            // The single OK button has no listener.
            MyDialog.popupOneBtn(activity, title, text, btn2text, null);
        } catch (Exception e) { U.dumpException(activity, e); }
    }
    //----------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------------
