/*
 * Feeds a ListView with one row per language index. Each row shows that language's flag from
 * Const.LangDrawableId and its name from the msg_lang array, read in that same language.
 */
package ixviLio.Misc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ixviLio.Const;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;

/**
 * The site's languages, each with its flag and its name. A null array shows nothing.
 */
public class LangAdapter extends BaseAdapter {
	private final Activity activity;
	private final LayoutInflater inflater;
	/**
	 * Holds language indexes into Const's tables, as getView uses them; getItem returns one of
	 * them boxed.
	 */
	private final int[] data;

	public LangAdapter(Activity activity, int[] langCodes) {
		if (activity == null) { throw new InvalidParameterException(); }
		this.activity = activity;
		this.data = langCodes;
		inflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		return data == null ? 0 : data.length;
	}

	public Integer getItem(int position) {
		return data[position];
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.u_icon_text_row, null);
		// Each value must be a valid index for Const.LangDrawableId, which has two entries, 0 and
		// 1.
		int lang = data[position];
		((ImageView) view.findViewById(R.id.icon)).setImageResource(Const.LangDrawableId[lang]);
		((TextView) view.findViewById(R.id.text)).setText(Msg.load(activity, R.array.msg_lang, lang));
		return view;
	}
}
