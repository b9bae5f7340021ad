/*
 * Pops up a dialog with a title over a list of strings, which can be closed by an outside touch.
 * Tapping a row dismisses the dialog and then passes the tap on to the caller's listener with the
 * original position and id. The dialog is returned, or null if building it threw.
 */
package ixviLio.Util.Andr;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.util.ArrayList;

public class TitleListView {

	public static Dialog popup(final Context context, String title,
			ArrayList<String> list, final AdapterView.OnItemClickListener listener) {

		// Declared outside the try so the catch can reset it, and null is returned when building
		// fails.
		Dialog dialog = null;

		try {
			// Dialog
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.u_title_listview_btn_dialog);
			dialog.setCanceledOnTouchOutside(true); // False: can not

			// Contents
			final Dialog dialogRef = dialog;
			AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					try {
						// The dialog closes before the caller's handler runs, so an exception from
						// the listener is logged after the dialog is already gone.
						dialogRef.dismiss();
						listener.onItemClick(parent, view, pos, id);
					} catch (Exception e) {
						U.dumpException(context, e);
					}
				}
			};

			// Row positions passed to the listener index into list as given.
			TextAdapter adapter = new TextAdapter(context, list);
			((ListView) dialog.findViewById(R.id.listview)).setAdapter(adapter);
			((ListView) dialog.findViewById(R.id.listview))
					.setOnItemClickListener(onItemClick);

			((TextView) dialog.findViewById(R.id.title)).setText(title);

			// Go!!
			dialog.show();

		} catch (Throwable e) {
			U.dumpException(context, e);
			dialog = null;
		}

		return dialog;
	}

	// ====== Interface ======
	public interface ItemClickListenerIF {
		void onItemClick(int position);

		void onException(Exception e);
	}
}
