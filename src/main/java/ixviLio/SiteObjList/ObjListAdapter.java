/*
 * Feeds a ListView with ObjContent rows showing the name from getNameInAnyLang, the tag id, the
 * icon or a default, and a distance. The distance appears only while showDistance is on and the
 * object has a main POI. showDistance and setData change what the next getView draws, after
 * notifyDataSetChanged.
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

import ixviLio.Data.ObjContent;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * The tagged objects of the site: tag, name, icon and, once located, distance.
 */
public class ObjListAdapter extends BaseAdapter {
	private final Activity activity;
	private final LayoutInflater inflater;
	/**
	 * Language index passed to getNameInAnyLang for every row.
	 */
	private final int lang;
	private ArrayList<ObjContent> data;
	private boolean showDistance;

	public ObjListAdapter(Activity activity, ArrayList<ObjContent> list, int lang, boolean showDistance) {
		if (activity == null) { throw new InvalidParameterException(); }
		this.activity = activity;
		this.data = list;
		this.lang = lang;
		this.showDistance = showDistance;
		inflater = LayoutInflater.from(activity);
	}

	public void setData(ArrayList<ObjContent> list) {
		this.data = list;
	}

	public void showDistance(boolean show) {
		this.showDistance = show;
	}

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public ObjContent getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.objlist_row, null);
		try {
			ObjContent obj = data.get(position);
			((TextView) view.findViewById(R.id.name)).setText(obj.getNameInAnyLang(activity, lang));
			((TextView) view.findViewById(R.id.tagId)).setText(obj.getTagIdForUI());
			Bitmap icon = obj.getIcon();
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			// Objects without an icon bitmap get the icon_poi drawable; setting one or the other
			// every time also replaces a recycled row's old picture.
			if (icon != null)
				iv.setImageBitmap(icon);
			else
				iv.setImageResource(R.drawable.icon_poi);
			// Starts empty and is always written, so a recycled row never keeps a distance from an
			// earlier object.
			String dist = "";
			if (showDistance && obj.getPoiMain() != null)
				dist = obj.getPoiMain().getReadableDistance();
			((TextView) view.findViewById(R.id.dist)).setText(dist);
		} catch (Exception ex) {
			U.dumpException(activity, ex);
		}
		return view;
	}
}
