/*
 * Shows a list of strings, one u_text_row per entry with the string in its text view. The list is
 * held, not copied, so changes made to it later show once the list view is refreshed.
 */
package ixviLio.Util.Andr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * A list of texts.
 */
public class TextAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<String> data;

	public TextAdapter(Context context, ArrayList<String> list) {
		// Both arguments are required; an empty list is allowed and gives no rows.
		if (context == null || list == null) { throw new InvalidParameterException(); }
		this.inflater = LayoutInflater.from(context);
		this.data = list;
	}

	public int getCount() {
		return data.size();
	}

	public String getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is only refilled, which works because every row comes from the same
		// layout.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.u_text_row, null);
		((TextView) view.findViewById(R.id.text)).setText(data.get(position));
		return view;
	}
}
