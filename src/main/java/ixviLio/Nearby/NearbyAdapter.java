/*
 * Feeds a ListView with nearby entries, inflating a separator row that shows only a name for
 * SEPARATOR types and a full row with name, tag id, distance and icon for every other type.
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

public class NearbyAdapter  extends BaseAdapter {
	private final Activity activity;
	private final LayoutInflater inflater;
	private final ArrayList<NearbyIF> data;
	
	private static class ViewHolder {
		TextView name, id, dist;
		ImageView icon;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so the owner refills it in place and calls
	 * notifyDataSetChanged to show the change; a null activity or list throws
	 * InvalidParameterException.
	 */
	public NearbyAdapter(Activity activity, ArrayList<NearbyIF> list) throws Exception {
		if(activity == null || list == null) { throw new InvalidParameterException(); }
		this.activity = activity;
		this.data = list;
		inflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		return data.size();
	}

	public NearbyIF getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The position is the id, so ids follow list order rather than the entries themselves.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; if any step throws, the error is logged and the
		// view built so far, or null, is returned.
		View view = null;
		try{
			final NearbyIF nearby = data.get(position);
	
			if(nearby.getType() == NearbyIF.SEPARATOR){
				view = inflater.inflate(R.layout.objlist_seperator_row, null);
				final TextView name = (TextView)view.findViewById(R.id.name);
				name.setText(nearby.getName());
			} else {
				view = inflater.inflate(R.layout.objlist_row, null);
								
				((TextView)view.findViewById(R.id.name)).setText(nearby.getName());						
				((TextView)view.findViewById(R.id.tagId)).setText(nearby.getTagIdFormatted());
				((TextView)view.findViewById(R.id.dist)).setText(nearby.getReadableDistance());
				((ImageView)view.findViewById(R.id.icon)).setImageResource(nearby.getIconDefaultResource());
			}
		}catch(Exception ex){
			U.dumpException(activity, ex);
		}
		return view;
	}
}
