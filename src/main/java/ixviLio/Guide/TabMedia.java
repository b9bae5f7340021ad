/*
 * Plays, inside one VideoView, the media files that the hosting SiteGuidepage supplies, showing a
 * position counter and a description read from a ".txt" file beside each media file.
 * setContentFiles loads the list and the first file, setVideoAndText loads any file, and playMedia
 * starts or pauses it while updating the parent's custom button image. Files ending in mp3 switch
 * to an audio layout whose progress bar is refreshed every 300 ms through the parent's handler.
 * Completion and horizontal flings move through the list, and a double tap or pinch-out opens full
 * screen video. The flags filepos, isMediaLoaded, isMusic and stopAutoPlay carry state between the
 * lifecycle callbacks, the player listeners and the gestures.
 */
package ixviLio.Guide;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import ixviLio.Const;
import ixviLio.Util.Andr.MediaControllerEx;
import ixviLio.Util.DosaMix.FileUtil;
import ixviLio.Util.DosaMix.TimeUtil;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class TabMedia extends Activity {
    private SiteGuidepage parent;
    private VideoView videoview;
    private ProgressBar progressBar;
    private TextView progressLeft;
    private TextView progressRight;
    private TextView textview_pos;
    private TextView textview_desc;
    private View audio_image;
    private View audio_root;

    /**
     * Comes from the parent in setContentFiles; filelistsize caches its size and filepos is the
     * zero-based index of the file now loaded.
     */
    private ArrayList<File> filelist;
    private int filelistsize = 0;
    private int filepos = 0;
    /**
     * Set once setVideoAndText has given the view a path, cleared on completion; playMedia calls
     * start only while it is true, and togglePlayPause reloads the current file when it is false.
     */
    private boolean isMediaLoaded = false;
    private boolean isMusic = false;
    /**
     * Keeps a double tap and repeated scale events from starting the full screen activity more
     * than once; onReturnFromFullScreenVideo clears it.
     */
    private boolean launchedFullScreenVideo = false;
    /**
     * Set on return from full screen so onResume and onPrepared leave the restored file paused.
     */
    private boolean stopAutoPlay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The cast requires this activity to be hosted by a SiteGuidepage; any other parent
            // throws, and the catch below receives it.
            parent = (SiteGuidepage) getParent();

            setContentView(R.layout.tab_media);
            videoview = (VideoView) findViewById(R.id.videoview);
            textview_pos = (TextView) findViewById(R.id.pos);
            textview_desc = (TextView) findViewById(R.id.desc);

            progressBar = (ProgressBar) findViewById(R.id.audio_progressbar);
            progressLeft = (TextView) findViewById(R.id.audio_progress_left);
            progressRight = (TextView) findViewById(R.id.audio_progress_right);
            audio_image = findViewById(R.id.audio_image);
            audio_root = findViewById(R.id.audio_layout_root);

            // The views must be looked up first, because setContentFiles reaches setVideoAndText,
            // which writes to the text views and the audio progress views.
            initVideoView();
            initGestureDetector();
            setContentFiles();
        }
        catch (Throwable e) {
            U.dumpException(this, e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            if (parent == null) {
                parent = (SiteGuidepage) getParent();
            }
            parent.tabSwitched(SiteGuidepage.ID_MEDIA);

            // A loaded file resumes playing; with nothing loaded only the button is set to its
            // paused image.
            if (!stopAutoPlay) {
                if (isMediaLoaded) {
                    playMedia(true);
                }
                else {
                    setCustomButtonImage(false);
                }
            }
            // Undoes the GONE set in onPause.
            videoview.setVisibility(View.VISIBLE);
        }
        catch (Throwable e) {
            U.dumpException(this, e);
        }
    }

    /**
     * Reloads the file and offset carried back in the "FilePos" and "SeekTo" extras, paused; if
     * those keys are absent getInt yields 0, so the first file loads from its start.
     */
    public void onReturnFromFullScreenVideo(Intent data) {
        launchedFullScreenVideo = false;
        stopAutoPlay = true;
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                int pos = extras.getInt("FilePos");
                int seekto = extras.getInt("SeekTo");
                filepos = pos;
                setVideoAndText(filelist.get(filepos), seekto, false);
            }
        }
    }

    private final MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                // Audio starts as soon as it is prepared, unless it is the file restored paused
                // after full screen. Video is left to the autoplay request made in setVideoAndText.
                if (!videoview.isPlaying() && isMusic && !stopAutoPlay) {
                    playMedia(true);
                }
                if (isMusic) {
                    int duration = videoview.getDuration();
                    progressBar.setMax(duration);
                    String timeStr = TimeUtil.msecToTime(duration);
                    progressRight.setText(timeStr);
                    progressLeft.setText("00:00");
                }
            }
            catch (Exception e) {
                U.dumpException(TabMedia.this,  e);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener onCompleted = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                // Marks the finished file as unloaded, then moves on. With 3 files, finishing
                // index 2 makes filepos 3, which is not below 3, so it is set back to 2 and
                // playback pauses; a later toggle then reloads that file from 0.
                isMediaLoaded = false;
                if (filelistsize > 0) {
                    if (++filepos < filelistsize) {
                        setVideoAndText(filelist.get(filepos), 0, true);
                    }
                    else {
                        filepos = filelistsize - 1;
                        playMedia(false);
                    }
                }
            }
            catch (Exception e) {
                U.dumpException(TabMedia.this,  e);
            }
        }
    };

    private final MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int which, int extra) {
            // Pauses and resets the button; returning false leaves the error unhandled here, so
            // VideoView goes on with its own handling.
            playMedia(false);
            return false;
        }
    };

    @Override
    public void onPause() {
        try {
            super.onPause();
            // The skip after full screen holds for that one return: later visits autoplay again.
            stopAutoPlay = false;
            // Pauses only what is actually playing; the progress updater is cancelled along with
            // it.
            if (isMediaLoaded && videoview.isPlaying()) {
                playMedia(false);
            }
            videoview.setVisibility(View.GONE);
        }
        catch (Throwable e) {
            U.dumpException(this, e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Also cancels the pending progress updates, which run on the parent's handler and
            // would otherwise keep firing.
            if (videoview.isPlaying()) {
                playMedia(false);
            }
            if (parent != null) {
                U.startEasyTracker(this, false);
            }
        }
        catch (Throwable e) {
            U.dumpException(this, e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched again if still null, so the call below runs only when a parent exists, mirroring
        // the false call in onStop.
        if (parent == null) {
            parent = (SiteGuidepage) getParent();
        }
        if (parent != null) {
            U.startEasyTracker(this, true);
        }
    }

    /**
     * Always restarts at the first file with autoplay; an empty list loads nothing, and
     * togglePlayPause, setNextFile and setPrevFile then do nothing.
     */
    protected void setContentFiles() {
        filepos = 0;
        filelist = parent.getFilelist(SiteGuidepage.ID_MEDIA);
        filelistsize = filelist.size();
        if (filelistsize > 0) {
            setVideoAndText(filelist.get(filepos), 0, true);
        }
    }

    private void setVisibility_Audio() {
        audio_root.setVisibility(View.VISIBLE);
        audio_image.setVisibility(View.VISIBLE);
        progressLeft.setVisibility(View.VISIBLE);
        progressRight.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Resets the display for a new track; onPrepared later sets the bar's maximum and the
        // right label to the duration.
        progressBar.setProgress(0);
        progressLeft.setText("00:00");
        progressRight.setText("00:00");
    }

    private void setVisibility_Video() {
        audio_root.setVisibility(View.GONE);
        audio_image.setVisibility(View.GONE);
        progressLeft.setVisibility(View.GONE);
        progressRight.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void setVideoAndText(File curr, int seek, boolean auto_play) {
        try {
            String filepath = curr.getAbsolutePath();
            textview_pos.setText(U.concatenate(filepos+1, "/", filelistsize));

            // The description path is the media path plus ".txt", so "/x/a.mp3" reads
            // "/x/a.mp3.txt"; a missing file is ignored, and null becomes "" so the previous
            // file's text is cleared.
            String desc = null;
            try {
                desc = FileUtil.readFile(filepath + ".txt");
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                U.dumpException(this,  e);
            }
            if (desc == null) {
                desc = "";
            }
            textview_desc.setText(desc);
            // The seek is requested right after the path is set, before preparation, and
            // isMediaLoaded is set before preparation finishes.
            videoview.setVideoPath(filepath);
            videoview.seekTo(seek);
            isMediaLoaded = true;

            // String.endsWith is case-sensitive, so only names ending exactly in mp3 take the
            // audio layout; every other file takes the video layout.
            if (filepath.endsWith("mp3")) {
                isMusic = true;
                setVisibility_Audio();
            }
            else {
                isMusic = false;
                setVisibility_Video();
            }

            // For audio, onPrepared also starts playback once the file is ready unless
            // stopAutoPlay is set.
            playMedia(auto_play);
        }
        catch (Exception e) {
            U.dumpException(this,  e);
        }
    }

    /**
     * Updates the button image first; the progress updater runs only for music, and pausing always
     * cancels any pending update.
     */
    private void playMedia(boolean play) {
        setCustomButtonImage(play);
        if (play) {
            startStopRunnable(isMusic);
            if (isMediaLoaded) {
                videoview.start();
            }
        }
        else {
            startStopRunnable(false);
            videoview.pause();
        }
    }

    /**
     * Pauses while playing; otherwise plays, first reloading the current file from 0 when
     * completion has unloaded it.
     */
    private void togglePlayPause() {
        if (filelistsize > 0) {
            boolean to_play = true;
            if (videoview.isPlaying()) {
                to_play = false;
            }
            if (to_play && !isMediaLoaded) {
                setVideoAndText(filelist.get(filepos), 0, true);
            }
            playMedia(to_play);
        }
    }

    /**
     * Wraps around: with 3 files, index 2 goes to 0, and setPrevFile takes index 0 to 2; a list of
     * one or no files is left alone.
     */
    protected void setNextFile() {
        if (filelistsize > 1) {
            if (++filepos >= filelistsize) {
                filepos = 0;
            }
            setVideoAndText(filelist.get(filepos), 0, true);
        }
    }

    protected void setPrevFile() {
        if (filelistsize > 1) {
            if (--filepos < 0) {
                filepos = filelistsize - 1;
            }
            setVideoAndText(filelist.get(filepos), 0, true);
        }
    }

    protected File getCurrentFile() {
        // Returns null when filepos is not below the size, as with an empty list and filepos 0.
        return filepos < filelistsize ? filelist.get(filepos) : null;
    }

    private void initVideoView() {
        videoview.setZOrderMediaOverlay(true);
        videoview.setOnPreparedListener(onPrepared);
        videoview.setOnCompletionListener(onCompleted);
        videoview.setOnErrorListener(onError);
        try {
            MediaControllerEx mc = new MediaControllerEx(this);
            // The controller's extra button opens full screen through the same guarded path as the
            // gestures.
            mc.setButtonIconAndListener(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        launchFullScreenVideo();
                    }
                    catch (Exception e) {
                        U.dumpException(parent, e);
                    }
                }
            });
            mc.setAnchorView(videoview);
            mc.setMediaPlayer(videoview);
            videoview.setMediaController(mc);
        }
        catch (Exception e) {
            U.dumpException(parent, e);
        }
    }

    private void launchFullScreenVideo() {
        if (!launchedFullScreenVideo) {
            launchedFullScreenVideo = true;
            // The current position is passed on so the full screen activity can continue from the
            // same point of the same file index.
            int seekto = videoview.getCurrentPosition();
            Const.startActivityFullScreenVideo(parent, filelist, filepos, seekto);
        }
    }

    /**
     * Reposts itself every 300 ms through startStopRunnable(true), so it keeps running until
     * startStopRunnable(false) removes it.
     */
    private final Runnable progressUpdater = new Runnable( ) {
        public void run() {
            try {
                if (videoview != null) {
                    int msecValue = videoview.getCurrentPosition();
                    progressBar.setProgress(msecValue);
                    progressLeft.setText(TimeUtil.msecToTime(msecValue));
                    startStopRunnable(true);
                }
            }
            catch (Exception e) {
                U.dumpException(TabMedia.this,  e);
            }
        }
    };

    private void startStopRunnable(boolean back) {
        if (back) {
            // Uses the parent's handlerChild, so parent must be set; removeCallbacks drops every
            // pending post of this runnable.
            parent.handlerChild.postDelayed(progressUpdater, 300);
        }
        else {
            parent.handlerChild.removeCallbacks(progressUpdater);
        }
    }

    private void initGestureDetector() {
        final GestureDetector gestureDetector = new GestureDetector(this, new MyGestureListener());
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new MyScaleGestureListener());
        // Feeds each event to both detectors and returns true so the root view consumes the whole
        // touch sequence and the detectors see every event.
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                scaleGestureDetector.onTouchEvent(event);
                return true;
            }
        };
        final View view_root = findViewById(R.id.root);
        view_root.setOnTouchListener(touchListener);
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels, velocity in pixels per second, times in milliseconds.
         */
        final private int   FLING_MIN_DIST_X = 50;
        final private int   FLING_MAX_DIST_Y = 200;
        final private int   FLING_MIN_VELOCITY = 1500;
        final private long  MSEC_THRES_TOO_LONG = 900;
        // a long gesture that has already scrolled far is not taken as a fling
        final private long  MSEC_MIN_MAY_BE_SCROLL = 200;
        final private long  DIST_MIN_MAY_BE_SCROLL = 200;
        //
        private long        tOnDown = 0;
        private float       distScrollX = 0.0f;

        @Override
        public boolean onDown(MotionEvent e) {
            tOnDown = System.currentTimeMillis();
            distScrollX = 0.0f;
            return false;
        }

        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Sums horizontal scroll only after a down has been recorded, so onFling can tell a
            // slow drag from a swipe.
            if (tOnDown != 0L) {
                distScrollX += Math.abs(distanceX);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                long tDelta = System.currentTimeMillis() - tOnDown;
                float distX = Math.abs(e1.getX() - e2.getX());
                float distY = Math.abs(e1.getY() - e2.getY());
                boolean do_it = true;

                // Example: a 120 px horizontal, 30 px vertical swipe in 250 ms at 2000 px/s passes
                // these tests, but if the scrolls summed 250 px it fails the next one, since 250
                // ms exceeds 200 and 250 px exceeds 200.
                if (distY > FLING_MAX_DIST_Y
                        || distX < FLING_MIN_DIST_X
                        || tDelta > MSEC_THRES_TOO_LONG
                        || Math.abs(velocityX) < FLING_MIN_VELOCITY) {
                    do_it = false;
                }
                if (tDelta > MSEC_MIN_MAY_BE_SCROLL && distScrollX > DIST_MIN_MAY_BE_SCROLL) {
                    do_it = false;
                }

                if (do_it) {
                    // Moving the finger left goes to the next file and moving it right to the
                    // previous; an equal start and end x does nothing.
                    if (e1.getX() > e2.getX()) {
                        setNextFile();
                    }
                    else if (e2.getX() > e1.getX()) {
                        setPrevFile();
                    }
                }
            }
            catch (Exception e) {
                U.dumpException(e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Applies to audio files too; the launch flag ignores a second tap.
            launchFullScreenVideo();
            return true;
        }
    }

    private class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float sf = detector.getScaleFactor();
            // zooming in past this factor opens the full screen video
            float thres = 1.075f;
            // Example: a scale factor of 1.1 exceeds 1.075 and opens full screen, while pinching
            // in, with a factor below 1, never does.
            if (sf > thres) {
                launchFullScreenVideo();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Shows btn_play_1 while playing and btn_play_0 while paused; onCustomButtonClick toggles
     * between the two states.
     */
    public void setCustomButtonImage(boolean play) {
        if (play) {
            parent.getCustomButton().setBackgroundResource(R.drawable.btn_play_1);
        }
        else {
            parent.getCustomButton().setBackgroundResource(R.drawable.btn_play_0);
        }
    }

    public void onCustomButtonClick() {
        togglePlayPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses go to the parent, so the tab adds no key handling of its own.
        return parent.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return parent.onKeyLongPress(keyCode, event);
    }
}
