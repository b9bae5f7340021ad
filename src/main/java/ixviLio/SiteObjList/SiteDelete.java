/*
 * Shows the sites that have files on the device and deletes all of one site's content after a
 * yes/no confirmation. onCreate loads and filters the sites, then wires the adapter and the row
 * listener. A row tap opens the confirmation popup, and its yes button starts a DeleteTask. When
 * the task succeeds, the site is dropped from the shared siteSdcard list, the adapter is redrawn
 * and the home page is flagged for a refresh. Exceptions along this path go to U.dumpException
 * rather than up the call stack.
 */
package ixviLio.SiteObjList;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Data.SiteContent;
import ixviLio.Util.Andr.MyDialog;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.util.ArrayList;

public class SiteDelete extends BaseActivity {
	// screen
	private ArrayList<SiteContent> siteSdcard;
	/**
	 * Assigned in onCreate before setSiteDataListenersAdapters runs, because that method sets its
	 * adapter and click listener.
	 */
	private ListView listView;
	/**
	 * Stays null when the database has no sites, which is why DeleteTask checks it before
	 * refreshing.
	 */
	private SiteSdcardAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.listview_main);

			// screen
			listView = (ListView) findViewById(R.id.listview);

			// setup
			initTopLogo();
			initTextAndListeners();
			// If loading the sites throws, the catch below logs it and the list is left with no
			// adapter.
			setSiteDataListenersAdapters();
		} catch (Throwable e) {
			U.dumpException(this, e);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the false call in onStop, so tracking starts and stops with the visible
		// lifetime of the screen.
		U.startEasyTracker(this, true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		U.startEasyTracker(this, false);
	}

	private void initTextAndListeners() {
		setTopLogoTitle(Msg.load(this, R.array.msg_DeleteConfirmTitle, lang));

		Button btn = (Button) findViewById(R.id.bottom_btn);
		btn.setOnClickListener(onExitClick);
		btn.setText(Msg.load(this, R.array.msg_close, lang));
	}

	private void setSiteDataListenersAdapters() throws Exception {
		// data
		ArrayList<SiteContent> all = SiteContent.makeListWithoutSpecial(this);
		// With no sites, this returns before the adapter and listener are set, so siteSdcard and
		// adapter stay null and the list shows nothing.
		if (all == null) // No site in database
			return;

		// Only sites whose hasFiles() is true are kept, and a clicked row position is used as an
		// index into this filtered list.
		siteSdcard = new ArrayList<SiteContent>();
		for (SiteContent site : all) {
			if (site.hasFiles())
				siteSdcard.add(site);
		}

		// listener
		AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {
					// pos indexes siteSdcard directly, so the adapter's rows must match this
					// list's order.
					popupConfirmDelAll(SiteDelete.this, siteSdcard.get(pos));
				} catch (Exception e) {
					U.dumpException(SiteDelete.this, e);
				}
			}
		};

		// adapter
		adapter = new SiteSdcardAdapter(this, siteSdcard, lang);

		// setup screen
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClick);
	}

	private void popupConfirmDelAll(final Activity activity,
			final SiteContent data) {
		// A null activity or site shows no dialog.
		if (activity == null)
			return;
		if (data == null)
			return;

		try {
			// listener
			View.OnClickListener onConfirm = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A new task is built on every confirm, because an AsyncTask instance can
						// be executed only once.
						DeleteTask task = new DeleteTask();
						task.execute(data);

					} catch (Exception e) {
						U.dumpException(activity, e);
					}
				}
			};

			// popup
			String title, text, btn1text, btn2text;
			title = Msg.load(activity, R.array.msg_DeleteConfirmTitle, lang);
			text = Msg.load(activity, R.array.msg_DeleteAllOneSiteConfirmBody,
					lang);
			btn1text = Msg.load(activity, R.array.msg_yes, lang);
			btn2text = Msg.load(activity, R.array.msg_no, lang);
			// The no button gets no listener, and popupTwoBtn still dismisses the dialog after
			// either button.
			MyDialog.popupTwoBtn(activity, title, text, btn1text, onConfirm,
					btn2text, null);

		} catch (Exception e) {
			U.dumpException(activity, e);
		}
	}

	/**
	 * Runs actionDeleteAll off the UI thread and reports success as a Boolean. toDelete carries
	 * the site from doInBackground to onPostExecute, which runs on the UI thread.
	 */
	private class DeleteTask extends AsyncTask<SiteContent, Void, Boolean> {
		SiteContent toDelete;

		@Override
		protected Boolean doInBackground(SiteContent... data) {
			try {
				// Only the first argument is used, and execute is always given exactly one site.
				toDelete = data[0];

				toDelete.actionDeleteAll(SiteDelete.this);

			} catch (Exception e) {
				U.dumpException(SiteDelete.this, e);

				// Any exception becomes false, which onPostExecute turns into the failure toast
				// while leaving the list unchanged.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			super.onPostExecute(res);

			if (res) {
				// Notice
				Msg.toast(SiteDelete.this, R.array.msg_DeleteSuccess, lang);

				// remove from data
				siteSdcard.remove(toDelete);

				// change screen
				if (adapter != null) {
					// The same list, now without the deleted site, is handed back so the adapter
					// redraws without that row.
					adapter.setData(siteSdcard);
					adapter.notifyDataSetChanged();
				}

				// Home page need refresh
				Const.setRefreshHomepageAfterDelete(SiteDelete.this, true);

			} else {
				// Notice
				Msg.toast(SiteDelete.this, R.array.msg_DeleteFailed, lang);
			}
		}
	} // DeleteTask
}
