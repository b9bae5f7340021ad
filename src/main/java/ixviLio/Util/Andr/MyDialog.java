/*
 * Shows a custom dialog with a title, text and one or two buttons. Each public method is a fixed
 * set of flags passed to twoBtnDialog. A button click runs the caller's listener, then dismisses
 * the dialog if alwaysDismiss is set, then finishes the activity if finishOnDismiss is set. A
 * cancel by back or by an outside touch applies the same two flags. Building failures are logged
 * and give null.
 */
package ixviLio.Util.Andr;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

public class MyDialog {
	/**
	 * Returns the shown dialog, or null if any step threw, so every public wrapper can return
	 * null.
	 */
	private static Dialog twoBtnDialog(final Activity activity, String title,
			String text, boolean hasTwoButton, String btn1text,
			final View.OnClickListener btn1Listener, String btn2text,
			final View.OnClickListener btn2Listener,
			final DialogInterface.OnDismissListener onDismissListener,
			boolean cancelOnTouchOutside, final boolean alwaysDismiss,
			final boolean finishOnDismiss) {

		try {
			// Dialog
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.u_title_text_btn_dialog);
			dialog.setCanceledOnTouchOutside(cancelOnTouchOutside); // False: can not

			// Contents
			((TextViewEx) dialog.findViewById(R.id.title)).setText(title);
			((TextViewEx) dialog.findViewById(R.id.text)).setText(text);
			((Button) dialog.findViewById(R.id.btn1)).setText(btn1text);
			// With one button, btn2 keeps its layout text and is hidden further down.
			if (hasTwoButton)
				((Button) dialog.findViewById(R.id.btn2)).setText(btn2text);

			// OnCancelListener for back-key
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						if (alwaysDismiss)
							dialog.dismiss();

						// A cancel by back or by an outside touch also finishes the activity when
						// finishOnDismiss is set.
						if (finishOnDismiss)
							activity.finish();

					} catch (Exception e) {
						U.dumpException(activity, e);
					}
				}
			});

			// The caller's dismiss listener is wrapped so that its exceptions are logged instead
			// of thrown.
			if (onDismissListener != null) {
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							onDismissListener.onDismiss(dialog);

						} catch (Exception e) {
							U.dumpException(activity, e);
						}
					}
				});
			}

			// OnClickListener(s) for user to force close this Dialog
			// Listener for Button(s)
			final Dialog dialogRef = dialog;
			View.OnClickListener onKeyPressed = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The caller's listener runs before the dismiss, so it sees the dialog
						// still open, and a null listener just closes the dialog.
						switch (v.getId()) {
						case R.id.btn1:
							if (btn1Listener != null)
								btn1Listener.onClick(v);
							break;
						case R.id.btn2:
							if (btn2Listener != null)
								btn2Listener.onClick(v);
							break;
						}

						if (alwaysDismiss)
							dialogRef.dismiss();

						if (finishOnDismiss)
							activity.finish();

					} catch (Exception e) {
						U.dumpException(activity, e);
					}
				}
			};

			dialog.findViewById(R.id.btn1).setOnClickListener(onKeyPressed);
			if (hasTwoButton)
				dialog.findViewById(R.id.btn2).setOnClickListener(onKeyPressed);
			else
				dialog.findViewById(R.id.btn2).setVisibility(View.GONE);

			// Go!!
			dialog.show();
			return dialog;

		} catch (Throwable e) {
			U.dumpException(activity, e);
		}

		return null;
	}

	public static Dialog popupTwoBtn(Activity activity, String title,
			String text, String btn1text,
			View.OnClickListener btn1Listener, String btn2text,
			View.OnClickListener btn2Listener) {
		// An outside touch cancels, any button dismisses, and the activity stays open.
		return twoBtnDialog(activity, title, text, true, btn1text,
				btn1Listener, btn2text, btn2Listener, null, true, true, false);
	}

	public static Dialog popupTwoBtnAndFinish(Activity activity, String title,
			String text, String btn1text,
			View.OnClickListener btn1Listener, String btn2text,
			View.OnClickListener btn2Listener) {
		// Outside touches are ignored, and any button or back closes the dialog and finishes the
		// activity.
		return twoBtnDialog(activity, title, text, true, btn1text,
				btn1Listener, btn2text, btn2Listener, null, false, true, true);
	}

	public static Dialog popupOneBtn(Activity activity, String title,
			String text, String btn1text, View.OnClickListener btn1Listener) {
		return twoBtnDialog(activity, title, text, false, btn1text,
				btn1Listener, null, null, null, true, true, false);
	}

	public static Dialog popupOneBtnAndFinish(Activity activity, String title,
			String text, String btn1text, View.OnClickListener btn1Listener) {
		// Same flags as popupTwoBtnAndFinish but with only one button, so pressing it or back
		// closes the activity.
		return twoBtnDialog(activity, title, text, false, btn1text,
				btn1Listener, null, null, null, false, true, true);
	}

}
