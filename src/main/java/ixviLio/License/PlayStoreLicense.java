package ixviLio.License;

import android.app.Activity;
import android.view.View;

import ixviLio.Const;
import ixviLio.Util.Andr.MyDialog;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

/**
 * The prompts of the paid version: both lead to the store page of the paid app; nothing is bought here.
 */
public class PlayStoreLicense {

	private static final String PAID_PACKAGE = "ixviLio.jenwen.kidcards";

	private static View.OnClickListener openStore(final Activity activity, final String pkg) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				U.launchPlayStore(activity, pkg);
			}
		};
	}

	/** The object is reserved for the paid version. */
	public static void popupGetPaidVersionPrompt(Activity activity) {
		int lang = Const.getPrefLang(activity);
		MyDialog.popupTwoBtn(activity, Msg.load(activity, R.array.pay_tagNotAllowedTitle, lang),
				Msg.load(activity, R.array.pay_tagNotAllowedBody, lang),
				Msg.load(activity, R.array.pay_GotoAppStoreBtn, lang), openStore(activity, PAID_PACKAGE),
				Msg.load(activity, R.array.msg_close, lang), null);
	}

	/** This copy is not licensed: buy the paid app or try the free one. */
	public static void popupNotLicensedPrompt(Activity activity) {
		int lang = Const.getPrefLang(activity);
		MyDialog.popupTwoBtnAndFinish(activity, Msg.load(activity, R.array.pay_NotLicensedTitle, lang),
				Msg.load(activity, R.array.pay_NotLicensedBody, lang),
				Msg.load(activity, R.array.pay_BuyPaidAppBtn, lang), openStore(activity, PAID_PACKAGE),
				Msg.load(activity, R.array.pay_TryFreeAppBtn, lang), openStore(activity, activity.getPackageName()));
	}
}
