/*
 * Feeds a ListView with ActivityData rows. getCount gives the row count, and getView fills a
 * recycled or newly inflated activity_list_row with the item's name, date range and completion
 * status. setData only swaps the reference, so the view redraws only after the caller invokes
 * notifyDataSetChanged.
 */
package ixviLio.Activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * The activities: name, dates and progress. A null list shows nothing.
 */
public class ActivityListAdapter extends BaseAdapter {
	private final Activity activity;
	private final LayoutInflater inflater;
	/**
	 * Not final so that setData can replace it; it may be null, which getCount turns into zero
	 * rows.
	 */
	private ArrayList<ActivityData> data;

	public ActivityListAdapter(Activity activity, ArrayList<ActivityData> list) {
		if (activity == null) { throw new InvalidParameterException(); }
		this.activity = activity;
		this.data = list;
		inflater = LayoutInflater.from(activity);
	}

	public void setData(ArrayList<ActivityData> list) {
		this.data = list;
	}

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public ActivityData getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.activity_list_row, null);
		// A failure in any field is passed to U.dumpException and the row is still returned,
		// possibly keeping texts from its previous use.
		try {
			ActivityData item = data.get(position);
			((TextView) view.findViewById(R.id.name)).setText(item.getName());
			((TextView) view.findViewById(R.id.date)).setText(item.getReadableStartEndDate());
			((TextView) view.findViewById(R.id.status)).setText(item.getReadableCompleteStatus(activity));
		} catch (Exception ex) {
			U.dumpException(activity, ex);
		}
		return view;
	}
}
