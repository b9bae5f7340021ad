/*
 * Shows a titled list dialog of names and reports the tapped row to the caller's listener.
 * Exceptions from building the dialog or from handling a tap go to listener.onException instead of
 * being thrown; only null arguments throw, before any dialog is made.
 */
package ixviLio.Guide;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ixviLio.Util.Andr.TextIconAdapter;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class Goto {
	public interface dialogListenerIF {
		public void onItemClick( AdapterView<?> parent, final View v, final int position, final long id );
		public void onException(final Exception e );
	};
	public static void popup( final Context context, final String title, final ArrayList<String> names, final dialogListenerIF listener) {
		if( context == null || names == null || listener == null){
			throw new InvalidParameterException();
		}
			
		try {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.u_title_listview_btn_dialog);
			dialog.setCanceledOnTouchOutside(true);
	
			AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {						
						// The dialog closes before the callback runs, so it is gone even if the
						// callback throws.
						dialog.dismiss();
						listener.onItemClick(parent, view,
									position, id);
					}catch( final Exception e) {
						listener.onException(e);
					}
				}
			};
			
			// Every row gets the same drawable icon beside its name.
			final TextIconAdapter adapter = new TextIconAdapter( context, names, R.drawable.fpr_footprint);
			((ListView)dialog.findViewById(R.id.listview)).setAdapter(adapter);
			((ListView)dialog.findViewById(R.id.listview)).setOnItemClickListener(onItemClick);
			((TextView)dialog.findViewById(R.id.title)).setText(title);
			
			dialog.show();
		} catch( final Exception e) {
			listener.onException(e);
		}
	}
}
