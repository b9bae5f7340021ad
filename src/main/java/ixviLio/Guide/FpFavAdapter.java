/*
 * Feeds a ListView with FpFavData rows. getView writes the object name and description, and gives
 * each row's delete button the same onDelete listener with the row's entry as its tag. The
 * listener therefore learns from the clicked view which footprint to remove. setData and clearData
 * swap the list, and the view refreshes after notifyDataSetChanged.
 */
package ixviLio.Guide;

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
 * Footprints: the object, its site and time, and a delete button that carries its entry as tag.
 */
public class FpFavAdapter extends BaseAdapter {
	private final Activity activity;
	private final LayoutInflater inflater;
	private final View.OnClickListener onDelete;
	private ArrayList<FpFavData> data;

	public FpFavAdapter(Activity activity, ArrayList<FpFavData> list, View.OnClickListener onDelete) throws Exception {
		if (activity == null || list == null) { throw new InvalidParameterException(); }
		this.activity = activity;
		this.data = list;
		this.onDelete = onDelete;
		inflater = LayoutInflater.from(activity);
	}

	public void setData(ArrayList<FpFavData> list) {
		this.data = list;
	}

	public void clearData() {
		// Assigns a new empty list rather than emptying the current one, so a list the caller
		// still holds is left intact.
		this.data = new ArrayList<FpFavData>();
	}

	public int getCount() {
		return data.size();
	}

	public FpFavData getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.footprint_row, null);
		try {
			FpFavData item = data.get(position);
			((TextView) view.findViewById(R.id.name)).setText(item.getObjName());
			((TextView) view.findViewById(R.id.desc)).setText(item.getDescForFpFavTab());
			View delete = view.findViewById(R.id.delete);
			// Set on every bind, since a recycled row would otherwise carry the entry it showed
			// before.
			delete.setTag(item);
			delete.setOnClickListener(onDelete);
		} catch (Exception ex) {
			U.dumpException(activity, ex);
		}
		return view;
	}
}
