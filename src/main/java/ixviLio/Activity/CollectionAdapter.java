/*
 * Feeds a ListView with CollectionItem rows, each showing the item's name and a checkbox set from
 * isCollected for this activity. The list is fixed at construction and read on every getCount and
 * getView call, so changes made to it show after notifyDataSetChanged.
 */
package ixviLio.Activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * The objects an activity collects, each ticked once collected.
 */
public class CollectionAdapter extends BaseAdapter {
	private final Activity activity;
	private final LayoutInflater inflater;
	private final ArrayList<CollectionItem> data;

	public CollectionAdapter(Activity activity, ArrayList<CollectionItem> list) throws Exception {
		// A null list is refused here, which lets getCount call size without a check.
		if (activity == null || list == null) { throw new InvalidParameterException(); }
		this.activity = activity;
		this.data = list;
		inflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		return data.size();
	}

	public CollectionItem getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.activity_collection_row, null);
		// Errors while binding go to U.dumpException, and the view is returned either way, so the
		// ListView never receives null.
		try {
			CollectionItem item = data.get(position);
			((TextView) view.findViewById(R.id.name)).setText(item.getName());
			((CheckBox) view.findViewById(R.id.checkbox)).setChecked(item.isCollected(activity));
		} catch (Exception ex) {
			U.dumpException(activity, ex);
		}
		return view;
	}
}
