/*
 * Full-screen activity that plays a list of video files in turn, taken as paths from the launching
 * intent together with a start index and a start offset in milliseconds. When one file completes
 * the next starts from its beginning; after the last one, or when the user taps the controller's
 * extra button or pinches inward, the activity finishes. finish puts the current index and
 * playback position into the result intent, which lets the caller resume where playback stopped.
 */
package ixviLio.Guide;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import ixviLio.Util.Andr.MediaControllerEx;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;
import java.util.ArrayList;

public class FullScreenVideo extends Activity {
	private VideoView videoview;
	private int filelistsize = 0;
	public static final String key_FileList = "FileList";
	public static final String key_FilePos = "FilePos";
	public static final String key_SeekTo = "SeekTo";
	private int filepos = 0;
	private int seekto = 0;
	private ArrayList<File> filelist;
	private boolean isMediaLoaded = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.fullscreen_video_main);
			videoview = (VideoView) findViewById(R.id.videoview);
			initVideoView();
			initGestureDetector();
			setupContentFiles();
		} catch (final Throwable e) {
			U.dumpException(this, e);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		U.startEasyTracker(this, true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		U.startEasyTracker(this, false);
	}

	/**
	 * Back press, completion of the last file, the controller button and the pinch all end here,
	 * so the index and position are reported; the extras are added to the launching intent, which
	 * still carries its file list.
	 */
	@Override
	public void finish() {
		Bundle extras = new Bundle();
		extras.putInt(key_FilePos, filepos);
		extras.putInt(key_SeekTo, videoview.getCurrentPosition());
		Intent i = getIntent().putExtras(extras);
		setResult(RESULT_OK, i);
		super.finish();
	}
	
	/**
	 * Missing extras give an empty list and nothing plays; missing numbers read as 0. A start
	 * index past the end falls back to the first file.
	 */
	private void setupContentFiles() {
		filepos = 0;
		filelist = new ArrayList<File>();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ArrayList<String> paths = extras.getStringArrayList(key_FileList);
			if (paths != null) {
				for (String file : paths) {
					filelist.add(new File(file));
				}
			}
			filepos = extras.getInt(key_FilePos);
			seekto = extras.getInt(key_SeekTo);
		}
		filelistsize = filelist.size();
		if (filelistsize > 0) {
			if (filepos >= filelistsize)
				filepos = 0;
			playVideoSetText(filelist.get(filepos), seekto);
		}
	}
	
	private void playVideoSetText(final File videoFile, final int seekTo) {
		try {
			final String videoPath = videoFile.getAbsolutePath();
			videoview.setVideoPath(videoPath);
			// The seek is requested before start, so playback of this file begins at the given
			// offset rather than at zero.
			videoview.seekTo(seekTo);
			isMediaLoaded = true;
			playMedia(true);
		} catch (final Exception e) {
			U.dumpException(this, e);
		}
	}
	
	private void playMedia(final boolean start) {
		if (start) {
			if (isMediaLoaded) {
				videoview.start();
			}
		} else {
			videoview.pause();
		}
	}

	private void initVideoView() {
		videoview.setZOrderMediaOverlay(true);
		videoview.setOnPreparedListener(onPrepared);
		videoview.setOnCompletionListener(onCompleted);
		videoview.setOnErrorListener(onError);
		
		try {
			MediaControllerEx mediaController = new MediaControllerEx(this);
			mediaController.setButtonIconAndListener(false, new OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						finish();
					} catch (final Exception e) {
						U.dumpException(FullScreenVideo.this, e);
					}
				}
			});
			mediaController.setAnchorView(videoview);
			mediaController.setMediaPlayer(videoview);
			videoview.setMediaController(mediaController);
		} catch (final Exception e) {
			U.dumpException(this, e);
		}
	}

	private final OnPreparedListener onPrepared = new OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mp) {
		}
	};

	private final OnCompletionListener onCompleted = new OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mp) {
			try {
				// Example with three files: finishing index 2 makes filepos 3, which is past the
				// end, so it is set back to 2 and the activity finishes reporting the last file.
				isMediaLoaded = false;
				if(filelistsize > 0) {
					filepos++;
					if(filepos < filelistsize) {
						playVideoSetText( filelist.get(filepos), 0);
					} else {
						filepos = filelistsize-1;
						playMedia(false);
						finish();
					}
				}
			} catch (final Exception e) {
				U.dumpException( FullScreenVideo.this, e );
			}
		}
	};
	
	private final OnErrorListener onError = new OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra) {
			playMedia(false);
			// Returning false leaves the error unhandled here, so the framework's own error
			// handling still runs after playback is paused.
			return false;
		}
	};

	private ScaleGestureDetector scaleGestureDetector;

	private void initGestureDetector() {
		 scaleGestureDetector = new ScaleGestureDetector(this, new MyScaleGestureListener());

		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				scaleGestureDetector.onTouchEvent(event);
				// Returning true consumes every touch on the root view, so the scale detector sees
				// the whole gesture.
				return true ;
			}
		};

		View root = findViewById(R.id.root);
		root.setOnTouchListener(touchListener);
	}

	private class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
			// The factor compares the current finger span with the previous event, so a value
			// under 0.95 means the fingers closed by more than five percent since then; that
			// pinch-in closes the player.
			if( detector.getScaleFactor() < 0.95f)
				finish();
			return true;
		}

		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(final ScaleGestureDetector detector) {
		}
	}

}
