/*
 * Shows the options screen: a title, a close button, three tappable text rows and up to three
 * checkboxes, with every label loaded through Msg.load in the activity's language. Tapping a row
 * either starts another screen or opens the footprint-clearing dialog. Toggling a checkbox writes
 * the matching preference through Const at once. Tracking starts in onStart and ends in onStop.
 */
package ixviLio.Misc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Guide.FpFav;
import ixviLio.Util.Andr.TextViewEx;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

public class Option extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure while building the screen is caught here and handed to U.dumpException
		// rather than propagated. This includes a missing view or a view of an unexpected type.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.option_main);

			initTopLogo();
			initTextAndListeners();
		} catch (Throwable e) {
			U.dumpException(this, e);
		}
	}

	// GA
	@Override
	public void onStart() {
		super.onStart();
		U.startEasyTracker(this, true); // start tracking
	}

	@Override
	protected void onStop() {
		super.onStop();
		U.startEasyTracker(this, false); // end tracking
	}

	private void initTextAndListeners() {
		setTopLogoTitle(Msg.load(this, R.array.menu_option, this.lang));

		// One listener serves all three rows and picks the action by view id. Other ids are
		// ignored, and an exception from an action is reported rather than propagated.
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					switch (v.getId()) {
					case R.id.option_shareQrcode:
						Const.startActivityShareQrcode(mThis);
						break;

					case R.id.option_clearFootprint:
						FpFav.popupClearDialog(mThis, null);
						break;

					case R.id.option_deleteSite:
						Const.startActivitySiteDelete(mThis);
						break;
					}

				} catch (Exception e) {
					U.dumpException(mThis, e);
				}
			}

		};

		// The close button uses the onExitClick handler inherited from BaseActivity.
		final Button btn = (Button) this.findViewById(R.id.bottom_btn);
		btn.setOnClickListener(onExitClick);
		btn.setText(Msg.load(this, R.array.msg_close, this.lang));

		TextViewEx tvShare = (TextViewEx) findViewById(R.id.option_shareQrcode);
		tvShare.setText(Msg.load(this, R.array.msg_QrcodeShareAppTitle,
				this.lang));
		tvShare.setOnClickListener(onClick);

		TextViewEx tvClear = (TextViewEx) findViewById(R.id.option_clearFootprint);
		tvClear.setText(Msg
				.load(this, R.array.msg_ConfirmDelFootprintTitle, lang));
		tvClear.setOnClickListener(onClick);

		TextViewEx tvDelete = (TextViewEx) findViewById(R.id.option_deleteSite);
		// Made visible here whatever visibility the layout gives it.
		tvDelete.setVisibility(View.VISIBLE);
		tvDelete.setOnClickListener(onClick);
		tvDelete.setText(Msg.load(this, R.array.msg_DeleteConfirmTitle, lang));

		// Each checkbox id maps to one preference setter, so the new state is stored on every
		// toggle.
		CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.option_cb_autoplayAudio:
					Const.setAutoplayAudio(mThis, isChecked);
					break;

				case R.id.option_cb_connectToAio:
					Const.setPrefUseAio(mThis, isChecked);
					break;

				case R.id.option_cb_verbose:
					Const.setIsVerbose(mThis, isChecked);
					break;
				}
			}
		};

		// Each checkbox is optional: findViewById returns null when the layout lacks it, and that
		// box is then skipped.
		CheckBox cb;
		cb = (CheckBox) this.findViewById(R.id.option_cb_autoplayAudio);
		if (cb != null) {
			cb.setText(Msg.load(this, R.array.msg_prefAutoPlayAudio, lang));
			// The stored value is applied before the listener is attached, so this initial
			// setChecked does not write the preference back.
			cb.setChecked(Const.getAutoplayAudio(this));
			cb.setOnCheckedChangeListener(checkBoxListener);
		}

		cb = (CheckBox) this.findViewById(R.id.option_cb_connectToAio);
		if (cb != null) {
			cb.setText(Msg.load(this, R.array.msg_prefConnectToAio, lang));
			cb.setChecked(Const.getPrefUseAio(this));
			cb.setOnCheckedChangeListener(checkBoxListener);
		}

		cb = (CheckBox) this.findViewById(R.id.option_cb_verbose);
		if (cb != null) {
			cb.setText(Msg.load(this, R.array.msg_prefIsVerbose, lang));
			cb.setChecked(Const.isVerbose(this));
			cb.setOnCheckedChangeListener(checkBoxListener);
		}
	}
}
