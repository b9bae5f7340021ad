/*
 * setButtonIconAndListener stores the icon choice and the click handler. Each later setAnchorView
 * call adds a new toggle button built from those stored values, so they must be set before
 * anchoring.
 */
package ixviLio.Util.Andr;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import ixviLio.jenwen.kidcards.free.R;

/**
 * MediaController with an extra fullscreen toggle button at the top right.
 */
public class MediaControllerEx extends MediaController {
	private final Context context;
	/**
	 * Defaults to true, so the enter-fullscreen icon is used if setButtonIconAndListener is never
	 * called before anchoring.
	 */
	private boolean isFullscreen = true;
	private OnClickListener listener;

	
	public MediaControllerEx(Context context) {
		super(context);
		this.context = context;
	}

	public MediaControllerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MediaControllerEx(Context context, boolean useFastForward) {
		super(context, useFastForward);
		this.context = context;
	}

	public void setButtonIconAndListener(boolean isFullscreenOrReturnFromFullscreen,
			OnClickListener listener) {
		// Only the icon is read when the button is built; the listener is read at click time.
		this.isFullscreen = isFullscreenOrReturnFromFullscreen;
		this.listener = listener;
	}
	
	// ========= local =========

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The two gravity flags share no bits, so adding them gives the same value as OR and pins
		// the button top right.
		frameParams.gravity = Gravity.TOP + Gravity.RIGHT;
		View v = makeFullScreenToggleButton();
		addView(v, frameParams);
	}

	private View makeFullScreenToggleButton() {
		ImageButton button = new ImageButton(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read on each click, so a listener set after anchoring still takes
				// effect.
				listener.onClick(v);
			}
		});

		if (isFullscreen)
			button.setImageResource(R.drawable.icon_fullscreen);
		else
			button.setImageResource(R.drawable.icon_fullscreen_return);
		return button;
	}

}
