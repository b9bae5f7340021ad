/*
 * Feeds a list view with one row per SiteContent: the site's name in the given language, and its
 * storage folder in readable form. A null list reads as an empty one. setData swaps the list in
 * place, and getView reuses recycled rows, filling the name and desc text views of the
 * site_sdcard_row layout.
 */
package ixviLio.SiteObjList;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ixviLio.Data.SiteContent;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * The sites that have files on storage, with their folder.
 */
public class SiteSdcardAdapter extends BaseAdapter {
	private final Activity activity;
	private final LayoutInflater inflater;
	private final int lang;
	private ArrayList<SiteContent> data;

	public SiteSdcardAdapter(Activity activity, ArrayList<SiteContent> list, int lang) throws Exception {
		// Only the activity is checked; a null list is allowed and counts as no rows.
		if (activity == null) { throw new InvalidParameterException(); }
		this.activity = activity;
		this.data = list;
		this.lang = lang;
		inflater = LayoutInflater.from(activity);
	}

	public void setData(ArrayList<SiteContent> list) {
		// Only the reference changes; the list view sees it the next time it asks, for example
		// after notifyDataSetChanged.
		this.data = list;
	}

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public SiteContent getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.site_sdcard_row, null);
		// Any failure while filling the row goes to U.dumpException and the row is still returned,
		// so a recycled row then keeps the texts of its last site.
		try {
			SiteContent site = data.get(position);
			((TextView) view.findViewById(R.id.name)).setText(site.getNameInAnyLang(activity, lang));
			((TextView) view.findViewById(R.id.desc)).setText(site.getSiteDirReadable());
		} catch (Exception ex) {
			U.dumpException(activity, ex);
		}
		return view;
	}
}
