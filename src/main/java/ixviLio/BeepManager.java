/*
 * Plays the beep resource at low volume when the ringer allows it, then vibrates for 200 ms.
 */
package ixviLio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

/**
 * A short beep and vibration on arriving near a place; touches no view, so any thread may call it.
 */
public class BeepManager {

	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 200L;
	private final Context context;

	public BeepManager(Activity activity) {
		// Keeps the application context rather than the activity, so the activity itself is not
		// held.
		this.context = activity.getApplicationContext();
	}

	public void playBeepSoundAndVibrate() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Sound plays only in normal ringer mode or when the audio service is unavailable; silent
		// and vibrate modes skip straight to vibrating.
		if (audio == null || audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			try {
				MediaPlayer player = MediaPlayer.create(context, R.raw.beep);
				if (player != null) {
					player.setVolume(BEEP_VOLUME, BEEP_VOLUME);
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Each call creates its own player, which is released here once
							// playback ends.
							mp.release();
						}
					});
					player.start();
				}
			} catch (RuntimeException e) {
				U.dumpException(context, e);
			}
		}
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
}
