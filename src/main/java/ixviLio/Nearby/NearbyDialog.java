/*
 * Shows a dialog listing nearby BLE beacons and GPS points, rebuilt from the scanner and tracker
 * once per second while it is open. The constructor builds the views and binds the adapter to one
 * list that refreshData clears and refills in place. showDialog starts the refresh loop only when
 * BLE or GPS was on at construction, and dismissDialog stops the loop and drops the dialog.
 * Tapping a row that is not a separator passes the activity and handler to that entry, then closes
 * the dialog.
 */
package ixviLio.Nearby;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class NearbyDialog {

	private Activity activity;
	private TextView desc;
	private Dialog dialog;
	private ListView listview;
	private ArrayList<NearbyIF> list;
	private NearbyAdapter adapter;
	private GpsTracker gpsTracker;
	private IBeaconScanner ibeaconScanner;
	private final boolean showListBySource = false;
	/**
	 * Taken once in the constructor; turning BLE or GPS on later does not start refreshing for
	 * this dialog.
	 */
	private boolean isSomethingEnabled;

	/**
	 * Bound to the looper of the thread that constructs the dialog, so each refresh runs on that
	 * thread.
	 */
	private final Handler refreshHandler = new Handler();
	/**
	 * Reposts itself after each refresh while the dialog shows. If refreshData throws, or the dialog
	 * was closed (also by the back key), no repost happens and refreshing stops.
	 */
	private final Runnable refreshRunnable = new Runnable(){
		@Override
		public void run() {
			try{
				refreshData();
				if(dialog != null && dialog.isShowing())
				startStopRefreshRunnable(true);
			}catch(Exception ex){
				U.dumpException(activity, ex);
			}
		}
	};

	public NearbyDialog(final Activity activity, final Handler handler, final int lang, 
			final GpsTracker gpsTracker, final IBeaconScanner ibeaconScanner) {

		// Only these two are checked; a null tracker or scanner is allowed and skipped when the
		// list is built. Any later failure is logged, not thrown.
		if(activity == null || handler == null) { throw new InvalidParameterException(); }

		try {
			this.activity = activity;
			this.gpsTracker = gpsTracker;
			this.ibeaconScanner = ibeaconScanner;

			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.nearby_dialog);
			dialog.setCanceledOnTouchOutside(false);
			desc = (TextView)dialog.findViewById(R.id.desc);
			listview = (ListView)dialog.findViewById(R.id.listview);
			final TextView title = (TextView)dialog.findViewById(R.id.title);
			title.setText(Msg.load(activity, R.array.msg_Gps_NearbyPOI,lang));
			desc.setText(Msg.load(activity,R.array.msg_Gps_NoNearbyPOI,lang));

			final Button close = (Button)dialog.findViewById(R.id.btn);
			close.setText(Msg.load(activity, R.array.msg_close,lang));
			close.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						dismissDialog();
					} catch(Exception ex){
						U.dumpException(activity, ex);
					}
				} 

			});

			list = new ArrayList<NearbyIF>();
			adapter = new NearbyAdapter(activity, list);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					try {
						// Separator rows do nothing when tapped; other entries act first, then the
						// dialog closes.
						final NearbyIF nearby = list.get(position);
						if(nearby.getType() != NearbyIF.SEPARATOR){
							nearby.onNearClicked(activity, handler);
							dismissDialog();
						}
					} catch(Exception ex){
						U.dumpException(activity, ex);
					}
				}
			});
			
			final boolean isBleEnabled = IBeaconUtil.isBleEnabled(activity); 
			final boolean isGpsEnabled = GpsTracker.canGetLocation(activity);
			
			isSomethingEnabled = isBleEnabled || isGpsEnabled;

		} catch(Throwable ex){
			U.dumpException(activity, ex);
		}
		
	}

	/**
	 * Rebuilds the shared list in place, so the adapter, which holds the same list, sees the
	 * change on notifyDataSetChanged.
	 */
	public void refreshData(){
		list.clear();
		
		if(showListBySource){
			setupListBySource();	
		} else {
			setupListByType();
		}
		
		// The empty-list text shows only while the list is empty; visibility is set only when it
		// differs from the current value.
		final int isVisible = desc.getVisibility();
		if(list.size() == 0){
			if(isVisible != View.VISIBLE){ desc.setVisibility(View.VISIBLE); }
		} else{
			if(isVisible != View.GONE){ desc.setVisibility(View.GONE); }
		}
		
		adapter.notifyDataSetChanged();
	}

	private void setupListBySource(){
		if(ibeaconScanner != null){
			ArrayList<IBeacon> beaconsNearby = ibeaconScanner.getNearby();
			if(beaconsNearby.size() > 0){
				final NearbyIF separator = new NearbySeparator(NearbyIF.SOURCE_BLE);
				list.add(separator);
				list.addAll(beaconsNearby);
			}
		}
		
		if(gpsTracker != null){
			ArrayList<GpsLocation> poisNearby = gpsTracker.getNearby();
			if(poisNearby.size() > 0){
				final NearbyIF separator = new NearbySeparator(NearbyIF.SOURCE_GPS);
				list.add(separator);
				list.addAll(poisNearby);
			}
		}
	}
	
	/**
	 * Puts objects and tags first, beacons before GPS points, then a SITE separator followed by
	 * sites. Example: beacon ids A and B with GPS ids B and C leave the GPS side with C only, so B
	 * is listed once, from BLE.
	 */
	private void setupListByType(){
		ArrayList<IBeacon> beaconsNearby = null;
		ArrayList<GpsLocation> poisNearby = null;

		if(ibeaconScanner != null) { beaconsNearby = ibeaconScanner.getNearby(); }
		if(gpsTracker != null) { poisNearby = new ArrayList<GpsLocation>(gpsTracker.getNearby()); } // a copy: duplicates go from it, not from the tracker's list
		
		// remove duplicated nearby id in gps list 
		if(beaconsNearby != null && poisNearby != null){
			// Loops over a second copy so that removing from poisNearby does not disturb the
			// iteration; a GPS entry is dropped when its id matches any beacon's.
			for(NearbyIF nearbyGps: new ArrayList<GpsLocation>(poisNearby)){
				for(NearbyIF nearbyiBeacon: beaconsNearby){
					final String id1 = nearbyGps.getNearbyId();
					final String id2 = nearbyiBeacon.getNearbyId();

					if(id1.contentEquals(id2)){
						poisNearby.remove(nearbyGps);
					}
				}
			}
		}
		
		final ArrayList<NearbyIF> list_site = new ArrayList<NearbyIF>();
		final ArrayList<NearbyIF> list_obj = new ArrayList<NearbyIF>();
		
		if(beaconsNearby != null){
			for(NearbyIF object: beaconsNearby){
				final int type = object.getType();
				// SEPARATOR and ACTION entries are dropped.
				if(type == NearbyIF.OBJ || type == NearbyIF.TAG){
					list_obj.add(object);
				} else if(type == NearbyIF.SITE){
					list_site.add(object);
				}
			}
		}
		
		if(poisNearby != null){
			for(NearbyIF object: poisNearby){
				final int type = object.getType();
				if(type == NearbyIF.OBJ || type == NearbyIF.TAG){
					list_obj.add(object);
				} else if(type == NearbyIF.SITE){
					list_site.add(object);
				}
			}
		}
		
		if(list_obj != null && list_obj.size() > 0){
			list.addAll(list_obj);
		}
		
		// The separator and the sites are added only when at least one site exists, so no empty
		// SITE heading appears.
		if(list_site != null && list_site.size() > 0){
			final NearbyIF separator = new NearbySeparator(NearbyIF.SITE);
			list.add(separator);
			list.addAll(list_site);
		}
	}

	private void startStopRefreshRunnable(boolean start){
		if(start){
			// Posts a single run one second later; the runnable reposts itself, so this call only
			// starts the loop.
			refreshHandler.postDelayed(refreshRunnable, 1000);
		} else {
			refreshHandler.removeCallbacks(refreshRunnable);
		}
	}

	/**
	 * Without BLE or GPS no refresh is posted and the list stays empty.
	 */
	public void showDialog(){
		if (dialog != null){
			if(isSomethingEnabled){
				startStopRefreshRunnable(true);
			}
			dialog.show();
		}
	}

	public void dismissDialog(){
		if(dialog != null){
			startStopRefreshRunnable(false);
			dialog.dismiss();
			// With the dialog nulled, later showDialog and dismissDialog calls do nothing, so each
			// instance shows once.
			dialog = null;
		}
	}
}
