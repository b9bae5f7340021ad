/*
 * Feeds a ListView with SiteContent rows. Each row shows the name from getNameInAnyLang for the
 * given language and the site's icon or icon_site. While showDistance is set and the site has a
 * POI, it also shows that POI's readable distance. Binding errors go to U.dumpException, and the
 * row is returned anyway.
 */
package ixviLio.SiteObjList;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ixviLio.Data.SiteContent;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * The sites of the server, with their distance once located. A null list shows nothing.
 */
public class SiteAdapter extends BaseAdapter {
	private final Activity activity;
	private final LayoutInflater inflater;
	private final int lang;
	private ArrayList<SiteContent> data;
	/**
	 * Changed by showDistance(boolean); rows already drawn keep their text until the list redraws
	 * them.
	 */
	private boolean showDistance;

	public SiteAdapter(Activity activity, ArrayList<SiteContent> list, int lang, boolean showDistance) {
		if (activity == null) { throw new InvalidParameterException(); }
		this.activity = activity;
		this.data = list;
		this.lang = lang;
		this.showDistance = showDistance;
		inflater = LayoutInflater.from(activity);
	}

	public void setData(ArrayList<SiteContent> list) {
		this.data = list;
	}

	public void showDistance(boolean show) {
		this.showDistance = show;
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
		View view = convertView != null ? convertView : inflater.inflate(R.layout.site_row, null);
		try {
			SiteContent site = data.get(position);
			((TextView) view.findViewById(R.id.name)).setText(site.getNameInAnyLang(activity, lang));
			Bitmap icon = site.getIcon();
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			// Either branch replaces the image, so a reused row cannot show another site's icon.
			if (icon != null)
				iv.setImageBitmap(icon);
			else
				iv.setImageResource(R.drawable.icon_site);
			// Stays empty unless the distance is shown and known: with showDistance false or
			// getPoi null, the dist text is cleared rather than left from a previous site.
			String dist = "";
			if (showDistance && site.getPoi() != null)
				dist = site.getPoi().getReadableDistance();
			((TextView) view.findViewById(R.id.dist)).setText(dist);
		} catch (Exception ex) {
			U.dumpException(activity, ex);
		}
		return view;
	}
}
