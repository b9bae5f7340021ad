/*
 * An ImageView that starts the rotate animation each time it is attached to a window, and that
 * stopDefinedAnimation stops and hides.
 */
package ixviLio.Util.Andr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ixviLio.jenwen.kidcards.free.R;

/**
 * An icon that spins from the moment it is shown until stopDefinedAnimation.
 */
public class LoadingImage extends ImageView {

	public LoadingImage(Context context) {
		super(context);
	}

	public LoadingImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs on every attach, so a view added again later spins again, even if
		// stopDefinedAnimation had left it invisible.
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
	}

	public void stopDefinedAnimation() {
		clearAnimation();
		setVisibility(INVISIBLE);
	}
}
