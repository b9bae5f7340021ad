/*
 * Builds and starts view animations: an endless pulsing fade, one-shot platform fade in and fade
 * out, and layout animations that bring a panel's children in from the top, bottom or left. The
 * layout variants only install a LayoutAnimationController on the panel and start nothing
 * themselves. The fade helpers start the animation on the view right away and return it.
 */
package ixviLio.Util.Andr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class AnimUtils {

	/* Use with:
	 * view.startAnimation(fadeAnim);
	 */
	public static Animation createFadeAnim() {
		// endless fade in and out
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		// REVERSE with INFINITE repeats fades 0 to 1 over 2000 ms, then 1 back to 0, without end
		// until the animation is cleared.
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(2000);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		return anim;
	}
	
	/**
	 * The animation is returned after it has started, so a caller can attach a listener or inspect
	 * it.
	 */
	public static Animation runAnimationFadeOut(Context context, View view) {
		Animation animation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out);
		view.startAnimation(animation);
		return animation;
	}

	public static Animation runAnimationFadeIn(Context context, View view) {
		Animation animation = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in);
		view.startAnimation(animation);
		return animation;
	}


	public static void setAnimationSlideDownFromTop(ViewGroup panel){
		// true makes the fade and the slide share one interpolator.
		AnimationSet set = new AnimationSet(true);

		// fade
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// slide
		animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		// The fade runs 100 ms and the slide 500 ms: each child starts one of its own heights
		// above its place (-1.0 of self) and moves down to it.
		animation.setDuration(500);
		set.addAnimation(animation);

		// Each child starts 0.25 of the set's duration after the one before; with the 500 ms slide
		// that is 125 ms apart.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		panel.setLayoutAnimation(controller);
	}

	public static void setAnimationSlideUpFromBottom(ViewGroup panel) {
		AnimationSet set = new AnimationSet(true);

		// fade
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// slide
		animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		// Mirror of the top variant: each child starts one of its own heights below its place
		// (+1.0) and slides up.
		animation.setDuration(500);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		panel.setLayoutAnimation(controller);
	}
	
	public static void setAnimationSlideInFromLeft(Context context, ViewGroup panel){
		// slide_in_left is a plain translate animation, not a layout animation: the controller wraps it.
		LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
		panel.setLayoutAnimation(controller);
	}

}
