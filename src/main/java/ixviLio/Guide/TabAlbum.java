/*
 * Shows a list of image files supplied by the parent activity one at a time, inside a tab hosted
 * by SiteGuidepage, with a position counter and an optional caption read from a sibling ".txt"
 * file. Fling gestures step backward or forward with wrap-around, pinch and double tap change the
 * zoom, and dragging pans while zoomed in. The parent's custom button toggles a slideshow that
 * advances every 3000 ms through a Runnable posted on the parent's handler, stops by itself on the
 * last image, and is cancelled when the activity pauses. filepos, filelistsize and bSlideshow are
 * the shared state that every navigation path reads and updates.
 */
package ixviLio.Guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import ixviLio.Util.Andr.AnimUtils;
import ixviLio.Util.Andr.ImageViewTouchBase;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.Util.DosaMix.ImageUtil;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class TabAlbum extends Activity {
	
	/**
	 * Host activity cast from getParent(); supplies the file list, screen size, custom button, key
	 * handling and the handler used for slideshow ticks.
	 */
	private SiteGuidepage parent;
	private ImageViewTouchBase imageview;
	private TextView textview_pos;
	private TextView textview_desc;
	
	private ArrayList<File> filelist;
	/**
	 * Cached size of filelist; every bounds check uses it, so it must be updated whenever filelist
	 * is replaced, as setContentFiles does.
	 */
	private int filelistsize = 0;
	/**
	 * Index of the image on screen; the slideshow and custom button code may briefly set it to -1
	 * or past the end before correcting it.
	 */
	private int filepos = 0;
	
	/**
	 * True while a slideshow tick is scheduled; also decides which custom button image is shown.
	 */
	private boolean bSlideshow = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			// onResume and onStart fetch the parent again if it is still null here.
			parent = (SiteGuidepage) getParent();
			setContentView(R.layout.tab_album);
			
			imageview = (ImageViewTouchBase) findViewById(R.id.imageview);
			textview_pos = (TextView) findViewById(R.id.pos);
			textview_desc = (TextView) findViewById(R.id.desc);
			
			initGestureDetector();
			
			// Must run after the views are looked up, because showing the first image writes to
			// the text views and the image view.
			setContentFiles();
		} catch (Throwable e){
			U.dumpException(this, e);
		}
	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();
			if (null == parent) parent = (SiteGuidepage) getParent();
			// Tells the parent which tab is active, then shows the stopped button image; a running
			// slideshow was already stopped in onPause, so the resumed tab starts stopped.
			parent.tabSwitched(SiteGuidepage.ID_ALBUM);
			setCustomButtonImage(false);
		} catch (Throwable e){
			U.dumpException(this, e);
		}
	}
	
	@Override
	public void onPause() {
		try {
			super.onPause();
			// Removes the pending tick so images do not change while the tab is not visible.
			if (bSlideshow) playSlideshow(false);
		} catch (Throwable e){
			U.dumpException(this, e);
		}
	}
	
	@Override protected void onDestroy() {
		try {
			super.onDestroy();
			// Hands the image view's current bitmap to U.recycleBitmap once the activity is going
			// away.
			U.recycleBitmap(imageview);
			
		} catch (Throwable e){
			U.dumpException(this, e);
		}
	}
	
	@Override public void onStart() {
		super.onStart();
		if (null == parent) parent = (SiteGuidepage) getParent();
		if (null != parent) U.startEasyTracker(this, true);
	}
	
	@Override protected void onStop() {
		super.onStop();
		if (null != parent) U.startEasyTracker(this, false);
	}

	/**
	 * Resets to the first file and reloads the list from the parent; with an empty list nothing is
	 * shown and the views keep their layout contents.
	 */
	protected void setContentFiles() {
		filepos = 0;
		filelist = parent.getFilelist(SiteGuidepage.ID_ALBUM); // list of full path
		filelistsize = filelist.size();
		
		if (filelistsize > 0) {
			setImageAndText(filepos); // show first one
		}
	}

	private void setImageAndText(int filepos) {
		// The counter is 1-based: filepos 0 of 5 files gives the parts 1, "/", 5.
		textview_pos.setText(U.concatenate(filepos + 1, "/", filelistsize));
		
		String desc = null;		
		try {
			// The caption path is the image path plus ".txt", so a/b.jpg reads a/b.jpg.txt; a
			// missing caption file is ignored and shows as empty text.
			desc = FileUtil.readFile(String.valueOf(filelist.get(filepos)) + ".txt");
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			U.dumpException(this, e);
		}
		if (null == desc) desc = "";
		textview_desc.setText(desc);
		
		// Zoom is reset before the new image appears so a zoomed-in previous image does not pass
		// its scale on.
		imageview.zoomTo(1f);
		try {
			AnimUtils.runAnimationFadeIn(this, imageview);
		} catch (Exception e) {
			U.dumpException(this, e);
		}
		
		try {
			// The image is loaded against the parent's screen height and width; the old bitmap is
			// recycled only once a replacement exists, so on null or out-of-memory the previous
			// image stays on screen.
			Bitmap bitmap = ImageUtil.loadBitmap(filelist.get(filepos).getAbsolutePath(),
					parent.getScreenHeight(), parent.getScreenWidth());
			if (null != bitmap) {
				U.recycleBitmap(imageview);
				imageview.setImageBitmap(bitmap);
			}
		} catch (OutOfMemoryError e) {
			U.dumpException(this, e);
		}
	}
	
	protected void setNextFile() {
		// Steps only when there are at least two files; with 5 files, index 4 wraps to 0.
		if (filelistsize > 1) {		
			filepos++;
			if (filepos >= filelistsize) filepos = 0;
			
			setImageAndText(filepos);
		}
	}
	
	protected void setPrevFile() {
		// Mirror of setNextFile: index 0 wraps to the last index, e.g. 4 with 5 files.
		if (filelistsize > 1) {
			filepos--;
			if (filepos < 0) filepos = filelistsize - 1;
			
			setImageAndText(filepos);
		}
	}
	
	protected File getCurrentFile() {
		// Returns null when filepos is not below the size, e.g. for an empty list where 0 < 0
		// fails.
		if (filepos < filelistsize) {
			return filelist.get(filepos);
		} else {
			return null;
		}
	}
	
	/**
	 * Called with true by each timer tick and by the custom button, and with false on pause; it
	 * does nothing with fewer than two files. With play it advances one image and keeps running
	 * unless the new image is the last: with 5 files, moving to index 4 shows it and clears
	 * bSlideshow. If a fling already left filepos on the last image, the increment overshoots and
	 * is clamped back without reloading the view. It then reschedules or cancels the tick and
	 * swaps the button image only when the state flipped.
	 */
	private void playSlideshow(boolean play) {
		if (filelistsize > 1) {
			boolean bOld = bSlideshow;
			
			if (play) {
				filepos++;
				if (filepos < filelistsize) {
					setImageAndText(filepos);
					
					if (filepos + 1 == filelistsize) bSlideshow = false; else bSlideshow = true;
				} else {
					// a swipe reached the last image before this tick: stay on it and stop
					filepos = filelistsize - 1;
					bSlideshow = false;
				}
			} else {
				bSlideshow = false;
			}
			
			// Posting r again on every tick makes a chain of single delays rather than a repeating
			// timer; false removes any pending r.
			startStopRunnable(bSlideshow);
			if (bSlideshow != bOld) setCustomButtonImage(bSlideshow); // if un-play to play, play to un-play
		} 
	}

	/* A way to run on UI thread is adding it in the message queue,
	 * with Handler.post() or Activity.runOnUiThread() */
	private final Runnable r = new Runnable() {
		// Runs on the parent handler's thread; each run may schedule the next one through
		// playSlideshow.
		@Override public void run() { 
			try {
				playSlideshow(true);
			} catch (Exception e) {
				U.dumpException(TabAlbum.this, e);
			}
		}
	};
	/**
	 * Uses the parent's handler so scheduling and cancelling act on the same queue; images change
	 * every 3000 ms.
	 */
	private void startStopRunnable(boolean start) {
		if (start) {
			parent.handlerChild.postDelayed(r, 3000);
		} else {
			parent.handlerChild.removeCallbacks(r);
		}
	}

	private void initGestureDetector() {
		// Both detectors see every touch on the root view; returning true consumes the event so
		// the rest of the gesture keeps arriving.
		final GestureDetector gestureDetector = new GestureDetector(this, new MyGestureListener());
		final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new MyScaleGestureListener());
		View.OnTouchListener rootListener = new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				scaleGestureDetector.onTouchEvent(event);
				return true;
			}
		};
		findViewById(R.id.root).setOnTouchListener(rootListener);
	}
	
	/**
	 * Tells a page-turning fling apart from a pan or slow drag, using the time since the finger
	 * went down and the total horizontal scroll in the gesture.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A fling is not a page turn if it moves under 50 px horizontally, over 200 px vertically,
		 * lasts over 900 ms, or is slower than 1500 px/s horizontally.
		 */
		private final int FLING_MIN_DIST_X = 50;
		private final int FLING_MAX_DIST_Y = 200;
		private final int FLING_MIN_VELOCITY = 1500;
		private final long MSEC_THRES_TOO_LONG = 900;
		/**
		 * Time of the last onDown; stays 0 until the first one arrives.
		 */
		private long tOnDown = 0;
		private float distScrollX = 0;
		private final long MSEC_MIN_MAY_BE_SCROLL = 200;
		private final long DIST_MIN_MAY_BE_SCROLL = 200;
	
		@Override public boolean onDown(MotionEvent e) {
			tOnDown = System.currentTimeMillis();
			distScrollX = 0;
			return false;
		}
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Horizontal drag is summed for this gesture only once a down has been seen.
			if (tOnDown != 0) distScrollX += Math.abs(distanceX);

			// Panning applies only when zoomed past 1; at scale 1 a drag just counts toward
			// distScrollX.
			if (imageview.getScale() > 1) {
				imageview.postTranslateCenter(-distanceX, -distanceY);
			}
			return true;
		}
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				long delta = System.currentTimeMillis() - tOnDown;
				
				boolean dontFling = false;
				
				float distX = Math.abs(e1.getX() - e2.getX());
				float distY = Math.abs(e1.getY() - e2.getY());
				if (distY > FLING_MAX_DIST_Y) dontFling = true;
				else if (distX < FLING_MIN_DIST_X) dontFling = true; // too short horizontal distance
				else if (delta > MSEC_THRES_TOO_LONG) dontFling = true;
				else if (Math.abs(velocityX) < FLING_MIN_VELOCITY) dontFling = true;
				
				// Example: a 400 ms gesture that scrolled 250 px horizontally before flinging is
				// rejected even if the fling itself is fast.
				if (delta > MSEC_MIN_MAY_BE_SCROLL && distScrollX > DIST_MIN_MAY_BE_SCROLL) dontFling = true; // a mix of slow scroll followed by a quick fling
				
				if (!dontFling) {
					// A finger moving left (start x greater than end x) shows the next image;
					// equal x does nothing.
					if (e1.getX() > e2.getX()) { // right to left
						setNextFile();
					} else if (e2.getX() > e1.getX()) { //left to right
						setPrevFile();
					}
				}
			} catch (Exception e) {
				U.dumpException(e);
			}
			return true;
		}
		@Override public boolean onDoubleTap(MotionEvent e) {
			// Toggles zoom: a scale of 2 or more returns to 1, anything else zooms to 2 around the
			// tapped point.
			if (imageview.getScale() >= 2) 
				imageview.zoomTo(1f);
			else
				imageview.zoomToPoint(2f, e.getX(), e.getY());
			return true;
		}
	}
	
	
	private class MyScaleGestureListener  implements ScaleGestureDetector.OnScaleGestureListener {
		@Override public boolean onScale(ScaleGestureDetector detector) {
			// Multiplies the current scale by this event's factor, e.g. 1.5 × 1.1 gives 1.65;
			// shrinking below 0.7 and growing above 8 are ignored, but a single event may still
			// overshoot those limits by its own factor.
			float scaleNew = detector.getScaleFactor();
			float scaleNow = imageview.getScale();
			if (scaleNow < 0.7f && scaleNew < 1) scaleNew = 1; // prevent scaling too small and then quickly scales up
			if (scaleNow > 8 && scaleNew > 1) scaleNew = 1; // prevent scaling too large and then quickly scales down
			imageview.zoomToPoint(scaleNow * scaleNew, detector.getFocusX(), detector.getFocusY());
			return true;
		}
		@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
		@Override public void onScaleEnd(ScaleGestureDetector detector) { }
	}


	/**
	 * btn_slideshow_1 marks playing and btn_slideshow marks stopped.
	 */
	private void setCustomButtonImage(boolean bPlay) {
		if (bPlay) {
			parent.getCustomButton().setBackgroundResource(R.drawable.btn_slideshow_1);
		} else {
			parent.getCustomButton().setBackgroundResource(R.drawable.btn_slideshow);
		}
	}
	
	
	/**
	 * Called by the parent when its custom button is pressed on this tab. Pressing play on the
	 * last image sets filepos to -1 so the increment in playSlideshow restarts at index 0; with 5
	 * files at index 4, the next image shown is index 0.
	 */
	public void onCustomButtonClick() {
		if (filelistsize > 1) {
			if (filepos >= filelistsize - 1) filepos = -1; // user click button in last pic, and click again: start repeat list
		}
		playSlideshow(!bSlideshow);
	}
	
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses go to the parent so it handles them the same way for every tab.
		return parent.onKeyDown(keyCode, event);
	}
	
	@Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return parent.onKeyLongPress(keyCode, event);
	}
	
}
