/*
 * Shows a dialog with ten digit keys plus back, OK and cancel, all handled by one listener that
 * edits the input text. OK passes the typed digits as a tag of the current site to
 * ActionHandler.actionViewObj and opens the resulting guide page. The dialog closes only when that
 * succeeds, and its input is emptied each time it is shown.
 */
package ixviLio.Keypad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ixviLio.Const;
import ixviLio.Action.ActionHandler;
import ixviLio.License.PlayStoreLicense;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.Util.Exception.TagHasNoObjectException;
import ixviLio.Util.Exception.TagNotAllowedException;
import ixviLio.jenwen.kidcards.free.R;

/**
 * Numeric keypad: the typed tag number opens its object.
 */
public class Keypad {

	/**
	 * Caps input at four digits, so 9999 is the largest tag that can be typed.
	 */
	private static final int MAX_DIGITS = 4;
	private static final int[] NUM_IDS = { R.id.keypad_num0, R.id.keypad_num1, R.id.keypad_num2,
			R.id.keypad_num3, R.id.keypad_num4, R.id.keypad_num5, R.id.keypad_num6,
			R.id.keypad_num7, R.id.keypad_num8, R.id.keypad_num9 };

	/** Builds and shows the keypad; callers keep it and show it again. Null on failure. */
	public static Dialog popup(final Activity activity) {
		try {
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.keypad_dialog);
			final TextView input = (TextView) dialog.findViewById(R.id.keypad_input);

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					// Cleared on every show, because the same dialog is reused and would otherwise
					// open with the last tag.
					input.setText("");
				}
			});

			View.OnClickListener onKey = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String typed = input.getText().toString();
					int id = v.getId();
					if (id == R.id.keypad_cancel) {
						dialog.dismiss();
					} else if (id == R.id.keypad_back) {
						if (typed.length() > 0)
							input.setText(typed.substring(0, typed.length() - 1));
					} else if (id == R.id.keypad_ok) {
						// On a refused or unknown tag, openTag has already shown its prompt or
						// toast, and the keypad stays open with the digits kept.
						if (typed.length() > 0 && openTag(activity, typed))
							dialog.dismiss();
					} else if (typed.length() < MAX_DIGITS) {
						// A key's index in NUM_IDS is its digit: pressing keypad_num3 after "12"
						// gives "123".
						for (int i = 0; i < NUM_IDS.length; i++)
							if (NUM_IDS[i] == id)
								input.setText(typed + i);
					}
				}
			};
			for (int id : NUM_IDS)
				dialog.findViewById(id).setOnClickListener(onKey);
			dialog.findViewById(R.id.keypad_back).setOnClickListener(onKey);
			dialog.findViewById(R.id.keypad_ok).setOnClickListener(onKey);
			dialog.findViewById(R.id.keypad_cancel).setOnClickListener(onKey);

			dialog.show();
			return dialog;
		} catch (Throwable e) {
			// Throwable is caught, so any failure while building the dialog yields null.
			U.dumpException(activity, e);
		}
		return null;
	}

	private static boolean openTag(Activity activity, String tagId) {
		try {
			Const.startActivityObj(activity, ActionHandler.actionViewObj(activity,
					Const.getMusId(activity), null, tagId, ActionHandler.SOURCE_NUM, false));
			return true;
		} catch (TagNotAllowedException e) {
			PlayStoreLicense.popupGetPaidVersionPrompt(activity);
		} catch (TagHasNoObjectException e) {
			Msg.toast(activity, R.array.msg_ObjectNotFoundForTag, " " + tagId);
		}
		return false;
	}
}
