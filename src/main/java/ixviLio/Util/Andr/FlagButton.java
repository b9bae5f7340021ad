/*
 * ImageView that shows the flag image for a language index and fades it in each time setFlag is
 * called.
 */
package ixviLio.Util.Andr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ixviLio.Const;
import ixviLio.Util.DosaMix.U;

public class FlagButton extends ImageView {
	// data
	private Context context;

	// ======= constructor ==========
	public FlagButton(Context context) {
		super(context);
		init(context);
	}

	public FlagButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FlagButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// ======= data ==========
	private void init(Context context) {
		// Kept only so setAnim can load the platform fade-in animation.
		this.context = context;
	}

	public void setFlag(int lang) {
		// lang indexes Const.LangDrawableId directly, so a value outside the array throws here
		// before any fade runs.
		setImageResource(Const.LangDrawableId[lang]);
		setAnim();
	}

	public void setAnim() {
		try {
			Animation fade_in = AnimationUtils.loadAnimation(context,
					android.R.anim.fade_in);
			startAnimation(fade_in);
		} catch (Exception e) {
			U.dumpException(context, e);
		}
	}
}
