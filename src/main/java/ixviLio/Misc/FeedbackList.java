/*
 * Activity that lists the feedback forms available for a museum object and opens one when it is
 * tapped. onCreate reads the museum id, object id and name from the intent extras and loads a list
 * of Feedback from IxviLioDb in the current language. It then builds the title bar, the close
 * button and the list. Row positions match list indexes, so a tap at position pos hands
 * list.get(pos) to Const.startActivityFeedbackPage.
 */
package ixviLio.Misc;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Util.Andr.TextIconAdapter;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.util.ArrayList;

public class FeedbackList extends BaseActivity {
	public static final String KEY_MUS_ID = "MusId";
	public static final String KEY_OBJ_ID = "ObjId";
	public static final String KEY_NAME = "Name";
	
	private ArrayList<Feedback> list;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.listview_main);
			
			// These defaults are used when there are no extras: the inherited musId and the object
			// id "000000". When extras are present, all three values are replaced, and a missing
			// key yields null.
			String musId = this.musId;
			String objId = "000000";
			String name = null;
			final Bundle bundle = this.getIntent().getExtras();
			if(bundle != null){
				musId = bundle.getString(KEY_MUS_ID);
				objId = bundle.getString(KEY_OBJ_ID);
				name = bundle.getString(KEY_NAME);
			}
			// The list must be loaded before initListViewAndAdapter runs, which leaves the list
			// view without an adapter while the list is null.
			list = IxviLioDb.getFeedbackList(this, musId, objId, Const.LangCode[lang], name);
			
			initListenersAndUI();
			initListViewAndAdapter();
		}catch(Throwable e){
			U.dumpException(this, e);
		}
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
	
	private void initListenersAndUI(){
		initTopLogo();
		// The title bar and close button are set up even when no list was loaded, so the page can
		// still be left.
		setTopLogoTitle(Msg.load(this, R.array.menu_mus_op, lang));
		
		Button bottom_btn = (Button)findViewById(R.id.bottom_btn);
		bottom_btn.setText(Msg.load(this, R.array.msg_close, lang));
		bottom_btn.setOnClickListener(onExitClick);
	}
	
	private void initListViewAndAdapter(){
		if(list != null){
			//Set up listeners
			final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					try{
						if(list != null){
							Const.startActivityFeedbackPage(mThis, list.get(pos));
						}
					}catch(Exception e){
						U.dumpException(mThis, e);
					}
				}
			};
			
			//Set up adapter
			final ArrayList<String> titlelist = new ArrayList<String>();
			for(Feedback d : list){
				// Titles are added in list order, so each adapter row lines up with the Feedback
				// at the same index.
				titlelist.add(d.getName());
			}
			final TextIconAdapter adapter = new TextIconAdapter(this, titlelist, R.drawable.icon_operation);
			
			//Set up list view
			final ListView listview = (ListView)findViewById(R.id.listview);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(onItemClick);
		}
	}
}
