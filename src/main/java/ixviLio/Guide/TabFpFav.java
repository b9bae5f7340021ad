/*
 * Lists the user's footprint records, loaded through FpFav with names resolved in the preferred
 * language, in a tab of SiteGuidepage. A copy of the records sorted by object name is kept next to
 * the list as loaded, and the parent's custom button switches the adapter between the two. Tapping
 * a row opens that object through ActionHandler; a row's delete control asks for confirmation,
 * removes the record from both lists and saves the loaded list. Clearing all empties the lists,
 * reloads from storage and refreshes the view.
 */
package ixviLio.Guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ixviLio.Action.ActionHandler;
import ixviLio.Const;
import ixviLio.Data.ObjContent;
import ixviLio.Data.SiteContent;
import ixviLio.Util.Andr.MyDialog;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.NoSdcardException;
import ixviLio.jenwen.kidcards.free.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TabFpFav extends Activity {
	
	private SiteGuidepage parent;
	private FpFavAdapter adapter;
	private ArrayList<FpFavData> favourite;
	/**
	 * List as loaded by FpFav, shown in time mode and the only list written back by FpFav.save.
	 */
	private ArrayList<FpFavData> footprintTime;
	/**
	 * Copy sorted by object name holding the same FpFavData objects, so every removal must be
	 * applied to both lists.
	 */
	private ArrayList<FpFavData> footprintABC;
	
	private static final int SORT_BY_TIME = 0;
	private static final int SORT_BY_NAME = 1;
	private static final int SORT_BY_FAVE = 2;
	/**
	 * The custom button only moves between time and name order.
	 */
	private int sortBy = SORT_BY_TIME; // 0:sort by date, 1:sort by ABC 2:sort by fav
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			parent = (SiteGuidepage) getParent();
			setContentView(R.layout.tab_fpfav);
			
			// Loading must come first, because the adapter is created only when footprintTime is
			// non-null.
			loadFootprintAndFavList();
			
			initListviewAndAdapter();
			
		} catch (Exception e){
			U.dumpException(this, e);
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			if (null == parent) parent = (SiteGuidepage) getParent();
			parent.tabSwitched(SiteGuidepage.ID_FPFAV);
			
			setCustomButtonImage();

		} catch (Exception e){
			U.dumpException(this, e);
		}
	}
	
	@Override public void onStart() {
		super.onStart();
		if (null == parent) parent = (SiteGuidepage) getParent();
		if (null != parent) U.startEasyTracker(this, true);
	}
	
	@Override protected void onStop() {
		super.onStop();
		if (null != parent) U.startEasyTracker(this, false);
	}

	
	private void loadFootprintAndFavList() {
		try {
			// A missing SD card or an I/O error leaves footprintTime unchanged, so on first load
			// it stays null and no adapter is ever created.
			footprintTime = FpFav.load(this);
		} catch (NoSdcardException e) {
		} catch (IOException e) {
		}
		
		if (null != footprintTime) {
			int prefLang = Const.getPrefLang(this);
			// Names must be filled in before sorting, since the comparator reads the object names.
			TabFpFav.setObjAndMusName(this, footprintTime, prefLang);
			footprintABC = TabFpFav.sort(footprintTime);			
		}
	}

	private void initListviewAndAdapter() throws Exception {
		if (null != footprintTime) {
			AdapterView.OnItemClickListener onObjectClick = new AdapterView.OnItemClickListener() { // ListView item
				@Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id) { // the "parent" cannot be used
					try {
						// Items come from the adapter, so pos matches whichever list is shown at
						// the moment.
						FpFavData clicked = adapter.getItem(pos);
						Bundle bundle = ActionHandler.actionViewObj(TabFpFav.this, clicked.getMusId(), 
								clicked.getObjId(), null, ActionHandler.SOURCE_NUM, true);
						Const.startActivityObj(TabFpFav.this, bundle);
						
					} catch (Exception e) {
						U.dumpException(TabFpFav.this, e);
					}
				}
			};
			
			View.OnClickListener onDeleteClick = new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						// Expects the delete view's tag to hold the row's FpFavData.
						popupClearSingleFootprint((FpFavData) v.getTag());
					} catch (Exception e) {
						U.dumpException(TabFpFav.this, e);
					}
				}
			};
			
			adapter = new FpFavAdapter(this, footprintTime, onDeleteClick);
			((ListView) findViewById(R.id.fprint_listview)).setAdapter(adapter);
			((ListView) findViewById(R.id.fprint_listview)).setOnItemClickListener(onObjectClick); // use onItemClick instead of onItemSelected. use ListView.setAdapter() instead of getListView().		
		}
	}

	/**
	 * Resolves both names for each record; a record that fails is logged and left as is, and the
	 * loop goes on with the rest.
	 */
	public static void setObjAndMusName(Activity context, ArrayList<FpFavData> list, int prefLang) {
		for (FpFavData d : list) {
			try {
				String objName = ObjContent.getNameInAnyLang(context, d.getMusId(), d.getObjId(), prefLang);
				d.setObjName(objName);
				String musName = SiteContent.getNameInAnyLang(context, d.getMusId(), prefLang);
				d.setMusName(musName);
			} catch (Exception e) {
				U.dumpException(context, e);
			}
		}
	}
	
	/** returns a new array with data arranged alphabetically by ObjName */
	public static ArrayList<FpFavData> sort(ArrayList<FpFavData> data) {
		// Copies first so the caller's list keeps its order; [Zebra, apple, Bear] becomes [apple,
		// Bear, Zebra] under a case-insensitive compare.
		ArrayList<FpFavData> list = new ArrayList<FpFavData>(data);
		Collections.sort(list, new Comparator<FpFavData>() {
			@Override public int compare (final FpFavData o1, final FpFavData o2) {
				final String name1 = o1.getObjName();
				final String name2 = o2.getObjName();
				return name1.compareToIgnoreCase(name2); // sorting by code point value
			}
		});
		return list;
	}
	
	/**
	 * Puts the list for the current sortBy into the adapter; if no footprints are loaded, the
	 * adapter is emptied instead.
	 */
	private void resetListByTimeOrName() {
		if (null != adapter) {
			if (null != footprintTime) {
				setCustomButtonImage();
				
				if (sortBy == SORT_BY_TIME) {
					adapter.setData(footprintTime);
				} else if (sortBy == SORT_BY_NAME) {
					adapter.setData(footprintABC);
				} else if (sortBy == SORT_BY_FAVE) {
					
				}
				adapter.notifyDataSetChanged();
				
			} else {
				adapter.clearData();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Clears the lists in place, so an adapter still holding one of them sees it empty, then
	 * reloads from storage, rebuilds the name-sorted copy and refreshes the view.
	 */
	protected void clearFootprintAndUpdateUI() {
		if (null != footprintTime) footprintTime.clear();
		if (null != footprintABC) footprintABC.clear();
		if (null != favourite) favourite.clear();
		
		loadFootprintAndFavList();
		resetListByTimeOrName();
	}
	
	private void popupClearSingleFootprint(final FpFavData clicked) {
		if ((null != clicked) && (null != footprintTime)) {
			View.OnClickListener onConfirm = new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						// Each list is searched separately; a record not found in a list is
						// skipped for that list.
						int index1 = footprintTime.indexOf(clicked);
						if (index1 >= 0) footprintTime.remove(index1);
						
						int index2 = footprintABC.indexOf(clicked);
						if (index2 >= 0) footprintABC.remove(index2);
						
						TabFpFav.this.resetListByTimeOrName();
						// Saved after the view refresh; if saving throws, the error is logged and
						// the in-memory removal remains.
						FpFav.save(TabFpFav.this, footprintTime); // the "footprintABC" is in-mem only
						
					} catch (Exception e) {
						U.dumpException(TabFpFav.this, e);
					}
				}
			};
		
			// Dialog texts are loaded in the preferred language; the No button gets a null
			// listener.
			int lang = Const.getPrefLang(TabFpFav.this);
			String title = Msg.load(TabFpFav.this, R.array.msg_ConfirmDelFootprintTitle, lang);
			String text = Msg.load(TabFpFav.this, R.array.msg_ConfirmDelFootprintSingle, lang);
			String btn1text = Msg.load(TabFpFav.this, R.array.msg_yes, lang);			
			String btn2text = Msg.load(TabFpFav.this, R.array.msg_no, lang);	
			
			MyDialog.popupTwoBtn(this, title, text, btn1text, onConfirm, btn2text, null);
		}
	}	
	
	/**
	 * Without an adapter the clear dialog still opens, but it gets a null confirm listener instead
	 * of the one that clears and refreshes this tab.
	 */
	protected void popupClearAllFootprint() {
		if (null != adapter) {
			View.OnClickListener onConfirm = new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						TabFpFav.this.clearFootprintAndUpdateUI();
					} catch (Exception e) {
						U.dumpException(TabFpFav.this, e);
					}
				}
			};
			
			FpFav.popupClearDialog(this, onConfirm);
			
		} else {
			FpFav.popupClearDialog(this, null);
		}
	}
	
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		return parent.onKeyDown(keyCode, event);
	}
	
	@Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return parent.onKeyLongPress(keyCode, event);
	}
	
	
	/**
	 * Picks the custom button image that matches the current sort mode.
	 */
	public void setCustomButtonImage() {
		if (sortBy == SORT_BY_TIME) {
			parent.getCustomButton().setBackgroundResource(R.drawable.btn_sortbytime);
		} else if (sortBy == SORT_BY_NAME) {
			parent.getCustomButton().setBackgroundResource(R.drawable.btn_sortbyname);
		} else if (sortBy == SORT_BY_FAVE) {
			parent.getCustomButton().setBackgroundResource(R.drawable.btn_sortbyfav);			
		}		
	}	
	
	/**
	 * Toggles between time and name order, then shows the matching list and button image.
	 */
	public void onCustomButtonClick() {
		if (sortBy == SORT_BY_TIME) {
			sortBy = SORT_BY_NAME;
		} else if (sortBy == SORT_BY_NAME) {
			sortBy = SORT_BY_TIME;
		}		
		resetListByTimeOrName();
	}
	
}
