/*
 * Extends WebView so every instance starts with pinch zoom, a wide viewport, UTF-8 default text
 * encoding and JavaScript switched on, and adds behaviours that callers switch on with separate
 * calls. enableFlingGesture installs a gesture detector whose listener reports quick horizontal
 * swipes to a FlingIF. enableOverrideUrl installs a client that sends clicked URLs to outside apps
 * or to an ActionHandler. overrideKeyEvent hands key presses to a SiteGuidepage. The
 * enableJavaScriptRequest flag set during init decides whether a URL the ActionHandler rejects
 * loads inside the view or is launched outside it.
 */
package ixviLio.Util.Andr;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ixviLio.Action.ActionHandler;
import ixviLio.Guide.SiteGuidepage;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;

public class WebViewEx extends WebView {

	/**
	 * Kept from construction so enableFlingGesture can build its GestureDetector later.
	 */
	private Context context;

	public WebViewEx(Context context) {
		super(context);
		init(context);
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * view.
	 */
	private final Handler handler = new Handler();

	/**
	 * Returns at once; the real WebView.destroy runs after the zoom-controls timeout plus one
	 * second, e.g. a 3000 ms timeout means destruction 4000 ms later.
	 */
	@Override
	public void destroy() {
		// defer the actual destroy until the zoom controls have timed out
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WebViewEx.super.destroy();
			}
		}, ViewConfiguration.getZoomControlsTimeout() + 1000L);
	}

	private void init(Context context) {
		this.context = context;
		WebSettings webSettings = this.getSettings();
		webSettings.setBuiltInZoomControls(true); // allow pinch zoom
		webSettings.setUseWideViewPort(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		// Runs for every constructor, so the flag checked in shouldOverrideUrlLoading is true from
		// the start.
		enableJavaScriptRequest();
	}

	/**
	 * Maps 0 to 4 onto SMALLEST through LARGEST; any other value leaves the current text size
	 * unchanged.
	 */
	public void setWebViewFontSize(int newSize) {
		switch (newSize) {
			case 0:
				getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
				break;
			case 1:
				getSettings().setTextSize(WebSettings.TextSize.SMALLER);
				break;
			case 2:
				getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				break;
			case 3:
				getSettings().setTextSize(WebSettings.TextSize.LARGER);
				break;
			case 4:
				getSettings().setTextSize(WebSettings.TextSize.LARGEST);
				break;
		}
	}


	/*
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 * Handle fling gesture
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 */
	public static interface FlingIF {
		public void flingLeft();

		public void flingRight();
	}

	private GestureDetector gestureDetector;
	private MyGestureListener gestureListener;
	private FlingIF flingHandler;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A null detector means enableFlingGesture was never called, so every event goes straight
		// to the WebView.
		boolean gestureEvent = gestureDetector == null ? false : gestureDetector.onTouchEvent(ev);
		// super only sees the event when the detector did not report it consumed; the listener's
		// overridden callbacks all return false, so scrolling and tapping still reach the WebView
		// while flings are watched.
		boolean retval = gestureEvent ? false : super.onTouchEvent(ev);
		return gestureEvent || retval;
	}

	/**
	 * Calling again replaces the earlier handler, listener and detector.
	 */
	public void enableFlingGesture(FlingIF gestureHandler) {
		this.flingHandler = gestureHandler;
		this.gestureListener = new MyGestureListener();
		this.gestureDetector = new GestureDetector(context, gestureListener);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int FLING_MIN_DIST_X = 50;
		private static final int FLING_MAX_DIST_Y = 200;
		private static final int FLING_MIN_VELOCITY = 1800;
		/**
		 * A gesture lasting longer than MSEC_MIN_MAY_BE_SCROLL with more than
		 * DIST_MIN_MAY_BE_SCROLL of summed horizontal scroll counts as a scroll, not a fling.
		 */
		private static final long MSEC_MIN_MAY_BE_SCROLL = 150;
		private static final long MSEC_THRES_TOO_LONG = 800;
		private static final long DIST_MIN_MAY_BE_SCROLL = 200;

		/**
		 * Stays 0 until the first onDown, so onScroll ignores scroll events that arrive before any
		 * down event.
		 */
		private long tOnDown = 0;
		private float distScrollX = 0;

		@Override
		public boolean onDown(MotionEvent e) {
			// Reset on each new touch so timing and scroll distance cover only the current
			// gesture.
			tOnDown = System.currentTimeMillis();
			distScrollX = 0;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (tOnDown != 0) {
				// Absolute values are summed, so dragging left then right still adds up toward the
				// scroll threshold.
				distScrollX += Math.abs(distanceX);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (WebViewEx.this.flingHandler != null) {
					boolean dontFling = false;
					long delta = System.currentTimeMillis() - tOnDown;
					float distX = Math.abs(e1.getX() - e2.getX());
					float distY = Math.abs(e1.getY() - e2.getY());

					// Example: 120 px across, 30 px down, 300 ms, 2500 px/s passes every test; the
					// same swipe at 1500 px/s is rejected for low velocity.
					if (distY > FLING_MAX_DIST_Y || distX < FLING_MIN_DIST_X || delta > MSEC_THRES_TOO_LONG
							|| Math.abs(velocityX) < FLING_MIN_VELOCITY) {
						dontFling = true;
					}

					// too much scrolling before the fling
					if (delta > MSEC_MIN_MAY_BE_SCROLL && distScrollX > DIST_MIN_MAY_BE_SCROLL) {
						dontFling = true;
					}

					if (!dontFling) {
						// Equal start and end x calls neither callback.
						if (e1.getX() > e2.getX()) {
							// left fling
							WebViewEx.this.flingHandler.flingLeft();
						} else if (e2.getX() > e1.getX()) {
							// right fling
							WebViewEx.this.flingHandler.flingRight();
						}
					}
				}
			} catch (Exception e) {
				// Exceptions from the handler are logged here, not thrown into the touch pipeline.
				U.dumpException(e);
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}
	}


	/*
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 * Handle url override
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 */
	public void enableOverrideUrl(Activity act, ActionHandler a) {
		// Replaces whatever WebViewClient was set before.
		MyWebViewClient client = new MyWebViewClient(act, a);
		this.setWebViewClient(client);
	}

	private class MyWebViewClient extends WebViewClient {

		private final Activity activity;
		private final ActionHandler actionHandler;

		public MyWebViewClient(Activity activity, ActionHandler actionHandler) {
			this.activity = activity;
			this.actionHandler = actionHandler;
			actionHandler.toastIfInvalid(false);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String cmd) {
			// Returning true stops the WebView loading the URL itself; only the branch that sets
			// false lets it load.
			boolean retval = true;
			if (cmd.startsWith("vnd.youtube")) {
				U.launchWebpage(activity, cmd);
			} else if (cmd.startsWith("mailto:")) {
				U.launchWebpage(activity, cmd);
			} else if (cmd.startsWith("tel:")) {
				U.launchWebpage(activity, cmd);
			} else if (cmd.startsWith("geo:")) {
				U.launchWebpage(activity, cmd);
			} else {
				// Any URL without one of the four schemes above is parsed by the ActionHandler
				// first; when the handler rejects it, the JavaScript flag decides between loading
				// in place and launching outside.
				actionHandler.parseString(cmd);
				if (!actionHandler.handleAction()) {
					if (enableJavaScriptRequest) {
						// if JavaScript enabled, let the WebView load it
						retval = false;
					} else {
						U.launchWebpage(activity, cmd);
					}
				}
			}
			return retval;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Every load error shows a toast with the description.
			Msg.toast(activity, "Oh no! " + description);
		}
	}


	/*
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 * Handle JavaScript requests
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 */
	boolean enableJavaScriptRequest = false;

	/**
	 * The flag is set here and never cleared by this class.
	 */
	public void enableJavaScriptRequest() {
		enableJavaScriptRequest = true;
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Installs a default WebChromeClient, replacing any set earlier.
		this.setWebChromeClient(new WebChromeClient());
	}

	
	/*
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 * Handle key event
	 * ////////////////////////////////////////////////////////////////////////////////////////////
	 */
	SiteGuidepage parent;

	/**
	 * Once set, every key press goes to this page instead of the WebView.
	 */
	public void overrideKeyEvent(SiteGuidepage parent) {
		this.parent = parent;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (parent != null) {
			// The page's return value is used as is, and super is not called for any key.
			return parent.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
