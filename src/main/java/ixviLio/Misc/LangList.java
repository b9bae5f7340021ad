package ixviLio.Misc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.IxviLioDb;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

/**
 * Language picker. When forcePickLang is on, the close button, the home button and the back key
 * are all disabled, so the user must pick a language.
 */
public class LangList extends BaseActivity {
	private boolean forcePickLang = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.lang_main);
			
			// Read once at creation. Only a pick clears the stored flag.
			forcePickLang = Const.getForcePickLang(this);
			
			initTopLogo();
			setUI_AllowLeaveActivity();
			setUI_PickLang();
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
	
	private void setUI_AllowLeaveActivity(){
		Button bottom_btn = (Button)findViewById(R.id.bottom_btn);
		View backToHome = findViewById(R.id.main_backtohome);
		// Hides both ways to leave. onKeyDown blocks the back key under the same flag.
		if(forcePickLang){
			bottom_btn.setVisibility(View.GONE);
			backToHome.setVisibility(View.GONE);
		}else{
			// Shown again when a forced pick was called off after hiding them.
			bottom_btn.setVisibility(View.VISIBLE);
			backToHome.setVisibility(View.VISIBLE);
			//Add exit listener to the bottom button
			bottom_btn.setText(Msg.load(this, R.array.msg_close, lang));
			bottom_btn.setOnClickListener(onExitClick);
			// Add exit listener to backToHome button
			backToHome.setOnClickListener(onExitClick);
		}
	}
	
	private void setUI_PickLang() throws Exception{
		setTopLogoTitle(Msg.load(this, R.array.menu_set_lang, lang));
		final int[] list = IxviLioDb.getLangCode( this, musId );
		
		//if no lang data is available, reset and ignore the forcePickLang setting
		if(list == null && forcePickLang){
			forcePickLang = false;
			// Runs again so the buttons that were hidden are set up with exit listeners.
			setUI_AllowLeaveActivity();
		}
		
		//Set up listeners
		final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				try{
					//Save the selected langCode
					Const.setPrefLang(LangList.this, list[pos]);
					//Turn off forcePickLang setting in cache
					if(forcePickLang)
						Const.setForcePickLang(LangList.this, false);
					//Hint the main page to refresh after lang has been changed
					Const.setRefreshHomepageAfterLangChange(LangList.this, true);
					//Close the LangList activity
					finish();
				}catch(Exception e){
					U.dumpException(LangList.this, e);
				}
			}
		};
		
		//Set up adapter
		final LangAdapter adapter = new LangAdapter(this, list);
		
		//Set up list view
		final ListView listview = (ListView)findViewById(R.id.listview);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItemClick);
		
		//Check if this museum has sign languages
		boolean hasSignLang = IxviLioDb.hasSignLang(this, Const.getMusId(this));
		// The checkbox is shown only for museums with sign languages. Otherwise it keeps its
		// layout visibility.
		if(hasSignLang){
			final CheckBox cb = (CheckBox)findViewById(R.id.checkbox);
			cb.setVisibility(View.VISIBLE);
			final String text = Msg.load(this, R.array.msg_prefUseSignLang, lang);
			cb.setText(text);
			cb.setChecked(Const.getPrefSignLang(this));
			final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Saved on every toggle, whether or not a language is then picked.
					Const.setPrefSignLang(LangList.this, isChecked);
				}
			};
			cb.setOnCheckedChangeListener(listener);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//disabled the back button if forcePickLang is on
		if(forcePickLang && keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
}
