/*
 * Binds the list of beacons to the rows of a ListView, one row per beacon, with identity, transmit
 * power, raw and smoothed RSSI, the clamping delta, readable distance and sighting count. It keeps
 * the caller's list object, so rows reflect changes to that list once the caller invokes
 * notifyDataSetChanged.
 */
package ixviLio.Nearby;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class IBeaconListAdapter extends BaseAdapter {
	private final Activity activity;
	private ArrayList<IBeacon> list;
	private final LayoutInflater inflater;
	
	/**
	 * Caches a row's views so that recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView name;
		TextView txpower;
		TextView rssiraw;
		TextView rssi;
		TextView delta;
		TextView dist;
		TextView count;
		ImageView icon;
	}	
	
	public IBeaconListAdapter(Activity a, ArrayList<IBeacon> list) throws InvalidParameterException {
		// Rejects a null activity or list, so the null checks in getCount and getItem matter only
		// after setData is given null.
		if (a == null || list == null)
			throw new InvalidParameterException();
		this.activity = a;
		this.list = list;
		this.inflater = LayoutInflater.from(a);
	}

	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public IBeacon getItem(int pos) {
		return list == null ? null : list.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		try {
			// View holder pattern
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				// A layout is inflated only when no recycled row is offered; otherwise the holder
				// stored in the view's tag is reused.
				view = inflater.inflate(R.layout.ibeacon_row, null);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.txpower = (TextView) view.findViewById(R.id.txpower);
				holder.rssiraw = (TextView) view.findViewById(R.id.rssiraw);
				holder.rssi = (TextView) view.findViewById(R.id.rssi);
				holder.delta = (TextView) view.findViewById(R.id.delta);
				holder.dist = (TextView) view.findViewById(R.id.dist);
				holder.count = (TextView) view.findViewById(R.id.count);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			if (holder != null) {
				final IBeacon ibeacon = list.get(pos);
				
				// getName returns the database name when known and otherwise the Bluetooth device
				// name, which may itself be null.
				holder.name.setText(ibeacon.getMajor() + " " + ibeacon.getMinor() + "\n" + ibeacon.getName());
				holder.txpower.setText(String.valueOf(ibeacon.getTxPower()));
				holder.rssiraw.setText(String.valueOf(ibeacon.getRssiRaw()));
				holder.rssi.setText(String.valueOf(ibeacon.getRssi()));
				holder.delta.setText(String.valueOf(ibeacon.getRssiDelta()));
				holder.dist.setText(ibeacon.getReadableDistance());
				holder.count.setText(String.valueOf(ibeacon.getCount()));
			}
		} catch (Exception e) {
			// Errors are logged and the row is returned as it is, possibly only partly filled.
			U.dumpException(e);
		}
		return view;
	}
	
	/**
	 * Replaces the backing list without refreshing; the caller must call notifyDataSetChanged for
	 * the rows to change.
	 */
	public void setData(ArrayList<IBeacon> list) {
		this.list = list;
	}
}
